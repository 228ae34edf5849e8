/*
 * Lets the user drag a video view inside a PipLayout and, on release, snaps it to the nearest
 * corner. While dragging, its PipLayoutParams are switched to absolute and posX/posY follow the
 * finger. On release, the quadrant holding the view's center picks the corner, and
 * PipLayout.snapChild animates the view there. The parent is cast to PipLayout, and touches are
 * not handled when the params are of another type.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public final class PipView extends VideoView {
    private boolean dragging;
    private int grabOffsetX;
    private int grabOffsetY;

    public PipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        ViewGroup.LayoutParams myLp = this.getLayoutParams();
        if (!(myLp instanceof PipLayout.PipLayoutParams)) {
            return false;
        }

        PipLayout.PipLayoutParams lp = (PipLayout.PipLayoutParams) myLp;
        PipLayout containerLayout = (PipLayout) this.getParent();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.v("PipView", String.format("ACTION_DOWN: %f, %f", ev.getX(), ev.getY()));
                if (!dragging) {
                    // cancelSnap must come before absolute is set, because stopping a snap clears
                    // absolute on the child.
                    containerLayout.cancelSnap();
                    // Event coordinates are relative to this view, so adding getLeft/getTop gives
                    // parent coordinates that stay stable while the view moves; grabOffset records
                    // where inside the view it was grabbed.
                    int touchX = (int) ev.getX() + getLeft();
                    int touchY = (int) ev.getY() + getTop();
                    dragging = true;
                    lp.absolute = true;
                    lp.posX = getLeft();
                    lp.posY = getTop();

                    grabOffsetX = touchX - lp.posX;
                    grabOffsetY = touchY - lp.posY;
                    setLayoutParams(lp);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int touchX = (int) ev.getX() + getLeft();
                    int touchY = (int) ev.getY() + getTop();
                    Log.v("PipView", String.format("ACTION_MOVE: %f, %f", ev.getX(), ev.getY()));

                    // The top-left corner follows the finger minus the grab offset: grabbed 30 px
                    // in and touching at parent x 430 puts posX at 400.
                    int newX = touchX - grabOffsetX;
                    int newY = touchY - grabOffsetY;
                    if (newX != lp.posX || newY != lp.posY) {
                        lp.posX = newX;
                        lp.posY = newY;
                        setLayoutParams(lp);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    int pipCenterX = getLeft() + getWidth() / 2;
                    int pipCenterY = getTop() + getHeight() / 2;
                    int parentCenterX = containerLayout.getWidth() / 2;
                    int parentCenterY = containerLayout.getHeight() / 2;
                    // The quadrant of the view's center picks the corner: in a 1000x800 container
                    // a center at (300, 600) is left and lower, giving corner 2.
                    if (pipCenterX < parentCenterX) {
                        lp.corner = pipCenterY < parentCenterY ? 0 : 2;
                    } else {
                        lp.corner = pipCenterY < parentCenterY ? 1 : 3;
                    }
                    // The snap starts from the current position and stays absolute until the
                    // animation ends.
                    lp.absolute = true;
                    lp.startX = getLeft();
                    lp.startY = getTop();
                    setLayoutParams(lp);

                    containerLayout.snapChild(this);
                }
                return true;
        }
        return false;
    }
}
