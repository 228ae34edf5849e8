/*
 * A NotifierBase subclass holding invokeId, success, code and a contact.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventMessageSent extends NotifierBase{
	int invokeId;
	boolean success;
	int code;
	GUIEvents$GUIDataSIPContact contact;
}
