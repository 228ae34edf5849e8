/*
 * A NotifierBase subclass holding an account and a notifType integer.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventProbeResult extends NotifierBase{
	int account;
	int notifType;
}
