/*
 * Shows the local DSA keys from MessagingManager and lets the user view a key, remove it, make it
 * the active key or generate a new one. Bit 1 of a key's flags marks the active key. Generation
 * runs on a worker thread. Its result goes to whichever activity the static instance field
 * currently points to, through a Handler on the main looper, which inserts the new key. The static
 * generating flag outlives the activity, so a recreated activity keeps the progress shade and
 * blocks a second generation. The activity finishes at once when PhoneApplication.e0826() is not
 * 2.
 */
package app.brabedor.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import app.brabedor.widgets.RelativeLayoutEx;
import app.util.ThemeAttrResolver;

import com.sipnetic.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class LocalKeysActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener
{
    private KeyAdapter                              keyAdapter;
    private ArrayList                               keys;
    private Handler                                 handler;
    /**
     * Set when a row is tapped and read by the popup menu. It is cleared after each action, except
     * while the remove confirmation dialog is open.
     */
    private PhoneApplication.DSAKeyInfo             selectedKey;
    private DateFormat                              dateFormat, timeFormat;

    /**
     * Runs key generation off the UI thread and delivers the result as a long to an activity's
     * handler.
     */
    private static final class KeyGenerationThread extends Thread
    {
        private final LocalKeysActivity             activity;

        KeyGenerationThread(LocalKeysActivity _activity)
        {
            activity = _activity;
        }

        @Override
        public void run()
        {
            // The returned long is what the handler later passes to MessagingManager.d5182 to get
            // the key object.
            long result = MessagingManager.dd49e();

            // The flag is cleared before delivery, so an activity created from here on starts
            // without the progress shade and may start another generation.
            generating = false;

            // Prefers the most recently created activity, which may have replaced the one that
            // started the thread. It falls back to the starting activity when no instance is
            // registered.
            final LocalKeysActivity current = instance != null ? instance : activity;
            current.sendKeyGenerated(result);
        }
    }
    /**
     * Volatile because the worker thread writes it and the main thread reads it.
     */
    private static volatile boolean                 generating;

    private class KeyAdapter extends ArrayAdapter
    {
        public KeyAdapter(Context context, int layoutResId, ArrayList keys)
        {
            super(context, layoutResId, keys);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            final PhoneApplication.DSAKeyInfo key = (PhoneApplication.DSAKeyInfo)getItem(position);

            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.dsa_keys_local_item, parent, false);
            }

            ((TextView)view.findViewById(R.id.keyTitle)).setText(key.fingerprint);
            // The key icon shows only on the active key (flag bit 1).
            view.findViewById(R.id.keyIcon).setVisibility((key.flags & 1) != 0 ? View.VISIBLE : View.GONE);
            ((TextView)view.findViewById(R.id.keyDescription)).setText(formatCreationTime(key));

            return view;
        }
    }

    private String formatCreationTime(PhoneApplication.DSAKeyInfo key)
    {
        // key.date is in seconds; Date takes milliseconds.
        final Date date = new Date(key.date * 1000L);

        return getResources().getString(R.string.keyCreationTime, dateFormat.format(date) + " " +
                                        timeFormat.format(date));
    }

    private void showKeyDetails(PhoneApplication.DSAKeyInfo key)
    {
        // Reuses the dsa_key_info layout and hides its first description line. Only the
        // fingerprint and creation time are shown.
        final View alertView = getLayoutInflater().inflate(R.layout.dsa_key_info, null);
        OTRStatusActivity.showFingerprint((TableLayout)alertView.findViewById(R.id.fingerprintTable), key.fingerprint);
        ((TextView)alertView.findViewById(R.id.fingerprintLabel)).setText(R.string.otrLabelFingerprint);
        alertView.findViewById(R.id.keyDescription1).setVisibility(View.GONE);
        ((TextView)alertView.findViewById(R.id.keyDescription2)).setText(formatCreationTime(key));

        new AlertDialog.Builder(LocalKeysActivity.this).setView(alertView).setTitle(R.string.titleKeyDetails).
                setPositiveButton(R.string.btnClose, null).show();
    }

    /**
     * While loading, the shade and progress bar are shown, the empty-list label is hidden and
     * touches are blocked. Otherwise the shade and progress bar are hidden, but the empty label is
     * not shown again.
     */
    private void setLoading(boolean loading)
    {
        View view = findViewById(R.id.progressShade);

        int hideId = R.id.progressBar;
        if (loading)
        {
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            hideId = R.id.emptyListLabel;
        }
        else
            view.setVisibility(View.GONE);

        findViewById(hideId).setVisibility(View.GONE);
        ((RelativeLayoutEx)findViewById(R.id.mainLayout)).setBlockTouches(loading);
    }

    /**
     * Count of created activities and the latest one. Early-finishing activities also increment
     * the count, so their onDestroy decrement keeps it balanced.
     */
    private static int                              activeCount;
    private static LocalKeysActivity                instance;

    private void sendKeyGenerated(long result)
    {
        // Message type 1 carries the boxed result. The handler ignores every other type.
        final Message msg = handler.obtainMessage(1, result);
        handler.sendMessage(msg);
    }

    /**
     * The static flag blocks a second generation, even one started from another instance of this
     * activity.
     */
    private void startGeneration()
    {
        if (!generating)
        {
            generating = true;
            setLoading(true);

            new KeyGenerationThread(this).start();
        }
    }

    private void onConfirmRemove(final DialogInterface dlg, int btn)
    {
        removeSelectedKey();
    }

    private void removeSelectedKey()
    {
        // Remove the key locally and from the messaging engine. Make the adjacent key (if any) active.
        String newActiveFingerprint = null;
        // The first key in list order other than the removed one becomes active.
        // newActiveFingerprint stays null when no other key exists.
        if ((selectedKey.flags & 1) != 0)
        {
            for (int i = 0; i < keyAdapter.getCount(); ++i)
            {
                PhoneApplication.DSAKeyInfo key = (PhoneApplication.DSAKeyInfo)keyAdapter.getItem(i);
                if (key != selectedKey)
                {
                    newActiveFingerprint = key.fingerprint;
                    key.flags |= 1;
                    break;
                }
            }
        }

        keyAdapter.remove(selectedKey);
        // Passes the removed fingerprint and the new active fingerprint, which may be null, to the
        // messaging engine.
        MessagingManager.d7a22(selectedKey.fingerprint, newActiveFingerprint);
        selectedKey = null;

        // Update the settings page.
        PrefsFragmentSecurity prefs = PrefsFragmentSecurity.instance;
        if (prefs != null)
            prefs.updateOtrLocalKeysSummary();

        // Exit the activity if the list became empty.
        if (keyAdapter.isEmpty())
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An activity that finishes early still counts toward activeCount, because onDestroy runs
        // for it and decrements the count.
        if (PhoneApplication.e0826() != 2)
        {
            activeCount += 1;
            finish();
            return;
        }

        // Both formats use the default locale. They are used by formatCreationTime for list rows
        // and the details dialog.
        dateFormat = DateFormat.getDateInstance();
        timeFormat = DateFormat.getTimeInstance();

        setTheme(((PhoneApplication)getApplication()).getThemeResId());

        setContentView(R.layout.dsa_keys_local);

        ThemeAttrResolver.setSystemBarsColor(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.prefSecurityOTRLocal);
        }

        // A null array and any null entries are skipped.
        PhoneApplication.DSAKeyInfo[] otrKeys = MessagingManager.a0325();
        keys = new ArrayList();
        if (otrKeys != null)
            for (PhoneApplication.DSAKeyInfo key : otrKeys)
                if (key != null)
                    keys.add(key);
        keyAdapter = new KeyAdapter(this, R.layout.dsa_keys_local_item, keys);
        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(keyAdapter);
        listView.setOnItemClickListener(this);

        if (keys.isEmpty())
            findViewById(R.id.emptyListLabel).setVisibility(View.VISIBLE);

        // Messages come from the worker thread; the main looper runs the list and UI updates on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != 1)
                    return;

                final PhoneApplication.DSAKeyInfo key = MessagingManager.d5182((Long)msg.obj);
                // When the new key is active, the flag is cleared on all existing keys so the new
                // key is the only one flagged.
                if ((key.flags & 1) != 0)
                    for (PhoneApplication.DSAKeyInfo item : (ArrayList<PhoneApplication.DSAKeyInfo>)keys)
                        item.flags &= ~1;
                // New keys are shown at the top of the list.
                keys.add(0, key);
                keyAdapter.notifyDataSetChanged();

                setLoading(false);

                final PrefsFragmentSecurity prefs = PrefsFragmentSecurity.instance;
                if (prefs != null)
                    prefs.updateOtrLocalKeysSummary();
            }
        };

        // Restores the progress shade if a generation started by an earlier instance is still
        // running.
        setLoading(generating);

        // Registers this activity so a running generation thread delivers its result here.
        instance = this;
        ++activeCount;

        // Generate a new key right away if the intent asks for it.
        if (getIntent().getBooleanExtra("ac", false))
            startGeneration();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.local_keys_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The shared reference is cleared only when no created activity remains.
        --activeCount;
        if (activeCount == 0)
            instance = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Items 1 and 2 are always offered. Item 3 (make active) appears only for a key that is
        // not already active.
        selectedKey = (PhoneApplication.DSAKeyInfo)keyAdapter.getItem(position);

        final PopupMenu popup = new PopupMenu(this, view);
        final Menu menu = popup.getMenu();
        popup.setOnMenuItemClickListener(this);

        menu.add(0, 1, 0, R.string.actionShowKey);
        menu.add(0, 2, 0, R.string.actionRemoveKey);
        if ((selectedKey.flags & 1) == 0)
            menu.add(0, 3, 0, R.string.actionSelectKey);

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // selectedKey may already be cleared by an earlier action.
        if (selectedKey == null)
            return false;

        switch (menuItem.getItemId())
        {
            case 1:
                showKeyDetails(selectedKey);
                // Item 2 keeps selectedKey set for the confirmation dialog, and removeSelectedKey
                // clears it.
                selectedKey = null;
                break;
            case 2:
                new AlertDialog.Builder(this).setTitle(R.string.titleQuestion).setMessage(R.string.msgConfirmRemoveLocalKey).
                        setNegativeButton(R.string.btnNo, null).setPositiveButton(R.string.btnYes, (dlg, btn) -> onConfirmRemove(dlg, btn)).show();
                return true;
            case 3:
                // Exactly the selected key gets bit 1, and every other key has it cleared before
                // the engine is told of the new active fingerprint.
                for (int i = 0; i < keyAdapter.getCount(); ++i)
                {
                    PhoneApplication.DSAKeyInfo key = (PhoneApplication.DSAKeyInfo)keyAdapter.getItem(i);
                    key.flags = key == selectedKey ? key.flags | 1 : key.flags & ~1;
                }
                MessagingManager.aa682(selectedKey.fingerprint);

                selectedKey = null;
                keyAdapter.notifyDataSetChanged();
                return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add_key:
                startGeneration();
                return true;
        }
        return false;
    }
}
