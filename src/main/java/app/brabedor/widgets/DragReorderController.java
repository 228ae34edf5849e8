/*
 * Lets users reorder preference rows by dragging them. It keeps an ordered list of reorderable
 * items and pushes each item's new order value back to it. bindItem tags each row view with its
 * preference and wires long-click, grab-handle touch and drag listeners. Either gesture calls
 * startDrag, which records the dragged key, and each row's drag listener turns a drop into a
 * moveItem call that reorders the list and notifies the listener. nextPosition is a counter shared
 * by addItem and moveItem, and it only grows.
 */
package app.brabedor.widgets;

import android.graphics.Point;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.sipnetic.app.R;

import java.util.ArrayList;

public class DragReorderController  {

    public interface Reorderable {
        String getKey();
        String getLabel();
        void attach(DragReorderController controller);
        void setOrder(int index);
    }

    public interface ReorderListener {
        void onMoved(int idx1, int idx2);
        void onAdded(Preference preference);
        void onRemoved(Preference preference);
    }

    /**
     * Items are held in display order; the indices here are the ones indexOfKey returns and
     * onMoved reports.
     */
    private final ArrayList items = new ArrayList();
    private ReorderListener listener;
    private int nextPosition = -1;
    private String draggingKey;
    private final View.OnLongClickListener longClickListener;
    private final View.OnTouchListener touchListener;
    private final View.OnDragListener dragListener;

