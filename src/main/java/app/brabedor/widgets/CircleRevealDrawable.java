/*
 * Animates a circle in the end color that grows from the centre of the bounds over a background of
 * the start color for 800 ms, then calls an optional listener. start() records the start time and
 * posts run() every 16 ms through the drawable's callback. Each run() invalidates so that draw()
 * recomputes the radius from the elapsed time. When the time is used up, run() clears running and
 * sets finished, so later draws fill with the end color. stop() only cancels the schedule and
 * leaves finished unchanged.
 */
package app.brabedor.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class CircleRevealDrawable extends Drawable implements Runnable, Animatable
{
	public interface OnRevealCompleteListener
	{
		void onRevealComplete(CircleRevealDrawable sender);
	}

	private Paint paint;
	private boolean finished;
	private boolean running;
	private long startTime;
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private int startColor = Color.BLUE;
	private int endColor = Color.RED;
	private OnRevealCompleteListener listener;

	@Override
	public void draw(Canvas c)
	{
		final Rect r = getBounds();
		if(paint == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
		}
		if(isRunning())
		{
			long current = SystemClock.uptimeMillis();
			// Elapsed fraction of the 800 ms; the radius is this fraction, eased, times the full
			// diagonal, so with 300x400 bounds the diagonal is 500 and halfway through the eased
			// radius is 250.
			float value = (float) (current - startTime) / 800;
			float interpolation = interpolator.getInterpolation(value);

			float w = r.width();
			float h = r.height();
			float rc = (float) Math.sqrt(w * w + h * h);

			c.drawColor(startColor);
			paint.setColor(endColor);
			c.drawCircle(w * 0.5f, h * 0.5f, rc * interpolation, paint);
		} else
			c.drawColor(finished ? endColor : startColor);
	}
	public void setStartColor(int color)
	{
		startColor = color;
	}
	public void setListener(OnRevealCompleteListener l)
	{
		listener = l;
	}
	@Override
	public void setAlpha(int alpha)
	{
	}
	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}
	@Override
	public int getOpacity()
	{
		return PixelFormat.OPAQUE;
	}
	@Override
	public boolean isRunning()
	{
		return running;
	}
	public void setEndColor(int color)
	{
		endColor = color;
	}
	@Override
	public void run()
	{
		invalidateSelf();
		long next = SystemClock.uptimeMillis() + 16;
		// Example: after a start at 1000, frames keep being scheduled while the next time is
		// before 1800; the first frame that would land at or after it ends the animation instead.
		if(next < startTime + 800)
			scheduleSelf(this, next);
		else
		{
			running = false;
			finished = true;
			if(listener != null)
				listener.onRevealComplete(this);
		}
	}
	@Override
	public void start()
	{
		if(running)
			stop();
		finished = false;
		running = true;
		startTime = SystemClock.uptimeMillis();
		invalidateSelf();
		scheduleSelf(this, startTime + 16);
	}
	@Override
	public void stop()
	{
		unscheduleSelf(this);
		running = false;
	}
}
