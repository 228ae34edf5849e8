/*
 * Keeps a spinner of SIP accounts in step with the AccountManager held by the application.
 * refreshItems rebuilds the entry list from accountInfos and accounts, selectActiveAccount moves
 * the selection to the manager's selected id, and a user pick calls into the manager and then
 * re-syncs from it. The selected position and the status text and icon that loadStatus reads are
 * state shared with the adapter, so each change to them is followed by notifyDataSetChanged.
 * updateVisibility switches between the spinner and the add-account view depending on whether any
 * entry exists.
 */
package app.brabedor.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.sipnetic.app.R;

import java.util.ArrayList;

/**
 * The account picker in the drawer header. It lists the accounts of the AccountManager, shows
 * the selected one with its status, and makes the picked one the active account. A last
 * "Manage accounts" item, and the separate add-account view shown while there is no account,
 * call the ConfigListener.
 */
public class AccountSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener
{
	/**
	 * Receives both the pick of the last list item and a click on the add-account view; nothing
	 * happens while no listener is set.
	 */
	public interface ConfigListener
	{
		void onConfigClicked();
	}

	/** One account of the list. */
	private static final class Entry
	{
		int id;
		String name;
		String address;
	}

	private final ArrayList<Entry> entries = new ArrayList<>();
	private final AccountAdapter adapter = new AccountAdapter();
	private ConfigListener configListener;
	private View addAccountView;
	private boolean showAddAccountItem = true;
	/**
	 * Index into entries of the account drawn with its status, -1 while none; every refreshItems
	 * resets it, so a reload needs selectActiveAccount afterwards to show a selection again.
	 */
	private int selectedPosition = -1;
	private String statusText;
	private Bitmap statusIcon;

