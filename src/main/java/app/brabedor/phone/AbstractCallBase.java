/*
 * Declares an empty abstract class; it carries no state or methods.
 */
package app.brabedor.phone;

public abstract class AbstractCallBase
{
}
