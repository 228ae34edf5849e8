/*
 * Drives one camera on a worker thread and hands preview frames to a subclass. initialize opens
 * the camera with a preferred size and rate, sizes the shared FrameData from the preview and
 * rotation, and asks createEncoder for an encoder. run then blocks on the FrameData monitor, and
 * each wake either reopens the camera after an error or passes frames to consumeFrames, followed
 * by onEventChanged and onFrameProcessed outside the lock. cameraLock serializes the reopen in run
 * with setPreviewTexture. setCameraIds must come before initialize, and shutdown ends the loop,
 * waits for it, then closes the camera.
 */
package app.brabedor.phone;

import app.util.CameraUtils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Locale;

/**
 * Handles camera capture for video.
 */
public abstract class VideoCaptureThread extends Thread
{
    private static final String TAG = "VideoCaptureThread";

    /**
     * Held while run replaces the camera and while setPreviewTexture uses it, so a texture is
     * never attached in the middle of that swap.
     */
    private final Object cameraLock = new Object();

    private int[] cameraIds;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;

    private int frameRate;
    private int previewWidth;
    private int previewHeight;

    private int frameRotation;
    /**
     * Requested rate in thousandths of a frame per second, kept so startCapture can reopen with
     * the same request.
     */
    private int frameRateMillis;
    private SurfaceTexture previewTexture;
    private boolean previewRunning;

    /**
     * Registered as both the preview callback and the error callback, and used as the monitor the
     * run loop waits on.
     */
    private final FrameData frameCallback = new FrameData();
    /**
     * volatile because shutdown writes it from a thread other than the one executing run.
     */
    private volatile boolean stopRequested;

    private int displayRotation;

