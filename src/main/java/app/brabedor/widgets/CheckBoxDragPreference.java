/*
 * A checkbox preference that can sit in a drag-reorderable list. The DragReorderController set
 * through attach() binds each row. A click anywhere on the row flips the checked state. getLabel
 * prefixes the key with + when checked and - when not, so key "abc" unchecked gives "-abc".
 */
package app.brabedor.widgets;

import android.content.Context;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class CheckBoxDragPreference extends CheckBoxPreference implements DragReorderController.Reorderable
{
private DragReorderController listener;

public CheckBoxDragPreference(final Context context)
{
    super(context);
}

@Override
public String getKey()
{
    return super.getKey();
}

@Override
public String getLabel()
{
    return (isChecked() ? "+" : "-") + super.getKey();
}

@Override
public void onBindViewHolder(final PreferenceViewHolder holder)
{
    super.onBindViewHolder(holder);
    // The controller is null until attach() is called, and then row binding is skipped.
    if( listener != null )
        listener.bindItem(holder, this);
    // The row's click listener is replaced on every bind, so the whole row toggles the box.
    holder.itemView.setOnClickListener(view -> toggleChecked(view));
}

@Override
public void attach(final DragReorderController listener)
{
    this.listener = listener;
}

private void toggleChecked(final View view)
{
    final boolean newValue = !isChecked();
    setChecked(newValue);
}

@Override
public void setOrder(final int position)
{
    super.setOrder(position);
}

}
