/*
 * Lists the remote DSA keys returned by MessagingManager.f16f4() and lets the user view, remove,
 * or trust or untrust a key. It runs only when PhoneApplication.e0826() returns 2 and otherwise
 * closes at once. Tapping a row stores the key in selectedKey and opens a popup menu. "Show" acts
 * at once, while remove and trust go through a Yes/No dialog whose Yes handler works on
 * selectedKey. Bit 1 of a key's flags marks it trusted and sets its title color, its menu label
 * and what the toggle does.
 */
package app.brabedor.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class RemoteKeysActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    private KeyListAdapter adapter;
    private PhoneApplication.DSAKeyInfo selectedKey;
    private DateFormat dateFormat, timeFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every other edition finishes here before any layout is set.
        final int edition = PhoneApplication.e0826();
        if(edition != 2) {
            finish();
            return;
        }
        // The formats are created before the adapter, because getView and formatLastSeen both use
        // them.
        dateFormat = DateFormat.getDateInstance();
        timeFormat = DateFormat.getTimeInstance();

        PhoneApplication app = (PhoneApplication)getApplication();
        // The theme is applied before setContentView so the inflated layout and the theme
        // attributes used later follow it.
        setTheme(app.getThemeResId());

        setContentView(R.layout.dsa_keys_remote);
        ThemeAttrResolver.setSystemBarsColor(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.prefSecurityOTRRemote);
        }

        PhoneApplication.DSAKeyInfo ki[] = MessagingManager.f16f4();
        ArrayList<PhoneApplication.DSAKeyInfo> list = new ArrayList<>();
        // A null array gives an empty list and null entries are skipped; an empty list shows the
        // emptyListLabel view.
        if(ki != null) {
            for (PhoneApplication.DSAKeyInfo k : ki)
                if(k != null)
                    list.add(k);
        }
        adapter = new KeyListAdapter(this, R.layout.dsa_keys_remote_item, list);
        ListView v = (ListView)findViewById(R.id.list);
        v.setAdapter(adapter);
        v.setOnItemClickListener(this);
        v.setEmptyView(findViewById(R.id.emptyListLabel));
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long rowId) {
        // The tapped key is kept in selectedKey for the menu and dialog handlers, which run later.
        selectedKey = (PhoneApplication.DSAKeyInfo)adapter.getItem(position);
        PopupMenu menu = new PopupMenu(this, view);
        Menu mItems = menu.getMenu();
        menu.setOnMenuItemClickListener(this);
        mItems.add(Menu.NONE, 1, 0, R.string.actionShowKey);
        mItems.add(Menu.NONE, 2, 0, R.string.actionRemoveKey);
        // The third item offers the opposite of the key's current trust state.
        mItems.add(Menu.NONE, 3, 0, (selectedKey.flags & 1) == 0 ? R.string.actionMarkTrusted : R.string.actionMarkUntrusted);
        menu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like Back.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // selectedKey is null once an action has finished, so a stray menu event does nothing.
        if(selectedKey == null)
            return false;
        switch(item.getItemId()) {
            case 1:
                showKeyDetails(selectedKey);
                // "Show" clears the selection right away, because no dialog handler needs it
                // afterwards.
                selectedKey = null;
                return false;
            // Remove and trust leave selectedKey set until Yes is pressed. Pressing No keeps it
            // set, and the next row tap replaces it.
            case 2:
                (new AlertDialog.Builder(this)).setTitle(R.string.titleQuestion).setMessage(R.string.msgConfirmRemoveRemoteKey).setNegativeButton(R.string.btnNo, null).setPositiveButton(R.string.btnYes, (di, which) -> { onRemoveConfirmed(di, which); }).show();
                break;
            case 3:
                int resId = (selectedKey.flags & 1) == 0 ? R.string.msgConfirmMakeTrusted : R.string.msgConfirmMakeUntrusted;
                (new AlertDialog.Builder(this)).setTitle(R.string.titleQuestion).setMessage(resId).setNegativeButton(R.string.btnNo, null).setPositiveButton(R.string.btnYes, (di, which) -> { onToggleTrustConfirmed(di, which); }).show();
                break;
            default:
                return false;
        }
        return true;
    }

    private void onToggleTrustConfirmed(DialogInterface dialog, int which) {
        toggleTrust();
    }

    private void toggleTrust() {
        if(selectedKey == null)
            return;
        // Flips only the trusted bit, then passes the new state on. Example: flags 0 becomes 1,
        // and true is passed with the fingerprint to MessagingManager.aa454.
        selectedKey.flags ^= 1;
        MessagingManager.aa454(selectedKey.fingerprint, (selectedKey.flags & 1) != 0);
        selectedKey = null;
        // Redrawing the list updates the title color, which getView picks by the trusted bit.
        adapter.notifyDataSetChanged();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        removeKey();
    }

    private void removeKey() {
        // The key leaves the list first and is then passed to MessagingManager.d974b by
        // fingerprint. When the last key is removed, the activity closes.
        adapter.remove(selectedKey);
        MessagingManager.d974b(selectedKey.fingerprint);
        selectedKey = null;
        if(adapter.isEmpty())
            finish();
    }

    private void showKeyDetails(PhoneApplication.DSAKeyInfo keyInfo) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the view goes into a dialog, not into this activity's
        // layout.
        View view = inflater.inflate(R.layout.dsa_key_info, null);
        OTRStatusActivity.showFingerprint((TableLayout)view.findViewById(R.id.fingerprintTable), keyInfo.fingerprint);
        TextView label = (TextView)view.findViewById(R.id.fingerprintLabel);
        label.setText(R.string.otrLabelFingerprint);
        label = (TextView)view.findViewById(R.id.keyDescription1);
        label.setText(keyInfo.info);
        label = (TextView)view.findViewById(R.id.keyDescription2);
        label.setText(formatLastSeen(keyInfo));

        (new AlertDialog.Builder(this)).setView(view).setTitle(R.string.titleKeyDetails).setPositiveButton(R.string.btnClose, null).show();
    }

    private String formatLastSeen(PhoneApplication.DSAKeyInfo keyInfo) {
        // keyInfo.date is in seconds. The long cast comes before the multiply so large values do
        // not overflow int. Example: 1,000,000 becomes 1,000,000,000 ms.
        Date date = new Date((long)keyInfo.date * 1000);
        // Date and time are joined with a space and put into the keyLastSeenTime string.
        String timeStr = dateFormat.format(date) + " " + timeFormat.format(date);
        return getResources().getString(R.string.keyLastSeenTime, timeStr);
    }

    private class KeyListAdapter extends ArrayAdapter {

        KeyListAdapter(Context context, int resourceId, ArrayList keys) {
            super(context, resourceId, keys);
        }

        /**
         * Reuses convertView when given and fills the fingerprint, info and last-seen lines. The
         * title color comes from a theme attribute chosen by the trusted bit.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            PhoneApplication.DSAKeyInfo keyInfo = (PhoneApplication.DSAKeyInfo)getItem(position);
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.dsa_keys_remote_item, parent, false);
            } else
                view = convertView;
            TextView label = (TextView)view.findViewById(R.id.keyTitle);
            label.setText(keyInfo.fingerprint);
            label.setTextColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(label.getContext(), (keyInfo.flags & 1) != 0 ? R.attr.colorTrustedKey : R.attr.colorUntrustedKey)));
            label = (TextView)view.findViewById(R.id.keyDescription);
            label.setText(keyInfo.info);
            label = (TextView)view.findViewById(R.id.keyLastSeenTime);
            label.setText(formatLastSeen(keyInfo));
            return view;
        }
    }
}