	public AccountSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAdapter(adapter);
		setOnItemSelectedListener(this);
		// In the layout editor the adapter and listener are set but no accounts are read, since
		// getAccountManager casts the application context to PhoneApplication.
		if(!isInEditMode())
		{
			refreshItems();
			selectActiveAccount();
		}
	}

	private AccountManager getAccountManager()
	{
		// May be null before loadAccounts has run, which is why every caller checks it.
		return ((PhoneApplication)getContext().getApplicationContext()).accountManager;
	}

	public void setConfigListener(ConfigListener listener)
	{
		configListener = listener;
	}

	/** The view shown instead of the list while there is no account; a click on it configures. */
	public void setAddAccountView(View view)
	{
		addAccountView = view;
		if(view != null)
			view.setOnClickListener(v -> onConfigClicked());
		updateVisibility();
	}

	/** Whether the "Manage accounts" item and the add-account view are offered. */
	public void setShowAddAccountItem(boolean show)
	{
		// Unchanged values return early, so no redraw or visibility pass runs.
		if(showAddAccountItem == show)
			return;
		showAddAccountItem = show;
		adapter.notifyDataSetChanged();
		updateVisibility();
	}

	/** Reloads the list from the AccountManager. */
	public void refreshItems()
	{
		entries.clear();
		AccountManager am = getAccountManager();
		if(am != null && am.accountInfos != null && am.accounts != null)
		{
			for(AccountManager.SIPAccountInfo ai : am.accountInfos)
			{
				// Null infos and infos whose settingsIndex falls outside accounts are dropped, so
				// entry positions need not match accountInfos indices; findPosition maps ids back
				// to positions.
				if(ai == null || ai.settingsIndex < 0 || ai.settingsIndex >= am.accounts.length)
					continue;
				AccountManager.SIPAccount account = am.accounts[ai.settingsIndex];
				Entry e = new Entry();
				e.id = ai.id;
				e.name = account.getNonEmptyDisplayName();
				e.address = account.getAccountName();
				entries.add(e);
			}
		}
		// Positions may have shifted, so the old selection is cleared; loadStatus then sees -1 and
		// blanks the status.
		selectedPosition = -1;
		loadStatus();
		adapter.notifyDataSetChanged();
		updateVisibility();
	}

	/** Selects the AccountManager's selected account in the list. */
	public void selectActiveAccount()
	{
		AccountManager am = getAccountManager();
		if(am == null)
			return;
		int position = findPosition(am.getSelectedId());
		// An id that is not in the list leaves the selection and the status as they were.
		if(position == -1)
			return;
		selectedPosition = position;
		loadStatus();
		adapter.notifyDataSetChanged();
		// The guard keeps a call that comes from onItemSelected from setting the position the
		// spinner already shows.
		if(getSelectedItemPosition() != position)
			setSelection(position, false);
	}

	/** The status of the account at index changed: redraws it. */
	public void refreshAccountStatus(int index)
	{
		if(index < 0 || index >= entries.size())
			return;
		// Only the selected entry shows a status, so only its status is read again; the other rows
		// show their address and just need a redraw.
		if(index == selectedPosition)
			loadStatus();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if(position >= entries.size())
		{
			// The "Manage accounts" item is an action, not a choice: the account stays selected.
			if(selectedPosition != -1)
				setSelection(selectedPosition, false);
			onConfigClicked();
			return;
		}
		// Picking the account that is already selected does nothing, which also absorbs a
		// selection event for the position just set.
		if(position == selectedPosition)
			return;
		AccountManager am = getAccountManager();
		if(am == null)
			return;
		// The manager changes first and selectActiveAccount then reads its selected id back, so if
		// selectAccount keeps the old id, the list returns to the old account.
		am.selectAccount(entries.get(position).id);
		selectActiveAccount();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	private void onConfigClicked()
	{
		if(configListener != null)
			configListener.onConfigClicked();
	}

	private int findPosition(int accountId)
	{
		for(int i = 0; i < entries.size(); i++)
			if(entries.get(i).id == accountId)
				return i;
		return -1;
	}

	/** Reads the status of the selected account. */
	private void loadStatus()
	{
		statusText = null;
		statusIcon = null;
		AccountManager am = getAccountManager();
		if(am == null || selectedPosition == -1)
			return;
		AccountManager.StatusInfo info = new AccountManager.StatusInfo();
		// fillStatusInfo takes no account, so the text and icon are whatever the manager reports;
		// bind draws them only on the selected entry.
		am.fillStatusInfo(info);
		statusText = info.statusText;
		PhoneApplication.LargeIconStyle style = PhoneApplication.getStatusIcon(info.level, info.online);
		// A null style (level 0 or below, or 7) leaves no icon, and bind then hides the icon view.
		if(style != null)
			statusIcon = ((PhoneApplication)getContext().getApplicationContext()).createStatusIcon(getContext(), style);
	}

	private void updateVisibility()
	{
		boolean empty = entries.isEmpty();
		setVisibility(empty ? View.GONE : View.VISIBLE);
		if(addAccountView != null)
			addAccountView.setVisibility(empty && showAddAccountItem ? View.VISIBLE : View.GONE);
	}

	private final class AccountAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// With no entries there is no manage item either, so the spinner is empty while it is
			// hidden. Example: 3 accounts with the item shown give a count of 4.
			if(entries.isEmpty())
				return 0;
			return entries.size() + (showAddAccountItem ? 1 : 0);
		}

		@Override
		public Object getItem(int position)
		{
			// Positions past the entries are the manage item, which has no Entry and an id of -1.
			return position < entries.size() ? entries.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position < entries.size() ? entries.get(position).id : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return bind(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return bind(position, convertView, parent);
		}

		private View bind(int position, View view, ViewGroup parent)
		{
			if(view == null)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_spinner_item, parent, false);
			ImageView icon = view.findViewById(R.id.accountStatusIcon);
			TextView name = view.findViewById(R.id.accountName);
			TextView detail = view.findViewById(R.id.accountStatus);
			if(position >= entries.size())
			{
				name.setText(R.string.accountSpinnerManage);
				detail.setVisibility(View.GONE);
				icon.setVisibility(View.GONE);
				return view;
			}
			Entry e = entries.get(position);
			boolean selected = position == selectedPosition;
			name.setText(e.name);
			// The selected account shows its status, the others their address.
			String text = selected && statusText != null ? statusText : e.address;
			detail.setText(text);
			// A null or empty address hides the line instead of leaving a blank gap.
			detail.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
			if(selected && statusIcon != null)
			{
				icon.setImageBitmap(statusIcon);
				icon.setVisibility(View.VISIBLE);
			}
			else
				icon.setVisibility(View.GONE);
			return view;
		}
	}
}
