/*
 * A NotifierBase subclass holding subID, newStatus and caps values.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventPresenceData extends NotifierBase{
	long subID;
	int newStatus;
	int caps;
}
