/*
 * Empty abstract base class that declares no members of its own.
 */
package app.brabedor.widgets;

public abstract class AbstractWidget {
}
