/*
 * A NotifierBase subclass holding subID plus subscribed, failed and autoRetry flags.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventMessageWaitingSubscription extends NotifierBase{
	long subID;
	boolean subscribed;
	boolean failed;
	boolean autoRetry;
}
