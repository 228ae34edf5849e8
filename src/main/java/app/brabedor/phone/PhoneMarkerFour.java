/*
 * An empty abstract class with no members; it cannot be instantiated directly.
 */
package app.brabedor.phone;

public abstract class PhoneMarkerFour{
}
