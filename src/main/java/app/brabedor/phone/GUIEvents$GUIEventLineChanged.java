/*
 * A NotifierBase subclass recording the prevLine and curLine numbers.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventLineChanged extends NotifierBase{
	int prevLine;
	int curLine;
}
