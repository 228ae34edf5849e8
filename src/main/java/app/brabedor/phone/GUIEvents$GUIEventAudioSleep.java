/*
 * A NotifierBase subclass that adds no fields of its own.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIEventAudioSleep extends NotifierBase{
}
