/*
 * TextView that draws three dots bouncing in a wave. A countdown timer increments a phase counter
 * and invalidates the view every 30 ms while it is attached. onDraw derives each dot's position
 * and lift from that phase, with each dot five ticks ahead of the one to its right. The timer
 * starts on attach and is cancelled and dropped on detach, and the width is measured from the
 * height.
 */
package app.brabedor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.util.ThemeAttrResolver;

import com.sipnetic.app.R;

@SuppressLint("AppCompatCustomView")
public final class TypingIndicator extends TextView {

    // Constants
    private static final int UPDATE_INTERVAL_MS = 30;
    /**
     * Ticks per half-cycle: 20 ticks of 30 ms give about 600 ms of rising and falling, then the
     * same time at rest.
     */
    private static final int TICKS_PER_CYCLE = 20;
    
    private Paint paint;
    private int phase;
    private CountDownTimer animTimer;

    public TypingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        int color = this.getResources().getColor(
                ThemeAttrResolver.resolveAttrResourceId(this.getContext(),
                        R.attr.colorMessagesMiscText));
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach restarts the animation from the first tick.
        phase = 0;

        // Создаём один экземпляр таймера с максимальным временем
        if (animTimer == null) {
            // Long.MAX_VALUE keeps the timer from finishing in practice, so it acts as a repeating
            // 30 ms tick until cancelled.
            animTimer = new CountDownTimer(Long.MAX_VALUE, UPDATE_INTERVAL_MS) {
                @Override
                public void onTick(long millisUntilFinished) {
                    phase++;  // Увеличиваем phase на 1 каждый тик
                    invalidate();
                }

                @Override
                public void onFinish() {
                    phase = 0;
                }
            };
        } else {
            // Если таймер уже есть, просто перезапускаем его
            animTimer.cancel();
        }

        animTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animTimer != null) {
            animTimer.cancel();
            // Dropping the timer makes the next attach build a fresh one.
            animTimer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dotsCount = 3;
        int xStart = this.getPaddingLeft();
        // The inner width is split into four strips, and the three dots sit on strip boundaries 1
        // to 3. Example: width 120 with no padding gives strips of 30, dots at x 30, 60 and 90,
        // and a radius of 9.
        float xStrip = (float) (this.getWidth() - (this.getPaddingRight() + xStart)) / (dotsCount + 1);
        float dotRadius = xStrip * 0.3f;
        // The rest line is one radius below center, so a full lift of two radii peaks one radius
        // above center.
        float yCenter = this.getHeight() / 2.0f + dotRadius;
        int tickOff = this.phase;

        // Dots are drawn right to left, each five ticks further into the cycle than the one
        // before.
        for (int ii = dotsCount; ii > 0; --ii) {
            int dir = (tickOff / TICKS_PER_CYCLE) & 1;
            float yDot = yCenter;

            // Dots bounce up during even half-cycles and rest during odd ones
            if (dir == 0) {
                // Half a sine period over 20 ticks: the lift is 0 at tick 0, two radii at tick 10
                // and 0 again at tick 20. Example: tick 5 lifts sin(π/4) × 2r, about 1.41r, and
                // the int cast truncates the result.
                yDot = (int) (yCenter - Math.sin((tickOff % TICKS_PER_CYCLE) * Math.PI / TICKS_PER_CYCLE) * 2 * dotRadius);
            }

            float xDot = xStart + xStrip * ii;
            canvas.drawCircle(xDot, yDot, dotRadius, this.paint);
            tickOff += TICKS_PER_CYCLE/4;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resolveSize respects the parent's width spec. With height 50 the desired width is 80; an
        // exact spec of 100 gives 100, and an at-most spec of 60 gives 60.
        int height = getMeasuredHeight();
        // The width is derived from the measured height: 1.6 times the height.
        setMeasuredDimension(View.resolveSize((int) (height * 1.6), widthMeasureSpec), height);
    }
}
