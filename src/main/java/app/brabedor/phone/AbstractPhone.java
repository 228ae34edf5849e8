/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.brabedor.phone;

public abstract class AbstractPhone {
}
