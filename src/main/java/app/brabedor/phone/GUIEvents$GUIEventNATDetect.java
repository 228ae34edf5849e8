/*
 * A NotifierBase subclass with requestId, result, two addresses, two ports and options.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventNATDetect extends NotifierBase{
	int requestId;
	boolean result;
	String reflexiveAddress;
	String otherAddress;
	int reflexivePort;
	int otherPort;
	int options;
}
