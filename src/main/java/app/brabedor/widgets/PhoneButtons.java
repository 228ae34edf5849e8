/*
 * Draws a slide-to-answer control, with a call button at the left end, a hangup button at the
 * right end and rows of chevron arrows between them. Everything is drawn into an offscreen bitmap
 * that onDraw copies to the screen. A press in either end square picks that button, and dragging
 * slides it toward the other end. When the drag passes twice the button bitmap height, redraw
 * fixes state as answer or reject, and onDraw then paints a solid banner with a message instead. A
 * self-restarting 100 ms timer moves the filled arrow along the rows, and after release a
 * ValueAnimator springs the button back. RingsListener hears press and release with coordinates in
 * the parent, and SlideListener hears the touch event that decides the state.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

public class PhoneButtons extends View
implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

	/**
	 * Receives the pressed button's center and radius in the parent's coordinates, a distance of
	 * 120 dp and whether the call side was pressed; stopRings follows on release, or on a move
	 * that decides the state.
	 */
	public interface RingsListener {
		public void startRings(int x, int y, int radius, int clickDistance, boolean incoming);
		public void stopRings();
	}

	public interface SlideListener {
		public void onSlide(boolean isAnswering);
	}

	/**
	 * loadBitmap indexes this table: bit 0 picks hangup over call and bit 1 picks the large set,
	 * so redraw ORs a size base of 0 or 2 with the side.
	 */
	private static final int[] drawableIds = {
			R.drawable.call, R.drawable.hangup,
			R.drawable.large_call, R.drawable.large_hangup };

	private final Paint ringPaint;
	private final Paint bitmapPaint;
	private final Bitmap[] bitmaps;

	private final float density;

	private final int callColor;
	private final int hangupColor;
	private Bitmap buffer;
	private Canvas bufferCanvas;

	private int state = -1; // Reject = 0; Answer = 1; -1 - undecided
	// Total arrows available to animate.
	private int frameCount;
	// Index of the currently filled arrow.
	private int ringFrame;
	/**
	 * Button held since ACTION_DOWN (0 call, 1 hangup, -1 none); its displacement is the live drag
	 * distance touchX - downX.
	 */
	private int pressedSide = -1;
	/**
	 * Button springing back after release; while set, sideOffset reports bounceOffset for that
	 * side instead of the drag.
	 */
	private int ringSide = -1;

	private float downX;
	private float touchX;
	private float touchY;

	private Path arrowPath;

	private TextPaint textPaint;

	// Where in the parent we are currently placed.
	private int left;
	private int top;

	private int viewWidth;
	private int viewHeight;

	// Self-repeating timer for the arrows animation.
	private CountDownTimer refreshTimer;

	/**
	 * Remaining displacement of the released button; it starts at the final drag distance and is
	 * scaled down on each animator update.
	 */
	private float bounceOffset;
	private ValueAnimator ringAnimator;

	private RingsListener ringsListener;
	private SlideListener slideListener;

	/**
	 * Colors are resolved from theme attributes here; the offscreen buffer is not created until
	 * onSizeChanged knows the size.
	 */
	public PhoneButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		requestFocus();

		Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        callColor = res.getColor(ThemeAttrResolver.resolveAttrResourceId(context, R.attr.colorButtonMakeCall));
        hangupColor = res.getColor(ThemeAttrResolver.resolveAttrResourceId(context, R.attr.colorButtonHangup));

		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setStrokeWidth(density * 1.0f);

		bitmapPaint = new Paint();
		bitmaps = new Bitmap[4];
	}

	/**
	 * Runs on each timer expiry and does nothing until onSizeChanged has built the buffer; it then
	 * moves the filled arrow one slot, wrapping within frameCount, the slot total counted by the
	 * last redraw.
	 */
	private void advanceFrame() {
		if (buffer == null || bufferCanvas == null) {
			return;
		}
		if (++ringFrame >= frameCount) {
		    ringFrame = 0;
		}
		redraw();
		invalidate();
	}

	private void vibrate(int duration) {
		Vibrator vibrator = (Vibrator) getContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(duration);
		}
	}

	/**
	 * Each of the four drawables is decoded on first use and kept for later frames.
	 */
	private Bitmap loadBitmap(int state) {
		if (bitmaps[state] != null) {
			return bitmaps[state];
		}
		bitmaps[state] = BitmapFactory.decodeResource(
				getContext().getResources(),
				drawableIds[state]);
		return bitmaps[state];
	}

	/**
	 * Horizontal displacement of a button: the bounce offset while it springs back, the drag
	 * distance while it is held, otherwise 0.
	 */
	private int sideOffset(int side) {
		if (ringSide == side) {
			return (int) bounceOffset;
		}
		return (pressedSide == side
				? (int) (touchX - downX)
				: 0);
	}

	private void redraw() {
		// Mask that keeps a theme color's RGB bits so its alpha byte can be replaced.
		int active = 0xffffff;

		// Clears the whole buffer to transparent so nothing from the previous frame remains.
		bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		// Ring radius.
		int r = viewHeight / 2;
		// Button size.
		int bs = (viewHeight >= (int) (density * 64.0f)
				? 2
				: 0);
		// Button bitmap height.
		int bh = loadBitmap(bs).getHeight();
		// Button offset inside ring
		int bo = (viewHeight - bh) / 2;
		// Ring offset from the other
		int ro = (int) (density * 4.0f);

		int mouseOffset;
		int hangOffset;
		int currOffset;

		// The call button may only move right and the hangup button only left, so each offset is
		// clamped toward its own direction.
		mouseOffset = sideOffset(0);
		if (mouseOffset < 0) mouseOffset = 0;
		hangOffset = sideOffset(1);
		if (hangOffset > 0) hangOffset = 0;

		// Arrow size
		float rs = density * 14.0f;

		// The decision is sticky until reset(): with bh 96, dragging the call button past 192 px
		// answers and dragging the hangup button past 192 px rejects.
		if (state == -1) {
			if (mouseOffset > bh * 2) {
				state = 1;
			} else if (-hangOffset > bh * 2) {
				state = 0;
			}
		}

		// The call button vanishes once the hangup button is dragged a full bitmap height; while
		// hangup is held it fades from alpha 128, e.g. half a bitmap height gives 128 - 63.5,
		// truncated to 64.
		if (-hangOffset < bh) {
			if (pressedSide == 1) {
				int alpha = (int) (128.0f -
						((float) (-hangOffset)) / bh * 127f);
				bitmapPaint.setAlpha(alpha);
				ringPaint.setColor((alpha << 24) | (active & callColor));
			} else {
				bitmapPaint.setAlpha(255);
				ringPaint.setColor((255 << 24) | (active & callColor));
			}
			ringPaint.setStyle(Style.FILL_AND_STROKE);
			bufferCanvas.drawCircle(r + mouseOffset, r, r - 1, ringPaint);
			bufferCanvas.drawBitmap(loadBitmap(bs | 0), bo + mouseOffset,
					bo, bitmapPaint);
		}

		// Call arrows point right, one slot every 2*rs from the call button's center; slots left
		// of rightLimit stay hidden under the moved button but still count. With density 2, height
		// 128 and width 600 and nothing pressed: r 64, rs 28, rows stop at mid-width 300, slots
		// sit at 64, 120, 176 and 232, only 176 and 232 lie past 136, and frameCount is 4.
		if (pressedSide != 1 && -hangOffset < bh) {
			currOffset = r;
			int rightLimit = r * 2 + ro + mouseOffset;
			int maxOffset = (pressedSide == -1
					? viewWidth / 2
					: viewWidth - r * 2 - ro);

			frameCount = 0;
			while (currOffset + rs < maxOffset) {
				if (currOffset >= rightLimit) {
				    if (arrowPath == null) {
				        arrowPath = new Path();
                    }
					arrowPath.moveTo(
							currOffset + rs/2, r);
					arrowPath.lineTo(
							currOffset, r + rs/2);
					arrowPath.lineTo(
							currOffset, r - rs/2);
					arrowPath.close();
					ringPaint.setColor(callColor);
					// Only the slot whose index equals ringFrame is filled; the others are drawn
					// as outlines.
					ringPaint.setStyle(ringFrame == frameCount
							? Style.FILL_AND_STROKE
							: Style.STROKE);
					bufferCanvas.drawPath(arrowPath, ringPaint);
					arrowPath.reset();
				}
				currOffset += (int) (rs * 2f);
				frameCount++;
			}

		} else {
			frameCount = 0;
		}

		// Hangup button mirrors the call button, fading while the call button is dragged.
		if (mouseOffset < bh) {
			if (pressedSide == 0) {
				int alpha = (int) (128.0f -
						((float) mouseOffset) / bh * 127f);
				bitmapPaint.setAlpha(alpha);
				ringPaint.setColor((alpha << 24) | (active & hangupColor));
			} else {
				bitmapPaint.setAlpha(255);
				ringPaint.setColor((255 << 24) | (active & hangupColor));
			}
			ringPaint.setStyle(Style.FILL_AND_STROKE);
			bufferCanvas.drawCircle(
					viewWidth - r + hangOffset, r, r - 1, ringPaint);
			bufferCanvas.drawBitmap(loadBitmap(bs | 1),
					viewWidth - bh - bo + hangOffset, bo, bitmapPaint);
		}

		// Hangup arrows mirror the call arrows from the right end and point left; frame restarts
		// at 0, so one ringFrame value fills the matching slot on both sides.
		if (pressedSide != 0 && mouseOffset < bh) {
			currOffset = viewWidth - r;
			int rightLimit = viewWidth - r * 2 - ro + hangOffset;
			int maxOffset = pressedSide == -1 ? (viewWidth / 2) : r * 2 + ro;

			// The total keeps counting after the call side arrows.
			int frame = 0;
			while (currOffset - rs > maxOffset) {
				if (currOffset <= rightLimit) {
					if (arrowPath == null) {
						arrowPath = new Path();
					}
					arrowPath.moveTo(
							currOffset - rs/2, r);
					arrowPath.lineTo(
							currOffset, r + rs/2);
					arrowPath.lineTo(
							currOffset, r - rs/2);
					arrowPath.close();
					ringPaint.setColor(hangupColor);
					ringPaint.setStyle(ringFrame == frame
							? Style.FILL_AND_STROKE
							: Style.STROKE);
					bufferCanvas.drawPath(arrowPath, ringPaint);
					arrowPath.reset();
				}
				currOffset -= (int) (rs * 2f);
				frameCount++;
				frame++;
			}
		}
	}

	/**
	 * Turns the finished drag into bounceOffset and snaps touchX back to downX. The animator is
	 * built once, reused, and runs 1.0 to 0.0 over 700 ms. A side of -1 means no button was
	 * pressed, so there is nothing to bounce.
	 */
	private void startBounce(int which) {
		if (which == -1) return;

		bounceOffset = touchX - downX;
		touchX = downX;
		ringSide = which;

		if (ringAnimator == null) {
			ringAnimator = new ValueAnimator();
			ringAnimator.setFloatValues(1.0f, 0.0f);
			ringAnimator.setDuration(700);
			ringAnimator.setInterpolator(
					new CycleInterpolator(0.1f));
			ringAnimator.addUpdateListener(this);
			ringAnimator.addListener(this);
		}
		ringAnimator.start();
	}

	//======================================================================
	// View overrides.
	//======================================================================

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (refreshTimer == null) {
			// Restarting itself in onFinish makes this timer call advanceFrame about every 100 ms
			// while the view is attached.
			refreshTimer = new CountDownTimer(100, 100) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					advanceFrame();
					start();
				}
			};
		}
		refreshTimer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropping the timer stops frame updates after detach; the next attach builds a new one.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// While undecided the prepared buffer is copied as is; after a decision the whole view
		// becomes a solid colored banner.
		if (state == -1 && buffer != null) {
			try {
				canvas.drawBitmap(buffer, 0, 0, null);
			} catch (Exception e) {
			    // Drawing failures are ignored.
			}
			return;
		}
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		boolean answer = state == 1;
		if (textPaint == null) {
			textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(getResources().getDisplayMetrics().density
					* 24f);
			textPaint.setTextAlign(Align.LEFT);
			textPaint.setStyle(Style.FILL);
		}
		textPaint.setColor(answer ? callColor : hangupColor);
		canvas.drawRect(0, 0, viewWidth, viewHeight, textPaint);
		String reason = getContext().getString(answer
				? R.string.stateAnsweringTheCall
				: R.string.stateCallRejected);
		int w = (int) textPaint.measureText(reason, 0, reason.length());
		// Ascent is negative, so baseline (viewHeight - h) / 2 puts the middle of the glyph box at
		// the view's vertical center.
		int h = (int) (textPaint.descent() + textPaint.ascent());
		textPaint.setColor(0xffffffff);
		canvas.drawText(reason, (viewWidth - w) / 2, (viewHeight - h) / 2,
				textPaint);
	}

	@Override
	protected void onLayout(boolean changed, int viewLeft, int viewTop,
			int viewRight, int viewBottom) {
		super.onLayout(changed, viewLeft, viewTop, viewRight, viewBottom);
		// Kept so startRings can report the button center in the parent's coordinates.
		left = viewLeft;
		top = viewTop;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are ignored, so the existing buffer and dimensions stay in use.
		if (w <= 0 || h <= 0) {
			return;
		}
		viewWidth = w;
		viewHeight = h;
		if (buffer != null) {
			buffer.recycle();
		}
		buffer = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		redraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// Cancelling resets bounceOffset and ringSide through onAnimationCancel, so a new
			// press starts from rest.
			if (ringAnimator != null) {
				ringAnimator.cancel();
			}
			touchX = downX = evt.getX();
			touchY = evt.getY();
			int hotX = viewHeight / 2;
			int hotY = viewHeight / 2;

			// Each button owns a square of side viewHeight at its end; a press between the squares
			// selects neither.
			if (0 < downX && downX < viewHeight) {
				pressedSide = 0;
			} else if (viewWidth - viewHeight < downX
					&& downX < viewWidth) {
				pressedSide = 1;
				hotX = viewWidth - hotX;
			} else {
				pressedSide = -1;
			}

			if (pressedSide != -1) {
				if (ringsListener != null) {
					// hotX and hotY are the pressed button's center, shifted by left and top into
					// the parent's coordinates; the radius is half the height.
					ringsListener.startRings(hotX + left, hotY + top, hotY,
							(int) (density * 120.0f), pressedSide == 0);
				}
				vibrate(20);
			}

			redraw();
			invalidate();

			// Returning true claims the gesture, so the following MOVE, UP and CANCEL events come
			// here.
			return true;
		}

		if (evt.getAction() != MotionEvent.ACTION_MOVE
				&& evt.getAction() != MotionEvent.ACTION_UP
				&& evt.getAction() != MotionEvent.ACTION_CANCEL) {
			return false;
		}

		int side = pressedSide;
		if (side == -1) {
			return true;
		}

		// UP or CANCEL ends the press; pressedSide is cleared first, so the redraw below no longer
		// shows the drag and the return motion is left to the bounce.
		boolean landed = evt.getAction() != MotionEvent.ACTION_MOVE;
		if (landed) {
			if (ringsListener != null) {
				ringsListener.stopRings();
			}
			pressedSide = -1;
		}

		float toX = evt.getX();
		float toY = evt.getY();

		if (touchX != toX || touchY != toY) {
			touchX = toX;
			touchY = toY;
			int wasState = state;
			redraw();
			invalidate();

			// The listener is notified once, on the move that decides state.
			if (state != -1 && wasState == -1) {
				// A release has already sent stopRings above, so here it is sent only when a move
				// decides the state.
				if (!landed && ringsListener != null) {
					ringsListener.stopRings();
				}
				if (slideListener != null) {
					slideListener.onSlide(state == 1);
				}
			}
		}

		if (landed) {
			startBounce(side);
		}
		return true;
	}

	//======================================================================
	// AnimatorListener implementation.
	//======================================================================
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Multiplies instead of assigning, so each frame scales the remaining offset again and the
		// decay compounds.
		bounceOffset *= (Float) ringAnimator.getAnimatedValue();
		redraw();
		invalidate();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// Cancel and end both put the button back at rest for sideOffset.
		bounceOffset = 0;
		ringSide = -1;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		bounceOffset = 0;
		ringSide = -1;
		ringAnimator.cancel();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	//======================================================================
	// Self methods
	//======================================================================
	public void reset() {
		// Returns to undecided and drops the animator so the next bounce builds a new one; the
		// buffer is redrawn only by the next timer tick or touch.
		state = -1;
		if (ringAnimator != null) {
			ringAnimator.cancel();
			ringAnimator = null;
		}
		ringSide = -1;
		pressedSide = -1;
		bounceOffset = 0.0f;
	}

	public void setRingsListener(RingsListener listener) {
		ringsListener = listener;
	}

	/**
	 * Must set to get callbacks.
	 */
	public void setSlideEventListener(SlideListener listener) {
		slideListener = listener;
	}
}
