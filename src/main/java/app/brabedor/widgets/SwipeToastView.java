/*
 * A toast-like overlay. `show` inflates the layout, applies the message, colors and top margin
 * from the options, builds 400 ms enter and exit animations, and may schedule an automatic
 * dismissal. A horizontal drag fades the toast as it moves, and passing a third of the width
 * slides it off-screen and dismisses it. Hiding plays the exit animation unless a swipe already
 * removed the toast, then posts removal from the parent 200 ms later. The callback receives a
 * reason code: 1 for a swipe, 0 for the timed dismissal, 3 for other animated hides and 4 for
 * dismissWithoutAnimation.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sipnetic.app.R;

final class SwipeToastView extends LinearLayout implements View.OnTouchListener {
	private IndexChangeListener callback;
	private TextView messageView;
	private Animation exitAnimation;
	private float toastWidth;
	private float swipeThreshold;
	private float touchStartX;
	private boolean swipeable;
	private boolean dismissedBySwipe;
	private boolean dismissed;
	private boolean dismissing;
	private ViewGroup toastView;
	/**
	 * Holds both the timed dismissal and the delayed removal. Every hide path clears it first.
	 */
	private final Handler handler = new Handler();

	public SwipeToastView(Context context) {
		this(context, null);
	}

	public SwipeToastView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeToastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * `dismissing` is set only by the timed dismissNow, which reports 0. Every other animated hide
	 * reports 3.
	 */
	private int getCallbackReason() {
		return this.dismissing ? 0 : 3;
	}

	private void inflateLayout(OverlayAttacher.OverlayOptions options) {
		inflate(this.getContext(), R.layout.toast, this);
		this.toastView = this.findViewById(R.id.toast);
		this.messageView = this.toastView.findViewById(R.id.messageTextView);
		this.toastView.setOnTouchListener(this);
		ViewGroup.LayoutParams lp = this.toastView.getLayoutParams();
		if (lp instanceof MarginLayoutParams) {
			MarginLayoutParams mlp = (MarginLayoutParams) lp;
			mlp.topMargin = options.exitMs;
			this.toastView.setLayoutParams(mlp);
		}
	}

	private void buildExitAnimation(OverlayAttacher.OverlayOptions options) {
		AnimationSet as = new AnimationSet(this.getContext(), null);
		int toY = options.enterMs;
		// When extraOffset is 0 the offset is negated, so the exit moves upward: enterMs of 50
		// ends at y = -50. When the offset is 0, only the fade is used.
		if (options.extraOffset == 0) {
			toY = -toY;
		}
		if (toY != 0) {
			as.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, (float) toY));
		}
		as.addAnimation(new AlphaAnimation(1.0F, 0.0F));
		as.setDuration(400L);
		this.exitAnimation = as;
	}

	private void scheduleRemoval() {
		this.handler.postDelayed(this::removeFromParent, 200L);
	}

	private void dismissNow() {
		this.dismissing = true;
		this.dismiss();
	}

	/**
	 * This runs after the swipe-out finishes. Because dismissedBySwipe is already set, the dismiss
	 * skips the exit animation and reports reason 1.
	 */
	private Animator.AnimatorListener createSwipeListener() {
		return new Animator.AnimatorListener() {
			public void onAnimationEnd(Animator animation) {
				dismiss();
			}

			public void onAnimationCancel(Animator animation) {
			}

			public void onAnimationRepeat(Animator animation) {
			}

			public void onAnimationStart(Animator animation) {
			}
		};
	}

	private void buildEnterAnimation(OverlayAttacher.OverlayOptions options) {
		AnimationSet as = new AnimationSet(this.getContext(), null);
		int fromY = options.enterMs;
		if (options.extraOffset == 0) {
			fromY = -fromY;
		}
		if (fromY != 0) {
			as.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, (float) fromY, Animation.ABSOLUTE, 0.0F));
		}
		as.addAnimation(new AlphaAnimation(0.0F, 1.0F));
		as.setDuration(400L);
		this.setAnimation(as);
	}

	/**
	 * If the view is already detached this does nothing, so an extra scheduled removal has no
	 * effect.
	 */
	private void removeFromParent() {
		ViewParent parent = this.getParent();
		if (parent != null) {
			this.clearAnimation();
			((ViewGroup) parent).removeView(this);
		}
	}

	private void notifyCallback(int how) {
		IndexChangeListener cb = this.callback;
		if (cb != null) {
			cb.onIndexChanged(how);
		}

	}

	public void hide(IndexChangeListener theCaller) {
		this.dismissed = true;
		// This drops a pending timed dismissal so it cannot fire after this hide.
		this.handler.removeCallbacksAndMessages(null);
		// A null argument keeps the callback that show installed.
		if (theCaller != null) {
			this.callback = theCaller;
		}
		if (this.dismissedBySwipe) {
			this.scheduleRemoval();
			this.notifyCallback(1);
		} else {
			this.exitAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// The view animation does not persist after it ends, so the view is set to
					// GONE to keep it from reappearing at full opacity before removal.
					SwipeToastView.this.setVisibility(GONE);
					scheduleRemoval();
					notifyCallback(getCallbackReason());
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			this.startAnimation(this.exitAnimation);
		}

	}

	void dismissWithoutAnimation() {
		this.dismissed = true;
		this.handler.removeCallbacksAndMessages(null);
		// The callback runs before the removal that is posted 200 ms later.
		this.notifyCallback(4);
		this.scheduleRemoval();
	}

	public void dismiss() {
		this.hide(null);
	}

	public boolean isDismissed() {
		return this.dismissed;
	}

	public IndexChangeListener getCallback() {
		return this.callback;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		this.toastWidth = this.getWidth();
		// For a toast 300px wide, a drag of more than 100px counts as a swipe.
		this.swipeThreshold = this.toastWidth / 3.0F;
		super.onLayout(changed, l, t, r, b);
	}

	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Touches are consumed even when swiping is disabled.
		if (!this.swipeable) {
			return true;
		}
		float toX;
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.touchStartX = motionEvent.getRawX();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Once the toast is flying off, further moves are ignored until it is dismissed.
				if (this.dismissedBySwipe) {
					return true;
				}
				float deltaX = motionEvent.getRawX() - this.touchStartX;
				float alpha = 0.0F;
				long duration = 200L;
				// With a width of 300, a 60px drag follows the finger at once with alpha 0.8. A
				// 120px drag animates to x = 300 and alpha 0 over 200 ms.
				if (Math.abs(deltaX) > this.swipeThreshold) {
					toX = deltaX < 0.0F ? -this.toastWidth : this.toastWidth;
					this.dismissedBySwipe = true;
				} else {
					toX = deltaX;
					alpha = 1.0F - Math.abs(deltaX / this.toastWidth);
					duration = 0L;
				}
				// While following the finger the listener is cleared, so dismiss runs only after
				// the final swipe-out.
				view.animate().setListener(this.dismissedBySwipe ? this.createSwipeListener() : null).x(toX).alpha(alpha).setDuration(duration).start();
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Releasing before the threshold snaps the toast back to its start position and
				// full opacity.
				if (!this.dismissedBySwipe) {
					view.animate().x(0.0F).alpha(1.0F).setDuration(200L).start();
				}
				return true;
			default:
				return false;
		}
	}

	public void show(OverlayAttacher.OverlayOptions options) {
		this.inflateLayout(options);
		this.swipeable = options.autoDismiss;
		this.callback = options.callback;
		if (this.messageView != null && !TextUtils.isEmpty(options.message)) {
			this.messageView.setVisibility(VISIBLE);
			this.messageView.setText(options.message);
			// gravity and iconRes are treated as color resource ids, and 0 keeps the layout's own
			// color.
			if (options.gravity != 0) {
				this.messageView.setTextColor(ContextCompat.getColor(this.getContext(), options.gravity));
			}
		}
		if (options.iconRes != 0) {
			this.toastView.setBackgroundColor(ContextCompat.getColor(this.getContext(), options.iconRes));
		}
		this.buildEnterAnimation(options);
		this.buildExitAnimation(options);
		if (options.animated) {
			// dismissNow marks the hide as timed, so the callback receives reason 0.
			this.handler.postDelayed(this::dismissNow, options.durationMs);
		}
	}
}
