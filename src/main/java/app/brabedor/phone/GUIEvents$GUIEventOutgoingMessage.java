/*
 * A NotifierBase subclass holding invokeId, account, contact and contentType.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventOutgoingMessage extends NotifierBase{
	int invokeId;
	int account;
	GUIEvents$GUIDataSIPContact contact;
	String contentType;
}
