/*
 * Lays out children either at one of four corners inside padding and margins, or at a free
 * position, and animates one child from where it was dropped into its corner. Corner codes are 0
 * top-left, 1 top-right, 2 bottom-left and 3 bottom-right. A child whose params have absolute set
 * is placed at posX/posY, which PipView updates during a drag before it calls snapChild. The snap
 * animator writes interpolated posX/posY into the child's params each frame and clears absolute at
 * the end, so corner placement takes over again. cancelSnap stops a snap still in progress.
 */
package app.brabedor.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PipLayout extends ViewGroup {

    /**
     * corner picks the anchor; absolute switches placement to posX/posY; startX/startY hold where
     * a snap begins.
     */
    public static class PipLayoutParams extends MarginLayoutParams {
        int corner;
        boolean absolute;
        boolean shrinkToFit;
        int startX;
        int startY;
        int posX;
        int posY;

        /*package */ PipLayoutParams() {
            this(MATCH_PARENT, MATCH_PARENT);
        }

        /*package */ PipLayoutParams(int width, int height) {
            super(width, height);
            corner = 0;
            absolute = false;
            posX = posY = 0;
        }

        /*package */ PipLayoutParams(ViewGroup.LayoutParams source) {
            // Only corner is copied from another PipLayoutParams; absolute, shrinkToFit and the
            // positions keep their defaults.
            super(source);
            if (source instanceof PipLayoutParams) {
                corner = ((PipLayoutParams) source).corner;
            }
        }

        /*package */ PipLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            corner = 0;
            absolute = false;
            posX = posY = 0;
        }

        /**
         * Set whether to shrink the child to at most half of the container's size.
         */
        public void setShrinkToFit(boolean value) {
            shrinkToFit = value;
        }
    }

    private View pipChild;
    private ValueAnimator animator;

    public PipLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PipLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyFraction(ValueAnimator animation) {
        placeChild((Float) animation.getAnimatedValue());
    }

    /**
     * Blends the drop point with the corner destination: fraction 0.25, startX 100 and destX 20
     * give 20*0.25 + 100*0.75 = 80. The destination uses the child's current laid-out size. Params
     * are reapplied only when the position changed, because setLayoutParams requests a new layout
     * pass.
     */
    private void placeChild(float fraction) {
        if (pipChild == null) {
            return;
        }
        PipLayoutParams lp = ((PipLayoutParams) pipChild.getLayoutParams());

        int destX, destY;
        int margL = getPaddingLeft() + lp.leftMargin;
        int margT = getPaddingTop() + lp.topMargin;
        int margR = getPaddingRight() + lp.rightMargin;
        int margB = getPaddingBottom() + lp.bottomMargin;

        // Corners 0 and 2 anchor left and any other value anchors right; 0 and 1 anchor top.
        if (lp.corner == 0 || lp.corner == 2) {
            destX = margL;
        } else {
            destX = getWidth() - margR - pipChild.getWidth();
        }
        if (lp.corner == 0 || lp.corner == 1) {
            destY = margT;
        } else {
            destY = getHeight() - margB - pipChild.getHeight();
        }
        int percentX = (int) (destX * fraction + lp.startX * (1.0f - fraction));
        int percentY = (int) (destY * fraction + lp.startY * (1.0f - fraction));
        if (percentX != lp.posX || percentY != lp.posY) {
            lp.posX = percentX;
            lp.posY = percentY;
            pipChild.setLayoutParams(lp);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof PipLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new PipLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PipLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new PipLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed at their measured size, optionally shrunk, either at posX/posY or at
        // their corner; GONE children are skipped.
        int myWidth = getMeasuredWidth();
        int myHeight = getMeasuredHeight();
        int halfWidth = myWidth / 2;
        int halfHeight = myHeight / 2;

        // Job is simple -- place all children.
        for (int i = 0, c = getChildCount(); i < c; i++) {
            View ch = getChildAt(i);
            if (ch.getVisibility() == View.GONE) {
                continue;
            }
            int chWidth = ch.getMeasuredWidth();
            int chHeight = ch.getMeasuredHeight();
            PipLayoutParams lp = (PipLayoutParams) ch.getLayoutParams();
            // Scales to at most half the container's width, then half its height, keeping the
            // aspect ratio with integer division: in a 1000x800 container an 800x600 child becomes
            // 500x375.
            if (lp.shrinkToFit) {
                if (chWidth > halfWidth) {
                    if (chWidth > 0) {
                        chHeight = chHeight * halfWidth / chWidth;
                        chWidth = halfWidth;
                    } else {
                        chWidth = chHeight = 0;
                    }
                }
                if (chHeight > halfHeight) {
                    if (chHeight > 0) {
                        chWidth = chWidth * halfHeight / chHeight;
                        chHeight = halfHeight;
                    } else {
                        chWidth = chHeight = 0;
                    }
                }
            }
            // Absolute children ignore corner and margins; this is how a dragged or snapping child
            // follows posX/posY.
            if (lp.absolute) {
                int x = lp.posX;
                int y = lp.posY;
                ch.layout(x, y, x + chWidth, y + chHeight);
                continue;
            }
            int x, y;
            if (lp.corner == 0 || lp.corner == 2) {
                x = getPaddingLeft() + lp.leftMargin;
            } else {
                x = myWidth - getPaddingRight() - chWidth - lp.rightMargin;
            }
            if (lp.corner == 0 || lp.corner == 1) {
                y = getPaddingTop() + lp.topMargin;
            } else {
                y = myHeight - getPaddingBottom() - chHeight - lp.bottomMargin;
            }
            ch.layout(x, y, x + chWidth, y + chHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container takes the spec size for EXACTLY and AT_MOST and 0 for UNSPECIFIED,
        // whatever its children's sizes; the children are measured against the same specs.
        int wSpecMode = android.view.View.MeasureSpec.getMode(
                widthMeasureSpec);
        int wSpecSize = (wSpecMode == android.view.View.MeasureSpec.EXACTLY ||
                wSpecMode == android.view.View.MeasureSpec.AT_MOST)
                ? android.view.View.MeasureSpec.getSize(widthMeasureSpec)
                : 0;

        int hSpecMode = android.view.View.MeasureSpec.getMode(
                heightMeasureSpec);
        int hSpecSize = (hSpecMode == android.view.View.MeasureSpec.EXACTLY ||
                hSpecMode == android.view.View.MeasureSpec.AT_MOST)
                ? android.view.View.MeasureSpec.getSize(heightMeasureSpec)
                : 0;

        for (int i = 0, c = getChildCount(); i < c; i++) {
            View ch = getChildAt(i);
            if (ch.getVisibility() == GONE) {
                continue;
            }
            measureChild(ch, widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(wSpecSize, hSpecSize);
    }

    /**
     * Cancelling a running animator also runs its end callback, which clears absolute on pipChild,
     * so a caller wanting free placement must set absolute again afterwards.
     */
    public void cancelSnap() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        pipChild = null;
    }

    /**
     * Moves the given child from its startX/startY to its corner over 400 ms with a fast-out,
     * slow-in curve; an animator left from an unfinished snap is reused with the new child.
     */
    public void snapChild(View ch) {
        pipChild = ch;
        if (animator == null) {
            animator = new ValueAnimator();
            animator.setFloatValues(0.0f, 1.0f);
            animator.setDuration(400);
            animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
            animator.addUpdateListener(this::applyFraction);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing absolute hands the child back to corner placement; animator and
                    // pipChild are dropped so the next snap starts fresh.
                    if (pipChild != null) {
                        if (pipChild.getLayoutParams() instanceof PipLayoutParams) {
                            PipLayoutParams lp =
                                    (PipLayoutParams) pipChild.getLayoutParams();
                            lp.absolute = false;
                            pipChild.setLayoutParams(lp);
                        }
                    }
                    animator = null;
                    pipChild = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        animator.start();
    }
}
