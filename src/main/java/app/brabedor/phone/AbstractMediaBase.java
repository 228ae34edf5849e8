/*
 * Declares an abstract class with no members, fields or logic at all.
 */
package app.brabedor.phone;

public abstract class AbstractMediaBase
{
}
