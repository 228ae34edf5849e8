/*
 * Two mirrored static helpers fill one swipe layout, then make one side image visible and hide the
 * other.
 */
package app.brabedor.phone;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sipnetic.app.R;

/**
 * Sets the background, label and side icon of a swipe action layout, showing
 * either the left or the right icon.
 */
abstract class SwipeActionBinder{
	static void showLeftAction(View layout, int bgColor, int textResId, int iconResId){
		// A null layout or a missing text view returns before anything changes.
		if(layout==null)
			return;
		TextView tv=layout.findViewById(R.id.swipeActionText);
		if(tv==null)
			return;
		// An iconResId of 0 keeps the image view's current picture, and a missing view with a
		// nonzero icon aborts before any change.
		if(iconResId!=0){
			ImageView iv=layout.findViewById(R.id.imageSwipeLeft);
			if(iv==null)
				return;
			iv.setImageResource(iconResId);
		}
		layout.setBackgroundColor(bgColor);
		tv.setText(textResId);
		((ImageView)layout.findViewById(R.id.imageSwipeRight)).setVisibility(View.GONE);
		((ImageView)layout.findViewById(R.id.imageSwipeLeft)).setVisibility(View.VISIBLE);
	}

	/**
	 * Works as showLeftAction does, with the roles of the left and right image views swapped.
	 */
	static void showRightAction(View layout, int bgColor, int textResId, int iconResId){
		if(layout==null)
			return;
		TextView tv=layout.findViewById(R.id.swipeActionText);
		if(tv==null)
			return;
		if(iconResId!=0){
			ImageView iv=layout.findViewById(R.id.imageSwipeRight);
			if(iv==null)
				return;
			iv.setImageResource(iconResId);
		}
		layout.setBackgroundColor(bgColor);
		tv.setText(textResId);
		((ImageView)layout.findViewById(R.id.imageSwipeRight)).setVisibility(View.VISIBLE);
		((ImageView)layout.findViewById(R.id.imageSwipeLeft)).setVisibility(View.GONE);
	}
}
