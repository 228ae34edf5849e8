/*
 * A NotifierBase subclass holding the account, code and notifType fields.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventAccountState extends NotifierBase{
	int account;
	int code;
	int notifType;
}
