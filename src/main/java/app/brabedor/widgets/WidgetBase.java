/*
 * Empty abstract base type with no members or behavior.
 */
package app.brabedor.widgets;

public abstract class WidgetBase {
}
