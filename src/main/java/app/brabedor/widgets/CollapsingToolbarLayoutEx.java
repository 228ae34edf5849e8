/*
 * A collapsing toolbar that ties the app bar's snap behaviour to its scrims. Each time the scrims
 * are shown it sets the snap scroll flag in its own AppBarLayout layout params, and clears it when
 * they are hidden. Other flags are kept by the bit operations. Nothing changes when the params are
 * not AppBarLayout params.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

class CollapsingToolbarLayoutEx extends CollapsingToolbarLayout
{
public CollapsingToolbarLayoutEx(Context context, AttributeSet attrs)
{
    this(context, attrs, 0);
}

public CollapsingToolbarLayoutEx(Context context, AttributeSet attrs, int defStyleAttr)
{
    super(context, attrs, defStyleAttr);
}

@Override
public void setScrimsShown(boolean visible, boolean force)
{
    super.setScrimsShown(visible, force);
    ViewGroup.LayoutParams lp = getLayoutParams();
    if( lp instanceof AppBarLayout.LayoutParams )
    {
        AppBarLayout.LayoutParams cli = (AppBarLayout.LayoutParams)lp;
        int flags = cli.getScrollFlags();
        if( visible )
            flags |= AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
        else
            flags &= ~ AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
        // The modified flags must be written back for the layout params to see them.
        cli.setScrollFlags(flags);
    }
}
}
