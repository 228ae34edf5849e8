/*
 * Reports neither recording nor pause, and its constructor and setRecording ignore their
 * arguments.
 */
package app.brabedor.phone;

import android.content.Context;

// Recorder stub that never records
public class NullRecorder
{
    NullRecorder(Context context)
    {
    }

    boolean isRecording()
    {
        return false;
    }

    void setRecording(boolean recording)
    {
    }

    boolean isPaused()
    {
        return false;
    }
}
