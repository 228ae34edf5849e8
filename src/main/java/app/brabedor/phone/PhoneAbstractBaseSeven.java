/*
 * Declares an abstract class whose body is empty: no fields or methods.
 */
package app.brabedor.phone;

public abstract class PhoneAbstractBaseSeven
{
}
