/*
 * Works out which preview sizes and frame rates a device camera offers, opening a camera once and
 * caching the answer. getCapabilities opens a camera through CameraUtils, hands it to
 * buildCapabilities and releases it. buildCapabilities copies the supported preview sizes into
 * PreviewSize records sorted by area. It then builds a sorted, duplicate-free list of whole frame
 * rates from two sources: those of the fixed rates 5, 10, 15 and 30 that some supported range
 * reaches, and each range's maximum clamped to 5–30. A null result is not cached, so the next call
 * opens a camera again.
 */
package app.brabedor.phone;

import android.hardware.Camera;
import android.util.Log;

import app.util.CameraUtils;

import java.util.Arrays;
import java.util.List;

public final class CameraSettings {
    /**
     * Orders sizes by pixel area, then by width when areas tie, so Arrays.sort puts the smallest
     * preview first; two sizes with equal area and width compare as 0.
     */
    public static final class PreviewSize implements Comparable {
        int width;
        int height;
        int area;

        @Override
        public int compareTo(Object o) {
            return compareSize((PreviewSize) o);
        }

        public int compareSize(PreviewSize other) {
            if (area < other.area)
                return -1;
            if (area > other.area)
                return 1;
            if (width < other.width)
                return -1;
            if (width > other.width)
                return 1;
            return 0;
        }
    }

    /**
     * sizes is ascending by area; fpsRanges holds whole frames per second, ascending with no
     * repeats.
     */
    public static final class PreviewCapabilities {
        PreviewSize[] sizes;
        int[] fpsRanges;
    }

    /**
     * Filled by getCapabilities the first time it succeeds and returned unchanged from then on.
     */
    private PreviewCapabilities cache;

    static PreviewCapabilities buildCapabilities(Camera camera) {
        // A fresh array on each call, because unsupported rates are zeroed in place below and then
        // skipped.
        int[] allowedFpsRanges = new int[] { 5, 10, 15, 30 };
        Camera.Parameters params = camera.getParameters();
        if (params == null)
            return null;
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        int count = 0;
        PreviewCapabilities capabilities = new PreviewCapabilities();
        // The array is sized to the camera's list, so every slot is filled by the loop that
        // follows.
        capabilities.sizes = new PreviewSize[previewSizes.size()];
        for (Camera.Size availableSize : previewSizes) {
            PreviewSize size = new PreviewSize();
            size.width = availableSize.width;
            size.height = availableSize.height;
            size.area = size.width * size.height;
            capabilities.sizes[count] = size;
            count++;
        }
        Arrays.sort(capabilities.sizes);
        // Each entry is an int array whose index 0 is the minimum and index 1 the maximum, both
        // scaled by 1000.
        List fpsRanges = params.getSupportedPreviewFpsRange();
        int rangeCount = 0;
        int allowedRangeCount = 0;
        for (int fps = 0; fps < allowedFpsRanges.length; fps++) {
            boolean isSupported = false;
            for (Object fpsObject : fpsRanges) {
                int[] fpsRange = (int[]) fpsObject;
                // Range bounds are fps * 1000, so the standard rate is scaled the same way before
                // comparing it with a range's maximum.
                if (allowedFpsRanges[fps] * 1000 <= fpsRange[1]) {
                    isSupported = true;
                    break;
                }
            }
            // A rate no range reaches becomes 0, which the copy loop below treats as absent.
            if (isSupported)
                rangeCount++;
            else
                allowedFpsRanges[fps] = 0;
        }
        // Holds the supported standard rates plus one slot per camera range, so every slot gets
        // filled and none stays 0.
        capabilities.fpsRanges = new int[rangeCount + fpsRanges.size()];
        rangeCount = 0;
        for (int fps = 0; fps < allowedFpsRanges.length; fps++) {
            if (allowedFpsRanges[fps] != 0) {
                capabilities.fpsRanges[rangeCount] = allowedFpsRanges[fps];
                rangeCount++;
            }
        }
        for (Object o : fpsRanges) {
            int[] fpsRange = (int[]) o;
            Log.v("CameraSettings", String.format("Camera FPS: %d - %d", fpsRange[0], fpsRange[1]));
            // Integer division drops fractions, so a 7500 maximum gives 7; clamping to 5–30 means
            // 2000 gives 5 and 60000 gives 30.
            int fps = fpsRange[1] / 1000;
            if (fps < 5)
                fps = 5;
            else if (fps > 30)
                fps = 30;
            capabilities.fpsRanges[rangeCount] = fps;
            rangeCount++;
        }
        // From the loops above, every value here is at least 5, so a 0 can only be a duplicate
        // mark placed by the next loop.
        Arrays.sort(capabilities.fpsRanges);
        int duplicateCount = 0;
        // Marks the earlier copy of each equal neighbour with 0. Example: standard 5, 10, 15, 30
        // plus range maxima 15 and 30 sort to 5, 10, 15, 15, 30, 30; the marks give two
        // duplicates, and the compacted result is 5, 10, 15, 30.
        for (int fps = 1; fps < capabilities.fpsRanges.length; fps++) {
            if (capabilities.fpsRanges[fps] == capabilities.fpsRanges[fps - 1]) {
                capabilities.fpsRanges[fps - 1] = 0;
                duplicateCount++;
            }
        }
        if (duplicateCount != 0) {
            rangeCount = 0;
            int[] fpsRanges2 = new int[capabilities.fpsRanges.length - duplicateCount];
            for (int fps = 0; fps < capabilities.fpsRanges.length; fps++) {
                if (capabilities.fpsRanges[fps] != 0) {
                    fpsRanges2[rangeCount] = capabilities.fpsRanges[fps];
                    rangeCount++;
                }
            }
            capabilities.fpsRanges = fpsRanges2;
        }
        return capabilities;
    }

    /**
     * Returns null when no camera opens or its parameters are unavailable; the camera is released
     * right after it is read.
     */
    PreviewCapabilities getCapabilities() {
        if (cache != null)
            return cache;
        Camera camera = CameraUtils.openCameraByFacing(new Camera.CameraInfo(), new int[] { Camera.CameraInfo.CAMERA_FACING_FRONT,
                                                                               Camera.CameraInfo.CAMERA_FACING_BACK });
        if (camera == null)
            return null;
        cache = buildCapabilities(camera);
        camera.release();
        return cache;
    }
}
