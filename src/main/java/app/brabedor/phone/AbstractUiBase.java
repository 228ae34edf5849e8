/*
 * An abstract class with an empty body and nothing to override.
 */
package app.brabedor.phone;

public abstract class AbstractUiBase
{
}
