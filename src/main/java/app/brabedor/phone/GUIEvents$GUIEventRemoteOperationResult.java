/*
 * A NotifierBase subclass holding a long rcptr and an int code.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventRemoteOperationResult extends NotifierBase{
	long rcptr;
	int code;
}
