/*
 * Shows the entries returned by PhoneApplication.f1215 in a list and lets the user delete one
 * entry or all of them. Tapping a row stores it in selectedEntry and opens a one-item popup;
 * choosing it and confirming calls removeSelectedEntry, which drops the row, calls
 * PhoneApplication.b4a44 with its zid and then cd90d. The options menu offers clearing, which
 * after confirmation calls bd5dd and cd90d and closes the screen. The activity closes at once
 * unless PhoneApplication.e0826 returns 2, and also when the last row is removed.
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.util.ThemeAttrResolver;

public final class ZRTPCacheActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener,
                                                                    AdapterView.OnItemClickListener
{
    /**
     * Set by onItemClick and read by onMenuItemClick and removeSelectedEntry; null means no row is
     * chosen.
     */
    PhoneApplication.ZRTPCacheEntry selectedEntry;
    private CacheEntryAdapter adapter;

    @Override
    public void onCreate (Bundle state)
    {
        super.onCreate(state);

        // Checked before any view is built, so any result other than 2 closes the screen without
        // showing it.
        if (PhoneApplication.e0826() != 2)
        {
            finish();
            return;
        }

        // Created before the adapter exists because getView formats times with them; both follow
        // the device's default locale.
        dateFormat = DateFormat.getDateInstance();
        timeFormat = DateFormat.getTimeInstance();

        PhoneApplication application = (PhoneApplication) getApplication();
        int theme = application.getThemeResId();
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(theme);

        setContentView(R.layout.zrtp_cache);

        ThemeAttrResolver.setSystemBarsColor(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.prefSecurityZRTPCacheContents);
        }

        PhoneApplication.ZRTPCacheEntry[] entries = PhoneApplication.f1215();
        ArrayList<PhoneApplication.ZRTPCacheEntry> list = new ArrayList<>();

        // A null array gives an empty list, and null elements are skipped, so getView never
        // receives one.
        if (entries != null)
            for (PhoneApplication.ZRTPCacheEntry entry : entries)
                if (entry != null)
                    list.add(entry);

        adapter = new CacheEntryAdapter(this, R.layout.zrtp_cache_item, list);

        ListView view = findViewById(R.id.list);
        view.setAdapter(adapter);
        view.setOnItemClickListener(this);

        // The empty label is made visible only here; later removals finish the activity instead of
        // showing it.
        if (list.isEmpty())
            findViewById(R.id.emptyListLabel).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate(R.menu.zrtp_cache_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        ZRTPCacheActivity activity = this;
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        // The No button has no listener, so it only dismisses; only Yes clears the cache.
        if (id == R.id.action_clear_cache)
        {
            new AlertDialog.Builder(this)
                        .setTitle(R.string.titleQuestion)
                        .setMessage(R.string.msgConfirmClearCache)
                        .setNegativeButton(R.string.btnNo, null)
                        .setPositiveButton(R.string.btnYes, (d, w) -> activity.onClearCacheConfirmed(d, w)).show();
            return true;
        }

        // Other items are reported as unhandled without passing them to super.
        return false;
    }

    @Override
    public boolean onMenuItemClick (MenuItem item)
    {
        // With no row selected the click is ignored.
        if (selectedEntry == null)
            return false;

        ZRTPCacheActivity activity = this;
        // Matches the item id 1 that onItemClick adds to the popup menu.
        final int id = 1;

        if (item.getItemId() == id)
        {
            new AlertDialog.Builder(this)
                        .setTitle(R.string.titleQuestion)
                        .setMessage(R.string.msgConfirmRemoveSecret)
                        .setNegativeButton(R.string.btnNo, null)
                        .setPositiveButton(R.string.btnYes, (d, w) -> activity.onRemoveConfirmed(d, w)).show();
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick (AdapterView parent, View v, int position, long id)
    {
        // The entry is captured now because the popup and the dialog act on it later.
        selectedEntry = (PhoneApplication.ZRTPCacheEntry) adapter.getItem(position);

        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();

        popupMenu.setOnMenuItemClickListener(this);

        // Group 0, id 1, order 0; the id must stay equal to the one checked in onMenuItemClick.
        menu.add(0, 1, 0, R.string.actionRemoveKey);

        popupMenu.show();
    }

    private void onRemoveConfirmed (DialogInterface dialog, int which)
    {
        removeSelectedEntry();
    }

    private void onClearCacheConfirmed (DialogInterface dialog, int which)
    {
        clearAndFinish();
    }

    private String formatExpireTime (PhoneApplication.ZRTPCacheEntry entry)
    {
        // dateExpire is in seconds; multiplying by 1000L does the math in long milliseconds, so 60
        // becomes 60000 and large values don't overflow int.
        Date d = new Date(entry.dateExpire * 1000L);
        String result = dateFormat.format(d) + ' ' + timeFormat.format(d);
        return getResources().getString(R.string.keyExpireTime, result);
    }

    private String formatLastSeenTime (PhoneApplication.ZRTPCacheEntry entry)
    {
        // Same seconds-to-milliseconds conversion, applied to the last-seen time.
        Date d = new Date(entry.dateLastSeen * 1000L);
        String result = dateFormat.format(d) + ' ' + timeFormat.format(d);
        return getResources().getString(R.string.keyLastSeenTime, result);
    }

    private DateFormat dateFormat, timeFormat;

    private void removeSelectedEntry ()
    {
        // Removing from the adapter updates the list; then b4a44 gets the entry's zid and cd90d
        // follows, the same closing call clearAndFinish makes.
        adapter.remove(selectedEntry);

        PhoneApplication.b4a44(selectedEntry.zid);
        PhoneApplication.cd90d();

        // Cleared so a later popup click without a new selection is ignored.
        selectedEntry = null;

        // An empty list closes the screen instead of showing the empty label.
        if (adapter.isEmpty())
            finish();
    }

    private void clearAndFinish()
    {
        // Calls bd5dd and then cd90d; the adapter isn't emptied because the activity closes right
        // after.
        PhoneApplication.bd5dd();
        PhoneApplication.cd90d();

        finish();
    }

    /**
     * Non-static so getView can use the activity's inflater, resources and date formats.
     */
    private class CacheEntryAdapter extends ArrayAdapter
    {
        CacheEntryAdapter (Context context, int resource, ArrayList entries)
        {
            super(context, resource, entries);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            PhoneApplication.ZRTPCacheEntry e = (PhoneApplication.ZRTPCacheEntry) getItem(position);

            // Recycled rows are reused; each field below is set or hidden on every call, so no
            // value from the previous row remains.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate (R.layout.zrtp_cache_item, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.zid);
            textView.setText(e.zid);

            // True only when bit 0x04 is set and bit 0x80 is clear: flags 0x04 or 0x05 pass, while
            // 0x84 or 0x80 don't.
            boolean verified = ((e.flags & 0x84) == 4);
            int themeColorRes = ThemeAttrResolver.resolveAttrResourceId(textView.getContext(),
                                                                    verified ? R.attr.colorTrustedKey : R.attr.colorUntrustedKey);

            textView.setTextColor(getResources().getColor(themeColorRes));

            textView = convertView.findViewById(R.id.itemDescription);

            // e.info must not be null; an empty string hides the description line.
            if (!e.info.isEmpty())
            {
                textView.setText(e.info);
                textView.setVisibility(View.VISIBLE);
            }
            else
                textView.setVisibility(View.GONE);

            textView = convertView.findViewById(R.id.itemLastSeenTime);
            textView.setText(formatLastSeenTime(e));

            textView = convertView.findViewById(R.id.itemExpirationTime);
            // An expiry of 0 hides the line instead of formatting time zero.
            if (e.dateExpire != 0)
            {
                textView.setText(formatExpireTime(e));
                textView.setVisibility(View.VISIBLE);
            }
            else
                textView.setVisibility(View.GONE);

            return convertView;
        }
    }
}
