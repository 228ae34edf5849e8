package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: VideoEncoder's natives. The app's camera capture and MediaCodec encoder (run by
 * Robolectric) hand their encoded frames here, and the engine hands them on to the calls that
 * send video (Engine.putVideoFrame).
 */
@Implements(className = "app.brabedor.phone.VideoEncoder")
public class ShadowVideoEncoder
{
    @Implementation
    protected static void nativeClassInit()
    {
    }

    @Implementation
    protected static int getFrameFlags()
    {
        return Engine.videoFrameFlags();
    }

    @Implementation
    protected static void setEncoderFrameRate(int frameRate)
    {
        Engine.encoderFrameRate = frameRate;
    }

    @Implementation
    protected static void setProfileLevelId(int profileLevelId)
    {
        Engine.profileLevelId = profileLevelId;
    }

    @Implementation
    protected static void setCameraImageFormat(int format, int width, int height)
    {
        Engine.cameraImageFormat[0] = format;
        Engine.cameraImageFormat[1] = width;
        Engine.cameraImageFormat[2] = height;
    }

    @Implementation
    protected static void setCameraStateUp(int state)
    {
        Engine.cameraState = state;
    }

    @Implementation
    protected static void setCameraStateDown(int state)
    {
        Engine.cameraState = state;
    }

    @Implementation
    protected static boolean putFrame(int codecId, byte[] frame, int size)
    {
        return Engine.putVideoFrame(codecId, frame, size);
    }
}
