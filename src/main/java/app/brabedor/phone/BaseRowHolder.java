/*
 * An empty abstract class that declares no fields or methods.
 */
package app.brabedor.phone;

public abstract class BaseRowHolder {}
