/*
 * Draws a press-and-hold record button into an offscreen bitmap and reports the gesture to a
 * RecordEventListener. Touch events drive a small state machine over the ButtonState values. Each
 * change restarts a ValueAnimator, and drawButton reads its fraction together with the tick count
 * of a 50 ms CountDownTimer. drawButton repaints the whole buffer and onDraw only copies it, so
 * the buffer and canvas from onSizeChanged must exist before any redraw. The event listener is
 * called without a null check, so it has to be set before the first press; the sound level source
 * is optional.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

/**
 * Registers itself as both listener types of its animator, so onAnimationUpdate and onAnimationEnd
 * below receive the animator's callbacks.
 */
public class RecordAudioButton extends View implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener
{

    /**
     * Fired from onTouchEvent and the timer: press start on a touch-down inside the circle, time
     * limit once per press after more than 60 seconds of ticks, and confirm or cancel on release.
     */
    public interface RecordEventListener
    {
        void onPressStart();
        void onTimeLimit();
        void onRecordConfirmed();
        void onRecordCancelled();
    }

    /**
     * Polled on each redraw while recording; drawButton maps -90 to the inner radius and 0 to the
     * outer radius, linearly in between.
     */
    public interface SoundLevelSource
    {
        int getSoundLevel();
    }

    // Values of the state field
    private static final class ButtonState
    {
        /**
         * Recording and Moving mean the finger is inside the circle, Cancelling that it has left
         * it, and Finalizing and Confirming follow a release outside or inside.
         */
        static final int Recording = 1;
        static final int Cancelling = 2;
        static final int Moving = 3;
        static final int Finalizing = 4;
        static final int Confirming = 5;
    }

    private ValueAnimator animator = null;
    /**
     * Animated from 1 down to 0 with overshoot; drawButton blends radii with it, so 1 is the start
     * pose of a transition and 0 its end.
     */
    private float animFraction = 1.0f;

    /**
     * Scratch rectangle reused by every redraw for text measurement.
     */
    private final Rect textBounds = new Rect();
    private final Path path = new Path();

    private final Paint paint;
    private final BitmapShader shader;
    private final Drawable microphoneIcon;

    /**
     * Offscreen bitmap and its canvas, recreated in onSizeChanged; drawButton paints here and
     * onDraw only copies the result.
     */
    private Bitmap buffer;
    private Canvas canvas;
    private int viewWidth;
    private int viewHeight;

    /**
     * Recomputed by each drawButton call; isInside reads the last values, so hit tests use the
     * geometry of the most recent repaint.
     */
    private int centerX;
    private int centerY;
    private int radius;
    private int innerRadius;

    /**
     * True between an accepted touch-down and the release or cancel; move and up events are
     * ignored while it is false.
     */
    private boolean pressed = false;

    private CountDownTimer timer = null;
    /**
     * Count of 50 ms timer ticks since the press; drawButton and the time-limit check turn 20
     * ticks into one second.
     */
    private int elapsedTicks;
    private RecordEventListener eventListener;

    private int state;

    private SoundLevelSource soundLevelSource;
    /**
     * Limits onTimeLimit to a single call per press.
     */
    private boolean limitReached;

    public RecordAudioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        requestFocus();

