/*
 * Hosts a single preference fragment (looked up by the id prefsFragment) and sets it up from the
 * launching Intent: layout, title, icon, options and an optional index. Validation and the saved
 * result come from that fragment. Results from its own sub-screens are sent, by request code, to
 * the static instance of PrefsFragmentUser, PrefsFragmentAccount or PrefsFragmentSecurity. The
 * modified flag is taken from the saved state, or else from the Intent, and is written back on
 * save.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import java.io.Serializable;

public final class PrefsActivitySimple extends PrefsActivityBase
{
    /**
     * Stays null until onCreate finds it after super.onCreate. saveChanges and validateState use
     * it directly.
     */
    private BasePrefsFragment fragment = null;
    private int options;
    /**
     * -1 when the launcher passed no "index". The account list passes one for edits but not for
     * new accounts.
     */
    private int index;

    @Override
    protected Serializable saveChanges()
    {
        // Returns whatever pending object the fragment holds.
        return fragment.takePendingTarget();
    }

    @Override
    protected boolean validateState(ValidationResult validation)
    {
        return fragment.createAndValidate(validation);
    }

    /**
     * Taken from the "options" extra. It is 0 when the extra is absent.
     */
    int getOptions() { return options; }

    @Override
    protected void addExtras(Intent intent)
    {
        // Adds "index" only when the launch had one, so an edit result can be matched back to its
        // row.
        if (index != -1)
            intent.putExtra("index",index);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == Activity.RESULT_OK &&  data != null)
        {
            Serializable object;
            // Each code is sent to one fragment's static instance, with its own settings type.
            // Codes 1035 and 1033 both go to PrefsFragmentAccount. The result is dropped when that
            // instance or the "object" extra is null, and codes not listed are ignored.
            switch (requestCode)
            {
                case 1038:
                    if (PrefsFragmentUser.instance != null)
                    {
                        object = data.getSerializableExtra("object");
                        if (object != null)
                            PrefsFragmentUser.instance.updateVideoSettings((Settings.AdvVideoSettings)object);
                    }
                    break;

                case 1034:
                    if (PrefsFragmentUser.instance != null)
                    {
                        object = data.getSerializableExtra("object");
                        if (object != null)
                            PrefsFragmentUser.instance.updateAudioSettings((Settings.AdvAudioSettings)object);
                    }
                    break;

                case 1035:
                    if (PrefsFragmentAccount.instance != null)
                    {
                        object = data.getSerializableExtra("object");
                        if (object != null)
                            PrefsFragmentAccount.instance.applyRewritingRules((Settings.StringSettings)object);
                    }
                    break;

                case 1032:
                    if (PrefsFragmentSecurity.instance != null)
                    {
                        object = data.getSerializableExtra("object");
                        if (object != null)
                            PrefsFragmentSecurity.instance.applyAlgorithmChange((Settings.StringSettings)object);
                    }
                    break;

                case 1033:
                    if (PrefsFragmentAccount.instance != null)
                    {
                        object = data.getSerializableExtra("object");
                        if (object != null)
                            PrefsFragmentAccount.instance.applySipSettings((Settings.SIPSettings)object);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String title;
        int icon = 0;
        boolean modifiedLaunch = false;
        Intent intent = getIntent();
        // Read before super.onCreate, so the inherited layoutId is already set when the base class
        // runs. It is 0 when the extra is missing.
        layoutId = intent.getIntExtra("layoutId",0);
        title = intent.getStringExtra("title");
        icon = intent.getIntExtra("icon",0);
        options = intent.getIntExtra("options",0);
        index = intent.getIntExtra("index",-1);

        // The saved flag takes priority over the Intent, so a recreated screen keeps its own
        // modified state and does not fall back to the launch value.
        if (savedInstanceState != null)
            modifiedLaunch = savedInstanceState.getBoolean("modified");
        else
            modifiedLaunch = intent.getBooleanExtra("modified",false);

        super.onCreate(savedInstanceState);
        fragment = (BasePrefsFragment)getSupportFragmentManager().findFragmentById(R.id.prefsFragment);
        // Set, for example, by launchAddAccount, so a brand-new account form starts out marked as
        // changed.
        if (modifiedLaunch)
            refreshViews();
        // The toolbar is set up only when a title was passed and the layout has a toolbar.
        if (title != null)
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
                // An icon of 0 means none was passed.
                if (icon != 0)
                    actionBar.setIcon(icon);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Written here so onCreate can restore it.
        savedInstanceState.putBoolean("modified",modified);
    }
}
