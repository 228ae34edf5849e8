/*
 * Manages a search field view. The field is inflated into an anchor as hidden and can be moved
 * into another container. It is shown or hidden either at once or with a reveal from the right
 * edge. After init the bar never changes its own visibility; it reports to SearchListener instead.
 * onVisibilityChanged comes before an expanding reveal and after a collapsing one, and
 * onAnimationFinished ends every completed show or hide. Only one ValueAnimator is kept: each new
 * show, hide or setVisible cancels the previous one and resets the clip bounds and alpha.
 */
package app.brabedor.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;

import com.sipnetic.app.R;

/**
 * The contact search field laid over the toolbar. It is added to its anchor hidden, shown at once
 * or revealed from the right edge (where the search action sits), and hidden again the same way.
 * The listener applies the search mode; the bar only animates.
 */
class SearchBar
{
	interface SearchListener
	{
		/** The bar became visible (with the text to start from, or null) or hidden. */
		void onVisibilityChanged(boolean visible, String query);
		/** A show or hide has completed. */
		void onAnimationFinished(boolean expanded);
	}

	/**
	 * Length of one reveal or hide, in milliseconds.
	 */
	private static final long ANIMATION_MS = 250;

	EditText editText;
	View closeButton;
	View layout;
	/** The text to show when the bar opens; null keeps the current text. */
	String initialText;

	private SearchListener listener;
	/**
	 * The running animation, or null; isAnimating reads it, and the end callback compares it with
	 * its own animator so an old end does not clear a newer one.
	 */
	private ValueAnimator animator;
	/**
	 * One Rect reused for every frame's clip bounds.
	 */
	private final Rect clip = new Rect();

	/** Builds the bar and adds it, hidden, to anchor. */
	void init(ViewGroup anchor, SearchListener listener)
	{
		this.listener = listener;
		// Inflated with attachToRoot false so layout params come from anchor, then added
		// explicitly below once it is GONE.
		layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.search_bar, anchor, false);
		editText = layout.findViewById(R.id.searchText);
		closeButton = layout.findViewById(R.id.searchClose);
		layout.setVisibility(View.GONE);
		anchor.addView(layout);
	}

	/** Moves the bar into container if it is elsewhere. */
	void attach(ViewGroup container)
	{
		ViewParent parent = layout.getParent();
		// Already in container: nothing happens, so repeated calls cost nothing.
		if(parent == container)
			return;
		// A view can have only one parent, and addView throws for a child that still has one, so
		// it is detached first.
		if(parent instanceof ViewGroup)
			((ViewGroup)parent).removeView(layout);
		container.addView(layout);
	}

	/** Shows or hides the bar at once. */
	void setVisible(boolean visible)
	{
		// A running reveal is cancelled first, and a cancelled reveal reports nothing, so the
		// listener gets only these two calls, back to back.
		cancelAnimation();
		// Hiding passes null as the query; showing passes initialText, which may itself be null.
		listener.onVisibilityChanged(visible, visible ? initialText : null);
		listener.onAnimationFinished(visible);
	}

	/** True when the bar sits in container and container has been laid out, so a reveal can run. */
	boolean canAnimate(ViewGroup container)
	{
		// The reveal clips by layout width and height, which are 0 before layout; when this is
		// false, setVisible reaches the same end state without animating.
		return layout.getParent() == container && container.isAttachedToWindow()
			&& container.getWidth() > 0 && container.getHeight() > 0;
	}

	/** Reveals the bar from the right edge, or hides it towards that edge. */
	void animate(final boolean expand)
	{
		cancelAnimation();
		if(expand)
			listener.onVisibilityChanged(true, initialText);
		final ValueAnimator va = expand ? ValueAnimator.ofFloat(0f, 1f) : ValueAnimator.ofFloat(1f, 0f);
		va.setDuration(ANIMATION_MS);
		va.setInterpolator(new DecelerateInterpolator());
		// The frame value runs 0 to 1 when expanding and 1 to 0 when collapsing, slowing towards
		// its end under the decelerate curve.
		va.addUpdateListener(a -> applyReveal((Float)a.getAnimatedValue()));
		va.addListener(new AnimatorListenerAdapter() {
			// Set by cancel(), which ValueAnimator follows with onAnimationEnd; the flag makes
			// that end skip both listener calls.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator a)
			{
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator a)
			{
				// A newer animation may already own the field; only this animator's own reference
				// is cleared.
				if(animator == va)
					animator = null;
				// Runs on cancel too, so the bar is never left clipped or half transparent.
				clearReveal();
				if(cancelled)
					return;
				if(!expand)
					listener.onVisibilityChanged(false, null);
				listener.onAnimationFinished(expand);
			}
		});
		animator = va;
		// The first frame is applied before start, so an expanding bar is not drawn fully shown
		// before the animator's first update.
		applyReveal(expand ? 0f : 1f);
		va.start();
	}

	/** Stops a running show or hide where it is, without telling the listener. */
	void cancelAnimation()
	{
		ValueAnimator va = animator;
		// The field is cleared before cancel, so the end callback finds animator != va and leaves
		// the field alone.
		animator = null;
		if(va != null)
			va.cancel();
		// layout is null until init, so a call before init skips the reset.
		if(layout != null)
			clearReveal();
	}

	boolean isAnimating()
	{
		return animator != null;
	}

	/** Shows the right-hand part of the bar, fraction of its width. */
	private void applyReveal(float fraction)
	{
		int w = layout.getWidth();
		// Example: width 400 and fraction 0.25 give clip left 300, so the rightmost 100 px show;
		// alpha runs from 0.5 at fraction 0 to 1 at fraction 1, here 0.625.
		clip.set((int)(w * (1f - fraction)), 0, w, layout.getHeight());
		layout.setClipBounds(clip);
		layout.setAlpha(0.5f + 0.5f * fraction);
	}

	private void clearReveal()
	{
		layout.setClipBounds(null);
		layout.setAlpha(1f);
	}
}
