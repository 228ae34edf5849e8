/*
 * A NotifierBase subclass holding a transaction id, account, contact, content type, userAgent and
 * data.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventIncomingMessage extends NotifierBase{
	int transId;
	int account;
	GUIEvents$GUIDataSIPContact contact;
	String contentType;
	String userAgent;
	int dataSize;
	long dataPtr;
}
