/*
 * Lets the user review, add, edit, delete and switch on or off the SIP accounts held by the
 * application's AccountManager. Work happens on a copy: accountEntries wraps each manager account
 * in an AccountEntry, and only saveChanges writes that list back into the manager. Editing and
 * adding start another activity for a result (request codes 1024 and 1025), and onActivityResult
 * replaces or appends an entry. Every entry carries an id from the nextEntryId counter, so toggle
 * listeners can find their row after rows move. The list, the counter and the modified flag
 * survive activity recreation through the instance state Bundle.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.brabedor.phone.AccountManager.SIPAccount;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sipnetic.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public final class PrefsActivityAccountList extends PrefsActivityBase
{
    /**
     * Sets the inherited layout and menu resource fields; a constructor runs before onCreate, so
     * they are in place by then.
     */
    public PrefsActivityAccountList()
    {
        layoutId = R.layout.account_list;
        menuId = R.menu.account_list_actions;
    }

    private AccountManager accountManager;
    /**
     * Raw list of AccountEntry objects. The adapter is built on this same list object, so any
     * change must be followed by notifyDataSetChanged to show on screen.
     */
    private ArrayList accountEntries;
    private AccountAdapter adapter;
    /**
     * Pre-incremented before each use, so ids start at 1. For example, three loaded accounts get
     * ids 1, 2 and 3, and the next added account gets 4. Ids are not reused after a delete.
     */
    private long nextEntryId = 0;

    /**
     * Serializable so the whole entry list can be stored in the instance state Bundle.
     */
    static class AccountEntry implements java.io.Serializable
    {
        SIPAccount account;
        // Stable id used to find the entry again after the list has changed
        long entryId;
    }

    @Override
    protected Serializable saveChanges()
    {
        AccountEntry entry;
        int accountCount = accountEntries.size();
        accountManager.accounts = new SIPAccount[accountCount];
        for (int i=0; i<accountCount; i++)
        {
            entry = (AccountEntry)accountEntries.get(i);
            accountManager.accounts[i] = entry.account;
        }
        accountManager.reload();
        Settings.f8d65();
        return null;
    }

    @Override
    protected void persistState()
    {
        accountManager.loadSettingsAccounts();
    }

    @Override
    protected boolean validateState(ValidationResult validation)
    {
        // validateAccounts returns 0 when the list is acceptable, 1 for an empty list and 3 for a
        // repeated account name. For example, two enabled accounts named the same give 3, which is
        // shown as msgDuplicateAccounts. Any code without its own case gets the generic bad-data
        // message.
        int result = validateAccounts();
        if (result == 0)
            return true;
        switch (result)
        {
            case 2:
                validation.messageId = R.string.msgAllAccountsDisabled;
                break;

            case 1:
                validation.messageId = R.string.msgNeedAccount;
                break;

            case 3:
                validation.messageId = R.string.msgDuplicateAccounts;
                break;

            default:
                validation.messageId = R.string.msgSettingsBadData;
                break;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        accountManager = ((PhoneApplication)getApplication()).accountManager;
        // Without a manager there is nothing to list. The return stops onCreate here, because the
        // lines below read accountManager.accounts.
        if (accountManager == null)
        {
            finish();
            return;
        }
        // After recreation the list comes back from the saved state, so unsaved edits survive;
        // nextEntryId is restored with it.
        if (savedInstanceState != null)
        {
            modified = savedInstanceState.getBoolean("modified");
            nextEntryId = savedInstanceState.getLong("nextEntryId");
            //noinspection unchecked
            accountEntries = (ArrayList)savedInstanceState.getSerializable("accountList");
        }
        else
        {
            // First start: wraps each manager account in order and gives it the next id.
            accountEntries = new ArrayList();
            for (int i = 0; i < accountManager.accounts.length; i++)
            {
                AccountEntry entry = new AccountEntry();
                entry.account = accountManager.accounts[i];
                entry.entryId = ++nextEntryId;
                accountEntries.add(entry);
            }
        }

        // The adapter is handed the same list object that the rest of the class changes.
        adapter = new AccountAdapter(getApplicationContext(),R.layout.account_list_item,accountEntries);
        ListView listView = (ListView)findViewById(R.id.accountList);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        // A tap opens the edit screen for that row. A long press opens a popup menu anchored on
        // the row.
        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnItemLongClickListener(this::onItemLongClick);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar is optional in the layout, so the action bar is only set up when it is
        // found.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.prefAccountList);
        }

        FloatingActionButton butAdd = (FloatingActionButton)findViewById(R.id.butAddAccount);
        butAdd.setOnClickListener(this::onAddButtonClick);
    }

    private void onAddButtonClick(View v)
    {
        addAccount();
    }

    private void addAccount()
    {
        commitPending();
        launchAddAccount(this);
    }

    private void onItemClick(AdapterView listView,View view,int position,long id)
    {
        editAccount(position);
    }

    private boolean onItemLongClick(AdapterView listView,View view,int position,long id)
    {
        showItemMenu(position,view);
        return true;
    }

    private void showItemMenu(int position,View anchorView)
    {
        PopupMenu menu = new PopupMenu(this,anchorView);
        menu.getMenuInflater().inflate(R.menu.account_list,menu.getMenu());
        // The lambda captures the position at the time the menu is shown.
        menu.setOnMenuItemClickListener((MenuItem item)
                -> onPopupItemSelected(position,item));
        menu.show();
    }

    private boolean onPopupItemSelected(int position,MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_edit_account)
            editAccount(position);
        else
            if (id == R.id.action_delete_account)
                confirmDelete(position);
        // Returns true for every item, so the click counts as handled even when the id matches
        // neither action.
        return true;
    }

    private void editAccount(int position)
    {
        if (position < 0)
            return;
        commitPending();
        AccountEntry entry;
        // Opens the account form with a copy of the entry's account and its row position as
        // "index". The result comes back under request code 1024, and onActivityResult reads
        // "index" to find the row to replace.
        Intent intent = new Intent(getApplicationContext(),PrefsActivitySimple.class);
        intent.putExtra("layoutId",R.layout.prefs_account);
        intent.putExtra("title",getString(R.string.prefAccount));
        entry = (AccountEntry)accountEntries.get(position);
        intent.putExtra("object",entry.account);
        intent.putExtra("index",position);
        startActivityForResult(intent,1024);
    }

    private void confirmDelete(int position)
    {
        if (position < 0)
            return;
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder
            .setMessage(R.string.msgConfirmDeleteAccount)
            .setTitle(R.string.titleConfirm)
            .setPositiveButton(R.string.btnOk,(DialogInterface dlg,int res) ->
                {
                    removeEntry(position,dlg,res);
                })
            .setNegativeButton(R.string.btnCancel, null)
            .show();
    }

    private void removeEntry(int position,DialogInterface dlg,int res)
    {
        // Rows after this one shift down by one. This is why toggle listeners look rows up by
        // entryId and not by a stored position.
        accountEntries.remove(position);
        adapter.notifyDataSetChanged();
        refreshViews();
    }

    /**
     * Static so other activities can start the add flow. The result always uses request code 1025,
     * whichever screen is chosen. When feature bit 0x400000 is set (the same bit that checks the
     * wizard menu item), OnboardingActivity runs with action "add_account". Otherwise a blank
     * account from AccountManager.e0ac6 goes straight to the account form.
     */
    public static void launchAddAccount(Activity activity)
    {
        Intent intent;
        SIPAccount account;
        PhoneApplication application = (PhoneApplication)activity.getApplication();
        if ((application.getFeatureFlags() & 0x400000) != 0)
        {
            intent = new Intent(activity.getApplicationContext(),OnboardingActivity.class);
            intent.setAction("add_account");
        }
        else
        {
            account = AccountManager.e0ac6();
            intent = new Intent(activity.getApplicationContext(),PrefsActivitySimple.class);
            intent.putExtra("layoutId",R.layout.prefs_account);
            intent.putExtra("title",activity.getString(R.string.prefAccountNew));
            // Starts the form marked modified; PrefsActivitySimple calls refreshViews when it sees
            // this flag at launch.
            intent.putExtra("modified",true);
            intent.putExtra("object",account);
        }
        activity.startActivityForResult(intent,1025);
    }

    /**
     * Builds a new array one slot longer and puts the account last, then calls reload and
     * Settings.f8d65. A null array counts as empty: null gives a length of 0, so the new array
     * holds just the one account.
     */
    public static void appendAccount(AccountManager manager,SIPAccount account)
    {
        SIPAccount[] accounts = manager.accounts;
        int length;
        if (accounts != null)
            length = accounts.length;
        else
            length = 0;
        SIPAccount[] newAccounts = new SIPAccount[length + 1];
        if (accounts != null)
            System.arraycopy(accounts,0,newAccounts,0,length);
        newAccounts[length] = account;
        manager.accounts = newAccounts;
        manager.reload();
        Settings.f8d65();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // A cancelled result, or one without data or without an "object" extra, leaves the list as
        // it was.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            AccountEntry entry;
            Serializable object = data.getSerializableExtra("object");
            if (object == null)
                return;
            if (requestCode == 1024)
            {
                // An "index" that is missing (-1) or past the end of the list drops the result,
                // and no refresh happens.
                int index = data.getIntExtra("index",-1);
                if (index >= 0 && index < accountEntries.size())
                {
                    entry = new AccountEntry();
                    entry.account = (SIPAccount)object;
                    // The replacement keeps the old entryId, so the row's toggle listener still
                    // finds it.
                    entry.entryId = ((AccountEntry)accountEntries.get(index)).entryId;
                    accountEntries.set(index,entry);
                }
                else
                    return;
            }
            else
                if (requestCode == 1025)
                {
                    entry = new AccountEntry();
                    entry.account = (SIPAccount)object;
                    // A new account gets a fresh id from the counter and goes to the end of the
                    // list.
                    entry.entryId = ++nextEntryId;
                    accountEntries.add(entry);
                }
                else
                    return;
            // Reached only after an entry was replaced or added.
            adapter.notifyDataSetChanged();
            refreshViews();
        }
    }

    /**
     * Linear search by id. It returns -1 when no entry has that id, and setEntryEnabled ignores
     * -1.
     */
    private int findEntryPosition(long entryId)
    {
        for (int i=0; i<accountEntries.size(); i++)
        {
            if (((AccountEntry)accountEntries.get(i)).entryId == entryId)
                return i;
        }
        return -1;
    }

    private void setEntryEnabled(int position,boolean enabled)
    {
        // A position of -1 from a failed lookup is ignored here.
        if (position < 0)
            return;
        AccountEntry entry = (AccountEntry)accountEntries.get(position);
        entry.account.enabled = enabled;
        accountEntries.set(position,entry);
        refreshViews();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.action_switch_account_wizard);
        PhoneApplication application = (PhoneApplication)getApplication();
        // The checked state follows feature bit 0x400000 each time the menu is prepared.
        menuItem.setChecked((application.getFeatureFlags() & 0x400000) != 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean toggleAccountWizard(MenuItem menuItem)
    {
        // Returns false for any other menu item.
        if (menuItem.getItemId() != R.id.action_switch_account_wizard)
            return false;
        // The new value is the opposite of the checked state, which onPrepareOptionsMenu set from
        // the feature bit.
        boolean enabling = !menuItem.isChecked();
        PhoneApplication application = (PhoneApplication)getApplication();
        application.setAccountWizardEnabled(enabling);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the three values that onCreate reads back when the activity is recreated.
        savedInstanceState.putBoolean("modified",modified);
        savedInstanceState.putSerializable("accountList",accountEntries);
        savedInstanceState.putLong("nextEntryId",nextEntryId);
    }

    private class AccountAdapter extends ArrayAdapter
    {
        AccountAdapter(Context context,int layoutId,ArrayList accountEntries)
        {
            super(context,layoutId,accountEntries);
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            // A recycled row view is reused when one is given. Otherwise a new one is inflated.
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.account_list_item,null);
            }
            SIPAccount account = ((AccountEntry)accountEntries.get(position)).account;
            long entryId = ((AccountEntry)accountEntries.get(position)).entryId;
            TextView theName = (TextView)view.findViewById(R.id.accountName);
            theName.setText(account.getNonEmptyDisplayName());
            TextView theDesc = (TextView)view.findViewById(R.id.accountDesc);
            theDesc.setText(account.getAccountName());
            CompoundButton btnToggle = (CompoundButton)view.findViewById(R.id.btnToggle);
            // The listener is cleared first, so setChecked on a recycled view does not run the
            // listener left from the row it showed before.
            btnToggle.setOnCheckedChangeListener(null);
            btnToggle.setChecked(account.enabled);
            // The lambda captures entryId and not position, so a tap still updates the right entry
            // after deletes have shifted the rows.
            btnToggle.setOnCheckedChangeListener((CompoundButton buttonView,boolean isChecked)
                -> onToggleChanged(entryId,buttonView,isChecked));
            return view;
        }

        private void onToggleChanged(long entryId,CompoundButton buttonView,boolean isChecked)
        {
            int position = findEntryPosition(entryId);
            setEntryEnabled(position,isChecked);
        }
    }

    /**
     * Returns 1 for an empty list and 3 when two enabled accounts share a getAccountName value.
     * HashSet.add returns false for a name already in the set, and disabled accounts are never
     * added, so they never count as duplicates. For example, enabled "a", disabled "a" and enabled
     * "b" give 0, while two enabled "a" give 3.
     */
    private int validateAccounts()
    {
        if (accountEntries.isEmpty())
            return 1;
        HashSet disabledAccountNames = new HashSet();
        for (int i=0; i<accountEntries.size(); i++)
        {
            SIPAccount account = ((AccountEntry)accountEntries.get(i)).account;
            if (account.enabled && !disabledAccountNames.add(account.getAccountName()))
                return 3;
        }
        return 0;
    }
}
