/*
 * Declares an abstract class that has no members or behavior.
 */
package app.brabedor.phone;

public abstract class AbstractTaskBase
{

}
