/*
 * Robolectric shadow for VideoEncoder's EncoderState that does the NV21 conversion in plain Java:
 * convertFromNV21 rotates the Y plane and the quarter-size chroma grid, writes U and V as separate
 * planes or interleaved pairs depending on the colour format, and stores the result in the real
 * object's outBuf, which fixAlignment then re-lays to rows padded to a multiple of 16 when the
 * width needs it.
 */
package stubs.engine;

import android.media.MediaCodecInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the natives of VideoEncoder's per-codec state, which turn the camera's NV21
 * frames into the encoder's colour format (turned by the rotation) in its outBuf, as the native
 * converter did.
 */
@Implements(className = "app.brabedor.phone.VideoEncoder$EncoderState")
public class ShadowVideoEncoderState
{
    @RealObject
    private Object realState;

    @Implementation
    protected static void nativeClassInit()
    {
    }

    private static boolean isPlanar(int colorFormat)
    {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
    }

    /** Index in the rotated picture of source pixel (x, y) of a w x h picture. */
    private static int rotatedIndex(int x, int y, int w, int h, int rotation)
    {
        switch (rotation) {
            case 90: return x * h + (h - 1 - y);
            case 180: return (h - 1 - y) * w + (w - 1 - x);
            case 270: return (w - 1 - x) * h + y;
            default: return y * w + x;
        }
    }

    /**
     * Converts an NV21 frame (Y plane, then interleaved V/U) to the codec's format, rotated by
     * rotation degrees, into outBuf; returns the bytes written, 0 when the input is too short.
     */
    @Implementation
    protected int convertFromNV21(int width, int height, byte[] in, int inSize, int rotation, int colorFormat, boolean strideMatched)
    {
        int ySize = width * height;
        int cw = width / 2, ch = height / 2;
        int total = ySize + 2 * cw * ch;
        if (in == null || inSize < total || width <= 0 || height <= 0)
            return 0;
        byte[] out = (byte[]) Engine.getField(realState, "outBuf");
        if (out == null || out.length < total) {
            out = new byte[total];
            Engine.setField(realState, "outBuf", out);
        }
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[rotatedIndex(x, y, width, height, rotation)] = in[y * width + x];
        boolean planar = isPlanar(colorFormat);
        int chromaSize = cw * ch;
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++) {
                byte v = in[ySize + y * width + 2 * x];
                byte u = in[ySize + y * width + 2 * x + 1];
                int i = rotatedIndex(x, y, cw, ch, rotation);
                if (planar) {
                    out[ySize + i] = u;
                    out[ySize + chromaSize + i] = v;
                } else {
                    out[ySize + 2 * i] = u;
                    out[ySize + 2 * i + 1] = v;
                }
            }
        return total;
    }

    /** Re-lays outBuf's rows to a width rounded up to 16, for codecs that want aligned rows. */
    @Implementation
    protected void fixAlignment(int width, int height, int colorFormat)
    {
        byte[] in = (byte[]) Engine.getField(realState, "outBuf");
        int stride = (width + 0xF) & ~0xF;
        if (in == null || stride == width)
            return;
        int cw = width / 2, ch = height / 2;
        byte[] out = new byte[stride * height + stride * ch];
        for (int y = 0; y < height; y++)
            System.arraycopy(in, y * width, out, y * stride, width);
        int src = width * height, dst = stride * height;
        if (isPlanar(colorFormat)) {
            for (int plane = 0; plane < 2; plane++)
                for (int y = 0; y < ch; y++)
                    System.arraycopy(in, src + plane * cw * ch + y * cw, out, dst + plane * (stride / 2) * ch + y * (stride / 2), cw);
        } else {
            for (int y = 0; y < ch; y++)
                System.arraycopy(in, src + y * width, out, dst + y * stride, width);
        }
        Engine.setField(realState, "outBuf", out);
    }
}
