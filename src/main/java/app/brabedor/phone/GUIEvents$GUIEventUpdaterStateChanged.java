/*
 * A NotifierBase subclass carrying a single integer state as its only field.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventUpdaterStateChanged extends NotifierBase{
	int state;
}
