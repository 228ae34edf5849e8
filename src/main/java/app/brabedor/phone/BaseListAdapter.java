package app.brabedor.phone;

import android.content.res.Resources;

import androidx.recyclerview.widget.RecyclerView;

import com.sipnetic.app.R;

import me.zhanghai.android.fastscroll.FastScroller;

/**
 * Base of the app's lists (contacts, history, conversations): one row at a time may be selected,
 * that is expanded to show its actions, and row heights are known per position (a row height, or
 * the measured height of the expanded row) for code that has to reason about scroll distances.
 * A list calls init() with the fast scroller built for it, then onAttached() once the adapter is
 * set on the RecyclerView.
 */
abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** The selected (expanded) row, or -1. */
    int selectedPosition = -1;
    /** Height of a collapsed row. */
    int itemHeight;
    /** The list's fast scroller. */
    FastScroller config;
    private int expandedHeight;

    void init(Resources res, FastScroller scroller) {
        // This is the collapsed row height in pixels, read from listItemSmallHeight.
        itemHeight = res.getDimensionPixelSize(R.dimen.listItemSmallHeight);
        config = scroller;
    }

    /** Starts the list over: no row is selected and every row is bound again. */
    void onAttached() {
        selectedPosition = -1;
        // The height is cleared so that a measurement of an earlier row is not reported for the
        // next selected one.
        expandedHeight = 0;
        notifyDataSetChanged();
    }

    int getExpandedPosition() {
        return selectedPosition;
    }

    /** Records the measured height of the selected row once its expansion has finished. */
    void setExpandedHeight(int height) {
        expandedHeight = height;
    }

    public int getItemHeight(int position) {
        // Until a positive height is recorded, the selected row reports the collapsed height. For
        // example, with itemHeight 72 and expandedHeight 200, only the selected position returns
        // 200.
        if (position == selectedPosition && expandedHeight > 0)
            return expandedHeight;
        return itemHeight;
    }

    /** Whether rows of this list may be dragged to another place. */
    public boolean isDraggable() {
        return false;
    }

    public boolean isItemDraggable(int position) {
        // Subclasses may decide per row; by default every row follows isDraggable().
        return isDraggable();
    }
}
