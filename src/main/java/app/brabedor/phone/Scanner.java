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
     * Scans an NV21 camera frame (rotated by rotation degrees on screen) only inside the area of
     * areaWidth x areaHeight pixels at left, top.
     */
    public static native ScanResult processVideoFrame(int width, int height, int rotation, byte[] data, int length, int left, int top, int areaWidth, int areaHeight);

    public final static class ScanResult {
        int error;
        String text;
    }
}
