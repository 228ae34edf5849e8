/*
 * Draws a slide-to-unlock control into an offscreen bitmap, which onDraw copies to the screen. The
 * bitmap shows a filled circle with the lock icon that follows a horizontal drag, plus a row of
 * triangular arrows; a 100 ms timer fills one arrow at a time. Touch events update the drag
 * position and redraw. Once the drag passes four icon heights, the listener is called and the
 * button vibrates and resets. On release or cancel, the leftover distance is animated back toward
 * zero. drawFrame needs the canvas that onSizeChanged creates, and onSizeChanged also starts the
 * frame timer.
 */
package app.brabedor.phone;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.sipnetic.app.R;
import app.util.ThemeAttrResolver;

/**
 * A slide-to-unlock button: the lock is dragged to the right past a row of animated arrows.
 */
public class UnlockButton extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener
{
private final Bitmap lockIcon;
/**
 * Top offset that centres the icon vertically; it is also used as the left margin for every
 * horizontal position in drawFrame.
 */
private int originY;
private final int lockIconSize;
/**
 * 0 while locked. drawFrame sets it to 1 once the threshold is passed, reset sets it back to 0,
 * and onDraw draws nothing while it is non-zero.
 */
private int unlockState;

private int width;
private int height;

private boolean sliding;
private float slideDistance;

private boolean pressed;
private float startX;
private float currentX;
private float currentY;

/**
 * Index of the arrow drawn filled; it wraps to 0 at maxTickCount.
 */
private int frameIndex;
private CountDownTimer frameTimer;
private final Paint paint;
private Bitmap frameBitmap;
private Canvas offscreenCanvas;
/**
 * Largest number of arrow slots counted by any drawFrame call; it only grows.
 */
private int maxTickCount;

private UnlockListener unlockListener;

private ValueAnimator slideAnimator;

private final Context context;
private final Resources resources;

public interface UnlockListener
{
void onUnlocked();
}

//----------------------------------------------------------------------------

public UnlockButton(Context c, AttributeSet attrs)
{
super(c, attrs);
this.requestFocus();
context = c;

//--- Initialize state variables and constants ---
resources = context.getResources();
lockIcon = BitmapFactory.decodeResource(resources, R.drawable.lock_closed);
lockIconSize = lockIcon.getHeight();

//--- Initialize paint ---
paint = new Paint();
paint.setAntiAlias(true);
paint.setStyle(Paint.Style.STROKE);
paint.setStrokeWidth(0.75f);

//--- Reset to defaults ---
reset();
}

//----------------------------------------------------------------------------

private void advanceFrame()
{
frameIndex ++;
if (frameIndex >= maxTickCount)
	frameIndex = 0;
drawFrame(offscreenCanvas);
invalidate();
}

//----------------------------------------------------------------------------

private void startFrameTimer()
{
if (frameTimer == null)
	frameTimer = new CountDownTimer(100, 100)
	{
	public @Override void onTick(long millisUntilFinished)	{}

	public @Override void onFinish()
	{
	advanceFrame();
	start();
	}
	};
frameTimer.start();
}

//----------------------------------------------------------------------------

protected @Override void onAttachedToWindow()
{
super.onAttachedToWindow();
// Resumes the timer that onDetachedFromWindow cancelled.
if (frameTimer != null)
	frameTimer.start();
}

//----------------------------------------------------------------------------

protected @Override void onDetachedFromWindow()
{
if (frameTimer != null)
	frameTimer.cancel();
super.onDetachedFromWindow();
}

//----------------------------------------------------------------------------

protected void startSlide()
{
// Takes the current drag offset as the animation's starting distance. Resetting currentX makes the
// pressed delta zero once sliding ends.
slideDistance = currentX - startX;
currentX = startX;
sliding = true;
ensureAnimator();
slideAnimator.start();
}

//----------------------------------------------------------------------------

protected void ensureAnimator()
{
if (slideAnimator == null)
	{
	slideAnimator = new ValueAnimator();
	slideAnimator.setFloatValues(1.0f, 0.0f);
	slideAnimator.setDuration(400);
	// The animated value is 1 − sin(2π·0.1·t), so it falls from 1 to about 0.41 at the end instead
	// of reaching 0.
	slideAnimator.setInterpolator(new CycleInterpolator(0.1f));
	slideAnimator.addUpdateListener(this);
	slideAnimator.addListener(this);
	}
}

//----------------------------------------------------------------------------

public @Override void onAnimationCancel(Animator a)
{
slideDistance = 0;
sliding = false;
}

//----------------------------------------------------------------------------

public @Override void onAnimationEnd(Animator a)
{
slideDistance = 0;
sliding = false;
slideAnimator.cancel();
}

//----------------------------------------------------------------------------

public @Override void onAnimationRepeat(Animator a)
{
}

//----------------------------------------------------------------------------

public @Override void onAnimationStart(Animator a)
{
}

//----------------------------------------------------------------------------

public @Override void onAnimationUpdate(ValueAnimator vA)
{
// The multiplication compounds on every update, so the distance shrinks geometrically: late frames
// each cut it to roughly 41%. onAnimationEnd then sets it to exactly 0.
slideDistance *= (Float)slideAnimator.getAnimatedValue();
drawFrame(offscreenCanvas);
invalidate();
}

//----------------------------------------------------------------------------

protected @Override void onDraw(Canvas c)
{
if (unlockState != 0)
	return;

c.drawBitmap(this.frameBitmap, 0, 0, null);
}

//----------------------------------------------------------------------------

protected @Override void onSizeChanged(int w, int h, int oldw, int oldh)
{
super.onSizeChanged(w, h, oldw, oldh);
if (w > 0 && h > 0)
	{
	width = w;
	height = h;
	originY = (height - lockIconSize) / 2;
	frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	offscreenCanvas = new Canvas(frameBitmap);
	drawFrame(offscreenCanvas);
	startFrameTimer();
	}
}

//----------------------------------------------------------------------------

public @Override boolean onTouchEvent(MotionEvent event)
{
int action = event.getAction();

//--- User pressed the button ---
if (action == MotionEvent.ACTION_DOWN)
	{
	if (slideAnimator != null)
		slideAnimator.cancel();
	// Any animation still running is cancelled, so a new press takes over from a returning lock.
	currentX = startX = event.getX();
	currentY = event.getY();
	// Hit box is a square from originY − size to originY + 2·size on both axes. For example, with
	// size 48 and originY 20, both x and y must lie strictly between −28 and 116.
	pressed = originY - lockIconSize < startX && startX < originY + 2*lockIconSize &&
			originY - lockIconSize < currentY && currentY < originY + 2*lockIconSize;
	if (pressed)
		((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
	drawFrame(offscreenCanvas);
	invalidate();
	return true;
	}
else
if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
	{
	boolean unlocked, keypress = (action == MotionEvent.ACTION_UP);
	if (pressed)
		{
		if (keypress)
			pressed = false;
		float x = event.getX(), y = event.getY();
		// Redraws only when the pointer actually moved; drawFrame's result reports whether the
		// threshold was crossed.
		if (currentX != x || currentY != y)
			{
			currentX = x;
			currentY = y;
			unlocked = drawFrame(offscreenCanvas);
			invalidate();
			if (unlocked)
				{
				if (unlockListener != null)
					unlockListener.onUnlocked();
				((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
				// Clears pressed, so further moves are ignored until a new ACTION_DOWN.
				reset();
				}
			}
		// A release always animates the lock back, even when the pointer did not move before
		// lifting.
		if (keypress)
			startSlide();
		}
	return true;
	}
else
if (action == MotionEvent.ACTION_CANCEL)
	{
	// A cancelled gesture slides back like a release, without checking for unlock.
	if (pressed)
		{
		pressed = false;
		startSlide();
		}
	return true;
	}

// Other actions are reported as unhandled.
return false;
}

//----------------------------------------------------------------------------

public void reset()
{
unlockState = 0;
pressed = false;
}

//----------------------------------------------------------------------------

public void setUnlockEventListener(UnlockListener l)
{
this.unlockListener = l;
}

//----------------------------------------------------------------------------

protected boolean drawFrame(Canvas c)
{
c.drawColor(0, PorterDuff.Mode.CLEAR);
final int visualCenterY = originY + lockIconSize/2;
final int delta = (int)(currentX - startX);

// Uses the animated distance while sliding, the drag delta while pressed, and 0 otherwise;
// leftward drags are clamped to 0.
int distance = (sliding ? (int)slideDistance : (pressed ? delta : 0));
if (distance < 0)
	distance = 0;
// For example, with a 48 px icon the lock unlocks once distance exceeds 192.
if (unlockState == 0 && distance > lockIconSize*4)
	unlockState = 1;

//--- Draw background circle  ---
final float d = resources.getDisplayMetrics().density;
final float ARROW_SIDE = 15*d, TICK_SEP = 8*d, WIDTH = 1*d;
paint.setColor((int)(0xFF) << 24);
final int accentColor = resources.getColor(ThemeAttrResolver.resolveAttrResourceId(context, R.attr.colorPrimary));
paint.setStrokeWidth(WIDTH);
// 0xFF000000 plus the accent's low 24 bits gives the accent colour at full opacity.
paint.setColor(paint.getColor() + (accentColor & 0xFFFFFF));
paint.setStyle(Paint.Style.FILL_AND_STROKE);
// The radius is reduced by the stroke width so the stroked edge stays inside the view.
c.drawCircle(originY + lockIconSize/2 + distance, visualCenterY, height/2 - WIDTH, paint);

//--- Draw lock ---
c.drawBitmap(lockIcon, originY + distance, originY, paint);

//--- Draw ticks ---
final float TICK_POS = originY + lockIconSize + lockIconSize + 3*TICK_SEP/2;
// While pressed, arrows at or left of this point, which moves with the circle, are skipped.
final float startTickX = (!pressed ? 0 : TICK_POS - TICK_SEP/2 + distance);
float x = TICK_POS;
int c_n = 0, n = 0;
if (pressed ? -distance < lockIconSize : true)
	while (x + ARROW_SIDE < (pressed ? ARROW_SIDE + 8*lockIconSize : lockIconSize/2 + 6*lockIconSize))
	{
	if (x > startTickX)
		{
		Path p = new Path();
		p.moveTo(x + ARROW_SIDE/2, visualCenterY);
		p.lineTo(x, visualCenterY + ARROW_SIDE/2);
		p.lineTo(x, visualCenterY - ARROW_SIDE/2);
		p.close();

		paint.setColor(accentColor);
		// n counts skipped slots too, so the filled phase can fall on a hidden arrow.
		paint.setStyle(frameIndex == n ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		c.drawPath(p, paint);
		}
	x += ARROW_SIDE*2;
	c_n ++;
	n ++;
	}

//--- Remember the largest tick count ---
if (maxTickCount < c_n)
	maxTickCount = c_n;

//--- Did we just unlock ? ---
if (unlockState != 0)
	return true;

return false;
}

//----------------------------------------------------------------------------
} // end UnlockButton
