/*
 * A NotifierBase subclass holding an account, an ok flag and a code.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventMSRPStatus extends NotifierBase{
	int account;
	boolean ok;
	int code;
}
