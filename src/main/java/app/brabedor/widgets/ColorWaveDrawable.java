/*
 * Draws a bitmap tinted with one color from a list and animates a diagonal sweep that recolors it
 * to the next color over 600 ms. Every pixel is produced by renderFrame into an off-screen buffer
 * matching the bounds, and draw() only copies that buffer. So renderFrame must run after any
 * change to the bitmap, bounds or animation time, which setBitmap, setBounds, start and run do.
 * run() repeats every 16 ms, and when a sweep ends it advances colorIndex and either restarts or
 * stops, depending on repeat.
 */
package app.brabedor.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ColorWaveDrawable extends Drawable implements Runnable, Animatable
{
	private boolean animationDone;
	private Bitmap buffer;
	private Paint paint;
	private Canvas bufferCanvas;
	private Bitmap sourceBitmap;
	private boolean running;
	private long startTime;
	private Path path;
	private int[] colors;
	private int colorIndex;
	private final double sqrtTwo = Math.sqrt(2);
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean repeat;

	private void renderFrame()
	{
		if(sourceBitmap == null)
			return;
		Rect r = getBounds();
		// The buffer is recreated only when the bounds size changes; empty bounds keep the old
		// buffer and skip rendering.
		if(buffer == null || buffer.getWidth() != r.width() || buffer.getHeight() != r.height())
		{
			if(r.width() <= 0 || r.height() <= 0)
				return;
			if(buffer != null)
				buffer.recycle();
			buffer = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
		if(paint == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
		}
		int color1 = 0;
		int color2 = 0;
		// Without a list, or with an index out of range, both colors stay 0, which is fully
		// transparent.
		if(colors != null && colorIndex >= 0 && colorIndex < colors.length)
		{
			color1 = colors[colorIndex];
			color2 = colors[(colorIndex + 1) % colors.length];
		}
		buffer.eraseColor(0);
		if(isRunning())
		{
			long current = SystemClock.uptimeMillis();
			float value = (float) (current - startTime) / 600;
			float interpolation = interpolator.getInterpolation(value);
			// rc is the length of each leg of the triangle along the top and left edges, and the
			// triangle covers a w by h area once rc reaches w + h; for 48x48 bounds rc is 96 times
			// the eased fraction times sqrt(2), so full cover comes at an eased fraction of about
			// 0.71.
			final double rc = (double) (Math.max(r.width(), r.height()) * 2) * interpolation * sqrtTwo;

			// triangle growing from the top-left corner paints the next color over the icon
			if(path == null)
				path = new Path();
			else
				path.reset();
			path.moveTo(0, 0);
			path.lineTo((float) rc, 0);
			path.lineTo(0, (float) rc);
			path.close();

			// SRC_IN keeps the bitmap's alpha but replaces its colors with color1, giving a flat
			// silhouette.
			paint.setColorFilter(new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_IN));

			bufferCanvas.drawBitmap(sourceBitmap, 0, 0, paint);

			paint.setColorFilter(null);
			paint.setColor(color2);

			// SRC_ATOP paints color2 only where the buffer already has pixels, so the triangle
			// recolors the icon without filling its transparent background.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			bufferCanvas.drawPath(path, paint);
			paint.setXfermode(null);
		} else
		{
			// When idle, the icon shows color1 before a sweep has finished and color2 after it.
			if(!animationDone)
				paint.setColorFilter(new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_IN));
			else
				paint.setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_IN));

			bufferCanvas.drawBitmap(sourceBitmap, 0, 0, paint);
		}
	}

	@Override
	public void draw(Canvas c)
	{
		if(buffer != null)
		{
			Rect r = getBounds();
			c.drawBitmap(buffer, r.left, r.top, paint);
		}
	}

	public void setBitmap(Bitmap b)
	{
		sourceBitmap = b;
		renderFrame();
		invalidateSelf();
	}
	public void setColors(int[] c)
	{
		colors = c;
		colorIndex = 0;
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
	public int getIntrinsicHeight()
	{
		return sourceBitmap == null ? -1 : sourceBitmap.getHeight();
	}
	@Override
	public int getIntrinsicWidth()
	{
		return sourceBitmap == null ? -1 : sourceBitmap.getWidth();
	}
	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
	@Override
	public boolean isRunning()
	{
		return running;
	}

	public void setBitmapResource(Resources res, int id)
	{
		Bitmap b = BitmapFactory.decodeResource(res, id);
		// Flags the decoded bitmap as having an alpha channel, which the SRC_IN and SRC_ATOP
		// drawing works from.
		b.setHasAlpha(true);
		setBitmap(b);
	}
	public void setRepeat(boolean value)
	{
		repeat = value;
	}
	@Override
	public void run()
	{
		renderFrame();
		invalidateSelf();
		long next = SystemClock.uptimeMillis() + 16;
		if(next < startTime + 600)
			scheduleSelf(this, next);
		else
		{
			running = false;
			animationDone = true;
			if(colors != null)
			{
				// With repeat the index wraps, so a list of 3 colors sweeps 0 to 1, 1 to 2, 2 to 0
				// and so on without end.
				if(repeat)
				{
					colorIndex++;
					if(colorIndex >= colors.length)
						colorIndex = 0;
					start();
					return;
				} else
				{
					// Without repeat, sweeps continue until the index reaches the last entry; for
					// 3 colors that is 0 to 1 and 1 to 2, after which the index is set back to 1,
					// so the idle frame with animationDone set shows colors[2].
					colorIndex++;
					if(colorIndex < colors.length - 1)
					{
						start();
						return;
					}
				}
			}
			if(colors != null && colors.length > 1)
				colorIndex = colors.length - 2;
		}
	}
	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		super.setBounds(left, top, right, bottom);
		renderFrame();
	}
	@Override
	public void start()
	{
		if(running)
			stop();
		animationDone = false;
		running = true;
		startTime = SystemClock.uptimeMillis();
		renderFrame();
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
