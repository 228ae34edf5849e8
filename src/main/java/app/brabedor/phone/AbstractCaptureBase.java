/*
 * An empty abstract class: subclasses inherit only the type, nothing else.
 */
package app.brabedor.phone;

public abstract class AbstractCaptureBase
{
}