    /**
     * Sets the flag before calling wake so run's check after wait finds it; join waits for run to
     * return before the camera is closed here. Calling this from the capture thread itself would
     * block forever in join.
     */
    void shutdown ()
    {
        stopRequested = true;

        frameCallback.wake();

        try
        {
            join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        closeCamera();
    }

    /**
     * Returns false when no ids were set, no camera opens, or the parameters are rejected. On
     * success previewWidth, previewHeight, frameRotation and displayRotation hold values from the
     * accepted preview size and the current display.
     */
    private boolean openCamera (Context context, int prefWidth, int prefHeight, int prefFPS)
    {
        int[] ids = cameraIds;

        if (ids == null)
            return false;

        cameraInfo = new Camera.CameraInfo();

        camera = CameraUtils.openCameraByFacing(cameraInfo, ids);
        if (camera == null)
            return false;

        Camera.Parameters params = camera.getParameters();
        // These calls only adjust params; for prefFPS 30 frameRateMillis becomes 30000, and
        // frameRate keeps whatever chooseFpsRange returns in the same units.
        CameraUtils.chooseBestPreviewSize (params, prefWidth, prefHeight);
        // Frame rates are handled in thousandths of a frame per second
        frameRate = CameraUtils.chooseFpsRange(params, frameRateMillis = (prefFPS * 1000));
        // Subclass settings go into the same params before the single setParameters call, so they
        // are accepted or rejected together with the rest.
        configureParameters(params);

        try
        {
            camera.setParameters(params);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            // A rejected parameter set zeroes the rate and preview size; the opened camera is
            // closed again.
            closeCamera();
            frameRate = previewWidth = previewHeight = 0;
            return false;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Log.v(TAG, "Camera orientation: " + cameraInfo.orientation);

        // displayRotation is stored so updateRotation can skip unchanged values and startCapture
        // can reuse it.
        displayRotation = display.getRotation();
        frameRotation = CameraUtils.computeDisplayRotation(displayRotation, cameraInfo.orientation, cameraInfo.facing);

        Camera.Size previewSize = params.getPreviewSize();

        Log.i (TAG, String.format (Locale.ROOT, "Using camera parameters: %dx%d@%f, rotation %d, facing %d",
                                previewSize.width, previewSize.height, ((float) frameRate) / 1000,
                                frameRotation, cameraInfo.facing));

        // The preview is turned by frameRotation, the same value FrameData later receives in
        // initialize.
        camera.setDisplayOrientation(frameRotation);

        // The fields take the size the camera accepted, which may differ from prefWidth and
        // prefHeight; the callback buffers are sized from them.
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        return true;
    }

    boolean isCameraOpen ()
    {
        return camera != null;
    }

    /**
     * Callbacks are cleared before release, so frameCallback receives nothing from a released
     * camera.
     */
    void closeCamera ()
    {
        if (camera == null)
            return;

        camera.setPreviewCallback(null);
        camera.setErrorCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;

        Log.d (TAG, "Camera closed");
    }

    /**
     * Buffers are queued first because setPreviewCallbackWithBuffer delivers frames only into
     * queued buffers. Returns false and leaves previewRunning unchanged if the camera is closed or
     * startPreview throws.
     */
    boolean startPreview ()
    {
        if (camera == null)
            return false;

        setupCallbackBuffers();

        Log.i (TAG, "Starting preview");

        try
        {
            camera.startPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        previewRunning = true;
        return true;
    }

    private void stopPreview ()
    {
        if (camera == null)
            return;

        // Calls stopPreview only when this class started the preview, which keeps previewRunning
        // in step with the camera.
        if (previewRunning)
        {
            Log.i (TAG, "Stopping preview");
            camera.stopPreview();
            previewRunning = false;
        }
    }

    private void setupCallbackBuffers ()
    {
        camera.setPreviewCallbackWithBuffer(frameCallback);
        camera.setErrorCallback(frameCallback);

        // Each buffer holds one frame of format code 21 at the current preview size, so
        // previewWidth and previewHeight must already match the camera.
        int frameLen = CameraUtils.getYuvFrameSize (21, previewWidth, previewHeight);

        // The pre-decrement loop runs for i = 4 down to 0, queuing five buffers.
        for (int i = 5; --i >= 0; )
            camera.addCallbackBuffer(new byte[frameLen]);
    }

    // Resets frame callback
    private void resetFrameSink()
    {
        // Taken under the same monitor run holds while consuming frames, so the flag can't change
        // while run is inside consumeFrames.
        synchronized (frameCallback)
        {
            frameCallback.setFlagOne();
        }
    }

    /**
     * These default hooks do nothing; createEncoder reports success so initialize can finish
     * without an encoder.
     */
    void onEncoderConfigured (int encoderWidth, int encoderHeight, int encoderFrameRate) {}
    void onEncoderReset () {}
    boolean createEncoder (int mode, int width, int height, int frameRate) {return true;}

    void onFrameProcessed () {}

    void onEventChanged(int event) {}
    void onCaptureFailed () {}

    /**
     * Called by openCamera on the first open only; startCapture sets just the recording hint.
     */
    abstract void configureParameters (Camera.Parameters params);

    /**
     * Last mode seen by run, seeded by initialize with the requested mode.
     */
    private int lastEvent;

    @Override
    public void run()
    {
        // Set after an error wake so the next pass reopens the camera before waiting again.
        boolean startCamera = false;

        while (true)
        {
            if (startCamera)
            {
                // The old camera is released directly; startCapture then finds camera null and
                // opens a fresh one with the stored cameraInfo, size and rate.
                synchronized(cameraLock)
                {
                    if (camera != null)
                    {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                    startCapture();

                    startCamera = false;
                }
            }

            int changedEvent;

            // Everything from the stop check to consumeFrames runs under this monitor; checking
            // the flag before waiting lets a stop requested earlier end the loop without blocking.
            synchronized (frameCallback)
            {
                if (stopRequested)
                    break;

                try
                {
                    // Any return from wait, including an interrupt, leads to one pass of the code
                    // below.
                    frameCallback.wait();
                }
                catch (InterruptedException ignored) {}

                if (stopRequested)
                    break;

                // Zero means the event did not change
                changedEvent = frameCallback.getMode();

                // For lastEvent 1 and mode 2, lastEvent becomes 2 and onEventChanged(2) fires; a
                // second wake with mode 2 yields 0. A mode of 0 is stored but never reported.
                if (lastEvent != changedEvent)
                    lastEvent = changedEvent;
                else
                    changedEvent = 0;

                // An error wake skips consumeFrames for this pass and schedules the reopen at the
                // top of the loop.
                if (frameCallback.takeError())
                    startCamera = true;
                else
                    consumeFrames (frameCallback);
            }

            // The hooks run after the monitor is released, so they don't block threads
            // synchronizing on frameCallback.
            if (changedEvent != 0)
                onEventChanged(changedEvent);

            onFrameProcessed();
        }
    }

    FrameData getFrameCallback() {
        return frameCallback;
    }

    void setCameraIds (int[] cameraIds)
    {
        this.cameraIds = cameraIds;
    }

    /**
     * Returns 0 on success, 1 if the camera could not be opened and 2 if createEncoder refused.
     * Both failures call onCaptureFailed, and the encoder failure also closes the camera.
     */
    int initialize (Context context, int mode, int width, int height, int fps)
    {
        if (!openCamera(context, width, height, fps))
        {
            Log.e(TAG, "Failed to open camera");
            onCaptureFailed();
            return 1;
        }

        // The encoder size is read back from FrameData after it receives the preview size and both
        // rotations, not taken from the preview directly.
        frameCallback.setSize(previewWidth, previewHeight, frameRotation, displayRotation);
        final int encoderWidth = frameCallback.getWidth();
        final int encoderHeight = frameCallback.getHeight();

        final int intFrameRate = (frameRate / 1000);
        // Caps the encoder rate at the camera's whole-frame rate: fps 30 with frameRate 24000
        // gives 24, and fps 15 gives 15.
        int encoderFrameRate = (fps > intFrameRate) ? intFrameRate : fps;

        if (!createEncoder (mode, encoderWidth, encoderHeight, encoderFrameRate))
        {
            Log.e(TAG, "Failed to create encoder");
            closeCamera();
            onCaptureFailed();
            return 2;
        }

        lastEvent = mode;

        // This hook receives the camera's rate, not the capped one: fps 15 with frameRate 30000
        // passes 15 to createEncoder but 30 here.
        onEncoderConfigured (encoderWidth, encoderHeight, intFrameRate);

        stopRequested = false;
        return 0;
    }

    /**
     * Reopens a camera for the run loop after an error, reusing the stored ids, cameraInfo,
     * preview size and frameRateMillis, and returns true at once if one is open. Unlike openCamera
     * it keeps displayRotation, reattaches previewTexture and starts the preview itself.
     */
    boolean startCapture ()
    {
        if (camera != null)
            return true;

        // Relies on the cameraInfo object created by openCamera, since its orientation and facing
        // are read below.
        camera = CameraUtils.openCameraByFacing(cameraInfo, cameraIds);
        if (camera == null)
            return false;

        Camera.Parameters params = camera.getParameters();
        CameraUtils.chooseBestPreviewSize (params, previewWidth, previewHeight);
        frameRate = CameraUtils.chooseFpsRange(params, frameRateMillis);
        params.setRecordingHint(true);

        try
        {
            camera.setParameters(params);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            closeCamera();
            frameRate = previewWidth = previewHeight = 0;
            return false;
        }

        // A texture set earlier through setPreviewTexture is attached again; a failure is only
        // logged, and the preview still starts.
        if (previewTexture != null)
        {
            try
            {
                camera.setPreviewTexture(previewTexture);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "Camera orientation: " + cameraInfo.orientation);

        frameRotation = CameraUtils.computeDisplayRotation(displayRotation, cameraInfo.orientation, cameraInfo.facing);

        Camera.Size previewSize = params.getPreviewSize();

        Log.i (TAG, String.format (Locale.ROOT, "Using camera parameters: %dx%d@%f, rotation %d, facing %d",
                                previewSize.width, previewSize.height, ((float) frameRate) / 1000,
                                frameRotation, cameraInfo.facing));

        camera.setDisplayOrientation(frameRotation);

        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        if (!startPreview())
            return false;

        // requestFrame is reached only after the preview started.
        frameCallback.requestFrame();

        return true;
    }

    /**
     * Does nothing while no camera is open or when the texture is unchanged; in the first case the
     * texture isn't stored, so startCapture won't attach it later. A new texture starts the
     * preview if needed, and null stops it.
     */
    void setPreviewTexture(SurfaceTexture texture)
    {
        synchronized (cameraLock)
        {
            if (camera == null || previewTexture == texture)
                return;

            if (texture != null)
            {
                boolean ok = true;

                try
                {
                    camera.setPreviewTexture(texture);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ok = false;
                }

                if (ok && !previewRunning)
                    startPreview();
            }
            else if (previewRunning)
                stopPreview();

            // Stored even when attaching failed, so passing the same texture again returns early.
            previewTexture = texture;
        }

        // Reached only when the texture changed on an open camera, after the lock is released.
        frameCallback.requestFrame();
    }

    abstract void consumeFrames (FrameData data);

    int getPreviewWidth ()                        { return previewWidth; }
    int getPreviewHeight ()                       { return previewHeight; }
    int getFrameRotation ()                       { return frameRotation; }
    int getDisplayRotation ()                     { return displayRotation; }
    /**
     * Both return 0 until openCamera has created cameraInfo.
     */
    int getCameraFacing ()                        { return cameraInfo != null ? cameraInfo.facing : 0; }
    int getSensorOrientation ()                   { return cameraInfo != null ? cameraInfo.orientation : 0; }

    /**
     * Unchanged rotations return early, so the camera is reoriented only on a real change; needs
     * an open camera and cameraInfo.
     */
    private void setDisplayRotation (int order)
    {
        if (displayRotation == order)
            return;

        displayRotation = order;

        frameRotation = CameraUtils.computeDisplayRotation(displayRotation, cameraInfo.orientation, cameraInfo.facing);
        Log.i(TAG, "Setting camera rotation to " + frameRotation);
        camera.setDisplayOrientation(frameRotation);
    }

    /**
     * With no open camera it returns without recording the new rotation.
     */
    void updateRotation (int order)
    {
        if (camera == null)
            return;

        int prevFrameRotation = frameRotation;
        setDisplayRotation(order);

        // FrameData is resized under the monitor run holds, so the resize can't interleave with
        // consumeFrames.
        synchronized (frameCallback)
        {
            frameCallback.setSize(previewWidth, previewHeight, frameRotation, order);
        }

        // Only a move between the 0/180 and 90/270 groups resets the encoder: 90 to 0 compares 90
        // with 0 and resets, while 90 to 270 gives 90 both times and doesn't.
        if (prevFrameRotation % 180 != frameRotation % 180)
        {
            Log.i(TAG, "Need to reconfigure encoder");

            onEncoderReset();

            resetFrameSink();
        }
    }
}
