/*
 * A NotifierBase subclass holding an invokeId and a result code.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventQueryCapsResult extends NotifierBase{
	int invokeId;
	int code;
}
