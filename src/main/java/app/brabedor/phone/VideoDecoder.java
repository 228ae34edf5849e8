/*
 * Decodes up to six incoming video channels (H.264 or VP8) with Android MediaCodec on one
 * background thread and renders them to Surfaces supplied from other threads. start() launches
 * DecoderThread, which runs a pass each time native waitNotifChannel returns true. On each pass it
 * reads channelMask and creates or releases one ChannelDecoder per bit. Each ChannelDecoder pulls
 * frames through native getFrames into its ResizableBuffer and waits for parameter sets or a VP8
 * key frame before building a codec; it then queues frames and drains output. setNewSurface and
 * setSavedSurface hand surfaces over under surfaceLock, and the decoder applies them at its next
 * frame; these setters and setChannelEnabled do nothing until start() has run, and stop() ends and
 * joins the thread.
 */
package app.brabedor.phone;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.brabedor.utils.ResizableBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

@SuppressLint("NewApi")
class VideoDecoder
{
    static {
	    // Runs once at class load, before any of the native methods below can be invoked.
	    nativeClassInit();
	}

    private static native void nativeClassInit();
    /**
     * Null before start() and after stop(); each entry point below returns early while it is null.
     */
    private DecoderThread thread;

    /**
     * Per-channel decoder state, used from DecoderThread except for the surface fields and
     * startPending, which other threads reach through surfaceLock.
     */
    private static class ChannelDecoder
    {

        private final int channelIndex;
        private final boolean useInputBufferArrays;
        private final ResizableBuffer.Frame frame;
        /**
         * Set once a usable header is parsed: an SPS followed by a PPS for H.264, or a key-frame
         * header for VP8. Cleared on release or on a codec creation exception, so headers are
         * looked for again.
         */
        private boolean headerReady;

        private int nalType; // NAL type, same as flag in ResizableBuffer.Frame
        /**
         * sps holds the H.264 SPS bytes, or the first ten bytes of a VP8 key frame that
         * parseHeader reads dimensions from; pps is only filled for H.264.
         */
        private byte[] sps, pps;

        private int width, height;
        /**
         * -1 until the first input buffer is queued, then the queue time, then 0 once the first
         * output has logged the startup time, so that log appears once per codec.
         */
        private long startTimeNanos;

        /**
         * Guards newSurface, savedSurface and startPending, which the setters and
         * notifyVideoStarted write from different threads.
         */
        private final Object surfaceLock = new Object();
        private Surface newSurface; // ожидающая установки
        private Surface savedSurface; // бывшая сохранённой
        private Surface activeSurface; // реально действующая
        /**
         * True from the moment a new surface is taken until a decoded frame is released, so
         * notifyVideoStarted fires once per surface.
         */
        private boolean startPending;

        private final MediaCodec.BufferInfo bufferInfo;

        private final boolean asyncMode;
        private MediaCodec codec;

        /**
         * Serialises use of buffer and frame inside CodecCallback.onInputBufferAvailable.
         */
        private final Object inputLock = new Object();

        private final ResizableBuffer buffer;

        ChannelDecoder(int index)
        {
            channelIndex = index;
            // Before API 21 MediaCodec exposes input buffers only as an array, so decodeFrame
            // fetches them with getInputBuffers instead of getInputBuffer.
            useInputBufferArrays = Build.VERSION.SDK_INT < 21;
            // Set to false here, so DecoderThread drives this decoder through decodeBuffered and
            // createCodec registers no CodecCallback.
            asyncMode = false;
            bufferInfo = new MediaCodec.BufferInfo();
            buffer = new ResizableBuffer();
            frame = new ResizableBuffer.Frame();
        }

        /**
         * Async-mode path: builds the codec from headers if none exists, then reports video start
         * when applySurface says a start notification is due.
         */
        private void ensureStarted()
        {
            if (codec == null) {
                readHeaders();
            }
            if (applySurface()) {
                notifyVideoStarted();
            }
        }

        /**
         * From API 29 the platform flag is used; before that, a codec counts as hardware exactly
         * when the name heuristic in isSoftwareCodec does not mark it as software.
         */
        private static boolean isHardwareCodec(MediaCodecInfo info, String type)
        {
            if (Build.VERSION.SDK_INT >= 29) {
                return info.isHardwareAccelerated();
            }
            return !isSoftwareCodec(info, type);
        }

