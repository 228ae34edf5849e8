/*
 * Draws a bitmap with an optional blurred, tinted drop shadow. The setters for the bitmap, shadow
 * parameters, color filter and bounds only mark the state dirty and invalidate. The next draw call
 * then rebuilds the cached composite through renderShadow. Draw then paints either that composite
 * or, with no blur, the plain source bitmap at the bounds' top-left corner plus offsetX/offsetY.
 */
package app.brabedor.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BlurShadowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap sourceBitmap;
    private Bitmap shadowBitmap;
    private int resourceId;
    private int shadowOffsetX, shadowOffsetY;
    private int shadowColor;
    private float blurRadius;
    private int offsetX, offsetY;
    private int extraWidth, extraHeight;
    private boolean dirty;

    private ColorFilter colorFilter;

    /**
     * The composite is larger than the source by the shadow offset plus the blur radius on each
     * axis. For example, a 100x50 source with offset 4,4 and radius 6 gives 100+ceil(10) by
     * 50+ceil(10), or 110x60. With a radius of zero or less, the cached composite is released, so
     * draw falls back to the source bitmap.
     */
    private void renderShadow() {
        if (sourceBitmap == null) {
            return;
        }
        if (blurRadius<=0) {
            if (shadowBitmap!=null) {
                shadowBitmap.recycle();
                shadowBitmap = null;
            }
            return;
        }
        int sw, sh;
        sw = sourceBitmap.getWidth() + (int)Math.ceil(shadowOffsetX + blurRadius);
        sh = sourceBitmap.getHeight() + (int)Math.ceil(shadowOffsetY + blurRadius);
        // The ALPHA_8 bitmap keeps only coverage. Drawing the source into it with SRC_OUT over
        // empty pixels leaves the source alpha as it is, shifted by the shadow offset, as a mask.
        Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ALPHA_8);
        Canvas bitmapCanvas = new Canvas(bitmap);
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        bitmapCanvas.drawBitmap(sourceBitmap, shadowOffsetX, shadowOffsetY, bitmapPaint);
        BlurMaskFilter blur = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        bitmapPaint.reset();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(shadowColor);
        // Drawing the ALPHA_8 mask with this paint fills its coverage with shadowColor, blurred by
        // blurRadius.
        bitmapPaint.setMaskFilter(blur);
        bitmapPaint.setFilterBitmap(true);
        Bitmap shaded = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas shadedCanvas = new Canvas(shaded);
        shadedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        shadedCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        bitmapPaint = null;
        if (colorFilter!=null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setColorFilter(colorFilter);
        }
        // The source is drawn last, at the origin, so it sits on top of its own shadow. The color
        // filter is applied only here, which is why draw clears the paint's filter when it uses
        // the composite.
        shadedCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
        bitmap.recycle();
        // The old composite is recycled only after the new one is complete.
        if (shadowBitmap!=null) shadowBitmap.recycle();
        shadowBitmap = shaded;
    }

    public void setShadow(float radius, int offsetX, int offsetY, int color) {
        if (blurRadius!=radius) {
            blurRadius = radius;
            dirty = true;
        }
        if (shadowOffsetX!=offsetX) {
            shadowOffsetX = offsetX;
            dirty = true;
        }
        if (shadowOffsetY!=offsetY) {
            shadowOffsetY = offsetY;
            dirty = true;
        }
        if (shadowColor!=color) {
            shadowColor = color;
            dirty = true;
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Rebuilding lazily here turns several setter calls in a row into a single render.
        if (dirty) {
            renderShadow();
            dirty = false;
        }
        Rect rc;
        Bitmap bitmap;
        if (shadowBitmap!=null) {
            rc = getBounds();
            paint.setColorFilter(null);
            bitmap = shadowBitmap;
        } else {
            if (sourceBitmap==null) {
                return;
            }
            rc = getBounds();
            paint.setColorFilter(colorFilter);
            bitmap = sourceBitmap;
        }
        canvas.drawBitmap(bitmap, rc.left + offsetX, rc.top + offsetY, paint);
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        dirty = true;
        resourceId = 0;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;
        dirty = true;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        // Returns -1, the Drawable value for no intrinsic size, while no bitmap is set.
        return sourceBitmap==null ? -1 : sourceBitmap.getHeight() + offsetY + extraHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return sourceBitmap==null ? -1 : sourceBitmap.getWidth() + offsetX + extraWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        dirty = true;
        invalidateSelf();
    }

    public boolean hasBlur() {
        return blurRadius>0;
    }

    public void setBitmapResource(Resources res, int id) {
        Bitmap _sourceBitmap = BitmapFactory.decodeResource(res, id);
        _sourceBitmap.setHasAlpha(true);
        setBitmap(_sourceBitmap);
        // The id is assigned after setBitmap, because setBitmap resets resourceId to 0.
        resourceId = id;
    }

}
