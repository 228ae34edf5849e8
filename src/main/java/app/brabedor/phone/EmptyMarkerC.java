/*
 * Declares an empty abstract class that has no fields or methods.
 */
package app.brabedor.phone;

public abstract class EmptyMarkerC {}
