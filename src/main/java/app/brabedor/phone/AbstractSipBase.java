/*
 * Declares an empty abstract class; it contributes no state or behavior.
 */
package app.brabedor.phone;

public abstract class AbstractSipBase
{
}
