/*
 * Turns horizontal drags on RecyclerView rows into swipe-to-dismiss gestures and reports them
 * through SwipeActionCallback. ACTION_DOWN picks the row under the finger and, if the callback
 * allows it, starts a velocity tracker. ACTION_MOVE begins swiping past the touch slop and slides
 * the foreground, and ACTION_UP either animates the row off screen and confirms the direction or
 * snaps it back and cancels. A non-null tracker marks a tracked gesture, and UP and CANCEL clear
 * every per-gesture field.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SwipeTouchListener implements RecyclerView.OnItemTouchListener
{
	public interface SwipeActionCallback
	{
		boolean canSwipe(int position);

		void onSwipeCancelled();
		void onSwipeLeftConfirmed(RecyclerView parent, int[] positions);
		void onSwipeLeftProgress(RecyclerView parent, View swipedView);
		void onSwipeRightConfirmed(RecyclerView parent, int[] positions);
		void onSwipeRightProgress(RecyclerView parent, View swipedView);
	}
	private View backView;
	private final RecyclerView recyclerView;
	private float downX;
	private float downY;
	private View foregroundView;
	private final int foregroundViewId;
	private final int backViewId;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private int slopOffset;
	private View swipedView;
	private int swipedPosition;
	/**
	 * Starts at 1 so the first touch reads the list's real width; a width still below 2 is read
	 * again on the next event.
	 */
	private int viewWidth = 1;
	private boolean swiping;
	private boolean scrolling;
	private final List pendingAnimations = new ArrayList<>();
	private int animationCount = 0;
	private final SwipeActionCallback callbacks;
	private float dragDeltaX;

	public SwipeTouchListener(RecyclerView lv, int cardViewId, int backgroundViewId, SwipeActionCallback cb)
	{
		foregroundViewId = cardViewId;
		backViewId = backgroundViewId;
		ViewConfiguration vc = ViewConfiguration.get(lv.getContext());
		touchSlop = vc.getScaledTouchSlop();
		// The fling threshold is 16 times the system minimum, so only fast flicks count as dismiss
		// flings.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		recyclerView = lv;
		callbacks = cb;
		lv.setOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView lv, int scrollState)
			{
				// Only the dragging state marks the list as scrolling, which blocks DOWN and MOVE
				// handling; idle and settling clear it.
				setIdle(scrollState != RecyclerView.SCROLL_STATE_DRAGGING);
			}

			@Override
			public void onScrolled(RecyclerView lv, int dx, int dy)
			{
			}
		});
	}
	private void finishAnimation(final View parent, final View deleted, final View background, final int pos, boolean direction, boolean animate)
	{
		// Restores the row's alpha and translation before reporting, so a recycled row view does
		// not appear shifted or faded.
		int[] positions = new int[] { pos };
		background.setAlpha(0);
		deleted.setAlpha(1);
		deleted.setTranslationX(0);
		if(direction)
			callbacks.onSwipeRightConfirmed(recyclerView, positions);
		else
			callbacks.onSwipeLeftConfirmed(recyclerView, positions);
	}

	public int getSwipedPosition()
	{
		return swipedPosition;
	}

	private boolean handleTouch(MotionEvent event)
	{
		if(viewWidth < 2)
			viewWidth = recyclerView.getWidth();
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		{
			if(scrolling)
				return false;
			int i;

			// find the child under the touch point
			final Rect rect = new Rect();
			final int childCount = recyclerView.getChildCount();
			final int[] listViewCoordinates = new int[2];
			recyclerView.getLocationOnScreen(listViewCoordinates);
			// Raw screen coordinates minus the list's screen position give list-local coordinates,
			// the same space as each child's hit rect.
			int x = (int) event.getRawX() - listViewCoordinates[0];
			int y = (int) event.getRawY() - listViewCoordinates[1];
			for(i = 0; i < childCount; i++)
			{
				View child = recyclerView.getChildAt(i);
				child.getHitRect(rect);
				if(rect.contains(x, y))
				{
					swipedView = child;
					break;
				}
			}
			if(swipedView != null)
			{
				int ip = recyclerView.getChildAdapterPosition(swipedView);
				if(ip != RecyclerView.NO_POSITION && callbacks.canSwipe(ip))
				{
					swipedPosition = ip;
					downX = event.getRawX();
					downY = event.getRawY();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					foregroundView = swipedView.findViewById(foregroundViewId);
					backView = swipedView.findViewById(backViewId);
					// DOWN never intercepts, so the list still sees taps and scrolls until a swipe
					// actually starts.
					return false;
				}
			}
			return false;
		}

		case MotionEvent.ACTION_CANCEL:
			// A null tracker means no row was accepted on DOWN, so there is nothing to undo.
			if(velocityTracker != null)
			{
				if(swipedView != null && swiping)
				{
					backView.animate().alpha(0).setDuration(200);
					foregroundView.animate().translationX(0).setDuration(200).setListener(null);
					foregroundView.setAlpha(1);
				}
				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;
				downY = 0;
				swipedView = null;
				swipedPosition = RecyclerView.NO_POSITION;
				swiping = false;
				foregroundView = null;
				backView = null;
				callbacks.onSwipeCancelled();
			}
			break;

		case MotionEvent.ACTION_UP:
			if(velocityTracker != null)
			{
				float deltaX = event.getRawX() - downX;
				dragDeltaX = deltaX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(velocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				// A drag past half the width dismisses in its own direction; width / 2 is integer
				// division, so on a 1000 px list more than 500 px is needed.
				if(Math.abs(deltaX) > viewWidth / 2 && swiping)
				{
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if(minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && swiping)
				{
					// A fling dismisses only if it points the same way as the drag and the drag
					// covers more than an eighth of the width: on a 1000 px list a fast 200 px
					// flick dismisses, but a 100 px one does not.
					dismiss = (velocityX < 0) == (deltaX < 0) && Math.abs(deltaX) > viewWidth / 8;
					dismissRight = velocityTracker.getXVelocity() > 0;
				}
				if(dismiss && swipedPosition != RecyclerView.NO_POSITION && callbacks.canSwipe(swipedPosition))
				{
					// Copies are captured because the gesture fields are cleared right after this
					// block, long before the 200 ms animation ends.
					final View swiped = swipedView;
					final int position = swipedPosition;
					final boolean right = dismissRight;
					animationCount++;

					backView.animate().alpha(1).setDuration(200);
					foregroundView.animate().translationX(dismissRight ? viewWidth : -viewWidth).setDuration(200).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							View deletedView = swiped.findViewById(foregroundViewId);
							View background = swiped.findViewById(backViewId);
							// Direction comes from dismissRight, captured when this gesture ended.
							finishAnimation(swiped, deletedView, background, position, right, false);
						}
					});
				} else
				{
					// A tap or a short drag also ends up here, so onSwipeCancelled fires even when
					// no swipe began.
					backView.animate().alpha(0).setDuration(200);
					foregroundView.animate().translationX(0).setDuration(200).setListener(null);
					foregroundView.setAlpha(1);
					callbacks.onSwipeCancelled();
				}
				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;
				downY = 0;
				swipedView = null;
				swipedPosition = RecyclerView.NO_POSITION;
				swiping = false;
				foregroundView = null;
				backView = null;
			}
			break;

		case MotionEvent.ACTION_MOVE:
		{
			if(velocityTracker != null && !scrolling)
			{
				velocityTracker.addMovement(event);
				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;
				// Swiping starts once horizontal travel exceeds the slop and vertical travel is
				// under half of it; with slop 16, a move of (20, 8) starts it, and slopOffset 16
				// shifts the row by only 4 px.
				if(!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2)
				{
					swiping = true;
					slopOffset = (deltaX > 0 ? touchSlop : -touchSlop);
				}
				if(swiping)
				{
					if(backView.getVisibility() != View.VISIBLE)
						backView.setVisibility(View.VISIBLE);
					foregroundView.setTranslationX(deltaX - slopOffset);
					// Alpha falls linearly and reaches 0 at half the width: with width 1000, a 250
					// px drag gives 0.5 for both the foreground and the background.
					float alpha = Math.max(0.0f, Math.min(1.0f, 1.0f - 2.0f * Math.abs(deltaX) / viewWidth));
					foregroundView.setAlpha(alpha);
					backView.setAlpha(1.0f - alpha);
					if(deltaX < 0)
						callbacks.onSwipeLeftProgress(recyclerView, swipedView.findViewById(backViewId));
					else
						callbacks.onSwipeRightProgress(recyclerView, swipedView.findViewById(backViewId));
					// Returning true makes onInterceptTouchEvent take over the gesture, so later
					// events arrive through onTouchEvent.
					return true;
				}
			}
			break;
		}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
	{
		return handleTouch(e);
	}
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	}
	public void setIdle(boolean idle)
	{
		scrolling = !idle;
	}
	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e)
	{
		handleTouch(e);
	}
}
