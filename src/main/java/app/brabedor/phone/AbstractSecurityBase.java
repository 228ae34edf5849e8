/*
 * An abstract class left empty, with no fields or methods to inherit.
 */
package app.brabedor.phone;

public abstract class AbstractSecurityBase
{
}
