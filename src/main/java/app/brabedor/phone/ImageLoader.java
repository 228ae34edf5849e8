/*
 * Decodes images off the calling thread and keeps them in an LRU cache sized in bytes and keyed by
 * path and maximum size. load() runs on the caller: it answers from the cache when a finished
 * entry exists; otherwise it inserts a pending entry, starts a HandlerThread if none is running
 * and queues a request. ImageLoadHandler decodes on that thread, replaces the pending entry and
 * posts MSG_IMAGE_LOADED with the request id, after which a new load() call finds the bitmap. The
 * thread quits once 60 s pass with no finished load, checked every 30 s; destroy() empties the
 * cache and stops the thread at once. Where both locks are held, bitmapCache is taken before
 * threadLock.
 */
package app.brabedor.phone;

import app.util.ImageLoader.ImageHolder;
import app.util.ImageLoader.ImageInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

final class ImageLoader {
    /**
     * Measured in bytes, because sizeOf returns each bitmap's byte count; that gives 20 MiB.
     */
    private static final int CACHE_SIZE             = 20 * 1024 * 1024;
    private static final int MSG_LOAD               = 1;
    /**
     * Sent to the callback handler with arg1 set to the request id once a decode has been stored.
     */
    private static final int MSG_IMAGE_LOADED       = 2048;
    private static final int MSG_THREAD_TERMINATE   = 2049;
    private static final int TIMEOUT_INTERVAL       = 30000;
    /**
     * A flag bit above the low 8 mode bits: load() strips it before the request reaches the
     * worker, and uses it to read image info up front.
     */
    private static final int IMAGE_INFO_NEEDED      = 0x100;
    private static final int IMAGE_LOADER_MODE_MASK = 0xff;

    private static final class LoadRequest {
        Context context;
        String path;
        int mode;
        int maxWidth;
        int maxHeight;
        int requestId;
    }

    /**
     * The loaded flag marks the pending entry load() inserts before decoding; the worker's
     * replacement leaves it false, which load() reads as finished.
     */
    private static final class CacheEntry {
        boolean loaded;
        Bitmap bitmap;
        ImageInfo info;
    }

    public final class ImageLoadHandler extends Handler {
        ImageLoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD:
                {
                    LoadRequest request = (LoadRequest) msg.obj;
                    // Reads the pending entry's info so that the decoder starts from the info
                    // load() may already have read.
                    String cacheKey = cacheKey(request.path, request.maxWidth, request.maxHeight);
                    ImageHolder holder = new ImageHolder();
                    synchronized (bitmapCache) {
                        CacheEntry cacheEntry = bitmapCache.get(cacheKey);
                        if (cacheEntry != null)
                            holder.info = cacheEntry.info;
                    }
                    Log.v("ImageLoader", "Loading image: " + request.path + " mode=" + request.mode +
                          " maxWidth=" + request.maxWidth + " maxHeight=" + request.maxHeight);
                    // Mode 0 fits the image inside maxWidth by maxHeight; any other mode
                    // centre-crops using maxWidth alone.
                    if (request.mode == 0)
                        app.util.ImageLoader.loadKeepAspect(request.context, request.path, request.maxWidth, request.maxHeight, holder);
                    else
                        app.util.ImageLoader.loadCenterCrop(request.context, request.path, request.maxWidth, holder);
                    CacheEntry newCacheEntry = new CacheEntry();
                    newCacheEntry.bitmap = holder.bitmap;
                    newCacheEntry.info = holder.info;
                    // When decoding gives info but no bitmap, the shared 1x1 placeholder is
                    // cached, so entry removal never recycles it. When both are null, the stored
                    // entry has neither, and load() then returns a holder with no bitmap.
                    if (newCacheEntry.bitmap == null && newCacheEntry.info != null)
                        newCacheEntry.bitmap = placeholderBitmap;
                    synchronized (bitmapCache) {
                        bitmapCache.put(cacheKey, newCacheEntry);
                    }
                    synchronized (threadLock) {
                        // Each finished decode pushes the shutdown deadline 60 s ahead; only one
                        // termination check is queued at a time.
                        idleDeadline = SystemClock.uptimeMillis() + TIMEOUT_INTERVAL * 2;
                        if (!idleTimerScheduled) {
                            idleTimerScheduled = true;
                            sendEmptyMessageDelayed(MSG_THREAD_TERMINATE, TIMEOUT_INTERVAL);
                        }
                    }
                    // A null callback handler means the caller learns of the result only by
                    // calling load() again.
                    if (callbackHandler != null) {
                        Message message = Message.obtain();
                        message.what = MSG_IMAGE_LOADED;
                        message.arg1 = request.requestId;
                        callbackHandler.sendMessage(message);
                    }
                }
                break;

