/*
 * A NotifierBase subclass carrying a digits string and a line number.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventDialedDigits extends NotifierBase{
	String digits;
	int line;
}
