package app.brabedor.phone;

/**
 * Empty abstract base with no members.
 */
public abstract class PhoneBase {
}
