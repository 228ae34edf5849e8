/*
 * A NotifierBase subclass carrying a single integer id as its only field.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventRetrySubscription extends NotifierBase{
	int id;
}
