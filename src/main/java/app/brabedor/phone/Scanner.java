package app.brabedor.phone;

import android.graphics.Bitmap;

/**
 * Native entry points for parsing account strings and scanning images or video frames.
 */
public abstract class Scanner {

    public static native AccountManager.SIPAccount parseAccountString(String account, AccountManager.SIPAccount defaultAccount);
    public static native ScanResult processBitmap(Bitmap image);
    public static native void freeMemory();
    /**
     * The frame is scanned only inside the left, right, top and bottom bounds.
     */
    public static native ScanResult processVideoFrame(int frameFormat, int width, int height, byte[] data, int pixStride, int left, int right, int top, int bottom);

    public final static class ScanResult {
        int error;
        String text;
    }
}
