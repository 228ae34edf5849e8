/*
 * Draws a round or pill-shaped action button with an optional icon and an auto-sized label, over a
 * background it builds itself. onMeasure sizes the view from defaultSquareSize plus shadowPadding.
 * onSizeChanged then calls computeSizes and updateBackground, which rebuilds the shape, optional
 * gradient border, ripple or state-tinted mask, and optional ShadowDrawableWrapper. onDraw places
 * the icon and text inside that background. On API 21 and up without the compat shadow, the lift
 * comes from platform elevation. Otherwise a material StateListAnimator runs
 * ShadowAnimatorListener instances, which animate the wrapper's shadow radius on state changes.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.List;

public class ActionCircleButton extends View {
    /**
     * These state sets key the pressed and focused entries in both state animators and in the
     * pre-21 ripple tint list.
     */
    private static final int[] PRESSED_ENABLED_STATE_SET = { android.R.attr.state_pressed, android.R.attr.state_enabled };
    private static final int[] FOCUSED_ENABLED_STATE_SET = { android.R.attr.state_focused, android.R.attr.state_enabled };
    /**
     * One shared interpolator for every shadow and elevation animator the button creates.
     */
    private static final Interpolator ANIMATION_INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * Paints a soft shadow around the drawable it wraps, then draws that drawable on top. Most
     * other Drawable calls are passed straight through to the wrapped drawable. The shadow is a
     * quarter-ring path reused in all four corners, plus gradient strips along the edges between
     * them.
     */
    public static final class ShadowDrawableWrapper extends Drawable implements Drawable.Callback {
        static final double COS_45 = Math.cos(Math.toRadians(45));

        final Drawable wrappedDrawable;
        private final int shadowStartColor;
        private final int shadowMidColor;
        private final int shadowEndColor;
        /**
         * Passed by the button as its square flag; when set, the content area is trimmed to a
         * centred square.
         */
        private boolean addPaddingForCorners;
        /**
         * Set whenever size or bounds change, so the next draw recomputes contentBounds and the
         * corner path.
         */
        private boolean dirty = true;
        final Paint cornerShadowPaint;
        final Paint edgeShadowPaint;
        final RectF contentBounds;
        /**
         * Holds the current shadow size after even-rounding and clamping; the press animation
         * changes it through setRadius.
         */
        private float cornerRadius;
        Path cornerShadowPath;
        /**
         * Inner radius of the corner ring, rounded from the radius passed in (the button passes
         * its halfHeight).
         */
        float shadowRadius;
        /**
         * Thickness of the shadow ring, always round(1.5 × cornerRadius).
         */
        private float shadowSize;
        /**
         * Holds the maximum shadow size, and sets how far the content is inset from the bounds on
         * every side.
         */
        private float translationZ;

        /**
         * addPaddingForCorners is assigned after setShadowSize, which is harmless: bounds are only
         * worked out lazily in draw.
         */
        ShadowDrawableWrapper(Context context, Drawable drawable, float radius,
                              float shadowSize, float maxShadowSize, boolean addPaddingForCorners) {
            wrappedDrawable = drawable;

            shadowStartColor = ContextCompat.getColor(context, R.color.design_fab_shadow_start_color);
            shadowMidColor = ContextCompat.getColor(context, R.color.design_fab_shadow_mid_color);
            shadowEndColor = ContextCompat.getColor(context, R.color.design_fab_shadow_end_color);

            cornerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            cornerShadowPaint.setStyle(Paint.Style.FILL);
            shadowRadius = Math.round(radius);
            contentBounds = new RectF();
            // Copies the fill style and flags of the corner paint, then turns antialiasing off for
            // the straight edge strips.
            edgeShadowPaint = new Paint(cornerShadowPaint);
            edgeShadowPaint.setAntiAlias(false);

            setShadowSize(shadowSize, maxShadowSize);
            this.addPaddingForCorners = addPaddingForCorners;
        }

        /**
         * Rounds to the nearest int, then clears the lowest bit: 5.4 becomes 5 and then 4, while
         * 6.6 becomes 7 and then 6.
         */
        private static int roundToEven(float value) {
            int i = Math.round(value);
            return i & ~1;
        }

        /**
         * Insets the bounds by translationZ on the left and right and by 1.5 × translationZ at the
         * top and bottom. These match getHorizontalPadding and getVerticalPadding, which the
         * button uses for its shadowPadding. For example, bounds 0,0,100,60 with translationZ 4
         * give 4,6,96,54.
         */
        private void updateBounds(Rect bounds) {
            float left = bounds.left + translationZ;
            float top = bounds.top + translationZ * 1.5f;
            float right = bounds.right - translationZ;
            float bottom = bounds.bottom - translationZ * 1.5f;
            contentBounds.set(left, top, right, bottom);
            // Trims the longer side so the content is a centred square. In the example, width 92
            // and height 48 give an excess of 44 and an adjust of 22, so left becomes 26 and right
            // becomes 74.
            if (addPaddingForCorners) {
                float width = contentBounds.width();
                float height = contentBounds.height();
                if (width > height) {
                    float excess = width - height;
                    float adjust = excess / 2;
                    contentBounds.left += adjust;
                    contentBounds.right -= (excess - adjust);
                } else if (height > width) {
                    float excess = height - width;
                    float adjust = excess / 2;
                    contentBounds.top += adjust;
                    contentBounds.bottom -= (excess - adjust);
                }
            }

            // The float bounds are truncated to ints for the wrapped drawable; the corner path is
            // then rebuilt for the new sizes.
            wrappedDrawable.setBounds((int) contentBounds.left, (int) contentBounds.top,
                    (int) contentBounds.right, (int) contentBounds.bottom);
            buildPath();
        }

        static float getVerticalPadding(float padding) {
            return padding * 1.5f;
        }

        static float getHorizontalPadding(float padding) {
            return padding;
        }

        /**
         * Builds a quarter ring centred on the origin, covering angles 180 to 270. Its inner
         * radius is shadowRadius and its outer radius is shadowRadius + shadowSize. EVEN_ODD fill
         * leaves the inner quarter disc empty, so only the ring is painted.
         */
        private void buildPath() {
            RectF bounds = new RectF(-shadowRadius, -shadowRadius, shadowRadius, shadowRadius);
            RectF outerBounds = new RectF(bounds);
            outerBounds.inset(-shadowSize, -shadowSize);

            if (cornerShadowPath == null)
                cornerShadowPath = new Path();
            else
                cornerShadowPath.reset();
            cornerShadowPath.setFillType(Path.FillType.EVEN_ODD);
            cornerShadowPath.moveTo(-shadowRadius, 0);
            cornerShadowPath.rLineTo(-shadowSize, 0);
            // outer arc
            cornerShadowPath.arcTo(outerBounds, 180f, 90f, false);
            // inner arc
            cornerShadowPath.arcTo(bounds, 270f, -90f, false);
            cornerShadowPath.close();
            // outerBounds.top is -(shadowRadius + shadowSize), so this is the outer radius.
            // RadialGradient rejects a radius that is not positive, hence the guard.
            float outerRadius = -outerBounds.top;
            if (outerRadius > 0) {
                // The gradient is transparent at the centre, starts at the ring's inner edge, and
                // has its mid stop halfway across the ring. For example, shadowRadius 20 and
                // shadowSize 6 give an outer radius of 26, a start stop of about 0.769 and a mid
                // stop of about 0.885.
                float startRatio = shadowRadius / outerRadius;
                cornerShadowPaint.setShader(new RadialGradient(0, 0, outerRadius,
                        new int[]{0, shadowStartColor, shadowMidColor, shadowEndColor},
                        new float[]{0f, startRatio, (1f - startRatio) / 2f + startRatio, 1f}, Shader.TileMode.CLAMP));
            }
            // The edge strips fade the same colours along the y axis, from the inner radius out to
            // the outer radius, so they line up with the corner ring.
            edgeShadowPaint.setShader(new LinearGradient(0, bounds.top, 0, outerBounds.top,
                    new int[]{shadowStartColor, shadowMidColor, shadowEndColor},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
            edgeShadowPaint.setAntiAlias(false);
        }

        /**
         * For each corner, moves the origin to that corner's arc centre, scales and rotates the
         * shared path into place, and draws it. It then undoes the horizontal scale and draws the
         * edge strip running to the next corner. Each strip is the content side length minus 2 ×
         * shadowRadius long.
         */
        private void drawShadow(Canvas canvas) {
            float edgeShadowTop = -shadowRadius - shadowSize;
            float inset = shadowRadius * 2f;
            // If a content side is no longer than 2 × shadowRadius, as with a circle, the corners
            // alone cover it and no strip is drawn.
            boolean drawHorizontalEdges = contentBounds.width() - inset > 0f;
            boolean drawVerticalEdges = contentBounds.height() - inset > 0f;
            // The offsets shrink the top and side corners more than the bottom ones. With
            // cornerRadius 4 and shadowRadius 20, the top factor is 20/22 ≈ 0.91, the side factor
            // is 20/23 ≈ 0.87, and the bottom factor is exactly 1. The bottom shadow therefore
            // reaches furthest.
            float shadowOffsetTop = cornerRadius - .5f * cornerRadius;
            float shadowOffsetHorizontal = cornerRadius - .25f * cornerRadius;
            float shadowOffsetBottom = cornerRadius - 1f * cornerRadius;
            float shadowScaleHorizontal = shadowRadius / (shadowOffsetTop + shadowRadius);
            float shadowScaleVertical = shadowRadius / (shadowOffsetHorizontal + shadowRadius);
            float shadowScaleBottom = shadowRadius / (shadowOffsetBottom + shadowRadius);

            int saved = canvas.save();
            // LT
            canvas.translate(contentBounds.left + shadowRadius, contentBounds.top + shadowRadius);
            canvas.scale(shadowScaleHorizontal, shadowScaleVertical);
            canvas.drawPath(cornerShadowPath, cornerShadowPaint);
            if (drawHorizontalEdges) {
                canvas.scale(1f / shadowScaleHorizontal, 1f);
                canvas.drawRect(0, edgeShadowTop, contentBounds.width() - inset,
                        -shadowRadius, edgeShadowPaint);
            }
            canvas.restoreToCount(saved);
            saved = canvas.save();
            // RB
            canvas.translate(contentBounds.right - shadowRadius, contentBounds.bottom - shadowRadius);
            canvas.scale(shadowScaleHorizontal, shadowScaleBottom);
            canvas.rotate(180f);
            canvas.drawPath(cornerShadowPath, cornerShadowPaint);
            if (drawHorizontalEdges) {
                canvas.scale(1 / shadowScaleHorizontal, 1f);
                // Unlike the other three strips, this strip's far edge sits at -shadowRadius +
                // shadowSize, so it reaches shadowSize further toward the content.
                canvas.drawRect(0f, edgeShadowTop, contentBounds.width() - inset,
                        -shadowRadius + shadowSize, edgeShadowPaint);
            }
            canvas.restoreToCount(saved);
            saved = canvas.save();
            // LB
            canvas.translate(contentBounds.left + shadowRadius, contentBounds.bottom - shadowRadius);
            canvas.scale(shadowScaleHorizontal, shadowScaleBottom);
            canvas.rotate(270f);
            canvas.drawPath(cornerShadowPath, cornerShadowPaint);
            if (drawVerticalEdges) {
                canvas.scale(1f / shadowScaleBottom, 1f);
                canvas.drawRect(0, edgeShadowTop, contentBounds.height() - inset,
                        -shadowRadius, edgeShadowPaint);
            }
            canvas.restoreToCount(saved);
            saved = canvas.save();
            // RT
            canvas.translate(contentBounds.right - shadowRadius, contentBounds.top + shadowRadius);
            canvas.scale(shadowScaleHorizontal, shadowScaleVertical);
            canvas.rotate(90f);
            canvas.drawPath(cornerShadowPath, cornerShadowPaint);
            if (drawVerticalEdges) {
                canvas.scale(1f / shadowScaleVertical, 1f);
                canvas.drawRect(0, edgeShadowTop, contentBounds.height() - inset,
                        -shadowRadius, edgeShadowPaint);
            }
            canvas.restoreToCount(saved);
        }

        /**
         * Both values are even-rounded, and the size is capped at the maximum. For example, size 5
         * with maximum 9 becomes 4 and 8, giving cornerRadius 4, translationZ 8 and shadowSize 6.
         * If neither value changes, no redraw is triggered.
         */
        void setShadowSize(float size, float maxShadowSize) {
            // negative sizes are ignored
            if (size < 0 || maxShadowSize < 0)
                return;
            size = roundToEven(size);
            maxShadowSize = roundToEven(maxShadowSize);
            if (size > maxShadowSize) {
                size = maxShadowSize;
            }
            if (cornerRadius == size && translationZ == maxShadowSize)
                return;
            cornerRadius = size;
            // A new maximum changes the content insets; dirty makes the next draw re-run
            // updateBounds.
            translationZ = maxShadowSize;
            shadowSize = Math.round(size * 1.5f);
            dirty = true;
            invalidateSelf();
        }

        /**
         * Keeps the current maximum. translationZ is already even, so only the size can change;
         * this is what the press animation calls.
         */
        void setRadius(float size) {
            setShadowSize(size, translationZ);
        }

        float getCornerRadius() {
            return cornerRadius;
        }
        /**
         * The shadow is drawn first so the content covers its inner part. Registering this wrapper
         * as the callback lets the wrapped drawable's invalidations and scheduling, such as ripple
         * frames, reach this wrapper's own host.
         */
        @Override
        public void draw(Canvas canvas) {
            if (dirty) {
                updateBounds(getBounds());
                dirty = false;
            }
            drawShadow(canvas);
            wrappedDrawable.draw(canvas);
            wrappedDrawable.setCallback(this);
        }

        @Override
        public void setAlpha(int alpha) {
            wrappedDrawable.setAlpha(alpha);
            cornerShadowPaint.setAlpha(alpha);
            edgeShadowPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            wrappedDrawable.setColorFilter(colorFilter);
        }


        @Override
        public int getOpacity() {
            // Always translucent, because the shadow gradients fade to partial transparency.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean getPadding(Rect padding) {
            return wrappedDrawable.getPadding(padding);
        }


        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }

        /**
         * The wrapped drawable briefly gets the full bounds; updateBounds in the next draw sets
         * the inset content rect.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            dirty = true;
            wrappedDrawable.setBounds(bounds);
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            return super.setVisible(visible, restart) || wrappedDrawable.setVisible(visible, restart);
        }

        /**
         * From here on, hotspot, state, tint, level, size and mirroring calls go straight to the
         * wrapped drawable, so the wrapper reports the content's own behaviour.
         */
        @Override
        public void setHotspot(float x, float y) {
            DrawableCompat.setHotspot(wrappedDrawable, x, y);
        }

        @Override
        public void setHotspotBounds(int left, int top, int right, int bottom) {
            DrawableCompat.setHotspotBounds(wrappedDrawable, left, top, right, bottom);
        }

        @Override
        public boolean setState(int[] stateSet) {
            return wrappedDrawable.setState(stateSet);
        }

        @Override
        public int[] getState() {
            return wrappedDrawable.getState();
        }

        @Override
        public Drawable getCurrent() {
            return wrappedDrawable.getCurrent();
        }

        @Override
        public void setDither(boolean dither) {
            wrappedDrawable.setDither(dither);
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            wrappedDrawable.setFilterBitmap(filter);
        }

        @Override
        public int getIntrinsicWidth() {
            return wrappedDrawable.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return wrappedDrawable.getIntrinsicHeight();
        }

        @Override
        public int getMinimumWidth() {
            return wrappedDrawable.getMinimumWidth();
        }

        @Override
        public int getMinimumHeight() {
            return wrappedDrawable.getMinimumHeight();
        }

        @Override
        public boolean isStateful() {
            return wrappedDrawable.isStateful();
        }

        @Override
        protected boolean onLevelChange(int level) {
            return wrappedDrawable.setLevel(level);
        }

        @Override
        public boolean isAutoMirrored() {
            return DrawableCompat.isAutoMirrored(wrappedDrawable);
        }

        @Override
        public void setAutoMirrored(boolean mirrored) {
            DrawableCompat.setAutoMirrored(wrappedDrawable, mirrored);
        }

        @Override
        public void jumpToCurrentState() {
            DrawableCompat.jumpToCurrentState(wrappedDrawable);
        }

        @Override
        public void setTintList(ColorStateList tint) {
            DrawableCompat.setTintList(wrappedDrawable, tint);
        }

        @Override
        public void setTint(int tintColor) {
            DrawableCompat.setTint(wrappedDrawable, tintColor);
        }

        @Override
        public void setTintMode(PorterDuff.Mode tintMode) {
            DrawableCompat.setTintMode(wrappedDrawable, tintMode);
        }

        @Override
        public Region getTransparentRegion() {
            return wrappedDrawable.getTransparentRegion();
        }

        @Override
        public int getChangingConfigurations() {
            return wrappedDrawable.getChangingConfigurations();
        }
    }

    private int actionId;
    private BorderDrawable borderDrawable;
    /**
     * Border stroke width in pixels; zero means no BorderDrawable layer is built.
     */
    private int borderWidth;
    /**
     * Label size limits in pixels, set in initialize; maxTextSize is 18dp, and minTextSize starts
     * equal to horizPadding.
     */
    private int minTextSize, maxTextSize;
    private int horizPadding, vertPadding;
    private int iconTextGap;
    /**
     * tintedBitmap is a lazily made copy of bitmap tinted with checkedColor; it is cleared
     * whenever bitmap or checkedColor changes.
     */
    private Bitmap bitmap, tintedBitmap;
    private String[] texts;
    /**
     * -1 means no label; otherwise the index selects which entry of texts is drawn.
     */
    private int textIndex = -1;
    private Paint textPaint;
    private final Rect textBounds = new Rect(), textRect = new Rect();
    /**
     * Top and bottom of the union of all texts' bounds at the cached size, so the baseline does
     * not move when textIndex changes.
     */
    private int textTop, textBottom;
    private final Rect iconMargins = new Rect();
    private boolean checked;
    private int checkedColor;
    /**
     * square selects the square measured size and suppresses the label; circular is also true only
     * when the content area is exactly square.
     */
    private boolean circular, square;
    private int defaultSquareSize;
    /**
     * A value of 1 puts the text to the left of the icon; any other value puts it to the right.
     */
    private int textPlacement = 0;
    /**
     * Room reserved around the content for the compat shadow; it is empty when platform elevation
     * is used.
     */
    private final Rect shadowPadding = new Rect();
    private final RectF cornerBounds = new RectF();

    /**
     * -1 forces onDraw to measure the label size again; every setter that changes text, icon or
     * shape resets it.
     */
    private int cachedTextSize = -1;
    private int backgroundColor;
    private Drawable backgroundDrawable, backgroundShape;
    private float elevation;
    private float pressedTranslationZ;
    private int rippleColor;
    /**
     * pressedAnimator serves both the pressed and the focused state; enabledAnimator returns the
     * shadow to resting elevation.
     */
    private ShadowAnimatorListener pressedAnimator, enabledAnimator;
    private ShadowDrawableWrapper shadowDrawable;
    private boolean useCompatShadow;
    /**
     * Only created in compat-shadow mode; the two overrides below feed it view state.
     */
    private com.google.android.material.internal.StateListAnimator stateDrawable;
    /**
     * Content size is the view size minus shadowPadding; halfHeight is the end-cap radius of the
     * pill shape.
     */
    private int contentWidth, contentHeight;
    private int halfHeight;
    public int getHorizShadowPadding() { return shadowPadding.left; }
    public int getVertShadowPadding() { return shadowPadding.top; }

    /**
     * Lets the compat shadow animator jump straight to its final value, for example when the view
     * is reattached.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if(stateDrawable != null)
            stateDrawable.jumpToCurrentState();
    }

    /**
     * Each drawable-state change lets the compat animator start the ShadowAnimatorListener for the
     * first matching state.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if(stateDrawable != null)
            stateDrawable.setState(getDrawableState());
    }

    /**
     * Strokes a circle when its bounds are square, and a pill outline otherwise. The stroke uses a
     * vertical gradient that fades from the top colours to transparent at the middle, then back in
     * to the end colours at the bottom.
     */
    public static final class BorderDrawable extends Drawable {
        final RectF strokeBounds = new RectF();
        final Rect borderBounds = new Rect();
        final Paint borderPaint;
        private boolean shaderDirty = true;
        float borderWidth;
        private int outerTopColor;
        private int innerTopColor;
        private int alpha;
        private int innerEndColor;
        private int outerEndColor;

        BorderDrawable() {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * borderRatio is the border width as a fraction of the even-rounded height. For example,
         * width 2 and height 61 give 2/60 ≈ 0.033. Each stop colour is composited over the value
         * held in alpha, which the button sets to its background colour. Two stops at 0.5 make a
         * hard break at the middle.
         */
        private Shader createGradient() {
            final Rect bounds = borderBounds;

            copyBounds(bounds);
            final float borderRatio = borderWidth / (float)(bounds.height() & ~1);

            final int[] colors = new int[] {
                    ColorUtils.compositeColors(outerTopColor, alpha),
                    ColorUtils.compositeColors(innerTopColor, alpha),
                    ColorUtils.compositeColors(ColorUtils.setAlphaComponent(innerTopColor, 0), alpha),
                    ColorUtils.compositeColors(ColorUtils.setAlphaComponent(outerEndColor, 0), alpha),
                    ColorUtils.compositeColors(outerEndColor, alpha),
                    ColorUtils.compositeColors(innerEndColor, alpha)
            };
            final float[] positions = new float[] {
                    0f, // 0%
                    borderRatio, // 0% + border width
                    0.5f, // 50%
                    0.5f,
                    1f - borderRatio, // 100% - border width
                    1f  // 100%
            };
            return new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, positions, Shader.TileMode.CLAMP);
        }
        /**
         * Does not mark the shader dirty, so new colours only show once the gradient is next
         * rebuilt by a draw after a bounds, alpha or width change.
         */
        void setColors(int outerTopColor, int innerTopColor, int innerEndColor, int outerEndColor) {
            this.outerTopColor = outerTopColor;
            this.innerTopColor = innerTopColor;
            this.innerEndColor = innerEndColor;
            this.outerEndColor = outerEndColor;
        }

        /**
         * Builds a left half-circle and a right half-circle, each as wide as the bounds are tall;
         * close joins them with straight top and bottom edges. It changes the passed rect, which
         * ends with left = right - height, so callers pass the scratch strokeBounds and reset it
         * before each use. For example, bounds 0..100 by 0..40 give arcs in 0..40 and 60..100.
         */
        private Path createBorderPath(RectF bounds) {
            Path path = new Path();
            float end = bounds.right, bottom = bounds.height();
            bounds.right = bounds.left + bottom;
            path.arcTo(bounds, 90, 180, false);
            bounds.right = end;
            bounds.left = bounds.right - bottom;
            path.arcTo(bounds, -90, 180, false);
            path.close();
            return path;
        }

        @Override
        public void draw(Canvas canvas) {
            if (shaderDirty) {
                borderPaint.setShader(createGradient());
                shaderDirty = false;
            }
            // The stroke is centred on its path, so insetting the path by half the stroke width
            // keeps the whole stroke inside the bounds.
            final float hbw = borderPaint.getStrokeWidth() / 2f;
            copyBounds(borderBounds);
            strokeBounds.set(borderBounds);
            strokeBounds.left += hbw;
            strokeBounds.top += hbw;
            strokeBounds.right -= hbw;
            strokeBounds.bottom -= hbw;
            if (borderBounds.width() == borderBounds.height())
                canvas.drawOval(strokeBounds, borderPaint);
            else
                canvas.drawPath(createBorderPath(strokeBounds), borderPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            borderPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            borderPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reports transparent only when there is no border width at all.
            return borderWidth > 0f ? PixelFormat.TRANSLUCENT : PixelFormat.TRANSPARENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The gradient stops depend on the bounds height, so new bounds require a new shader.
            shaderDirty = true;
        }

        /**
         * Reports the rounded border width on every side. A LayerDrawable in its default nesting
         * mode insets later layers by this amount, so the fill sits inside the border.
         */
        @Override
        public boolean getPadding(Rect padding) {
            int i;
            i = Math.round(borderWidth);
            padding.set(i, i, i, i);
            return true;
        }
        /**
         * Uses the full bounds rather than the stroke-inset rect; the pill path is convex, as
         * setConvexPath requires.
         */
        @Override
        public void getOutline(Outline outline) {
            copyBounds(borderBounds);
            if (borderBounds.width() == borderBounds.height())
                outline.setOval(borderBounds);
            else {
                strokeBounds.set(borderBounds);
                outline.setConvexPath(createBorderPath(strokeBounds));
            }
        }

        /**
         * Receives a colour int (the button's background colour), which becomes the base for
         * compositing the gradient stops.
         */
        void setBorderAlpha(int alpha) {
            if (this.alpha != alpha) {
                this.alpha = alpha;
                shaderDirty = true;
                invalidateSelf();
            }
        }

        public void setBorderWidth(float width) {
            if (borderWidth != width) {
                borderWidth = width;
                // The stroke is drawn 1.3333 times the given width; the gradient is rebuilt
                // because borderRatio depends on the width.
                borderPaint.setStrokeWidth(width * 1.3333f);
                shaderDirty = true;
                invalidateSelf();
            }
        }

    }

    /**
     * Animates the compat shadow's radius from whatever value it holds at the first frame toward
     * targetRadius, following the animator's interpolated fraction. started is cleared at the end,
     * so the next run captures a fresh start value. ValueAnimator also calls onAnimationEnd on
     * cancel, so a cancelled run still snaps to its target.
     */
    private final class ShadowAnimatorListener extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {
        private float targetRadius, startRadius;
        private boolean started;

        ShadowAnimatorListener() { }

        @Override
        public void onAnimationEnd(Animator animation) {
            if(shadowDrawable != null)
                shadowDrawable.setRadius(targetRadius);
            started = false;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if(!started) {
                // Before the first layout there is no shadow drawable yet; frames are skipped and
                // started stays false.
                if(shadowDrawable == null)
                    return;
                startRadius = shadowDrawable.getCornerRadius();
                started = true;
            }
            shadowDrawable.setRadius(startRadius + (targetRadius - startRadius) * animation.getAnimatedFraction());
        }

        void setTargetRadius(float radius) {
            targetRadius = radius;
        }
    }

    /**
     * square starts true. initialize runs last because it reads elevation, pressedTranslationZ and
     * useCompatShadow.
     */
    public ActionCircleButton(Context context, int backgroundColor, int rippleColor,
                              int borderWidth, float elevation, float pressedTranslationZ, int squareSize,
                              boolean compatShadow) {
        super(context);
        this.borderWidth = borderWidth;
        this.elevation = elevation;
        this.pressedTranslationZ = pressedTranslationZ;
        defaultSquareSize = squareSize;
        this.backgroundColor = backgroundColor;
        this.rippleColor = rippleColor;
        square = true;
        useCompatShadow = compatShadow;
        initialize();
    }

    /**
     * For example, a 120×100 view with shadowPadding 4,6,4,6 gives content 112×88 and halfHeight
     * 44, and is not circular. The cached text size is reset because the available text area has
     * changed.
     */
    private void computeSizes(int width, int height) {
        width -= (shadowPadding.left + shadowPadding.right);
        height -= (shadowPadding.top + shadowPadding.bottom);

        circular = square && (height == width);
        contentWidth = width;
        contentHeight = height;
        halfHeight = contentHeight / 2;
        cachedTextSize = -1;
    }

    /**
     * SRC_IN keeps the icon's alpha and replaces its colour with checkedColor; bitmap must be
     * non-null here.
     */
    private void tintIcon() {
        tintedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(tintedBitmap);
        paint.setColorFilter(new PorterDuffColorFilter(checkedColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    private void initialize() {
        float totalElevation = elevation + pressedTranslationZ;

        // determine if we need to use the shadow wrapper (for Android versions below 5.0)
        if(Build.VERSION.SDK_INT < 21 && totalElevation != 0f)
            useCompatShadow = true;

        if(useCompatShadow) {
            // Padding follows the wrapper's insets for the full pressed elevation. For example,
            // elevation 4 plus pressed 2 gives 6, so horizontal padding is 6 and vertical padding
            // is ceil(9) = 9.
            int hPadding = (int)Math.ceil(ShadowDrawableWrapper.getHorizontalPadding(totalElevation)),
                    vPadding = (int)Math.ceil(ShadowDrawableWrapper.getVerticalPadding(totalElevation));
            // rect expects left/top right/bottom values
            //noinspection SuspiciousNameCombination
            shadowPadding.set(hPadding, vPadding, hPadding, vPadding);
            // Entries are matched in the order added, so pressed and focused win over plain
            // enabled. EMPTY_STATE_SET catches the disabled view, and its listener targets 0 to
            // remove the shadow.
            stateDrawable = new com.google.android.material.internal.StateListAnimator();
            stateDrawable.addState(PRESSED_ENABLED_STATE_SET, createAnimator(pressedAnimator = new ShadowAnimatorListener()));
            stateDrawable.addState(FOCUSED_ENABLED_STATE_SET, createAnimator(pressedAnimator));
            stateDrawable.addState(View.ENABLED_STATE_SET, createAnimator(enabledAnimator = new ShadowAnimatorListener()));
            ShadowAnimatorListener emptyListener = new ShadowAnimatorListener();
            emptyListener.setTargetRadius(0f);
            stateDrawable.addState(View.EMPTY_STATE_SET, createAnimator(emptyListener));
        } else
            shadowPadding.setEmpty();
        // Runs after the listeners exist, so their target radii are filled in.
        updateElevation(elevation, pressedTranslationZ);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        //noinspection ResourceType
        textPaint.setColor(Color.WHITE);


        // Padding, gap and text limits are converted from dp to pixels with the display density.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float d = dm.density;
        vertPadding = horizPadding = (int)(10f * d);
        iconTextGap = (int)(8f * d);
        maxTextSize = (int)(18f * d);
        minTextSize = horizPadding;
    }

    /**
     * Tries maxHeight as the font size and keeps it if the text fits the width. Otherwise it
     * scales the measured ink height by maxWidth / width. For example, bounds 200 wide and 30 tall
     * with maxWidth 100 give 30 × 100 / 200 = 15. Empty text measures 0 wide and takes the early
     * return.
     */
    private int measureTextSize(String text, int maxWidth, int maxHeight) {
        int fontSize = maxHeight, width;
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        width = textBounds.width();
        if(width <= maxWidth)
            return fontSize;
        fontSize = textBounds.height() * maxWidth / width;
        return fontSize;
    }

    private void updateBackground() {
        // Before the first size change the content size is unknown, so nothing is built;
        // onSizeChanged calls this again later.
        if (contentWidth == 0 || contentHeight == 0)
            return;
        backgroundShape = createShapeDrawable(backgroundColor);
        if(Build.VERSION.SDK_INT >= 21) {
            Drawable dr = backgroundShape;
            if(borderWidth > 0) {
                borderDrawable = createBorderDrawable();
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{borderDrawable, backgroundShape});
                dr = layerDrawable;
            }
            // With a null mask, the ripple is bounded by its content, which is the shape or the
            // border plus shape.
            backgroundDrawable = new RippleDrawable(ColorStateList.valueOf(rippleColor), dr, null);
        } else {
            // Below API 21, a transparent copy of the shape is tinted with the ripple colour only
            // when focused or pressed, and stacked on top as a press highlight.
            Drawable maskDrawable = DrawableCompat.wrap(createShapeDrawable(Color.TRANSPARENT));
            DrawableCompat.setTintList(maskDrawable, createStateColorList(rippleColor));
            Drawable[] layers = borderWidth > 0 ? new Drawable[] { borderDrawable = createBorderDrawable(), backgroundShape, maskDrawable }
                    : new Drawable[] { backgroundShape, maskDrawable };
            backgroundDrawable = new LayerDrawable(layers);
        }

        if(useCompatShadow) {
            // The wrapper uses halfHeight as its corner radius, resting elevation as its shadow
            // size, and the full pressed elevation as its maximum.
            shadowDrawable = new ShadowDrawableWrapper(getContext(), backgroundDrawable, halfHeight, elevation, elevation + pressedTranslationZ, square);
            backgroundDrawable = shadowDrawable;
        }
        super.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * For example, size 100 with AT_MOST 80 gives 80, EXACTLY 150 gives 150, and UNSPECIFIED gives
     * 100.
     */
    private static int resolveMeasuredSize(int size, int measureSpec) {
        int result = size;
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.AT_MOST:
                result = Math.min(size, specSize);
                break;
            case View.MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case View.MeasureSpec.EXACTLY:
            default:
                result = specSize;
                break;
        }
        return result;
    }

    public int getActionId() {
        return actionId;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDefaultSquareSize() {
        return defaultSquareSize;
    }

    /**
     * index must be valid for texts. All entries are measured together in onDraw, so switching
     * index keeps the same font size.
     */
    public void setTexts(String[] texts, int index) {
        this.texts = texts;
        textIndex = index;
        cachedTextSize = -1;
        setContentDescription(texts[index]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = (texts != null && textIndex != -1) ? texts[textIndex] : null;
        // vertCenter is half the full view height, shadow padding included.
        int width, height, vertCenter = getHeight() >> 1;
        Bitmap icon;

        if(bitmap != null) {
            // Icon space includes its margins; negative margins can shrink it, but never below
            // zero.
            width = bitmap.getWidth() + iconMargins.left + iconMargins.right;
            height = bitmap.getHeight() + iconMargins.top + iconMargins.bottom;
            if(width < 0)
                width = 0;
            if(height < 0)
                height = 0;
            if(checked) {
                if(tintedBitmap == null)
                    tintIcon();
                icon = tintedBitmap;
            } else
                icon = bitmap;
        } else {
            icon = null;
            width = height = 0;
        }

        // set once the icon has been drawn next to the text
        boolean labelSkip = false;

        // A label is only drawn in non-square mode; square buttons show just the icon.
        if(!square && (text != null && !text.isEmpty())) {
            int thisMaxWidth = getWidth() - horizPadding * 2,
                    thisMaxHeight = getHeight() - vertPadding * 2,
                    availTextSize, textSize = 0;
            // When there is an icon, the label loses the gap plus the icon's width from its
            // available space.
            if(width != 0) {
                thisMaxWidth -= iconTextGap + width;
            }
            if(cachedTextSize != -1) {
                availTextSize = cachedTextSize;
            } else if(thisMaxWidth > 0 && thisMaxHeight > 0) {
                // Uses the smallest fitting size across all texts, capped at maxTextSize. Each
                // label then renders at one common size, and the result is cached until a setter
                // resets it.
                int width1 = Integer.MAX_VALUE;
                for(String text1 : texts) {
                    textSize = measureTextSize(text1, thisMaxWidth, thisMaxHeight);
                    if (textSize < width1)
                        width1 = textSize;
                }
                availTextSize = width1;
                if(availTextSize > maxTextSize)
                    availTextSize = maxTextSize;
                cachedTextSize = availTextSize;
                textPaint.setTextSize(cachedTextSize);

                String text1 = texts[0];
                textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
                textTop = textBounds.top;
                textBottom = textBounds.bottom;
                for(int i = 1; i < texts.length; ++i) {
                    text1 = texts[i];
                    textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
                    if(textBounds.top < textTop)
                        textTop = textBounds.top;
                    if(textBounds.bottom > textBottom)
                        textBottom = textBounds.bottom;
                }
                // textRect keeps the current text's bounds; on cached frames it holds the value
                // from the last measuring pass.
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                textRect.set(textBounds);
            } else
                availTextSize = 0;

            // Below or at minTextSize the label is skipped, and only the centred icon is drawn at
            // the end.
            if(availTextSize > minTextSize) {
                if(textRect.width() != 0) {
                    textPaint.setTextSize(availTextSize);

                    if (icon != null) {
                        // Centres the icon-plus-label group. For example, width 200, icon 24, gap
                        // 8 and text 80 give a group width of 112 and iconLeft 44. The text then
                        // starts at 76; with placement 1, the icon moves to 132 and the text to
                        // 44.
                        int textWidth = width + iconTextGap + textRect.width();
                        int iconLeft = (getWidth() - textWidth) >> 1;
                        if(textPlacement == 1) // text to the left
                            iconLeft += textWidth - width;

                        canvas.drawBitmap(icon, iconLeft + iconMargins.left, vertCenter - (height >> 1) + iconMargins.top,
                                textPaint);

                        int textLeft = textPlacement == 1 ? (iconLeft - (iconTextGap + textRect.width())) :
                                (iconLeft + (iconTextGap + width));
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        // Subtracting textRect.left puts the ink, not the glyph origin, at
                        // textLeft. The baseline centres the union of all texts' bounds. For
                        // example, textTop -20 and textBottom 5 give vertCenter + 7.
                        canvas.drawText(text, textLeft - textRect.left, vertCenter - (textTop + textBottom) / 2, textPaint);
                        labelSkip = true;
                    } else {
                        int textCenter = getWidth() >> 1;
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(text, textCenter, vertCenter - (textTop + textBottom) / 2, textPaint);
                    }
                }
            }
        }

        // Draws the icon centred when no label was drawn beside it; width is nonzero only when a
        // bitmap is set.
        if(width != 0 && !labelSkip)
            canvas.drawBitmap(icon, ((getWidth() - width) >> 1) + iconMargins.left, vertCenter - (height >> 1) + iconMargins.top, textPaint);
    }

    /**
     * Clears the lowest bit of the default size and makes a non-square button 1.5 times as wide.
     * For example, 57 with padding 6/9 gives 68×74 when square, and 97 wide otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int evenSize = defaultSquareSize & ~1;
        int width = square ? evenSize : defaultSquareSize * 3 / 2;
        width += shadowPadding.left + shadowPadding.right;
        int height = evenSize + shadowPadding.top + shadowPadding.bottom;
        setMeasuredDimension(resolveMeasuredSize(width, widthMeasureSpec), resolveMeasuredSize(height, heightMeasureSpec));
    }

    /**
     * The 0 to 1 value itself is unused; the listener reads the animated fraction over the 100 ms
     * run.
     */
    private ValueAnimator createAnimator(ShadowAnimatorListener listener) {
        final ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(ANIMATION_INTERPOLATOR);
        animator.setDuration(100);
        animator.addListener(listener);
        animator.addUpdateListener(listener);
        animator.setFloatValues(0f, 1f);
        return animator;
    }

    private BorderDrawable createBorderDrawable() {
        Context context = getContext();
        BorderDrawable dr = new BorderDrawable();
        dr.setColors(ContextCompat.getColor(context, R.color.design_fab_stroke_top_outer_color),
                ContextCompat.getColor(context, R.color.design_fab_stroke_top_inner_color),
                ContextCompat.getColor(context, R.color.design_fab_stroke_end_inner_color),
                ContextCompat.getColor(context, R.color.design_fab_stroke_end_outer_color));
        dr.setBorderWidth(borderWidth);
        // Passes the background colour, so the gradient stops composite over it.
        dr.setBorderAlpha(backgroundColor);
        return dr;
    }

    /**
     * A circular button gets an oval. Otherwise a pill path is built at the content size, and
     * PathShape scales it to the drawable's bounds. A colour of 0 leaves the drawable's default
     * fill unchanged.
     */
    private Drawable createShapeDrawable(int color) {
        if(circular) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            if(color != 0)
                gd.setColor(color);
            return gd;
        }
        Path path = new Path();
        cornerBounds.set(0f, 0f, halfHeight * 2, halfHeight * 2);
        path.arcTo(cornerBounds, 90f, 180f);
        cornerBounds.set(contentWidth - halfHeight * 2, 0f, contentWidth, halfHeight * 2);
        path.arcTo(cornerBounds, -90f, 180f);
        path.close();
        ShapeDrawable dr = new ShapeDrawable();
        dr.setShape(new PathShape(path, contentWidth, contentHeight));
        if (color != 0)
            dr.getPaint().setColor(color);
        return dr;
    }

    private static ColorStateList createStateColorList(int rippleColor) {
        // ColorStateList uses the first matching set, so the trailing empty set makes every other
        // state transparent.
        final int[][] stateSet = { FOCUSED_ENABLED_STATE_SET, PRESSED_ENABLED_STATE_SET, new int[0] };
        final int[] colorList = { rippleColor, rippleColor, 0 };
        return new ColorStateList(stateSet, colorList);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Once the background exists, the colour is updated in place on the fill and border.
        // Before that, the colour is stored and updateBackground is tried, which returns early
        // until the view has a size.
        if(backgroundDrawable == null || backgroundColor != color) {
            backgroundColor = color;
            if (backgroundDrawable != null) {
                if (backgroundShape instanceof GradientDrawable)
                    ((GradientDrawable) backgroundShape).setColor(backgroundColor);
                else if (backgroundShape instanceof ShapeDrawable)
                    ((ShapeDrawable) backgroundShape).getPaint().setColor(backgroundColor);
                if (borderDrawable != null)
                    borderDrawable.setBorderAlpha(backgroundColor);
            } else
                updateBackground();
        }
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * The icon width changes the space left for the label, so the cached text size and tinted copy
     * are both dropped.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        tintedBitmap = null;
        cachedTextSize = -1;
        invalidate();
    }

    public void setBitmapResource(int resId) {
        // If the resource cannot be decoded, BitmapFactory returns null and the button shows no
        // icon.
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * A border change rebuilds the whole background stack, since the border is a separate layer.
     */
    public void setBorderWidth(int width) {
        if(backgroundDrawable == null || borderWidth != width) {
            borderWidth = width;
            updateBackground();
        }
    }

    /**
     * onDraw switches to the tinted icon while checked.
     */
    public void setChecked(boolean checked) {
        if(this.checked == checked)
            return;
        this.checked = checked;
        invalidate();
    }

    public void setCheckedColor(int color) {
        if(checkedColor != color) {
            checkedColor = color;
            tintedBitmap = null;
            // The tinted copy is rebuilt lazily on the next checked draw.
            if(checked)
                invalidate();
        }
    }

    /**
     * Updates the animator targets and platform elevation; shadowPadding stays as computed in
     * initialize.
     */
    final void setCompatElevation(float elevation) {
        if(this.elevation != elevation) {
            this.elevation = elevation;
            updateElevation(elevation, pressedTranslationZ);
        }
    }

    public void setFilterBitmaps(boolean filterBitmap) {
        // textPaint also draws the icon, so this setting controls bitmap filtering when the icon
        // is drawn.
        textPaint.setFilterBitmap(filterBitmap);
    }

    /**
     * Padding only affects label layout, so square buttons need no redraw.
     */
    public void setHorizPadding(int padding) {
        if(horizPadding == padding)
            return;
        horizPadding = padding;
        if(!square)
            invalidate();
    }

    public void setIconMargins(Rect margins) {
        if(iconMargins.equals(margins))
            return;
        iconMargins.set(margins);
        invalidate();
    }

    /**
     * The measured width depends on square, so a layout pass is requested once the view has
     * already been sized.
     */
    public void setIsSquare(boolean square) {
        if(this.square == square)
            return;
        this.square = square;
        cachedTextSize = -1;
        if(getWidth() > 0 && getHeight() > 0)
            requestLayout();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        if (newWidth > 0 && newHeight > 0) {
            // Content size must be computed before updateBackground, because the shapes and shadow
            // radius use it.
            computeSizes(newWidth, newHeight);
            super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
            updateBackground();
        } else
            super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }

    final void setPressedTranslationZ(float pressedTranslationZ) {
        if(this.pressedTranslationZ != pressedTranslationZ) {
            this.pressedTranslationZ = pressedTranslationZ;
            updateElevation(elevation, pressedTranslationZ);
        }
    }

    /**
     * Reuses a one-element array and returns early if the same text is already shown; null clears
     * the label.
     */
    public void setText(String text) {
        if(text != null) {
            if(texts == null || texts.length != 1)
                texts = new String[1];
            else if(textIndex == 0 && text.equals(texts[0]))
                return;
            texts[0] = text;
            textIndex = 0;
        } else {
            texts = null;
            textIndex = -1;
        }
        cachedTextSize = -1;
        setContentDescription(text);
        invalidate();
    }



    /**
     * texts must be non-null and textIndex must be in range.
     */
    public void setTextIndex(int textIndex) {
        this.textIndex = textIndex;
        cachedTextSize = -1;
        setContentDescription(texts[textIndex]);
        invalidate();
    }

    public void setTextPlacement(int placement) {
        // Only the layout in onDraw changes, so a redraw is enough.
        if(textPlacement == placement)
            return;
        textPlacement = placement;
        invalidate();
    }

    public void setTextResource(int resId) {
        setText(getResources().getString(resId));
    }

    public void setVertPadding(int padding) {
        if(vertPadding == padding)
            return;
        vertPadding = padding;
        if(!square)
            invalidate();
    }

    /**
     * Animator targets use the stored this.elevation; the platform path uses the parameters, which
     * callers pass from the same fields.
     */
    void updateElevation(float elevation, float pressedElevation) {
        if(pressedAnimator != null) {
            pressedAnimator.setTargetRadius(this.elevation + pressedElevation);
        }

        if(enabledAnimator != null) {
            enabledAnimator.setTargetRadius(this.elevation);
        }

        if(Build.VERSION.SDK_INT >= 21) {
            // On API 21 there is no state animator: elevation and translationZ are set once from
            // the current enabled, focused and pressed state.
            if(Build.VERSION.SDK_INT == 21) {
                if(useCompatShadow)
                    return;
                if(isEnabled()) {
                    setElevation(elevation);
                    if(isFocused() || isPressed())
                        setTranslationZ(pressedElevation);
                    else
                        setTranslationZ(0);
                } else {
                    setElevation(0f);
                    setTranslationZ(0f);
                }
            } else { // Lollipop MR1 and up
                if(useCompatShadow)
                    return;
                // Pressed and focused animate translationZ to the pressed value over 100 ms.
                // Enabled returns it to 0; on API 24 and below it first holds the current
                // translationZ for 100 ms before dropping. Disabled zeroes both at once. The
                // "elevation" string resolves to the view's setElevation.
                StateListAnimator animator = new StateListAnimator();
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(this, "elevation", elevation).setDuration(0))
                        .with(ObjectAnimator.ofFloat(this, View.TRANSLATION_Z, pressedElevation).setDuration(100));
                set.setInterpolator(ANIMATION_INTERPOLATOR);
                animator.addState(PRESSED_ENABLED_STATE_SET, set);
                set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(this, "elevation", elevation).setDuration(0))
                        .with(ObjectAnimator.ofFloat(this, View.TRANSLATION_Z, pressedElevation).setDuration(100));
                set.setInterpolator(ANIMATION_INTERPOLATOR);
                animator.addState(FOCUSED_ENABLED_STATE_SET, set);
                set = new AnimatorSet();
                List<Animator> animatorList = new ArrayList<>();
                animatorList.add(ObjectAnimator.ofFloat(this, "elevation", elevation).setDuration(0));
                if(Build.VERSION.SDK_INT <= 24)
                    animatorList.add(ObjectAnimator.ofFloat(this, View.TRANSLATION_Z, getTranslationZ()).setDuration(100));
                animatorList.add(ObjectAnimator.ofFloat(this, View.TRANSLATION_Z, 0).setDuration(100));
                set.playSequentially(animatorList.toArray(new ObjectAnimator[0]));
                set.setInterpolator(ANIMATION_INTERPOLATOR);
                animator.addState(View.ENABLED_STATE_SET, set);
                set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(this, "elevation", 0).setDuration(0))
                        .with(ObjectAnimator.ofFloat(this, View.TRANSLATION_Z, 0).setDuration(0));
                set.setInterpolator(ANIMATION_INTERPOLATOR);
                animator.addState(View.EMPTY_STATE_SET, set);
                setStateListAnimator(animator);
            }
        }
    }
}
