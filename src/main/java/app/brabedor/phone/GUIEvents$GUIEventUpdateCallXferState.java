/*
 * A NotifierBase subclass holding a line number and an xferState value.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventUpdateCallXferState extends NotifierBase{
	int line;
	int xferState;
}
