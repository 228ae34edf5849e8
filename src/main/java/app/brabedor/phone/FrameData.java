/*
 * Keeps the latest preview frame from the legacy android.hardware.Camera API. onPreviewFrame
 * copies each buffer into a reusable array, stamps it with System.nanoTime, hands the buffer back
 * to the camera and wakes a thread waiting on this object. A FrameListener gets onFrame once per
 * requestFrame, and its flags can make frames skip storage entirely. Camera server death sets an
 * error flag that takeError reads and clears; setMode and wake also notify waiters.
 */
package app.brabedor.phone;

public final class FrameData implements android.hardware.Camera.PreviewCallback,
        android.hardware.Camera.ErrorCallback
{
    private int length, mode, flags, width, height, orientation;
    private boolean hasError;
    private FrameListener listener;
    /**
     * Starts true so the first stored frame is reported; each report clears it until requestFrame
     * sets it again.
     */
    private boolean wantFrame = true;
    private byte[] data;
    private long timestamp;

    FrameData()
    {
    }

    void setListener(FrameListener listener)
    {
        this.listener = listener;
    }

    int getMode()
    {
        return mode;
    }

    void setFlagOne()
    {
        this.flags |= 1;
    }

    boolean takeError()
    {
        boolean e = hasError;
        hasError = false;
        return e;
    }

    void wake()
    {
        synchronized(this) {
            notify();
        }
    }

    void requestFrame()
    {
        synchronized(this) {
            wantFrame = true;
        }
    }

    int takeFlags()
    {
        int f = flags;
        flags = 0;
        return f;
    }

    int getLength()
    {
        return length;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    byte[] getData()
    {
        return data;
    }

    /** Copies the frame into out (as much as fits); returns the bytes copied. */
    int copyInto(byte[] out)
    {
        synchronized(this) {
            if(data == null || out == null)
                return 0;
            // Bounded by the stored length, the array and out, e.g. a 1000-byte frame into a
            // 600-byte out copies 600.
            int n = Math.min(Math.min(length, data.length), out.length);
            System.arraycopy(data, 0, out, 0, n);
            return n;
        }
    }

    long getTimestamp()
    {
        return timestamp;
    }

    void setMode(int mode)
    {
        synchronized(this) {
            if(this.mode != mode) {
                this.mode = mode;
                notify();
            }
        }
    }

    void setSize(int width, int height, int hAngle, int vAngle)
    {
        this.width = width;
        this.height = height;
        // A 90 or 270 degree rotation swaps the sizes, e.g. 640x480 becomes 480x640; vAngle
        // becomes the orientation passed to onFrame.
        if(hAngle == 90 || hAngle == 270) {
            this.width = height;
            this.height = width;
        }
        this.orientation = vAngle;
    }

    @Override
    public void onError(int i, android.hardware.Camera camera)
    {
        android.util.Log.e("FrameStorage", "Camera error " + i);
        // Only a dead camera server raises the error flag and wakes a waiter; other codes are just
        // logged.
        if(i == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
            synchronized(this) {
                hasError = true;
                notify();
            }
        }
    }
    @Override
    public void onPreviewFrame(byte[] bytes, android.hardware.Camera camera)
    {
        if(bytes == null) return;
        int flags = 0;
        FrameListener listener = this.listener;
        if(listener != null) {
            flags = listener.getFlags();
            // The buffer goes straight back to the camera: nothing is stored, no waiter is woken
            // and no onFrame is sent.
            if((flags & FrameListener.FLAG_PREUSE) != 0) {
                camera.addCallbackBuffer(bytes);
                return;
            }
        }
        boolean wantFrame = false;
        synchronized(this) {
            if((flags & FrameListener.FLAG_DEINTERLACE) != 0)
                this.flags |= FrameListener.FLAG_DEINTERLACE;
            store(bytes);
            notify();
            wantFrame = this.wantFrame;
            this.wantFrame = false;
        }
        camera.addCallbackBuffer(bytes);
        if(wantFrame) {
            // onFrame runs outside the lock, so a slow listener does not hold up readers of the
            // frame.
            FrameListener current = this.listener;
            if(current != null)
                current.onFrame(width, height, orientation);
        }
    }

    int copyTo(byte[] dst)
    {
        // Returns -1 when dst cannot hold the whole frame, where copyInto would copy part of it.
        if(length > dst.length) return -1;
        System.arraycopy(data, 0, dst, 0, length);
        return length;
    }

    private void store(byte[] bytes)
    {
        // The array only grows: a smaller frame reuses it and length records how much of it is
        // valid.
        if(data == null || bytes.length > data.length)
            data = new byte[bytes.length];
        length = bytes.length;
        System.arraycopy(bytes, 0, data, 0, length);
        timestamp = System.nanoTime();
    }

    public interface FrameListener
    {
        static final int FLAG_DEINTERLACE = 0x2;
        static final int FLAG_PREUSE = 0x1;
        void onFrame(int w, int h, int orientation);
        int getFlags();
    }
}
