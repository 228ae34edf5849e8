/*
 * ViewPager whose swipe paging can be turned off locally through setSwipeEnabled, or globally by a
 * flag bit the application reports. The flag is read again on every touch event.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.brabedor.phone.PhoneApplication;

public class SwipeableViewPager extends ViewPager {

    boolean swipeEnabled = true;
    PhoneApplication phoneApp;

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The application context must be a PhoneApplication, or this cast throws.
        phoneApp = (PhoneApplication) context.getApplicationContext();
    }

    // Swiping is blocked while the application state has bit 0x10 set
    private boolean isSwipeAllowed() {
        return (swipeEnabled && ((phoneApp.getFeatureFlags() &
                0x10) == 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is blocked, returning false without calling the pager lets touches pass to
        // the children, and the pager never starts a drag.
        return isSwipeAllowed() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed() && super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }
}