        private static boolean isSoftwareCodec(MediaCodecInfo info, String type)
        {
            if (Build.VERSION.SDK_INT >= 29) {
                return info.isSoftwareOnly();
            }
            // Name heuristic: "arc." codecs count as hardware, while known software prefixes and
            // any name outside the omx./c2. namespaces count as software. For example
            // "OMX.qcom.video.decoder.avc" lowercases to a name that matches no software rule, so
            // it is treated as hardware.
            String name = info.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith("arc.")) {
                return false;
            }
            return name.startsWith("omx.google.") ||
                    name.startsWith("omx.ffmpeg.") ||
                    name.startsWith("omx.sec.") && name.contains(".sw.") ||
                    name.equals("omx.qcom.video.decoder.hevcswvdec") ||
                    name.startsWith("c2.android.") ||
                    name.startsWith("c2.google.") ||
                    !(name.startsWith("omx.") || name.startsWith("c2."));
        }

        /**
         * Applies surface changes handed over by other threads and returns whether a start
         * notification is due. It returns false if a codec had to be recreated and that failed.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        private boolean applySurface()
        {
            Surface surf = null;
            boolean started;
            synchronized (surfaceLock) {
                started = startPending;
                if (newSurface != null) {
                    surf = newSurface;
                    newSurface = null;
                    // video starts anew on each new surface: its first decoded frame is reported
                    started = startPending = true;
                }
                // A saved surface equal to the active one ends rendering to it: activeSurface
                // becomes null, so decodeFrame then releases frames without rendering. The saved
                // value is consumed either way.
                if (savedSurface == activeSurface) {
                    activeSurface = null;
                }
                savedSurface = null;
                // With no codec yet, the surface is only recorded, and createCodec configures the
                // codec with it later.
                if (codec == null) {
                    if (surf != null) {
                        Log.i("VideoDecoder", "Setting new surface " + surf);
                        activeSurface = surf;
                        surf = null;
                    }
                }
            }
            if (surf != null) {
                Log.i("VideoDecoder", "Setting new surface " + surf);
                boolean isSurfaceSet = false;
                // From API 23 the output surface can be swapped on a running codec; the frame size
                // is posted again for the new surface.
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        codec.setOutputSurface(surf);
                        CallsActivity.postVideoFrameSize(channelIndex, width, height);
                        activeSurface = surf;
                        isSurfaceSet = true;
                    } catch (Exception ignored) {
                    }
                }
                // Otherwise, or if the swap threw, the codec is stopped, released and rebuilt from
                // the stored sps/pps with the new surface as activeSurface.
                if (!isSurfaceSet) {
                    try {
                        codec.stop();
                        codec.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    codec = null;
                    activeSurface = surf;
                    if (!createCodec(nalType)) {
                        return false;
                    }
                }
            }
            return started;
        }

        /**
         * Records flag as nalType and keeps parameter data. For flag 0x05 (H.264) the low five
         * bits of the byte at offset+3 are read as the NAL unit type, 7 meaning SPS and 8 meaning
         * PPS. Returns true only if the frame was stored as header data.
         */
        private boolean parseNal(byte[] buffer, int offset, int len, int flag)
        {
            nalType = flag;
            if (flag == 0x05) {
                int code = (int)(buffer[offset + 3] & 0x1f);
                if (code == 7) { // NAL SPS
                    sps = new byte[len];
                    System.arraycopy(buffer, offset, sps, 0, len);
                    // A new SPS discards any older PPS, so headerReady is only set by a PPS that
                    // follows it.
                    pps = null;
                    return true;
                }
                if (code == 8) { // NAL PPS
                    // A PPS with no preceding SPS is ignored.
                    if (sps == null) {
                        return false; // skip
                    }
                    pps = new byte[len];
                    System.arraycopy(buffer, offset, pps, 0, len);
                    headerReady = true;
                    return true;
                }
                return false; // not a parameter set
            }
            if (flag == 0x12) { // VP8
                // Bit 0 of the first VP8 byte is zero for key frames; the first ten bytes (frame
                // tag, start code, dimensions) are kept for parseHeader. Frames shorter than ten
                // bytes are not used.
                if ((buffer[offset] & 1) == 0 && len >= 10) {
                    sps = new byte[10];
                    System.arraycopy(buffer, offset, sps, 0, 10);
                    pps = null;
                    headerReady = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Scans buffered frames until a header is complete, then creates the codec; returns false
         * while no header has arrived or when creation fails.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        private boolean readHeaders()
        {
            if (!headerReady) {
                getFrames(channelIndex, buffer);
                while (buffer.peekFrame(frame)) {
                    parseNal(buffer.data, frame.offset, frame.length, frame.flag);
                    // a VP8 frame carrying the header is kept for decoding
                    if (!headerReady || frame.flag != 0x12) {
                        buffer.skipFrame(frame);
                        if (!buffer.hasFrame()) {
                            buffer.reset();
                        }
                    }
                    // Scanning stops at the first complete header, leaving later frames in the
                    // buffer for decodeBuffered to decode.
                    if (headerReady) {
                        break;
                    }
                }
                if (!headerReady) {
                    return false;
                }
            }
            // Also reached when headers were kept but an earlier createCodec returned false before
            // building a codec, for example when no matching decoder was found; the codec is then
            // retried from the stored header.
            return createCodec(nalType);
        }

        /**
         * Clears startPending under the lock, so a surface arriving at the same time can set it
         * again, then posts the event for this channel.
         */
        private void notifyVideoStarted()
        {
            synchronized (surfaceLock) {
                startPending = false;
            }
            Log.v("VideoDecoder", "notifyVideoStarted: line=" + channelIndex);
            CallsActivity.postTypeEvent(channelIndex);
        }

        /**
         * Stops and releases the codec and drops header state, so the next codec waits for new
         * headers; codec is set to null even if stop throws.
         */
        private void release()
        {
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                sps = pps = null;
                headerReady = false;
                Log.i("VideoDecoder", String.format("Decoder %d closed", channelIndex));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            codec = null;
        }

        /**
         * Needs sps, plus pps for H.264; otherwise it returns false without creating a codec.
         * Dimensions come from native parseHeader, and a null result also fails. On an exception
         * the partial codec is released and header state is cleared, so the next attempt waits for
         * fresh headers.
         */
        private boolean createCodec(int nal)
        {
                nalType = nal;
                if (asyncMode) {
                    // In async mode a codec is only built once there is a surface to render into.
                    if (activeSurface == null) {
                        return false;
                    }
                }
                startTimeNanos = -1;
                if (sps != null && (nal != 0x05 || pps != null)) {
                    int[] dim = parseHeader(sps, nal);
                    if (dim == null) {
                        return false;
                    }
                    String mime = mimeForNalType(nal);
                    // The decoder is chosen by the decoderSelection setting, passed to findDecoder
                    // as selection.
                    MediaCodecInfo dec = findDecoder(mime, Settings.dc769().decoderSelection);
                    if (dec == null) {
                        Logger.fda57(10, 3, "Cannot find video decoder for " + mime);
                        return false;
                    }
                    try {
                        width = dim[0];
                        height = dim[1];
                        codec = MediaCodec.createByCodecName(dec.getName());
                        if (asyncMode) {
                            codec.setCallback(new CodecCallback());
                        }
                        MediaFormat format = createFormat(nal);

                        // activeSurface may be null, in which case the codec is configured without
                        // an output surface.
                        codec.configure(format, activeSurface, null, 0);
                        codec.start();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            Logger.fda57(10, 4, "Using video decoder " + codec.getName() + " with surface " + activeSurface);
                        }
                        return true;
                    } catch (Exception ex) {
                        Logger.fda57(10, 3, "Failed to create video decoder for " + mime);
                        ex.printStackTrace();
                        if (codec != null) {
                            codec.release();
                        }
                        codec = null;
                        sps = pps = null;
                        headerReady = false;
                    }
                }
            return false;
        }

        /**
         * Visible width from the crop rectangle, whose bounds are inclusive: crop-left 0 and
         * crop-right 1279 give 1280. Without both crop keys the plain width key is used.
         */
        static int getCropWidth(MediaFormat mf)
        {
            if (mf.containsKey("crop-left") && mf.containsKey("crop-right")) {
                return 1 + mf.getInteger("crop-right") - mf
                        .getInteger("crop-left");
            }
            return mf.getInteger("width");
        }

        /**
         * Same for height: crop-top 0 and crop-bottom 719 give 720.
         */
        static int getCropHeight(MediaFormat mf)
        {
            if (mf.containsKey("crop-top") && mf.containsKey("crop-bottom")) {
                return 1 + mf.getInteger("crop-bottom") - mf
                        .getInteger("crop-top");
            }
            return mf.getInteger("height");
        }

        /**
         * Any flag other than 0x12 is treated as H.264.
         */
        private static String mimeForNalType(int nal)
        {
            return nal == 0x12 ? "video/x-vnd.on2.vp8" : "video/avc";
        }

        /**
         * Returns the first decoder in MediaCodecList order that supports mime and, unless
         * selection is 0, matches the requested hardware or software kind. Returns null if none
         * does.
         */
        private static MediaCodecInfo findDecoder(String mime, int selection)
        {
            MediaCodecInfo info = null;
            final int codec_count = MediaCodecList.getCodecCount();
            // When Logger.c57d9() is at least 15, every decoder's video types are logged with
            // their software and hardware flags before the search.
            if (Logger.c57d9() >= 15) {
                for (int i = 0; i < codec_count; i++) {
                    info = MediaCodecList.getCodecInfoAt(i);
                    if (info.isEncoder()) {
                        continue;
                    }
                    String[] types = info.getSupportedTypes();
                    String name = info.getName();

                    for (String type : types) {
                        if (!type.startsWith("video")) {
                            continue;
                        }
                        Logger.fda57(15, 4, String.format("Decoder: %s (%s), software=%b, hw=%b",
                                type, name, isSoftwareCodec(info, type), isHardwareCodec(info, type)));
                    }
                }
            }

            // selection: 0 - any decoder, 2 - hardware only, otherwise software only
            boolean hardware = selection == 2;
            for (int i = 0; i < codec_count; i++) {
                info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) {
                    continue;
                }
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mime)) {
                        // With selection 1, for example, hardware is false, so only decoders for
                        // which isHardwareCodec returns false are accepted.
                        if (selection != 0 &&
                                isHardwareCodec(info, mime) != hardware)
                        {
                            continue;
                        }
                        return info;
                    }
                }
            }
            return null;
        }

        /**
         * H.264 codecs get SPS and PPS as csd-0 and csd-1; for VP8 only the mime type and size are
         * set.
         */
        private MediaFormat createFormat(int nal) {
            MediaFormat format = MediaFormat.createVideoFormat(mimeForNalType(nal), width, height);
            if (nal == 0x05) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            }
            return format;
        }

        /**
         * Queues the current frame (its offset and length) into the codec, then drains all ready
         * output. Output is rendered only when render is true and a surface is active. Frames
         * under four bytes, or arriving with no codec, are dropped.
         */
        @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
        private void decodeFrame(byte[] buffer, boolean render)
        {
            int offset = frame.offset;
            int size = frame.length;
            int type = frame.flag;
            if (size < 4 || codec == null) {
                return;
            }
            // Surface changes are applied before each frame, so a new surface takes effect from
            // this frame's output on.
            boolean started = applySurface();
            Surface surf;
            try {
                surf = activeSurface;
                if (surf == null) {
                    render = false;
                }

                ByteBuffer[] dataInput = null;
                if (useInputBufferArrays) {
                    dataInput = codec.getInputBuffers();
                    codec.getOutputBuffers();
                }
                // Waits at most 1000 microseconds for an input buffer; if none is free the frame
                // is not queued. Presentation time is always 0.
                int inputIndex = codec.dequeueInputBuffer(1000);
                ByteBuffer data = null;
                if (inputIndex >= 0) {
                    if (startTimeNanos == -1) {
                        startTimeNanos = System.nanoTime();
                    }
                    if (useInputBufferArrays) {
                        data = dataInput[inputIndex];
                        ((Buffer) data).clear();
                    } else {
                        data = codec.getInputBuffer(inputIndex);
                    }
                    if (data != null) {
                        data.put(buffer, offset, size);
                        codec.queueInputBuffer(inputIndex, 0, size, 0, 0);
                    }
                }
                // Drains until dequeueOutputBuffer returns neither a buffer index nor a buffers or
                // format change, such as INFO_TRY_AGAIN_LATER after its wait.
                for (;;) {
                    int res = codec.dequeueOutputBuffer(bufferInfo, 1000);
                    if (res >= 0) {
                        if (startTimeNanos != 0) {
                            long millis = (System.nanoTime() - startTimeNanos) / 1000000;
                            Log.i("VideoDecoder", String.format("Codec startup time: %d ms", millis));
                            startTimeNanos = 0;
                        }
                        // started was captured before this frame, so the start event follows the
                        // first output released after a new surface.
                        if (started) {
                            notifyVideoStarted();
                        }
                        codec.releaseOutputBuffer(res, render);
                    } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.i("VideoDecoder", "INFO_OUTPUT_BUFFERS_CHANGED");
                        if (useInputBufferArrays) {
                            codec.getOutputBuffers();
                        }
                    } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The size is recomputed from the crop rectangle and posted for this
                        // channel.
                        MediaFormat of = codec.getOutputFormat();
                        width = getCropWidth(of);
                        height = getCropHeight(of);
                        Log.i("VideoDecoder", String.format("INFO_OUTPUT_FORMAT_CHANGED: width=%d height=%d", width, height));
                        CallsActivity.postVideoFrameSize(channelIndex, width, height);
                    } else {
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e("VideoDecoder", "Exception in decodeFrame");
                ex.printStackTrace();
            }
        }

        /**
         * Synchronous path: fetches newly available frames, builds the codec from headers if
         * needed, then decodes every buffered frame in order.
         */
        private void decodeBuffered(boolean render)
        {
            this.buffer.reset();
            VideoDecoder.getFrames(channelIndex, this.buffer);

            if (codec == null && !readHeaders()) {
                // Even with no codec, applySurface runs so that a new surface is recorded as
                // active for the codec created later.
                applySurface();
                return;
            }

            while (buffer.readFrame(frame)) {
                decodeFrame(buffer.data, render);
            }
        }

        /**
         * Async-mode callbacks registered by createCodec; onInputBufferAvailable reads the shared
         * buffer and frame under inputLock.
         */
        private class CodecCallback extends MediaCodec.Callback
        {
            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.v("VideoDecoder", "onError: e=" + e);
            }

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index)
            {
                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                if (inputBuffer == null) {
                    return;
                }
                synchronized (inputLock) {
                    getFrames(channelIndex, buffer);
                    if (buffer.readFrame(frame)) {
                        int offset = frame.offset;
                        int size = frame.length;
                        inputBuffer.put(buffer.data, offset, size);
                        codec.queueInputBuffer(index, 0, size, 0, 0);
                    } else {
                        // With no frame available, an empty input buffer is queued so that the
                        // index goes back to the codec.
                        codec.queueInputBuffer(index, 0, 0, 0, 0);
                    }
                    if (!buffer.hasFrame()) {
                        buffer.reset();
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
            {
                // Each output buffer is released with rendering to the configured surface.
                codec.releaseOutputBuffer(index, true);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
            {
                // Reads the size from codec.getOutputFormat() and posts it, as decodeFrame does
                // for INFO_OUTPUT_FORMAT_CHANGED.
                MediaFormat of = codec.getOutputFormat();
                width = getCropWidth(of);
                height = getCropHeight(of);
                Log.i("VideoDecoder", String.format("onOutputFormatChanged: width=%d height=%d", width, height));
                CallsActivity.postVideoFrameSize(channelIndex, width, height);
            }
        }
    }

    /**
     * Owns the channel decoders; only this thread creates, runs and releases them.
     */
    private static class DecoderThread extends Thread
    {
        private ChannelDecoder[] channels;
        /**
         * Bit i enables channel i for i from 0 to 5; setChannelEnabled writes it under maskLock.
         */
        private int channelMask;
        private final Object maskLock = new Object();
        // Surfaces handed over before their channel's decoder exists; the decoder takes them when
        // it is created.
        private final Surface[] pendingSurfaces = new Surface[6];

        DecoderThread()
        {
            channels = new ChannelDecoder[6];
        }

        @Override
        public void run()
        {
            // Each pass handles every channel once; the loop ends when waitNotifChannel returns
            // false, after which all codecs are released.
            while (VideoDecoder.waitNotifChannel()) {
                int mask;
                synchronized (maskLock) {
                    // The mask is copied so that the lock is not held while decoding.
                    mask = channelMask;
                }
                for (int i = 0; i < 6; i++) {
                    if ((mask & (1 << i)) == 0) {
                        if (channels[i] != null) {
                            channels[i].release();
                            channels[i] = null;
                        }
                        continue;
                    }
                    if (channels[i] == null) {
                        channels[i] = new ChannelDecoder(i);
                        synchronized (maskLock) {
                            // A surface set before the decoder existed is handed over here and
                            // applied at its first applySurface call.
                            channels[i].newSurface = pendingSurfaces[i];
                            pendingSurfaces[i] = null;
                        }
                    }
                    if (channels[i].asyncMode) {
                        channels[i].ensureStarted();
                    } else {
                        channels[i].decodeBuffered(true);
                    }
                }
            }
            // Release codecs:
            for (int i = 0; i < 6; i++) {
                if (channels[i] != null) {
                    channels[i].release();
                }
            }
            Log.v("VideoDecoder", "Thread exits");
        }
    }

    private static native boolean waitNotifChannel();

    /**
     * Sets or clears the channel's bit and wakes the thread only if the mask changed. For example,
     * mask 0b001 with channel 2 enabled becomes 0b101 and triggers sendNotifSignal; enabling it
     * again sends nothing. Bits above 5 are never read by run.
     */
    void setChannelEnabled(int channel, boolean enabled)
    {
        if (thread == null) {
            return;
        }
        boolean modified = false;
        synchronized (thread.maskLock) {
            int newMask = enabled ?
                    (thread.channelMask | (1 << channel)) :
                    (thread.channelMask & ~(1 << channel));
            if (newMask != thread.channelMask) {
                thread.channelMask = newMask;
                modified = true;
            }
        }
        if (modified) {
            sendNotifSignal();
        }
    }

    private static native void resetStopFlag();

    private static native void sendStopSignal();

    private static native void sendNotifSignal();

    private static native int[] parseHeader(byte[] data, int nal);

    private static native int[] convertImageToRGB(byte[] y_arr, int img_w, int img_h, int img_orientation, int idx);

    private static native boolean getFrames(int line, ResizableBuffer buffer);

    /**
     * Signals the native wait to stop, then blocks until the thread has released its codecs; an
     * interrupted join still sets thread to null.
     */
    void stop()
    {
        if (thread == null) {
            return;
        }
        sendStopSignal();
        try {
            thread.join();
        } catch (InterruptedException ignored) {}
        thread = null;
    }

    /**
     * Only reaches a decoder that already exists; if the channel has none the call is ignored,
     * unlike setNewSurface.
     */
    void setSavedSurface(int channel, Surface surface)
    {
        if (thread == null) {
            return;
        }
        ChannelDecoder dec = thread.channels[channel];
        if (dec == null) {
            return;
        }
        synchronized (dec.surfaceLock) {
            dec.savedSurface = surface;
        }
    }

    /**
     * Does nothing if a thread is already running; resetStopFlag is called before the thread
     * starts, so it comes before the thread's first waitNotifChannel call.
     */
    void start()
    {
        if (thread != null) {
            return;
        }
        resetStopFlag();
        thread = new DecoderThread();
        thread.start();
    }

    /**
     * If the channel's decoder does not exist yet, the surface is parked in pendingSurfaces, and a
     * later call for the same channel overwrites it.
     */
    void setNewSurface(int channel, Surface surface)
    {
        if (thread == null) {
            return;
        }
        ChannelDecoder dec = thread.channels[channel];
        if (dec == null) {
            synchronized (thread.maskLock) {
                thread.pendingSurfaces[channel] = surface;
            }
            return;
        }
        synchronized (dec.surfaceLock) {
			dec.newSurface = surface;
        }
    }
}
