package app.brabedor.phone;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls a RecyclerView by the distance its content reaches below the bottom
 * edge and collapses the activity's panel once the last item has gone past the
 * configured bottom threshold.
 */
public final class SwipeOverscrollController{
	private long lastScrollTime;
	private int bottomThreshold;
	private int remainingScroll;
	private boolean pendingClose;

	public void handleEdgeReached(Activity activity){
		if(!(activity instanceof ActivityHost))
			return;
		((ActivityHost)activity).getAppBar().setExpanded(false, true);
	}

	public void consumeScroll(Activity activity, int consumed){
		if(consumed==0)
			return;
		if(consumed<0){
			// Scrolling back cancels the tracked scroll and any pending close.
			remainingScroll=0;
			pendingClose=false;
		}
		if(remainingScroll==0)
			return;
		// Scrolling that arrives more than 400 ms after handleOverscroll started it is no longer
		// counted.
		if(System.currentTimeMillis()-lastScrollTime>400){
			// Tracked scroll is stale: drop it.
			remainingScroll=0;
			pendingClose=false;
			return;
		}
		// With 120 remaining, consuming 50 and then 80 reaches -10; that collapses the panel if a
		// close is pending.
		remainingScroll-=consumed;
		if(remainingScroll<=0 && pendingClose){
			pendingClose=false;
			handleEdgeReached(activity);
		}
	}

	public void handleOverscroll(Activity activity, RecyclerView rv, int itemsOnScreen, int bottom){
		// Distance the content extends past the view's bottom. Bottom 1300, view bottom 1200 and
		// threshold 40 scroll 60, then close.
		int scrollBy=bottom-rv.getBottom();
		if(scrollBy>0){
			if(itemsOnScreen==rv.getAdapter().getItemCount()-1 && bottomThreshold>0){
				// At the last item, a distance within the threshold closes the panel
				// at once; otherwise it closes after the rest has been scrolled.
				if(scrollBy<=bottomThreshold){
					handleEdgeReached(activity);
					return;
				}
				scrollBy-=bottomThreshold;
				pendingClose=true;
			}
			lastScrollTime=System.currentTimeMillis();
			remainingScroll=scrollBy;
			rv.smoothScrollBy(0, scrollBy);
		}
	}

	/**
	 * A threshold of 0 or less disables the last-item close.
	 */
	public void setBottomThreshold(int threshold){
		bottomThreshold=threshold;
	}
}
