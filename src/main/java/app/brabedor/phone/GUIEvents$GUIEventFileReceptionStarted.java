/*
 * A NotifierBase subclass holding a long ftptr and a filename string.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventFileReceptionStarted extends NotifierBase{
	long ftptr;
	String filename;
}
