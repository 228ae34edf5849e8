/*
 * Declares an abstract class that has no declared fields or methods.
 */
package app.brabedor.phone;

public abstract class AbstractPhoneFormatter {}
