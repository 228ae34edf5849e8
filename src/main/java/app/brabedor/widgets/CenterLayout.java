/*
 * Stacks every visible child centred in this view's bounds, with an option to size a child as a
 * fraction of the parent. onMeasure takes its own size straight from the incoming specs. It then
 * measures each non-GONE child, using either the parent's specs or an exact size of weight times
 * parent size. onLayout centres each measured child independently, so children overlap rather than
 * flow. The layout-params overrides give every child a WeightedLayoutParams, which onMeasure
 * relies on when it casts.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.brabedor.phone.StyleableIds;

public class CenterLayout extends ViewGroup
{
public interface LayoutListener
{
}

public CenterLayout(final Context context, final AttributeSet attrs)
{
    this(context, attrs, 0);
}

public CenterLayout(final Context context, final AttributeSet attrs, final int defStyleAttr)
{
    super(context, attrs, defStyleAttr);
}

public void setLayoutListener(final LayoutListener listener)
{
}

@Override
protected boolean checkLayoutParams(final LayoutParams p)
{
    // Returning false for any other params type makes the framework convert them through
    // generateLayoutParams(LayoutParams), so the cast in onMeasure holds.
    return p instanceof WeightedLayoutParams;
}

@Override
protected LayoutParams generateDefaultLayoutParams()
{
    return new WeightedLayoutParams();
}

@Override
public LayoutParams generateLayoutParams(final AttributeSet attrs)
{
    return new WeightedLayoutParams(getContext(), attrs);
}

@Override
protected LayoutParams generateLayoutParams(final LayoutParams p)
{
    return new WeightedLayoutParams(p);
}

@Override
protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
{
    final int w = getMeasuredWidth();
    final int h = getMeasuredHeight();
    for(int i = 0; i < getChildCount(); i++)
    {
        final View child = getChildAt(i);
        if( child.getVisibility() != View.GONE )
        {
            final int childW = child.getMeasuredWidth();
            final int childH = child.getMeasuredHeight();
            // Integer division puts the odd pixel on the right: w 101 and childW 50 give left 25,
            // right 75. A child wider than the parent gets a negative offset and overflows both
            // sides equally.
            final int childLeft = (w - childW) / 2;
            final int childTop = (h - childH) / 2;
            child.layout(childLeft, childTop, childLeft + childW, childTop + childH);
        }
    }
}

@Override
protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
{
    final int mw = MeasureSpec.getMode(widthMeasureSpec);
    final int mh = MeasureSpec.getMode(heightMeasureSpec);
    int w = 0;
    int h = 0;
    // An UNSPECIFIED spec leaves the size at 0, so this layout reports 0 in that dimension and
    // weighted children are measured at 0.
    if( mw == MeasureSpec.AT_MOST || mw == MeasureSpec.EXACTLY )
        w = MeasureSpec.getSize(widthMeasureSpec);
    if( mh == MeasureSpec.AT_MOST || mh == MeasureSpec.EXACTLY )
        h = MeasureSpec.getSize(heightMeasureSpec);
    for(int i = 0; i < getChildCount(); i++)
    {
        final View childView = getChildAt(i);
        if( childView.getVisibility() != View.GONE )
        {
            final WeightedLayoutParams params = (WeightedLayoutParams)childView.getLayoutParams();
            int widthSpec = widthMeasureSpec;
            int heightSpec = heightMeasureSpec;
            // A width weight of 0.25 with w 800 gives an exact spec of 200. A negative weight
            // passes the parent's own spec through unchanged.
            if( params.widthWeight >= 0 )
                widthSpec = MeasureSpec.makeMeasureSpec((int) (w * params.widthWeight), MeasureSpec.EXACTLY);
            if( params.heightWeight >= 0 )
                heightSpec = MeasureSpec.makeMeasureSpec((int) (h * params.heightWeight), MeasureSpec.EXACTLY);
            measureChild(childView, widthSpec, heightSpec);
        }
    }
    // The reported size ignores the children and is just the spec size, or 0 as above.
    setMeasuredDimension(w, h);
}

public static class WeightedLayoutParams extends LayoutParams {
    /**
     * -1 marks a dimension with no weight; onMeasure checks for values of 0 or more.
     */
    float widthWeight = -1;
    float heightWeight = -1;

    WeightedLayoutParams()
    {
        this(MATCH_PARENT, MATCH_PARENT);
    }

    WeightedLayoutParams(final int w, final int h)
    {
        super(w, h);
    }

    WeightedLayoutParams(final Context c, final AttributeSet attrs)
    {
        super(c, attrs);
        final TypedArray a = c.obtainStyledAttributes(attrs, StyleableIds.CenterLayout_Layout);
        // weights are given in thousandths of the parent size; negative means no weight
        final int wp = a.getInteger(1, -1);
        // For example, 250 becomes 0.25. Index 1 of the styleable array feeds the width and index
        // 0 the height.
        widthWeight = wp >= 0 ? (wp / 1000.0f) : -1;
        final int hp = a.getInteger(0, -1);
        heightWeight = hp >= 0 ? (hp / 1000.0f) : -1;
        // MATCH_PARENT makes measureChild turn the exact weighted spec into an exact child size;
        // WRAP_CONTENT would only cap the child at it.
        if( widthWeight >= 0 )
            width = MATCH_PARENT;
        if( heightWeight >= 0 )
            height = MATCH_PARENT;
        a.recycle();
    }

    WeightedLayoutParams(final LayoutParams source)
    {
        super(source);
        // Only a WeightedLayoutParams source carries weights over; any other source leaves both at
        // -1.
        if( source instanceof WeightedLayoutParams)
        {
            final WeightedLayoutParams src = (WeightedLayoutParams) source;
            widthWeight = src.widthWeight;
            heightWeight = src.heightWeight;
        }
    }
}

}
