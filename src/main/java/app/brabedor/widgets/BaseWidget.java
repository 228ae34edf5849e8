/*
 * Abstract base class with no fields or methods of its own.
 */
package app.brabedor.widgets;

public abstract class BaseWidget
{
}
