/*
 * A NotifierBase subclass holding an account, a calcHash flag and ftptr.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventInitiateFileTransfer extends NotifierBase{
	int account;
	boolean calcHash;
	long ftptr;
}
