/*
 * Draws a central push-to-talk button and up to four corner buttons into an offscreen bitmap,
 * which onDraw copies to the screen and rebuilds only when needsRedraw is set. Touches, or
 * startTalk and endTalk, set pressedIndex and mode and restart an animation whose progress from 1
 * to 0 drives the radii, fills and colour blends in drawFrame. Releasing the talk button over
 * itself reports a send and elsewhere a cancel; a corner button is reported only when released
 * over itself. While a press is held, a 50 ms timer redraws the elapsed time and blinking cues and
 * reports once after a minute.
 */
package app.brabedor.phone;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import app.util.ThemeAttrResolver;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class WalkieTalkieButton extends View implements ValueAnimator.AnimatorListener {
	/**
	 * Talk start, send and cancel concern button 0; onButtonReleased carries the index 1 to 4 of a
	 * corner button released over itself; onTimeLimit fires once per hold after 60 seconds.
	 */
	public interface ButtonEventListener {
		void onTalkStart();
		void onTalkSend();
		void onTalkCancel();
		void onButtonReleased(int id, WalkieTalkieButton button);
		void onTimeLimit();
	}

	/**
	 * Read on each frame while the talk button is held; drawFrame maps -90 to the inner radius and
	 * 0 to the full button radius, and uses -90 when no provider is set.
	 */
	public interface SoundLevelProvider {
		int getLevel();
	}

	/**
	 * Used without a null check on every press and release and by the hold timer, so it must be
	 * set before any touch or startTalk.
	 */
	private ButtonEventListener eventListener;
	/**
	 * Current press animation, or null when none runs; onAnimationEnd and cancelAnimation clear it
	 * so startAnimation builds a fresh one.
	 */
	private ValueAnimator animator = null;
	private SoundLevelProvider soundLevelSource;
	/**
	 * Offscreen frame that drawFrame paints through canvas and onDraw copies; onSizeChanged
	 * replaces both to match the view size.
	 */
	private Bitmap buffer;
	private Canvas canvas;
	/**
	 * Set to 1 before each start and animated towards 0; the overshoot interpolator can take it
	 * briefly below 0.
	 */
	private float animProgress = 1;
	private final float density;
	private final Rect textBounds = new Rect();
	private int outerRadius;
	private int width;
	private int height;
	private int startX;
	private int startY;
	private Vibrator vibrator;
	/**
	 * -1 when nothing is pressed, 0 for the talk button, 1 to 4 for the corner buttons.
	 */
	private int pressedIndex = -1;
	/**
	 * Indexed like pressedIndex and filled by layoutButtons; buttonRadii is the hit radius and
	 * full drawn size, innerRadii the size a pressed button shrinks to.
	 */
	private final int[] centersX = new int[5];
	private final int[] centersY = new int[5];
	private final int[] innerRadii = new int[5];
	private final int[] buttonRadii = new int[5];
	private final Bitmap[] bitmaps = new Bitmap[5];
	// Animation state of the pressed button
	private int mode;
	/**
	 * Mode values are only compared with each other; MODE_NORMAL also picks the shorter 200 ms
	 * animation in startAnimation.
	 */
	private final static int MODE_NORMAL = 5;
	private final static int MODE_PRESSED = 1;
	private final static int MODE_PRESSING_OUTER = 2;
	private final static int MODE_PRESSED_OUTER = 3;
	private final static int MODE_PRESSING_INNER = 4;
	/**
	 * Set by anything that changes the picture; onDraw rebuilds the buffer only when it is true.
	 */
	private boolean needsRedraw;
	private final Paint paint;
	private boolean open = true;
	/**
	 * Bit i enables button i; 31 sets bits 0 to 4, so all five start enabled.
	 */
	private int enabledMask = 31;
	/**
	 * Counts nested beginHold calls so only the first starts holdTimer and only the matching
	 * endHold stops it.
	 */
	private int pressDepth = 0;
	private CountDownTimer holdTimer = null;
	/**
	 * Start of the current hold in epoch milliseconds, or 0 when none, in which case drawFrame
	 * shows 0 seconds.
	 */
	private long holdStartMillis;
	/**
	 * Timer ticks since the hold began, pacing the blinking time label and the moving arrow
	 * highlight.
	 */
	private int tickCount = 0;
	private boolean limitNotified;
	/**
	 * Decoded bitmaps keyed by resource id, so buttons sharing an image reuse one decode; entries
	 * are only ever added here.
	 */
	private final ArrayList bitmapCache = new ArrayList();

	public WalkieTalkieButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		requestFocus();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.5f);
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);
		density = getResources().getDisplayMetrics().density;
		mode = MODE_NORMAL;
		holdStartMillis = 0L;
		// Placeholder so onDraw has a buffer to copy before onSizeChanged supplies the real size.
		buffer = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
	}

	/**
	 * Example: disabling index 2 turns mask 31 into 27; an unchanged mask skips the redraw.
	 * Disabled buttons are neither drawn nor hit by buttonAt.
	 */
	public void setButtonEnabled(int index, boolean enabled) {
		int mask = enabled ? (enabledMask | (1 << index)) : (enabledMask & ~(1 << index));
		if (mask != enabledMask) {
			enabledMask = mask;
			needsRedraw = true;
			invalidate();
		}
	}

	/**
	 * Presses the talk button from code as if touched at its centre; ignored when closed or while
	 * any button is pressed, like the ACTION_DOWN path.
	 */
	public void startTalk() {
		if (!open || (pressedIndex != -1)) return;
		startX = centersX[0];
		startY = centersY[0];
		cancelAnimation();
		pressedIndex = 0;
		vibrate(80);
		animProgress = 1;
		mode = MODE_PRESSED;
		startAnimation();
		beginHold();
		eventListener.onTalkStart();
	}

	/**
	 * Ends only a press of the talk button, whether started by touch or by startTalk; cancel picks
	 * onTalkCancel with a 20 ms buzz, otherwise onTalkSend with 50 ms.
	 */
	public void endTalk(boolean cancel, boolean vibrate) {
		if (!open || (pressedIndex != 0)) return;
		cancelAnimation();
		pressedIndex = -1;
		endHold();
		mode = MODE_NORMAL;
		animProgress = 1;
		startAnimation();
		needsRedraw = true;
		invalidate();
		if (cancel) {
			eventListener.onTalkCancel();
			if (vibrate) vibrate(20);
		} else {
			eventListener.onTalkSend();
			if (vibrate) vibrate(50);
		}
	}

	@Override
	public void onAnimationCancel(Animator animator) {
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		// Ignores ends from an animator already replaced; when a MODE_PRESSED_OUTER animation
		// finishes the press settles into MODE_PRESSED, which brings back the sound level ring and
		// slide hint.
		if (animator == this.animator) {
			if (this.animator != null) {
				if (mode == MODE_PRESSED_OUTER) {
					mode = MODE_PRESSED;
					needsRedraw = true;
					invalidate();
				}
				this.animator.cancel();
			}
			this.animator = null;
		}
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	@Override
	public void onAnimationStart(Animator animator) {
	}

	@Override
	protected void onDraw(Canvas c) {
		// Without a pending change the last frame is copied as is.
		if (needsRedraw) drawFrame();
		c.drawBitmap(buffer, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are skipped because a bitmap cannot be created with a zero dimension.
		if ((w <= 0) || (h <= 0)) return;
		width = w;
		height = h;
		// The old buffer is recycled before replacement to release its pixels early.
		if (buffer != null) buffer.recycle();
		buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		// Button positions depend on the new width and height, so layout must run before the frame
		// is drawn.
		layoutButtons();
		drawFrame();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();
		int index;
		if (action == MotionEvent.ACTION_DOWN) {
			startX = (int) e.getX();
			startY = (int) e.getY();
			index = buttonAt(startX, startY);
			// A down starts a press only when none is active; a miss leaves pressedIndex at -1.
			if (pressedIndex == -1) {
				cancelAnimation();
				pressedIndex = index;
				if (index != -1) {
					animProgress = 1;
					mode = MODE_PRESSED;
					startAnimation();
					beginHold();
					// Only the talk button reports a start; corner buttons are reported only on
					// release.
					if (pressedIndex == 0) eventListener.onTalkStart();
				}
			}
			// Consuming every down keeps the rest of the gesture coming here; later events return
			// false when nothing was pressed.
			return true;
		} else if (pressedIndex != -1) {
			int pressed = pressedIndex;
			if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
				// A cancelled gesture counts as released outside every button, so a talk press is
				// cancelled.
				index = (action == MotionEvent.ACTION_CANCEL) ? -1 : buttonAt((int) e.getX(), (int) e.getY());
				cancelAnimation();
				pressedIndex = -1;
				endHold();
				// Released over the same button settles to MODE_NORMAL; anywhere else uses
				// MODE_PRESSING_INNER.
				mode = (index == pressed) ? MODE_NORMAL : MODE_PRESSING_INNER;
				animProgress = 1;
				startAnimation();
				needsRedraw = true;
				invalidate();
				if (pressed == 0) {
					if (index == pressed) {
						eventListener.onTalkSend();
						vibrate(50);
					} else {
						eventListener.onTalkCancel();
						vibrate(20);
					}
				} else {
					if (index == pressed) eventListener.onButtonReleased(index, this);
				}
				return true;
			} else if (action == MotionEvent.ACTION_MOVE) {
				index = buttonAt((int) e.getX(), (int) e.getY());
				// wasOutside and isOutside are both true while the finger is over the pressed
				// button; only a change between over and off restarts the animation.
				boolean wasOutside = (mode == MODE_PRESSED) || (mode == MODE_PRESSED_OUTER);
				boolean isOutside = index == pressedIndex;
				if (isOutside != wasOutside) {
					// Moving back onto the button uses MODE_PRESSED_OUTER, moving off uses
					// MODE_PRESSING_OUTER.
					mode = isOutside ? MODE_PRESSED_OUTER : MODE_PRESSING_OUTER;
					cancelAnimation();
					animProgress = 1;
					startAnimation();
					needsRedraw = true;
					invalidate();
				}
				return true;
			}
		}
		return false;
	}

	public void setEventListener(ButtonEventListener e) {
		eventListener = e;
	}

	public void setSoundLevel(SoundLevelProvider ssl) {
		soundLevelSource = ssl;
	}

	public void setStateOpen(boolean isOpen) {
		// An unchanged state skips the redraw; when closed the talk button is neither drawn nor
		// hit-tested.
		if (open == isOpen) return;
		open = isOpen;
		needsRedraw = true;
		invalidate();
	}

	public boolean isStateOpen() {
		return open;
	}

	/**
	 * Looks the resource up in bitmapCache by id, decodes and stores it on a miss; buttonId must
	 * be 0 to 4.
	 */
	public void setButtonImage(int buttonId, int imageResource) {
		Bitmap bmp = null;
		for (Iterator it = bitmapCache.iterator(); it.hasNext(); ) {
			BitmapCacheEntry entry = (BitmapCacheEntry) it.next();
			if (entry.resId == imageResource) {
				bmp = entry.bitmap;
				break;
			}
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(), imageResource);
			// An undecodable resource leaves the button's current image unchanged.
			if (bmp == null) return;
			else {
				BitmapCacheEntry entry = new BitmapCacheEntry();
				entry.bitmap = bmp;
				entry.resId = imageResource;
				bitmapCache.add(entry);
			}
		}
		if (bitmaps[buttonId] != bmp) {
			bitmaps[buttonId] = bmp;
			needsRedraw = true;
			invalidate();
		}
	}

	private void drawFrame() {
		// The talk button falls back to a built-in icon when none was set.
		if (bitmaps[0] == null) setButtonImage(0, R.drawable.huge_walkie_talkie);
		needsRedraw = false;
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		int duration;
		// Whole seconds held, e.g. 61,500 ms since holdStartMillis gives 61.
		if (holdStartMillis != 0L) duration = (int) ((Calendar.getInstance().getTimeInMillis() - holdStartMillis) / 1000L);
		else duration = 0;
		Resources res = getResources();
		int colorButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorWalkieTalkieButtonPrimary));
		int colorBackgroundRecButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorAudioRecordButtonBackground));
		int colorBackgroundWalkieTalkieButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorWalkieTalkieButtonBackground));
		int colorBackgroundMessageButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorButtonWalkieTalkieMessage));
		int colorAudioRecordButton = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorAudioRecordButton));
		int colorText = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorWalkieTalkieButtonText));
		int colorLightest = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorAudioRecordButtonLightest));
		int colorTriangle = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorWalkieTalkieButtonTriangle));
		int colorSound = res.getColor(ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorAudioRecordButtonSoundLevel));
		// MODE_PRESSED and MODE_PRESSED_OUTER shrink from the full radius at progress 1 to the
		// inner radius at 0; the other modes grow the opposite way. Example with inner 56 and full
		// 64: MODE_PRESSED at 0.5 gives 60. With nothing pressed the corner full radius is used.
		int radius = pressedIndex != -1
				? ((mode == MODE_PRESSED) ? (innerRadii[pressedIndex] + (int) ((buttonRadii[pressedIndex] - innerRadii[pressedIndex]) * animProgress))
				: ((mode == MODE_PRESSING_OUTER) ? (buttonRadii[pressedIndex] - (int) ((buttonRadii[pressedIndex] - innerRadii[pressedIndex]) * animProgress))
				: ((mode == MODE_PRESSED_OUTER) ? (innerRadii[pressedIndex] + (int) ((buttonRadii[pressedIndex] - innerRadii[pressedIndex]) * animProgress))
				: (buttonRadii[pressedIndex] - (int) ((buttonRadii[pressedIndex] - innerRadii[pressedIndex]) * animProgress)))))
				: buttonRadii[1];
		if (pressedIndex == 0) {
			if (mode == MODE_PRESSED) {
				if (duration < 60) {
					paint.setColor(colorSound);
					// Without a provider the level is -90, adding nothing beyond the inner radius;
					// e.g. inner 210, full 294 and level -45 give 252. Drawn only in the first 60
					// seconds.
					int level = soundLevelSource != null ? soundLevelSource.getLevel() : -90;
					canvas.drawCircle(centersX[0], centersY[0], innerRadii[0] + (int) ((buttonRadii[0] - innerRadii[0]) * 1.0 * (level - -90) / 90.0), paint);
				}
			} else if ((mode == MODE_PRESSING_OUTER) || (mode == MODE_PRESSED_OUTER) || (mode == MODE_PRESSING_INNER)) {
				paint.setColor(colorAudioRecordButton);
				// Half the view diagonal plus 1, so this circle around the centre covers the whole
				// view; e.g. 1080 by 1920 gives about 1102.
				float r0 = (float) Math.hypot(width / 2, height / 2) + 1.0f;
				// While moving off the button the fill grows with 1 minus progress; otherwise it
				// shrinks with progress.
				canvas.drawCircle(centersX[0], centersY[0], r0 * ((mode == MODE_PRESSING_OUTER) ? (1.0f - animProgress) : animProgress), paint);
			}
			paint.setColor((mode == MODE_PRESSING_OUTER) ? colorBackgroundRecButton : colorAudioRecordButton);
			canvas.drawCircle(centersX[0], centersY[0], radius, paint);
			if (mode != MODE_PRESSING_OUTER) {
				// Overshoot can make progress negative, so its magnitude keeps the blend factor
				// non-negative; at 1 the disc has the message background colour, at 0 the record
				// colour.
				float p = (animProgress < 0.0f) ? (-animProgress) : animProgress;
				paint.setColor(blendColors(colorBackgroundMessageButton, colorAudioRecordButton, p));
				canvas.drawCircle(centersX[0], centersY[0], radius * 9 / 10, paint);
			}
			// Capping at 60 stops the label at 1:00; e.g. 7 seconds reads 0:07.
			if (duration > 60) duration = 60;
			int minutes = duration / 60;
			int secs = duration % 60;
			String s1 = Integer.toString(secs);
			String label = minutes + ":" + (secs < 10 ? ("0" + s1) : s1);
			paint.setColor(colorLightest);
			if (mode != MODE_PRESSING_OUTER) {
				// The icon fills a square whose side equals the current radius.
				textBounds.set(centersX[0] - radius / 2, centersY[0] - radius / 2, centersX[0] + radius / 2, centersY[0] + radius / 2);
				canvas.drawBitmap(bitmaps[0], null, textBounds, paint);
			} else {
				// While off the button the elapsed time replaces the icon, sized from a box fitted
				// to "0:00" inside the radius.
				layoutText("0:00", radius, textBounds);
				int size = textSizeFor(textBounds);
				if (size != 0) {
					paint.setTextSize((float) size);
					paint.getTextBounds(label, 0, label.length(), textBounds);
					canvas.drawText(label, centersX[0] - (textBounds.width() >> 1) - textBounds.left,
							centersY[0] + (textBounds.height() >> 1) - textBounds.bottom, paint);
				}
			}
			// The top text is light when off the button, at 60 seconds, or from 55 seconds in
			// alternating spans of three ticks; otherwise it takes the record colour.
			boolean draw = (mode == MODE_PRESSING_OUTER) || (duration == 60) || ((duration >= 55) && (((tickCount / 3) & 1) != 0));
			paint.setColor(draw ? colorLightest : colorAudioRecordButton);
			// Off the button it asks to release to cancel; during a held press it shows the time;
			// in other modes it is empty.
			String s = (mode == MODE_PRESSING_OUTER) ? getResources().getString(R.string.actionRecordReleaseToCancel)
					: (((mode == MODE_PRESSED) || (mode == MODE_PRESSED_OUTER)) ? label : "");
			// Gap between the talk button and the nearest view edge; e.g. 540 minus 294 gives 246,
			// text size 172 capped at 30 dp, and after halving the top text is centred 123 px from
			// the top.
			int bottomMargin = outerRadius - buttonRadii[0];
			int textSize = (int) (bottomMargin * 0.7);
			int maxSize = (int) (30 * density);
			if (textSize > maxSize) textSize = maxSize;
			// Text under 16 px ends the frame here, skipping the slide hint as well.
			if (textSize < 16) return;
			bottomMargin >>= 1;
			// The text must fit within the width minus 16 dp on each side.
			int maxWidth = width - (int) (32 * density);
			if (maxWidth > 0) {
				paint.setTextSize((float) textSize);
				paint.getTextBounds(s, 0, s.length(), textBounds);
				draw = true;
				if (textBounds.width() > maxWidth) {
					// Scales the measured height by the width limit; e.g. height 60, width 600 and
					// limit 500 give 50. Below 16 px the text is not drawn.
					textSize = textBounds.height() * maxWidth / textBounds.width();
					if (textSize > maxSize) textSize = maxSize;
					if (textSize >= 16) {
						paint.setTextSize((float) textSize);
						paint.getTextBounds(s, 0, s.length(), textBounds);
					} else {
						draw = false;
					}
				}
				if (draw) {
					canvas.drawText(s, centersX[0] - (textBounds.width() >> 1) - textBounds.left,
							bottomMargin + (textBounds.height() >> 1) - textBounds.bottom, paint);
				}
			}
			if (mode == MODE_PRESSED) {
				paint.setColor(colorText);
				String sl = getResources().getString(R.string.actionRecordSlideToCancel);
				int sz = (int) (24 * density);
				// The hint is limited to 24 dp; otherwise it keeps the size last set for the top
				// text.
				if (textSize > sz) paint.setTextSize((float) sz);
				paint.getTextBounds(sl, 0, sl.length(), textBounds);
				int y = height - bottomMargin;
				// radius now holds half the hint's text height and sizes the arrows.
				radius = textBounds.height() >> 1;
				int textWidth = textBounds.width() >> 1;
				canvas.drawText(sl, centersX[0] - textWidth - textBounds.left, y + radius - textBounds.bottom, paint);
				// The first arrow pair starts eight half-heights outside each end of the text;
				// each later pair steps 1.5 half-heights towards it.
				int x1 = centersX[0] - textWidth - radius * 8;
				int x2 = centersX[0] + textWidth + radius * 8;
				paint.setStrokeWidth(2 * density);
				Paint.Style st = paint.getStyle();
				paint.setStyle(Paint.Style.STROKE);
				Path p = new Path();
				// Arrow pairs pointing inwards, one of them highlighted in turn
				for (int i = 0; i < 4; ++i) {
					// The highlight moves one pair every three ticks, from the pair nearest the
					// text (i = 3) outwards; e.g. tickCount 7 gives 7 / 3 = 2 and lights i = 1.
					draw = ((tickCount / 3) & 3) == (3 - i);
					paint.setColor(draw ? colorTriangle : colorText);
					p.reset();
					// Each pair is a "<" left of the text and a ">" right of it.
					p.moveTo(x1 + radius, y - radius);
					p.lineTo(x1, y);
					p.lineTo(x1 + radius, y + radius);
					p.moveTo(x2 - radius, y - radius);
					p.lineTo(x2, y);
					p.lineTo(x2 - radius, y + radius);
					canvas.drawPath(p, paint);
					x1 += radius * 1.5;
					x2 -= radius * 1.5;
				}
				// Restores the fill style the other shapes rely on.
				paint.setStyle(st);
			}
		} else {
			int r;
			// When closed the talk button is hidden.
			if (open) {
				r = buttonRadii[0];
				paint.setColor(colorBackgroundMessageButton);
				canvas.drawCircle(centersX[0], centersY[0], r, paint);
				textBounds.set(centersX[0] - r / 2, centersY[0] - r / 2, centersX[0] + r / 2, centersY[0] + r / 2);
				canvas.drawBitmap(bitmaps[0], null, textBounds, paint);
			}
			for (int n = 1; n < 5; ++n) {
				// Disabled buttons and those without an image are skipped.
				if ((enabledMask & (1 << n)) == 0) continue;
				if (bitmaps[n] != null) {
					if (pressedIndex == n) {
						// Circle and icon tint trade colours as progress runs: outside
						// MODE_PRESSING_OUTER the circle starts at the background colour and ends
						// at the button colour, while the icon goes the other way.
						int colorFrom = blendColors(colorButton, colorBackgroundWalkieTalkieButton, (mode != MODE_PRESSING_OUTER) ? (1.0f - animProgress) : animProgress);
						int colorTo = blendColors(colorButton, colorBackgroundWalkieTalkieButton, (mode != MODE_PRESSING_OUTER) ? animProgress : (1.0f - animProgress));
						paint.setColor(colorFrom);
						r = radius / 2;
						canvas.drawCircle(centersX[n], centersY[n], radius, paint);
						textBounds.set(centersX[n] - r, centersY[n] - r, centersX[n] + r, centersY[n] + r);
						// SRC_IN keeps the icon's shape and replaces its colours with the tint.
						paint.setColorFilter(new PorterDuffColorFilter(colorTo, PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(bitmaps[n], null, textBounds, paint);
						paint.setColorFilter(null);
					} else {
						// Unpressed icons are drawn at their own pixel size, centred on the
						// button.
						r = Math.max(bitmaps[n].getWidth(), bitmaps[n].getHeight()) / 2;
						paint.setColorFilter(new PorterDuffColorFilter(colorButton, PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(bitmaps[n], centersX[n] - r, centersY[n] - r, paint);
						paint.setColorFilter(null);
					}
				}
			}
		}
	}

	/**
	 * 80% of the box height, or 0 when that is under 16 px so the caller skips the text.
	 */
	private static int textSizeFor(Rect bounds) {
		int size = (int) (bounds.height() * 0.8);
		return (size < 16) ? 0 : size;
	}

	/**
	 * Every caller cancels first, so a new animator runs from the current progress, set to 1, down
	 * to 0: 200 ms for MODE_NORMAL, 500 ms otherwise.
	 */
	private void startAnimation() {
		if (animator == null) {
			animator = new ValueAnimator();
			animator.setFloatValues(animProgress, 0);
			animator.setDuration(mode == MODE_NORMAL ? 200 : 500);
			// The overshoot carries progress past 0 before it settles, which drawFrame allows for.
			animator.setInterpolator(new OvershootInterpolator(2.8f));
			// Each frame stores the value and requests a rebuild of the buffer.
			animator.addUpdateListener(animation -> {
				animProgress = (float) animation.getAnimatedValue();
				needsRedraw = true;
				invalidate();
			});
			animator.addListener(this);
		}
		animator.start();
	}

	// Centered box with the text's aspect ratio whose half-diagonal equals the radius
	private void layoutText(String text, double radius, Rect bounds) {
		// Measures at a fixed 96 px only for the aspect ratio; callers set the real size
		// afterwards.
		paint.setTextSize(96.0f);
		paint.getTextBounds(text, 0, text.length(), bounds);
		double r = bounds.width() / (double) bounds.height();
		// Half-height and half-width then form a right triangle with hypotenuse radius; e.g.
		// radius 100 and ratio 3 give about 31 by 94, stored as bounds centred on 0.
		radius = Math.sqrt(radius * radius / (1 + r * r));
		bounds.bottom = (int) radius;
		bounds.left = -(bounds.right = (int) (radius * r));
		bounds.top = -bounds.bottom;
	}

	/**
	 * Mixes each RGB channel with factor weighting c1; e.g. red 200 and 100 at 0.25 give 125.
	 * Factors outside 0 to 1 from overshoot can leave the range, hence the clamps; alpha is
	 * dropped, so the result is opaque.
	 */
	private static int blendColors(int c1, int c2, float factor) {
		float f2 = 1.0f - factor;
		int r1 = (int) (Color.red(c1) * factor + Color.red(c2) * f2);
		int g1 = (int) (Color.green(c1) * factor + Color.green(c2) * f2);
		int b1 = (int) (Color.blue(c1) * factor + Color.blue(c2) * f2);
		if (r1 < 0) r1 = 0;
		else if (r1 > 255) r1 = 255;
		if (g1 < 0) g1 = 0;
		else if (g1 > 255) g1 = 255;
		if (b1 < 0) b1 = 0;
		else if (b1 > 255) b1 = 255;
		return Color.rgb(r1, g1, b1);
	}

	private void vibrate(int duration) {
		// The vibrator service is fetched once, on first use.
		if (vibrator == null) vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(duration);
	}

	private void beginHold() {
		// Only the outermost hold resets the clock, the one-shot limit flag and the tick count.
		if (pressDepth == 0) {
			holdStartMillis = Calendar.getInstance().getTimeInMillis();
			limitNotified = false;
			tickCount = 0;
			// Redraws every 50 ms and reports once when a minute has passed
			holdTimer = new CountDownTimer(100000000L, 50L) {
				@Override
				public void onFinish() {
					holdStartMillis = 0L;
					needsRedraw = true;
					invalidate();
				}

				@Override
				public void onTick(long l) {
					++tickCount;
					needsRedraw = true;
					invalidate();
					if (!limitNotified) {
						long duration = Calendar.getInstance().getTimeInMillis() - holdStartMillis;
						// Holding over 60,000 ms reports onTimeLimit once; limitNotified blocks
						// repeats until the next hold.
						if (duration > 60_000) {
							eventListener.onTimeLimit();
							limitNotified = true;
						}
					}
				}
			};
			holdTimer.start();
		}
		++pressDepth;
	}

	/**
	 * Returns the first enabled button with an image whose circle contains the point, or -1;
	 * squared distances avoid a square root, e.g. 30 px from a centre with radius 64 hits.
	 */
	private int buttonAt(int x, int y) {
		// When closed the talk button at index 0 is never hit.
		for (int i = open ? 0 : 1; i < 5; ++i) {
			if ((enabledMask & (1 << i)) != 0 && bitmaps[i] != null) {
				double dx = x - centersX[i];
				double dy = y - centersY[i];
				if (dx * dx + dy * dy <= buttonRadii[i] * buttonRadii[i]) return i;
			}
		}
		return -1;
	}

	private void layoutButtons() {
		// Talk button radii come from half the shorter side, capped at 140 dp: inner 50% and full
		// 70%; e.g. 1080 by 1920 at density 3 gives 420, so 210 and 294.
		outerRadius = Math.min(width, height) / 2;
		centersX[0] = width / 2;
		centersY[0] = height / 2;
		int r = Math.min(outerRadius, (int) (140.0f * density));
		innerRadii[0] = (int) (r * 0.5);
		buttonRadii[0] = (int) (r * 0.7);
		// Corner buttons sit half a panel height in from each corner: 1 top left, 2 top right, 3
		// bottom left, 4 bottom right.
		r = getResources().getDimensionPixelSize(R.dimen.walkieTalkieButtonPanelHeight) / 2;
		centersX[1] = r;
		centersY[1] = r;
		centersX[2] = width - r;
		centersY[2] = r;
		centersX[3] = centersX[1];
		centersY[3] = height - r;
		centersX[4] = centersX[2];
		centersY[4] = centersY[3];
		for (int i = 1; i < 5; ++i) {
			// Corner radii are fixed at 28 dp inner and 32 dp full, e.g. 56 and 64 px at density
			// 2.
			innerRadii[i] = (int) (28.0f * density);
			buttonRadii[i] = (int) (32.0f * density);
		}
	}

	private void endHold() {
		// Only when the count returns to 0 is the timer stopped and the start time cleared, so the
		// label reads 0:00.
		--pressDepth;
		if (pressDepth == 0 && holdTimer != null) {
			holdTimer.cancel();
			holdStartMillis = 0L;
			holdTimer = null;
		}
	}

	private void cancelAnimation() {
		// Resets progress to 1 and drops the animator so the next startAnimation builds a new one.
		if (animator == null) return;
		animator.cancel();
		animProgress = 1;
		animator = null;
	}

	/**
	 * Pairs a decoded bitmap with the resource id it came from, for lookups in bitmapCache.
	 */
	private static final class BitmapCacheEntry {
		Bitmap bitmap;
		int resId;
	}
}
