/*
 * A NotifierBase subclass carrying a single integer code as its only field.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventPhoneInitialized extends NotifierBase{
	int code;
}
