/*
 * A NotifierBase subclass carrying a single success flag as its only field.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventChangePasswordResult extends NotifierBase{
	boolean success;
}
