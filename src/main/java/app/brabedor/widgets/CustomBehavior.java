/*
 * An AppBarLayout behaviour that can freeze the app bar against vertical nested pre-scroll. While
 * setScrollDisabled(true) is in force, dy reaches the base class as 0. Horizontal movement and all
 * other callbacks pass through untouched.
 */
package app.brabedor.widgets;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomBehavior extends AppBarLayout.Behavior
{
/**
 * False by default, so the bar scrolls normally until the flag is set.
 */
private boolean scrollDisabled;

public CustomBehavior()
{
    super();
}

@Override
public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final View target, final int dx, final int dy, final int[] consumed, final int type)
{
    // vertical pre-scroll is suppressed while scrolling is disabled
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, scrollDisabled ? 0: dy, consumed, type);
}

public void setScrollDisabled(boolean flag)
{
    scrollDisabled = flag;
}

}
