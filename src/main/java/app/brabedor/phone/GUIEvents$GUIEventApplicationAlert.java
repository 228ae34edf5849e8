/*
 * A NotifierBase subclass carrying an evt code and a title string.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventApplicationAlert extends NotifierBase{
	int evt;
	String title;
}