        Resources res = getResources();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f);
        paint.setStyle(Paint.Style.FILL);

        microphoneIcon = res.getDrawable(R.drawable.huge_microphone);

        float density = res.getDisplayMetrics().density;

        // The pattern tile is 17 by 30 dp; at density 2.0 that is 34 by 60 pixels, with half sizes
        // 17 and 30.
        final int sideSize = (int)(17 * density);
        final int sideHeight = (int)(30 * density);

        final float sideWidth2 = sideSize / 2;
        final float sideHeight2 = sideHeight / 2;

        Bitmap bitmap = Bitmap.createBitmap(sideSize, sideHeight, Bitmap.Config.ARGB_8888);
        Paint pattern1 = new Paint();
        pattern1.setAntiAlias(true);
        pattern1.setStyle(Paint.Style.FILL);
        pattern1.setColor(res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonPatternDark)));
        Canvas patternCanvas = new Canvas(bitmap);
        patternCanvas.drawColor(res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonPatternLight)));
        // Three triangles with six coordinates each, in the 34 by 60 example: (0,0),(17,0),(0,30)
        // at the top left, (17,0),(34,0),(34,30) at the top right, and (0,30),(34,30),(17,60)
        // pointing down in the lower half.
        float[] points = new float[] {
                0, 0, sideWidth2, 0, 0, sideHeight2
                , sideWidth2, 0, sideSize, 0, sideSize, sideHeight2
                , 0, sideHeight2, sideSize, sideHeight2, sideWidth2, sideHeight
        };

        Path trianglePath = new Path();
        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        for (int i = 0; i < 3; i++)
        {
            int idx = i * 6;
            trianglePath.moveTo(points[idx+0], points[idx+1]);
            trianglePath.lineTo(points[idx+2], points[idx+3]);
            trianglePath.lineTo(points[idx+4], points[idx+5]);
        }
        trianglePath.close();
        patternCanvas.drawPath(trianglePath, pattern1);

        // REPEAT in both directions tiles the pattern across the whole view behind the button.
        shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        state = ButtonState.Recording;
        elapsedTicks = 0;
    }

    /**
     * Resets the tick count and the limit flag, then starts the timer. A timer is created only
     * when none exists, and cancelTimer discards it, so each press after a release builds a fresh
     * one.
     */
    private void startTimer()
    {
        elapsedTicks = 0;
        limitReached = false;

        if (null == timer)
        {
            // The total of 100,000,000 ms is over 27 hours, so in practice the timer runs until
            // cancelTimer; only the 50 ms ticks matter.
            timer = new CountDownTimer(100000000L, 50L)
            {
                @Override
                public void onTick(long l)
                {
                    elapsedTicks += 1;
                    drawButton();
                    invalidate();
                    // 50 ms per tick divided by 1000 gives whole seconds; with integer division
                    // this first exceeds 60 at tick 1220, which is 61 s.
                    if (!limitReached && 50 * elapsedTicks / 1000 > 60)
                    {
                        eventListener.onTimeLimit();
                        limitReached = true;
                    }
                }

                @Override
                public void onFinish()
                {
                    // Reached only if the timer runs its full duration; the shown time drops back
                    // to zero.
                    elapsedTicks = 0;
                    drawButton();
                    invalidate();
                }
            };
        }

        timer.start();
    }

    /**
     * Fits the text's aspect ratio into a rectangle centred on the origin whose half-diagonal
     * equals bound. It measures at 96 px only to get the ratio r, then solves h² + (h·r)² = bound²
     * for the half-height h. Example: r = 2 and bound = 100 give h = 44 and half-width 89. The
     * paint keeps text size 96 afterwards, so callers set their own size.
     */
    private void fitTextBounds(String text, double bound, Rect bounds)
    {
        paint.setTextSize(96.0f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        double whRatio = (double)bounds.width() / (double)bounds.height();

        double z = bound * bound / (whRatio * whRatio + 1.0);
        double k = Math.sqrt(z);
        int height = (int)k;
        bounds.bottom = height;
        bounds.top = -height;
        int width = (int)(k * whRatio);
        bounds.right = width;
        bounds.left = -width;
    }

    private static final int MinTextSize = 16;

    /**
     * Uses 80% of the rectangle's height as the text size and returns 0 when that is under 16,
     * which callers treat as skip. Height 88 gives 70; height 18 gives 14, which becomes 0.
     */
    private static int textSizeFor(Rect bound)
    {
        int size = (int)(bound.height() * 0.8);
        if (size < MinTextSize)
            size = 0;
        return size;
    }

    /**
     * Stops and discards the timer and zeroes the tick count; does nothing when no timer exists.
     */
    private void cancelTimer()
    {
        if (null != timer)
        {
            timer.cancel();
            elapsedTicks = 0;
            timer = null;
        }
    }

    /**
     * Short haptic pulse, skipped when the system returns no vibrator service.
     */
    private void vibrate(int duration)
    {
        Vibrator service = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (null != service)
            service.vibrate(duration);
    }

    /**
     * Compares squared distances against the outer radius, so no square root is needed.
     */
    private boolean isInside(int pointX, int pointY)
    {
        double a = pointX - centerX;
        double b = pointY - centerY;
        return a * a + b * b <= radius * radius;
    }

    /**
     * Repaints the whole buffer from the state, animFraction and elapsedTicks, and resolves all
     * colours from the theme on every call. It draws in this order: pattern background, level ring
     * or flood circle, main circle, icon or inner time, top label, and bottom hint with arrows.
     * Callers invalidate() afterwards so that onDraw shows the result.
     */
    private void drawButton()
    {
        Resources res = getResources();

        int colorButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButton));
        int colorButtonSoundLevel = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonSoundLevel));
        int colorButtonBackground = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonBackground));
        int colorButtonLightest = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonLightest));
        int colorPrimary = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorPrimary));
        int colorTextLight = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonLight));
        int colorTextButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(),
                R.attr.colorAudioRecordButtonText));

        paint.setStyle(Paint.Style.FILL);

        paint.setShader(shader);
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        paint.setShader(null);

        // The button sits in a square of the shorter side. For a 400×600 view: side 400, size 200,
        // centre (200, 300), radius 140, inner radius 100.
        int side = Math.min(viewWidth, viewHeight);
        int size = side / 2;

        centerX = centerY = size;
        if (side != viewWidth)
            centerX += (viewWidth - side) / 2;
        else if (side != viewHeight)
            centerY += (viewHeight - side) / 2;

        innerRadius = size / 2;
        radius = (size * 7) / 10;
        // Whole seconds elapsed, at 20 ticks per second.
        int timeSecs = 50 * elapsedTicks / 1000;

        // Main circle radius: in Recording and Moving it goes from the outer radius toward the
        // inner one as animFraction falls to 0; in the other states it goes from inner to outer.
        int animSide;
        if (state == ButtonState.Recording || state == ButtonState.Moving)
            animSide = innerRadius + (int)((radius - innerRadius) * animFraction);
        else
            animSide = radius - (int)((radius - innerRadius) * animFraction);

        if (state == ButtonState.Recording)
        {
            if (timeSecs < 60)
            {
                paint.setColor(colorButtonSoundLevel);

                // -90 is the silent floor used when no source is set; for example, -45 puts the
                // ring halfway between the two radii.
                int soundLevel = -90;

                if (null != soundLevelSource)
                    soundLevel = soundLevelSource.getSoundLevel();

                canvas.drawCircle(
                            centerX, centerY,
                            innerRadius + (int)((radius - innerRadius)
                                * (soundLevel - -90) / 90.0)
                            , paint
                );
            }
        }
        else if (state == ButtonState.Cancelling
                || state == ButtonState.Moving || state == ButtonState.Finalizing)
        {
            paint.setColor(colorButton);
            // Radius large enough to cover the view from its centre. As animFraction falls,
            // Cancelling grows this flood from nothing, while Moving and Finalizing shrink it
            // away.
            float fullRadius = (float)Math.hypot(viewWidth / 2, viewHeight / 2) + 1;
            float radiusK = state == ButtonState.Cancelling
                    ? 1.0f - animFraction : animFraction;
            canvas.drawCircle(centerX, centerY, fullRadius * radiusK, paint);
        }

        // While cancelling, the main circle takes the background colour so it stands out against
        // the flooded view.
        paint.setColor(state == ButtonState.Cancelling
                ? colorButtonBackground
                : colorButton);
        canvas.drawCircle(centerX, centerY, animSide, paint);

        // Caps the shown time at 1:00; for example, 7 s shows as 0:07.
        if (timeSecs > 60)
            timeSecs = 60;

        int minutes = timeSecs / 60;
        int seconds = timeSecs % 60;

        String secondsText = Integer.toString(seconds);
        if (seconds < 10)
            secondsText = "0" + secondsText;

        String timeText = Integer.toString(minutes) + ":" + secondsText;

        Rect bounds = textBounds;

        // While cancelling, the elapsed time replaces the microphone inside the circle. Its size
        // comes from fitting "0:00" into the current circle radius.
        if (state != ButtonState.Cancelling)
        {
            // The icon occupies a square of side animSide around the centre, half the circle's
            // diameter.
            microphoneIcon.setBounds(
                    centerX - animSide / 2, centerY - animSide / 2
                    , centerX + animSide / 2, centerY + animSide / 2
            );
            microphoneIcon.draw(canvas);
        }
        else
        {
            fitTextBounds("0:00", animSide, bounds);
            int textSize = textSizeFor(bounds);

            if (textSize != 0)
            {
                paint.setColor(colorButtonLightest);
                paint.setTextSize(textSize);
                paint.getTextBounds(timeText, 0, timeText.length(), bounds);
                // Subtracting bounds.left and bounds.bottom moves the measured glyph box so that
                // its centre lands on the circle centre.
                canvas.drawText(
                            timeText
                            , centerX - (bounds.width() >> 1) - bounds.left
                            , centerY + (bounds.height() >> 1) - bounds.bottom
                            , paint
                );
            }
        }

        // Advances every 3 ticks (150 ms). Bit 0 drives the time blink, and the low two bits drive
        // the arrow highlight below.
        int blinking = elapsedTicks / 3;

        int colorActionText = colorButtonLightest;

        // The top label shows the release-to-cancel hint while cancelling and the time otherwise.
        // The time is dimmed before the first tick or at the 60-second cap, and blinks in the
        // primary colour from 55 s.
        if (state == ButtonState.Cancelling)
            timeText = getResources().getString(R.string.actionRecordReleaseToCancel);
        else {
            colorActionText = colorButton;
            if (!(elapsedTicks > 0 && timeSecs != 60))
                colorActionText = colorTextLight;
            else if (timeSecs >= 55 && (blinking & 1) != 0)
                colorActionText = colorPrimary;
        }

        paint.setColor(colorActionText);
        // The band between the outer radius and the half-side, for example 200 − 140 = 60 px,
        // gives 42 px labels. Labels are skipped under 16 px or before the first tick.
        int extRecordRadius = size - radius;
        int textSize = (int)(extRecordRadius * 0.7);

        if (textSize >= MinTextSize && elapsedTicks != 0)
        {
            paint.setTextSize(textSize);
            paint.getTextBounds(timeText, 0, timeText.length(), bounds);
            canvas.drawText(
                        timeText
                        , centerX - (bounds.width() >> 1) - bounds.left
                        , extRecordRadius / 2 + (bounds.height() >> 1) - bounds.bottom
                        , paint
            );

            if (state == ButtonState.Recording)
            {
                paint.setColor(colorTextButton);
                String cancelText = getResources().getString(R.string.actionRecordSlideToCancel);
                paint.getTextBounds(cancelText, 0, cancelText.length(), bounds);
                // The hint is centred vertically in a band of the same height at the bottom of the
                // view.
                int by = viewHeight - extRecordRadius / 2;
                int by2 = (bounds.height() >> 1);
                int bx2 = (bounds.width() >> 1);
                canvas.drawText(
                            cancelText
                            , centerX - bx2 - bounds.left
                            , by + by2 - bounds.bottom
                            , paint
                );

                // Arrows start eight half-heights beyond the hint text on each side, and each of
                // the four chevron pairs steps 1.5 half-heights inward.
                int leftArrow = centerX - bx2 - by2 * 8;
                int rightArrow = centerX + bx2 + by2 * 8;

                paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
                Paint.Style oldStyle = paint.getStyle();
                paint.setStyle(Paint.Style.STROKE);
                Path p = path;
                for (int i = 0; i < 4; i++)
                {
                    // Highlights one chevron pair at a time, moving from the innermost pair
                    // outward as blinking advances.
                    paint.setColor((blinking & 3) == (3 - i) ? colorTextLight : colorTextButton);
                    p.reset();
                    p.moveTo(leftArrow + by2, by - by2);
                    p.lineTo(leftArrow, by);
                    p.lineTo(leftArrow + by2, by + by2);
                    p.moveTo(rightArrow - by2, by - by2);
                    p.lineTo(rightArrow, by);
                    p.lineTo(rightArrow - by2, by + by2);
                    canvas.drawPath(p, paint);
                    leftArrow = (int)(leftArrow + by2 * 1.5);
                    rightArrow = (int)(rightArrow - by2 * 1.5);
                }

                paint.setStyle(oldStyle);
            }
        }
    }

    /**
     * Drops the current animator so that prepareAnimator builds a new one for the next transition.
     */
    protected void cancelAnimation()
    {
        if (null == animator)
            return;

        animator.cancel();
        animator = null;
    }

    /**
     * Builds an animator from the current animFraction to 0 with overshoot, 200 ms for Confirming
     * and 300 ms otherwise. Callers set animFraction to 1 first, so each transition runs from 1 to
     * 0. No new animator is built while one exists, so the state at creation fixes the duration.
     */
    protected void prepareAnimator()
    {
        if (null == animator)
        {
            animator = new ValueAnimator();
            animator.setFloatValues(animFraction, 0.0f);
            animator.setDuration(state == ButtonState.Confirming ? 200L : 300L);
            animator.setInterpolator(new OvershootInterpolator(2.8f));

            animator.addUpdateListener(this);
            animator.addListener(this);
        }
    }

    protected void startAnimation()
    {
        prepareAnimator();
        animator.start();
    }

    /*
        Animator.AnimatorListener members
     */

    @Override
    public void onAnimationStart(Animator animator)
    {
    }

    /**
     * At its end, a Moving transition settles back into Recording so the sound level ring is drawn
     * again; the other states keep their final pose.
     */
    @Override
    public void onAnimationEnd(Animator animator)
    {
        if (null != this.animator)
        {
            if (state == ButtonState.Moving)
            {
                state = ButtonState.Recording;
                drawButton();
                invalidate();
            }
            this.animator.cancel();
        }
        this.animator = null;
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {
    }

    /*
        ValueAnimator.AnimatorUpdateListener members
    */

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        // Each frame stores the fraction and repaints the buffer.
        animFraction = (Float)animator.getAnimatedValue();
        drawButton();
        invalidate();
    }

    /*
        Canvas drawing.
    */

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Only copies the prepared buffer; all painting happens in drawButton.
        canvas.drawBitmap(buffer, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero or negative sizes are ignored, since a bitmap cannot be created with them.
        if (w <= 0 || h <= 0)
            return;

        viewWidth = w;
        viewHeight = h;

        // The old buffer is recycled before it is replaced, which releases its pixels.
        if (null != buffer)
            buffer.recycle();
        buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(buffer);

        drawButton();
    }

    /*
        View events
     */

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                int x = (int)event.getX();
                int y = (int)event.getY();
                // A press counts only inside the outer circle and only once until release. It
                // restarts the animation and the timer, gives a short pulse and notifies the
                // listener.
                if (isInside(x, y) && !pressed)
                {
                    cancelAnimation();
                    pressed = true;
                    animFraction = 1.0f;
                    state = ButtonState.Recording;
                    startAnimation();
                    startTimer();
                    vibrate(20);
                    eventListener.onPressStart();
                    handled = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (!pressed)
                    break;
                int x = (int)event.getX();
                int y = (int)event.getY();
                boolean curInside = isInside(x, y);
                // Works out from the state whether the finger was inside, so only crossing the
                // circle edge starts a transition: entering gives Moving, leaving gives
                // Cancelling.
                boolean lastInside = (state == ButtonState.Recording || state == ButtonState.Moving);
                if (curInside != lastInside)
                {
                    state = curInside ? ButtonState.Moving : ButtonState.Cancelling;
                    cancelAnimation();
                    animFraction = 1.0f;
                    startAnimation();
                    drawButton();
                    invalidate();
                }
                handled = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if (!pressed)
                    break;
                vibrate(20);
                int x = (int)event.getX();
                int y = (int)event.getY();
                // A system cancel always counts as cancelled; only a lift inside the circle
                // confirms.
                boolean curInside = event.getAction() == MotionEvent.ACTION_UP && isInside(x, y);
                cancelAnimation();
                // cancelTimer zeroes elapsedTicks, so the final frames draw without the time
                // labels.
                cancelTimer();
                state = curInside ? ButtonState.Confirming : ButtonState.Finalizing;
                animFraction = 1.0f;
                pressed = false;
                startAnimation();
                drawButton();
                invalidate();
                if (curInside)
                    eventListener.onRecordConfirmed();
                else
                    eventListener.onRecordCancelled();
                handled = true;
                break;
            }
        }

        return handled;
    }

    /*
        Other properties
    */

    public void setEventListener(RecordEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void setSoundLevel(SoundLevelSource source)
    {
        // Optional; without a source the level ring stays at the inner radius.
        soundLevelSource = source;
    }

}
