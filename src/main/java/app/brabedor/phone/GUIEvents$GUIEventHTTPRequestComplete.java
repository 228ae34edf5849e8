/*
 * A NotifierBase subclass holding request identifiers, error codes, content type, body fields and
 * lastModified.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventHTTPRequestComplete extends NotifierBase{
	int id;
	int tag;
	int netError;
	int appError;
	int code;
	String contentType;
	int respBodySize;
	long respBodyPtr;
	String lastModified;
}
