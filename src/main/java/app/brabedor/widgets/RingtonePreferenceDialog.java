/*
 * Shows a single-choice dialog of system sounds for a ringtone preference and stores the chosen
 * sound's URI when OK is pressed. onPrepareDialogBuilder reads the type and options from the
 * preference, builds the item list and the initial selection, and wires up clicks, buttons and
 * dismissal. Each click previews its sound and stops any earlier preview. Closing, dismissing or
 * pausing stops playback, and onDialogClosed writes the selection back through the preference's
 * change listener.
 */
package app.brabedor.widgets;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.List;


public class RingtonePreferenceDialog extends PreferenceDialogFragmentCompat
{
	/**
	 * Item ids are simply list positions, which stay fixed because the item array is built once
	 * and not changed.
	 */
	private static class RingtoneAdapter extends ArrayAdapter
	{
		RingtoneAdapter(Context ctx, int textViewRes, int tvId, Object[] data)
		{
			super(ctx, textViewRes, tvId, data);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}
	}
	private static final class RingtoneItem
	{
		Uri uri;
		String title;
		// 0 = ringtone from the list, 1 = default sound, 2 = silent
		int type;

		RingtoneItem(String t, Uri u, int tp)
		{
			title = t;
			uri = u;
			type = tp;
		}

		@Override
		public String toString()
		{
			return title;
		}
	}

	private Ringtone currentRingtone;
	private int selectedPosition = -1;
	private ListAdapter adapter;

	private RingtonePreference getRingtonePreference()
	{
		return (RingtonePreference) getPreference();
	}
	private void handleDismiss(DialogInterface dlg)
	{
		stopPlayback();
		onDismiss(dlg);
	}
	private void stopPlayback()
	{
		if(currentRingtone != null)
		{
			currentRingtone.stop();
			currentRingtone = null;
		}
	}
	private static Uri getUriFromCursor(Cursor cur)
	{
		// Builds a sound URI from the cursor's base URI in column 2 plus the row id in column 0,
		// which matches RingtoneManager's cursor layout.
		return ContentUris.withAppendedId(Uri.parse(cur.getString(2)), cur.getLong(0));
	}
	private RingtoneAdapter buildRingtoneAdapter(Context ctx, Uri cur, Uri dflt, int type, boolean showSilent)
	{
		RingtoneManager mgr = new RingtoneManager(requireContext());
		mgr.setType(type);
		Cursor cursor = mgr.getCursor();
		List<RingtoneItem> items = new ArrayList<>();
		// Rows are ordered as default entry, then silent entry, then the cursor's sounds;
		// selectedPosition tracks the row matching the current URI, or -1.
		selectedPosition = -1;
		if(dflt != null)
		{
			int titleId;
			switch(type)
			{
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.defaultNotificationSound;
				break;
			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.defaultAlarmSound;
				break;
			default:
				titleId = R.string.defaultRingtone;
				break;
			}
			items.add(new RingtoneItem(getString(titleId), dflt, 1));
			if(dflt.equals(cur))
				selectedPosition = 0;
		}
		if(showSilent)
			items.add(new RingtoneItem(getString(R.string.silentRingtone), null, 2));
		if(cursor.moveToFirst())
		{
			do
			{
				Uri cu = getUriFromCursor(cursor);
				if(cu.equals(cur))
					selectedPosition = items.size();
				items.add(new RingtoneItem(cursor.getString(1), cu, 0));
			} while(cursor.moveToNext());
		}
		// Fallbacks when no row matched: a default-type URI selects the default row, and otherwise
		// the silent row is chosen if shown; for example, with both extra rows shown and a URI
		// that is neither listed nor a default URI, the selection becomes 1, the silent row.
		if(selectedPosition < 0 && dflt != null)
		{
			if(RingtoneManager.getDefaultType(cur) != -1)
				selectedPosition = 0;
		}
		if(selectedPosition < 0 && showSilent)
			selectedPosition = dflt == null ? 0 : 1;
		TypedArray ta = ctx.obtainStyledAttributes(null, androidx.appcompat.R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
		// The AlertDialog styleable's singleChoiceItemLayout supplies the single-choice row layout, so rows
		// match the theme's radio list.
		int selectionModeId = ta.getResourceId(androidx.appcompat.R.styleable.AlertDialog_singleChoiceItemLayout, 0);
		ta.recycle();
		return new RingtoneAdapter(ctx, selectionModeId, android.R.id.text1, items.toArray());
	}
	private void onRingtoneClicked(DialogInterface dlg, int position)
	{
		final RingtoneItem ri = (RingtoneItem) adapter.getItem(position);
		stopPlayback();
		// The silent row has no URI, so there is nothing to preview.
		if(ri.type != 2)
		{
			currentRingtone = RingtoneManager.getRingtone(requireContext(), ri.uri);
			if(currentRingtone != null)
				currentRingtone.play();
		}
		// Only the position is kept here; the preference changes only when the dialog closes with
		// OK.
		selectedPosition = position;
	}

	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		final RingtonePreference pref = getRingtonePreference();
		final int type = pref.getRingtoneType();
		final boolean showDefault = pref.getShowDefault();
		final boolean showSilent = pref.getShowSilent();
		Uri defaultUri = showDefault ? RingtoneManager.getDefaultUri(type) : null;
		final RingtonePreferenceDialog self = this;
		// The adapter must be built first, because building it sets selectedPosition, which
		// becomes the initially checked row.
		adapter = buildRingtoneAdapter(requireContext(), pref.getRingtone(), defaultUri, type, showSilent);
		builder.setSingleChoiceItems(adapter, selectedPosition, (dlg, pos) -> self.onRingtoneClicked(dlg, pos))
		.setOnDismissListener(dlg -> self.handleDismiss(dlg))
		.setNegativeButton(android.R.string.cancel, this)
		.setPositiveButton(android.R.string.ok, this);
	}
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		stopPlayback();
		final RingtonePreference pref = getRingtonePreference();
		if(positiveResult && selectedPosition >= 0)
		{
			// The silent row yields a null URI, which is passed to the listener and stored like
			// any other choice.
			Uri uri = ((RingtoneItem) adapter.getItem(selectedPosition)).uri;
			if(pref.callChangeListener(uri))
				pref.setRingtone(uri);
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops a running preview when the fragment pauses, so the sound does not keep playing.
		stopPlayback();
	}
}
