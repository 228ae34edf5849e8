/*
 * Shows the top-level settings screen as a list of groups: user, codecs, network, security,
 * advanced and diagnostics. A tap starts PrefsActivitySimple with the group's layout, title and
 * current Settings object, and uses the group id as the request code. onActivityResult passes that
 * same id to Settings to store and apply the returned object. The screen keeps no edits of its
 * own: saveChanges returns null, validation always passes and persistState does nothing. A static
 * reference and counter record the most recently created instance for getInstance.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.sipnetic.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class PrefsActivityRoot extends PrefsActivityBase
{
    /**
     * Sets the inherited layout and home-up fields before onCreate runs.
     */
    public PrefsActivityRoot()
    {
        layoutId = R.layout.settings;
        showHomeUp = false;
    }

    private static PrefsActivityRoot currentInstance;
    /**
     * Goes up in onCreate and down in onDestroy. currentInstance is cleared only when the count
     * returns to zero.
     */
    private static int instanceCount = 0;

    static PrefsActivityRoot getInstance() { return(currentInstance); }

    private final app.util.ActionThrottle guard = new app.util.ActionThrottle();
    private SettingsAdapter adapter;

    /**
     * groupId is used three ways: as the Settings kind, as the request code, and as the kind
     * passed back to Settings in onActivityResult.
     */
    private static class SettingsItem
    {
        int groupId;
        String title;
        String summary;
        int iconRes;
        int layoutRes;
        SettingsItem(int groupId_,String title_,String summary_,int iconRes_,int layoutRes_)
        {
            groupId = groupId_;
            title = title_;
            summary = summary_;
            iconRes = iconRes_;
            layoutRes = layoutRes_;
        }
    }

    class SettingsAdapter extends ArrayAdapter
    {
        SettingsAdapter(Context context,List items)
        {
            super(context,R.layout.settings_item,items);
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates against the parent without attaching, so the list's layout parameters
                // apply to the row.
                view = inflater.inflate(R.layout.settings_item,parent,false);
            }
            SettingsItem item = (SettingsItem)getItem(position);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            TextView title = (TextView)view.findViewById(R.id.title);
            TextView summary = (TextView)view.findViewById(R.id.summary);
            icon.setImageResource(item.iconRes);
            title.setText(item.title);
            summary.setText(item.summary);
            return view;
        }
    }

    private void onGroupClick(AdapterView parent,View view,int position,long id)
    {
        openGroup(position);
    }

    private void openGroup(int position)
    {
        if (position < 0)
            return;
        // A tap is dropped when the throttle refuses.
        if (!guard.tryAcquire(false))
            return;
        SettingsItem item = (SettingsItem)adapter.getItem(position);
        commitPending();
        Intent intent = new Intent(this,PrefsActivitySimple.class);
        intent.putExtra("layoutId",item.layoutRes);
        intent.putExtra("title",item.title);
        // Passes the current settings of this group's kind. Using groupId as the request code lets
        // onActivityResult tell which group the result belongs to.
        intent.putExtra("object",Settings.getSettingsByKind(item.groupId));
        startActivityForResult(intent,item.groupId);
    }

    @Override
    protected Serializable saveChanges()
    {
        return null;
    }

    @Override
    protected boolean validateState(ValidationResult validation)
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // requestCode is the group id set in openGroup.
        if (resultCode == Activity.RESULT_OK &&  data != null)
        {
            Serializable object = data.getSerializableExtra("object");
            if (object != null)
            {
                // The returned object is stored, then applied, then Settings.f8d65 is called, in
                // that order, all for the same group id.
                Settings.setSettings(requestCode,object);
                Settings.applySettings(requestCode,(PhoneApplication)getApplicationContext());
                Settings.f8d65();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArrayList<SettingsItem> items = new ArrayList<>();
        // When bit 0x400 is set the network group is left out, but the group ids are not
        // renumbered. For example, position 2 then holds group 4. openGroup reads groupId from the
        // item, so it still opens the right group.
        int featureFlags = Settings.aa9ac();
        items.add(new SettingsItem(1,getString(R.string.prefUser),
            getString(R.string.prefDescUser),R.drawable.large_ui,R.layout.prefs_user));
        items.add(new SettingsItem(2,getString(R.string.prefCodecs),
            getString(R.string.prefDescCodecs),R.drawable.large_speaker,R.layout.prefs_codecs));
        if ((featureFlags & 0x400) == 0)
            items.add(new SettingsItem(3,getString(R.string.prefNetwork),
                getString(R.string.prefDescNetwork),R.drawable.large_network,R.layout.prefs_network));
        items.add(new SettingsItem(4,getString(R.string.prefSecurity),
            getString(R.string.prefDescSecurity),R.drawable.large_lock_closed,R.layout.prefs_security));
        items.add(new SettingsItem(5,getString(R.string.prefAdvanced),
            getString(R.string.prefDescAdvanced),R.drawable.large_advanced,R.layout.prefs_advanced));
        items.add(new SettingsItem(6,getString(R.string.prefDiagnostics),
            getString(R.string.prefDescDiagnostics),R.drawable.large_config,R.layout.prefs_diagnostics));

        adapter = new SettingsAdapter(this,items);
        ListView listView = (ListView)findViewById(R.id.prefGroupList);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(this::onGroupClick);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.actionSettings));

        // Static tracking happens at the end of onCreate, after the list is set up.
        currentInstance = this;
        instanceCount++;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (--instanceCount == 0)
            currentInstance = null;
    }

    @Override
    protected void persistState()
    {
    }
}
