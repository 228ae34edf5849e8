/*
 * A NotifierBase subclass holding the line, code, notifType and flags integers.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventCall extends NotifierBase{
	int line;
	int code;
	int notifType;
	int flags;
}
