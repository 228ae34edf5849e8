/*
 * A plain RecyclerView subclass; its two-argument constructor passes a zero default style to the
 * three-argument one.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

class RecyclerViewEx extends RecyclerView
{
    public RecyclerViewEx(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
