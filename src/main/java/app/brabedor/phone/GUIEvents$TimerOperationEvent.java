/*
 * A NotifierBase subclass holding a timerId, an operation and a timeout.
 */
package app.brabedor.phone;

public final class GUIEvents$TimerOperationEvent extends NotifierBase{
	long timerId;
	int operation;
	int timeout;
}
