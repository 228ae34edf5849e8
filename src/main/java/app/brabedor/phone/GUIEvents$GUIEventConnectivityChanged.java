/*
 * A NotifierBase subclass holding the changed and hasNetwork flags.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventConnectivityChanged extends NotifierBase{
	boolean changed;
	boolean hasNetwork;
}
