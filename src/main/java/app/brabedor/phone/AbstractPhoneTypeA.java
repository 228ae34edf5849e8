/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package app.brabedor.phone;

public abstract class AbstractPhoneTypeA {
}
