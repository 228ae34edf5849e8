/*
 * A NotifierBase subclass with id, notifType, ftptr, code and flags fields.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventFileTransfer extends NotifierBase{
	int id;
	int notifType;
	long ftptr;
	int code;
	int flags;
}
