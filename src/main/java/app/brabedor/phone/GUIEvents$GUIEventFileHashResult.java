/*
 * A NotifierBase subclass holding a long ftptr and an int result.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventFileHashResult extends NotifierBase{
	long ftptr;
	int result;
}