            case MSG_THREAD_TERMINATE:
                {
                    HandlerThread thread = null;
                    long now = SystemClock.uptimeMillis();
                    synchronized (threadLock) {
                        // Quits only when the deadline has passed, and clears the handler under
                        // the lock, so a concurrent load() sees null and starts a fresh thread;
                        // otherwise it checks again in 30 s.
                        if (now > idleDeadline) {
                            thread = loaderThread;
                            loaderHandler = null;
                            loaderThread = null;
                            idleTimerScheduled = false;
                        }
                        else
                            sendEmptyMessageAtTime(MSG_THREAD_TERMINATE, now + TIMEOUT_INTERVAL);
                    }
                    if (thread != null) {
                        Log.v("ImageLoader", "Stopping thread (idle)");
                        // quit() is called outside the lock so the lock is not held while the
                        // looper shuts down.
                        thread.quit();
                    }
                }
                break;
            }
        }
    }

    private final LruCache<String, CacheEntry> bitmapCache = new LruCache<String, CacheEntry>(CACHE_SIZE) {
        @Override
        protected void entryRemoved(boolean evicted, String key,
                                    CacheEntry oldValue, CacheEntry newValue) {
            // Recycles on both eviction and replacement. The placeholder bitmap is shared, so an
            // entry holding it leaves the shared placeholder alone.
            if (oldValue.bitmap != null && oldValue.bitmap != placeholderBitmap)
                oldValue.bitmap.recycle();
        }

        @Override
        protected int sizeOf(String key, CacheEntry value) {
            return entrySize(key, value);
        }

        // Pending entries have no bitmap and count as 0 bytes; API 19 and later use the allocation
        // size, which can exceed the pixel byte count.
        protected int entrySize(String key, CacheEntry value) {
            if (value.bitmap == null)
                return 0;
            if (Build.VERSION.SDK_INT >= 19)
                return value.bitmap.getAllocationByteCount();
            else
                return value.bitmap.getByteCount();
        }
    };
    private final Object threadLock = new Object();
    /**
     * A single 1x1 bitmap shared by every entry whose decode yielded info but no pixels.
     */
    private final Bitmap placeholderBitmap;
    private HandlerThread loaderThread;
    private Handler loaderHandler;
    private Handler callbackHandler;
    /**
     * Long.MAX_VALUE while a request has just been queued, so an idle check cannot stop the thread
     * under it.
     */
    private long idleDeadline;
    private boolean idleTimerScheduled;

    ImageLoader() {
        placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    }

    private static String cacheKey(String path, int maxWidth, int maxHeight) {
        // The same path at two sizes gives two entries: for example "photo.jpg/200x200" and
        // "photo.jpg/100x100".
        return path + "/" + maxWidth + "x" + maxHeight;
    }

    static int[] computeScaledSize(ImageInfo imageInfo, int maxWidth, int maxHeight) {
        int width = imageInfo.width;
        int height = imageInfo.height;
        int orientation = imageInfo.orientation;
        boolean swappedLandscape;
        // EXIF orientations from transpose through rotate-270 turn the image a quarter turn, so
        // width and height swap before fitting.
        if (orientation >= ExifInterface.ORIENTATION_TRANSPOSE &&
            orientation <= ExifInterface.ORIENTATION_ROTATE_270)
            swappedLandscape = true;
        else
            swappedLandscape = false;
        if (swappedLandscape) {
            int temp = width;
            width = height;
            height = temp;
        }
        int[] size = new int[2];
        // Images that already fit keep their size and are never scaled up.
        if (width <= maxWidth && height <= maxHeight) {
            size[0] = width;
            size[1] = height;
        }
        else {
            // Tries fitting to maxWidth first: 4000x3000 in 1024x1024 gives 1024*3000/4000 = 768,
            // so 1024x768. With rotate-90 it becomes 3000x4000, the height would be 1365, and the
            // other branch gives 768x1024.
            int scaledHeight = maxWidth * height / width;
            if (scaledHeight <= maxHeight) {
                width = maxWidth;
                height = scaledHeight;
            }
            else {
                width = width * maxHeight / height;
                height = maxHeight;
            }
            size[0] = width;
            size[1] = height;
        }
        return size;
    }

    void destroy() {
        HandlerThread thread = null;
        // Eviction runs entryRemoved, which recycles every cached bitmap except the placeholder;
        // the thread is detached under both locks in the same order load() takes them.
        synchronized (bitmapCache) {
            bitmapCache.evictAll();
            synchronized (threadLock) {
                if (loaderHandler != null) {
                    thread = loaderThread;
                    loaderHandler = null;
                    loaderThread = null;
                    idleTimerScheduled = false;
                }
            }
        }
        if (thread != null) {
            Log.v("ImageLoader", "Stopping thread (destroy)");
            thread.quit();
        }
    }

    void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Returns a holder with bitmap and info for a finished entry. Otherwise it returns a holder
     * with info only, or null when no info is known. In that case a MSG_IMAGE_LOADED message
     * carrying requestId follows once decoding ends, unless a pending entry already existed, which
     * queues nothing.
     */
    ImageHolder load(Context ctx, String imagePath, int maxWidth, int maxHeight, int mode, int requestId) {
        String cacheKey = cacheKey(imagePath, maxWidth, maxHeight);
        ImageHolder holder = new ImageHolder();
        ImageInfo info = null;
        synchronized (bitmapCache) {
            CacheEntry cacheEntry = (CacheEntry) bitmapCache.get(cacheKey);
            if (cacheEntry != null) {
                // A false loaded flag is the worker's finished entry; a true one means a decode is
                // still pending.
                if (!cacheEntry.loaded) {
                    holder.bitmap = cacheEntry.bitmap;
                    holder.info = cacheEntry.info;
                }
                else {
                    info = cacheEntry.info;
                    if (info == null)
                        holder = null;
                    else
                        holder.info = info;
                }
                return holder;
            }
            // With the info flag set, an unreadable image returns null at once and nothing is
            // queued or cached.
            if ((mode & IMAGE_INFO_NEEDED) != 0) {
                info = app.util.ImageLoader.readImageInfo(ctx, imagePath);
                if (info == null)
                    return null;
            }
            CacheEntry newCacheEntry = new CacheEntry();
            newCacheEntry.loaded = true;
            newCacheEntry.info = info;
            // The pending entry stops a second request for the same key from queuing another
            // decode.
            bitmapCache.put(cacheKey, newCacheEntry);
            synchronized (threadLock) {
                // Set under the lock before the thread is created or reused, so a termination
                // check on the worker sees a future deadline.
                idleDeadline = Long.MAX_VALUE;
                if (loaderHandler == null) {
                    loaderThread = new HandlerThread("ImageLoaderThread");
                    loaderThread.start();
                    loaderHandler = new ImageLoadHandler(loaderThread.getLooper());
                }
            }
        }
        Message msg = Message.obtain();
        msg.what = MSG_LOAD;
        LoadRequest request = new LoadRequest();
        request.context = ctx;
        request.path = imagePath;
        request.maxWidth = maxWidth;
        request.maxHeight = maxHeight;
        request.requestId = requestId;
        request.mode = mode & IMAGE_LOADER_MODE_MASK;
        msg.obj = request;
        // Newest requests jump the queue, so with many pending the most recently asked image
        // decodes first.
        loaderHandler.sendMessageAtFrontOfQueue(msg);
        if (info != null)
            holder.info = info;
        else
            holder = null;
        return holder;
    }
}
