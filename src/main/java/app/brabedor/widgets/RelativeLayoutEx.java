/*
 * A RelativeLayout that, while blocking is enabled, reports every touch as handled without
 * dispatching it to itself or its children.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutEx extends RelativeLayout
{
    /**
     * Starts false, so touches pass through until setBlockTouches(true).
     */
    private boolean blockTouches;

    public RelativeLayoutEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (blockTouches)
            return true;
        return super.dispatchTouchEvent(ev);
    }

    public void setBlockTouches(boolean blockTouches)
    {
        this.blockTouches = blockTouches;
    }
}
