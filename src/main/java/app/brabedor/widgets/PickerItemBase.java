/*
 * Declares an empty abstract base class with no fields or methods.
 */
package app.brabedor.widgets;

public abstract class PickerItemBase
{
}
