/*
 * Declares an abstract class with no members, so it supplies only a shared type.
 */
package app.brabedor.phone;

public abstract class BaseCallState {
}
