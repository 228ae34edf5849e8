/*
 * A NotifierBase subclass holding subID plus four subscription state flags.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventPresenceSubscription extends NotifierBase{
	long subID;
	boolean subscribed;
	boolean failed;
	boolean subscriber;
	boolean autoRetry;
}
