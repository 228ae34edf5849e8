/*
 * TextureView that shows video scaled to fill its whole area while keeping the video's aspect
 * ratio, cropping the overflow evenly on both sides. It listens to its own SurfaceTexture and
 * wraps each texture in a Surface. Both are handed to a SurfaceCallback when they become ready or
 * are released. setVideoSize stores the video dimensions and recomputes the transform, along with
 * the scale and offsets that callers can read back.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class VideoView extends TextureView
    implements TextureView.SurfaceTextureListener
{

    public interface SurfaceCallback {

        public void surfaceReady(SurfaceTexture texture, Surface surface);

        public void surfaceReleased(SurfaceTexture texture, Surface surface);
    }

    private SurfaceCallback surfaceCallback;
    private SurfaceTexture  texture;
    private Surface  surface;

    /**
     * Video pixels per view pixel along the axis the video fills, set by updateVideoTransform.
     */
    private float scale;

    private int videoWidth;
    private int videoHeight;

    /**
     * Position of the scaled video's top-left corner within the view. It is zero or negative,
     * since the video covers and may overflow the view.
     */
    private int xOffset;
    private int yOffset;

    /**
     * Caller-defined value; this class only stores and returns it.
     */
    private int type;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSurfaceTextureListener(this);
    }

    public void updateVideoTransform() {
        // Nothing is done until a positive video size is known.
        if (videoWidth <= 0 || videoHeight <= 0)
            return;

        int vwidth  = videoWidth;
        int vheight = videoHeight;

        int oldWidth  = getWidth();
        int oldHeight = getHeight();

        int newWidth;
        // Height the video would have if scaled to the view's width; comparing it with the view
        // height decides which axis to fill.
        int newHeight = vheight * oldWidth / vwidth;

        // Example: a 640x480 video in a 1080x1920 view gives 810, which is less than 1920, so
        // height is filled: newWidth 2560, scale 0.25, xOffset -740, yOffset 0.
        if (newHeight < oldHeight) {

            /*
             * Fill own height, keeping the video aspect ratio:
             *
             * newWidth:height == vwidth:vheight
             */

            newWidth  = vwidth * oldHeight / vheight;
            newHeight = oldHeight;

            scale = (float)vheight / (float)oldHeight;

        } else {

            /*
             * Fill own width, keeping the video aspect ratio:
             *
             * width:newHeight == vwidth:vheight
             */

            newWidth  = oldWidth;

            // Reached when the width-fitted height already covers the view. On an exact aspect
            // match both offsets are zero.
            scale = (float)vwidth / (float)oldWidth;
        }

        xOffset = (oldWidth - newWidth) / 2;
        yOffset = (oldHeight - newHeight) / 2;

        Log.v("VideoView", "video=" +
            videoWidth + "x" + videoHeight + " view=" +
            oldWidth + "x" + oldHeight + " newView=" +
            newWidth + "x" + newHeight + " off=" +
            xOffset + "," + yOffset);

        Matrix transform = new Matrix();
        getTransform(transform);
        // TextureView first stretches the content to the view bounds, so each axis is scaled by
        // the new size over the old view size. setScale replaces the matrix contents, and the
        // centering translation is applied after it.
        transform.setScale((float)newWidth / (float)oldWidth,
            (float)newHeight / (float)oldHeight);
        transform.postTranslate((float)xOffset, (float)yOffset);
        setTransform(transform);
    }

    public float getScale() {
        return this.scale;
    }

    public Surface getSurface() {
        return this.surface;
    }

    public SurfaceTexture getTexture() {
        return this.texture;
    }

    public int getType() {
        return this.type;
    }

    public int getXOffset() {
        return this.xOffset;
    }

    public int getYOffset() {
        return this.yOffset;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture,
        int width, int height)
    {
        this.texture = texture;
        // A new Surface wraps the texture, and both are kept so the getters and the release
        // callback can hand them out.
        this.surface = new Surface(texture);

        Log.v("VideoView",
            String.format("onSurfaceTextureAvailable: width=%d " +
                "height=%d texture=%s surface=%s", width, height,
                texture.toString(), this.surface.toString()));

        if (surfaceCallback != null)
            surfaceCallback.surfaceReady(texture, this.surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Log.v("VideoView", "onSurfaceTextureDestroyed: texture=" + texture);

        Surface s = null;

        // The stored Surface is passed on only if it belongs to the texture being destroyed;
        // otherwise the callback gets null.
        if (this.texture == texture)
            s = this.surface;

        this.surface = null;
        this.texture = null;

        if (surfaceCallback != null)
            surfaceCallback.surfaceReleased(texture, s);

        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
        int width, int height)
    {
        Log.v("VideoView", String.format(
            "onSurfaceTextureSizeChanged: width=%d " +
            "height=%d", width, height));

        this.texture = texture;
        // A size change is reported as another surfaceReady, with a new Surface for the same
        // texture.
        this.surface = new Surface(texture);

        if (surfaceCallback != null)
            surfaceCallback.surfaceReady(texture, surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    public void setVideoSize(int width, int height) {
        videoWidth  = width;
        videoHeight = height;

        // Recomputes the transform from the current view size; nothing in this class recomputes it
        // when the view itself is resized.
        updateVideoTransform();
    }

    public void setSurfaceNotify(SurfaceCallback notifier) {
        this.surfaceCallback = notifier;
    }

    public void setType(int type) {
        this.type = type;
    }
}