    public DragReorderController() {
        longClickListener = v -> onItemLongClick(v);
        touchListener = (v, event) -> onItemTouch(v, event);
        dragListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Drag events that arrive before any drag has been started here are ignored.
                if (draggingKey==null) return false;
                Object[] item_view = findTaggedParent(v);
                if (item_view==null) return false;
                final Preference target = (Preference)item_view[0];
                if (event.getAction()==DragEvent.ACTION_DRAG_STARTED) {
                    // Returning true registers the row for later events of this drag; the dragged
                    // row itself declines, so it never receives the drop.
                    return !draggingKey.equals(target.getKey());
                }
                if (event.getAction()==DragEvent.ACTION_DROP) {
                    final int from = indexOfKey(draggingKey);
                    if (from==-1) return false;
                    final int to = indexOfKey(target.getKey());
                    if (from==to) return false;
                    // Removing the item first shifts later indices down by one. Take five items,
                    // moving index 1 onto the upper half of index 4: to2 is 3, which lands it just
                    // before the target. A drop on the lower half makes to2 4, which places it
                    // after the target.
                    int to2 = from<to ? to-1 : to;
                    // dropping on the lower half of an item places it after that item
                    if (event.getY() > v.getHeight()/2)
                        to2++;
                    // A drop that would put the item back where it started is declined.
                    if (from==to2) return false;
                    moveItem(from, to2);
                    return true;
                }
                return false;
            }
        };
    }

    private boolean onItemLongClick(View v) {
        startDrag(v, null);
        return true;
    }

    // walks up the view hierarchy to the view tagged with its reorderable item
    private static Object[] findTaggedParent(View v) {
        while (v!=null) {
            Object tag = v.getTag();
            // Slot 0 of the result holds the tag and slot 1 holds the tagged view.
            if (tag instanceof Reorderable)
                return new Object[] {tag, v};
            final ViewParent vp = v.getParent();
            if (!(vp instanceof View))
                break;
            v = (View)vp;
        }
        return null;
    }

    private boolean onItemTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // A touch down on the grab handle starts the drag at once, without a long press. Returning
        // false leaves the event to other handlers.
        if (action==MotionEvent.ACTION_DOWN)
            startDrag(v, event);
        return false;
    }

    private void startDrag(View grabber, MotionEvent event) {
        Object[] item_view = findTaggedParent(grabber);
        if (item_view==null)
            return;
        final Reorderable item = (Reorderable) item_view[0];
        draggingKey = item.getKey();
        final View view = (View)item_view[1];
        android.content.ClipData data = android.content.ClipData.newPlainText(null, draggingKey);
        final View.DragShadowBuilder shadowBuilder;
        // With a touch event, the shadow is anchored at that event's coordinates rather than at
        // the view's center.
        if (event!=null)
            shadowBuilder = new View.DragShadowBuilder(view) {
                @Override
                public void onProvideShadowMetrics (Point outShadowSize,
                                                    Point outShadowTouchPoint) {
                    outShadowSize.set(view.getWidth(), view.getHeight());
                    outShadowTouchPoint.set((int)event.getX(), (int)event.getY());
                }
            };
        else
            shadowBuilder = new View.DragShadowBuilder(view);
        // The ClipData carries the key as plain text, and the row view is passed as the local
        // state.
        view.startDrag(data, shadowBuilder, view, 0);
    }

    /**
     * Example: with items a,b,c,d holding orders 0..3 and nextPosition 3, moveItem(3,1) removes d
     * and shifts b and c right to give a,d,b,c. It then renumbers from the end with 4,3,2, so c=4,
     * b=3, d=2, and a keeps 0. The order values stay ascending.
     */
    private void moveItem(int from, int to) {
        Reorderable item = (Reorderable)items.remove(from);
        if (to>=items.size()) {
            items.add(item);
            // Moving to the end needs only the next counter value, which is larger than all the
            // others.
            item.setOrder(++nextPosition);
        } else {
            Reorderable[] oitems = new Reorderable[items.size()+1];
            items.toArray(oitems);
            for (int idx=oitems.length-1; idx>to; idx--)
                oitems[idx] = oitems[idx-1];
            oitems[to] = item;
            // renumber the items from the end down to the insertion point
            int pos = ++nextPosition;
            for (int idx=oitems.length-1; idx>=to; idx--)
                oitems[idx].setOrder(pos--);
            items.clear();
            for (int idx=0; idx<oitems.length; idx++)
                items.add(oitems[idx]);
        }
        // The listener receives the starting index and the final index.
        if (listener!=null)
            listener.onMoved(from, to);
    }

    public void bindItem(PreferenceViewHolder viewHolder, Preference preference) {
        View v = viewHolder.itemView;
        v.setTag(preference);
        v.setOnDragListener(dragListener);
        v.setOnLongClickListener(longClickListener);
        View grabber = v.findViewById(R.id.grabImage);
        if (grabber!=null)
            grabber.setOnTouchListener(touchListener);
    }

    public int indexOfKey(String key) {
        for (int idx=0; idx<items.size(); idx++)
            if (((Reorderable)items.get(idx)).getKey().equals(key))
                return idx;
        return -1;
    }

    public ReorderListener getListener() {
        return listener;
    }

    public void setListener(ReorderListener listener) {
        this.listener = listener;
    }

    public String[] getKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        // Collects each item's getLabel result in list order.
        for (Reorderable i : (ArrayList<Reorderable>)items)
            keys.add(i.getLabel());
        String[] _keys = new String[keys.size()];
        keys.toArray(_keys);
        return _keys;
    }

    public String joinKeys() {
        StringBuilder b = new StringBuilder();
        for (Reorderable i : (ArrayList<Reorderable>)items)
            b.append(i.getLabel());
        return b.toString();
    }

    public void removeByKey(String key) {
        int idx = indexOfKey(key);
        if (idx<0) return;
        // Items must be Preference instances attached to a parent group. The row is removed from
        // that group before it leaves the list.
        Preference i = (Preference)items.get(idx);
        i.getParent().removePreference(i);
        items.remove(idx);
        if (listener!=null)
            listener.onRemoved(i);
    }

    public void addItem(Reorderable item, PreferenceCategory category) {
        item.attach(this);
        item.setOrder(++nextPosition);
        items.add(item);
        // The item must also be a Preference subclass, or this cast fails after the item has
        // already been added to the list.
        category.addPreference((Preference)item);
    }

}
