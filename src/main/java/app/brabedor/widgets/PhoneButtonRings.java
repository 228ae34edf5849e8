/*
 * Draws two animated effects over its own area: a filled ring growing around a point given to
 * startRings, and a pulsing radial glow around the view given to startPulse. Each effect has its
 * own ValueAnimator. Its update callback stores a field, currentRadius or highlightAlpha, and
 * invalidates, and onDraw reads those fields. Both animators are built on first use and reused
 * afterwards. stopRings and stopPulse clear the state so that onDraw skips each effect, and
 * nothing is drawn until onSizeChanged has seen a positive size.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

public class PhoneButtonRings extends View implements PhoneButtons.RingsListener {

    private final Paint ringPaint;
    private final Paint glowPaint;

    private int ringColor, fillColor;
    private int width,height;
    private final int makeCallColor,hangupColor;
    private boolean active;
    private int centerX,centerY;
    private float startRadius, endRadius, currentRadius;
    private float highlightAlpha;
    private final int[] gradientColors = { 0, 0, 0, 0 };
    private final float[] gradientStops = { 0, 0, 0, 1 };
    private ValueAnimator ringAnimator;
    private ValueAnimator pulseAnimator;
    private View anchorView;

    public PhoneButtonRings(Context context, AttributeSet attrs) {
        super(context, attrs);
        requestFocus();
        Resources res = getResources();
        float dpi = res.getDisplayMetrics().density;
        // Both colors come from theme attributes, resolved first to a resource id and then to a
        // color.
        makeCallColor = res.getColor(ThemeAttrResolver.resolveAttrResourceId(context, R.attr.colorButtonMakeCall));
        hangupColor = res.getColor(ThemeAttrResolver.resolveAttrResourceId(context, R.attr.colorButtonHangup));
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(dpi);
        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
    }

    private void onRingUpdate(ValueAnimator animation) {
        currentRadius = (Float)ringAnimator.getAnimatedValue();
        invalidate();
    }

    private void onPulseUpdate(ValueAnimator animation) {
        float f =(Float)pulseAnimator.getAnimatedValue();
        float alpha;
        // Over each 3-second cycle, the pulse value f runs from 0 to 1 and maps to a triangle.
        // Alpha rises from 0 to 1 while f is below 0.3, falls back to 0 by 0.6, then stays 0. For
        // example, f=0.45 gives 1-(0.15/0.3)=0.5.
        if (f>=0.6f)
            alpha = 0;
        else
        if (f<0.3f)
            alpha = f/0.3f;
        else
            alpha = 1 - ((f-0.3f)/0.3f);
        // Invalidating only on change means the flat zero part of each cycle causes no further
        // redraws.
        if (highlightAlpha!=alpha) {
            highlightAlpha = alpha;
            invalidate();
        }
    }

    public void stopPulse() {
        if (pulseAnimator!=null)
            pulseAnimator.cancel();
        if (highlightAlpha!=0) {
            highlightAlpha = 0;
            invalidate();
        }
    }

    @Override
    public void startRings(int cx, int cy, int innerRadius, int outerRadius, boolean incoming) {
        ringColor = incoming ? makeCallColor : hangupColor;
        // The fill uses the ring color at 20 percent of its alpha; an opaque color gives
        // (int)(0.2*255)=51.
        fillColor = Color.argb((int)(0.2*(ringColor>>>24)),(ringColor>>16) & 0xff,(ringColor>>8) & 0xff,ringColor & 0xff);
        centerX = cx;
        centerY = cy;
        currentRadius = startRadius = innerRadius;
        endRadius = outerRadius;
        active = true;
        // The animator's start and end values are set once, when it is created.
        if (ringAnimator==null) {
            ringAnimator = new ValueAnimator();
            ringAnimator.setFloatValues(startRadius, endRadius);
            ringAnimator.setDuration(200);
            // CycleInterpolator(0.2) maps t to sin(2π·0.2·t), so the radius rises quickly and then
            // eases, reaching about 95 percent of the way to endRadius at t=1. The end listener
            // then sets currentRadius to endRadius.
            ringAnimator.setInterpolator(new CycleInterpolator(0.2f));
            ringAnimator.addUpdateListener(animation -> onRingUpdate(animation));
            ringAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    currentRadius = endRadius;
                    ringAnimator.cancel();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    currentRadius = endRadius;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        ringAnimator.start();
    }

    public void startPulse(View button) {
        anchorView = button;
        if (pulseAnimator==null) {
            pulseAnimator = new ValueAnimator();
            pulseAnimator.setFloatValues(0, 1);
            pulseAnimator.setDuration(3000);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.addUpdateListener(animation -> onPulseUpdate(animation));
        }
        pulseAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width<=0 || height<=0) return;
        if (active) {
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setColor(fillColor);
            canvas.drawCircle(centerX, centerY, currentRadius, ringPaint);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(ringColor);
            canvas.drawCircle(centerX, centerY, currentRadius, ringPaint);
        }
        if (anchorView!=null && anchorView.getVisibility()==VISIBLE && highlightAlpha!=0) {
            final int ww = anchorView.getWidth(), wh = anchorView.getHeight();
            if (ww>0 && wh>0) {
                // The glow's outer radius sits just inside the button's half width, and its inner
                // radius is 1.5 times that. The drawn radius r blends between them by
                // highlightAlpha. For example, a width of 110 gives 50 and 75, and highlightAlpha
                // 0.5 gives r=62.5.
                float outerRadius = ww * 0.5f - 5.0f;
                float innerRadius = outerRadius * 1.5f;
                // The center uses the anchor's getX/getY, which are relative to its own parent, so
                // the anchor must share this view's coordinate space.
                final int centerX = ((int)anchorView.getX())+ww/2, centerY = ((int)anchorView.getY())+wh/2;
                final int alpha = 25;
                int semitransparent = Color.argb(alpha, (hangupColor >> 16) & 0xff, (hangupColor >> 8) & 0xff, hangupColor & 0xff);
                float r = innerRadius * highlightAlpha + outerRadius * (1-highlightAlpha);
                float stop = outerRadius/r;
                gradientColors[2] = hangupColor;
                gradientColors[3] = semitransparent;
                // The gradient is transparent from the center out to stop = outerRadius/r, jumps
                // to the solid hangup color there, then fades to the alpha-25 tint at r. The
                // result is a ring drawn outside the button; at r=75 with outer 50, the stop is
                // 0.667.
                gradientStops[2] = gradientStops[1] = stop;
                glowPaint.setShader(new RadialGradient(centerX, centerY, r, gradientColors,gradientStops, Shader.TileMode.CLAMP));
                glowPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, r, glowPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are ignored, so the last positive size is kept.
        if (w<=0 || h<=0) return;
        width = w;
        height = h;
    }

    @Override
    public void stopRings() {
        if (active) {
            active = false;
            invalidate();
        }
    }
}
