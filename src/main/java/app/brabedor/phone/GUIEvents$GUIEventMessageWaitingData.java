/*
 * A NotifierBase subclass holding an account plus newCount and oldCount.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventMessageWaitingData extends NotifierBase{
	int account;
	int newCount;
	int oldCount;
}
