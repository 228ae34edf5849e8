/*
 * A NotifierBase subclass carrying a single msec duration in integer form.
 */
package app.brabedor.phone;

public final class GUIEvents$StartSleepEvent extends NotifierBase{
	int msec;
}
