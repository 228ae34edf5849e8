/*
 * A NotifierBase subclass with id, tag, flags, dataPtr, dataSize and bodySize fields.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventHTTPBodyPart extends NotifierBase{
	int id;
	int tag;
	int flags;
	long dataPtr;
	int dataSize;
	long bodySize;
}
