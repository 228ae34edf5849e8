/*
 * Passes the decoder's wait, stop and notify calls to Engine's video methods. getFrames appends
 * the frames Engine holds for a line after the buffer's unread bytes. parseHeader returns width
 * and height from either a VP8 key-frame header (nal 0x12) or an H.264 SPS, read with a bit reader
 * that skips emulation-prevention bytes, and gives null on short input or overrun.
 */
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: VideoDecoder's natives. The frames the peers' cameras send
 * (Engine.peerVideoFrame) wait per line until the decoder thread takes them (getFrames) and feeds
 * them to MediaCodec (run by Robolectric); parseHeader reads the picture size from an H.264 SPS.
 */
@Implements(className = "app.brabedor.phone.VideoDecoder")
public class ShadowVideoDecoder
{
    @Implementation
    protected static void nativeClassInit()
    {
    }

    @Implementation
    protected static boolean waitNotifChannel()
    {
        return Engine.waitVideo();
    }

    @Implementation
    protected static void resetStopFlag()
    {
        Engine.resetVideoStop();
    }

    @Implementation
    protected static void sendStopSignal()
    {
        Engine.signalVideo(true);
    }

    @Implementation
    protected static void sendNotifSignal()
    {
        Engine.signalVideo(false);
    }

    /**
     * Appends the frames waiting for a line after the buffer's unread frames (data and size are
     * rewritten, reading starts over); false when none came.
     */
    @Implementation
    protected static boolean getFrames(int line, @org.robolectric.annotation.ClassName("app.brabedor.utils.ResizableBuffer") Object buffer)
    {
        byte[] frames = Engine.takeVideo(line);
        if (frames == null)
            return false;
        byte[] data = (byte[]) Engine.getField(buffer, "data");
        int size = (Integer) Engine.getField(buffer, "size");
        int readPos = (Integer) Engine.getField(buffer, "readPos");
        int unread = data == null ? 0 : Math.max(0, size - readPos);
        byte[] merged = new byte[unread + frames.length];
        if (unread > 0)
            System.arraycopy(data, readPos, merged, 0, unread);
        System.arraycopy(frames, 0, merged, unread, frames.length);
        Engine.setField(buffer, "data", merged);
        Engine.setField(buffer, "size", merged.length);
        Engine.setField(buffer, "readPos", 0);
        return true;
    }

    /**
     * Width and height of the stream: from a VP8 key frame's first 10 bytes (nal 0x12), else from
     * an H.264 sequence parameter set with its start code and NAL header.
     */
    @Implementation
    protected static int[] parseHeader(byte[] sps, int nal)
    {
        if (sps == null || sps.length < 4)
            return null;
        if (nal == 0x12) {
            if (sps.length < 10 || (sps[3] & 0xFF) != 0x9d || (sps[4] & 0xFF) != 0x01 || (sps[5] & 0xFF) != 0x2a)
                return null;
            return new int[] { ((sps[6] & 0xFF) | (sps[7] & 0xFF) << 8) & 0x3FFF,
                    ((sps[8] & 0xFF) | (sps[9] & 0xFF) << 8) & 0x3FFF };
        }
        int start = 0;
        while (start < sps.length && sps[start] == 0)
            start++;
        // past the start code's 01 and the NAL header byte; no start code: the header is first
        start = start > 0 && start < sps.length && sps[start] == 1 ? start + 2 : 1;
        BitReader r = new BitReader(sps, start);
        int profile = r.bits(8);
        r.bits(16); // constraint flags, level
        r.ue(); // seq_parameter_set_id
        int chromaFormat = 1;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
            chromaFormat = r.ue();
            if (chromaFormat == 3)
                r.bits(1);
            r.ue();
            r.ue();
            r.bits(1);
            if (r.bits(1) == 1)
                for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
                    if (r.bits(1) == 1)
                        skipScalingList(r, i < 6 ? 16 : 64);
        }
        r.ue(); // log2_max_frame_num
        int pocType = r.ue();
        if (pocType == 0)
            r.ue();
        else if (pocType == 1) {
            r.bits(1);
            r.se();
            r.se();
            int n = r.ue();
            for (int i = 0; i < n; i++)
                r.se();
        }
        r.ue(); // max_num_ref_frames
        r.bits(1);
        int widthMbs = r.ue() + 1;
        int heightMapUnits = r.ue() + 1;
        int frameMbsOnly = r.bits(1);
        if (frameMbsOnly == 0)
            r.bits(1);
        r.bits(1);
        int width = widthMbs * 16;
        int height = (2 - frameMbsOnly) * heightMapUnits * 16;
        if (r.bits(1) == 1) {
            int cropUnitX = chromaFormat == 0 || chromaFormat == 3 ? 1 : 2;
            int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
            width -= (r.ue() + r.ue()) * cropUnitX;
            height -= (r.ue() + r.ue()) * cropUnitY;
        }
        return r.overrun ? null : new int[] { width, height };
    }

    private static void skipScalingList(BitReader r, int size)
    {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0)
                next = (last + r.se() + 256) % 256;
            last = next == 0 ? last : next;
        }
    }

    /** Reads bits and Exp-Golomb codes, skipping emulation-prevention bytes (00 00 03). */
    private static final class BitReader
    {
        private final byte[] data;
        private int pos;
        private int bit;
        private int zeros;
        boolean overrun;

        BitReader(byte[] data, int start)
        {
            this.data = data;
            pos = start;
        }

        int bit()
        {
            if (pos >= data.length) {
                overrun = true;
                return 0;
            }
            if (bit == 0) {
                if (zeros >= 2 && data[pos] == 3) {
                    pos++;
                    zeros = 0;
                    if (pos >= data.length) {
                        overrun = true;
                        return 0;
                    }
                }
                zeros = data[pos] == 0 ? zeros + 1 : 0;
            }
            int v = (data[pos] >> (7 - bit)) & 1;
            if (++bit == 8) {
                bit = 0;
                pos++;
            }
            return v;
        }

        int bits(int n)
        {
            int v = 0;
            for (int i = 0; i < n; i++)
                v = (v << 1) | bit();
            return v;
        }

        int ue()
        {
            int leading = 0;
            while (bit() == 0 && !overrun && leading < 32)
                leading++;
            return (1 << leading) - 1 + bits(leading);
        }

        int se()
        {
            int v = ue();
            return (v & 1) != 0 ? (v + 1) / 2 : -(v / 2);
        }
    }
}
