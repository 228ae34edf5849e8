/*
 * Declares an empty abstract class with no members or behavior.
 */
package app.brabedor.phone;

public abstract class AbstractPlaceholderDimen
{
}
