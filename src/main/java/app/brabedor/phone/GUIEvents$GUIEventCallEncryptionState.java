/*
 * A NotifierBase subclass holding a line number and an enable flag.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventCallEncryptionState extends NotifierBase{
	int line;
	boolean enable;
}
