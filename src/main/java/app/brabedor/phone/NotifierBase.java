/*
 * Declares an abstract class holding one package-private int field, what.
 */
package app.brabedor.phone;

public abstract class NotifierBase
{
	int what;
}
