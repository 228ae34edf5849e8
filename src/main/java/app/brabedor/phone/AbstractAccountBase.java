/*
 * Declares an empty abstract class that adds no fields, methods or behavior.
 */
package app.brabedor.phone;

public abstract class AbstractAccountBase
{
}
