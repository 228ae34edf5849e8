/*
 * Routes preference dialog requests to this app's own dialog fragments for its custom preference
 * types, and hands any other type to the library default. onDisplayPreferenceDialog picks the
 * dialog class and calls showDialog, which forwards to showDialogFragment. That method stores the
 * preference key in the arguments, sets this fragment as the target and shows the dialog under the
 * same tag that onDisplayPreferenceDialog checks, so at most one such dialog is open at a time.
 */
package app.brabedor.widgets;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    protected void showDialogFragment(Fragment dialog, String key, Bundle args) {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager==null) return;
        // A null args becomes a one-entry Bundle that holds only the key.
        if (args==null) args = new Bundle(1);
        args.putString("key", key);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        // DialogFragment instances are shown as dialogs; any other fragment is added without a
        // container under the same tag.
        if (dialog instanceof DialogFragment)
            ((DialogFragment) dialog).show(fragmentManager, "androidx.preference.PreferenceFragmentCompat.DIALOG");
        else
            fragmentManager.beginTransaction().add(dialog, "androidx.preference.PreferenceFragmentCompat.DIALOG").commit();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        FragmentManager fragmentManager = getParentFragmentManager();
        // A fragment already present under the shared tag means a dialog is showing, so the new
        // request is dropped.
        Fragment f = fragmentManager.findFragmentByTag("androidx.preference.PreferenceFragmentCompat.DIALOG");
        if (f!=null) return;
        PreferenceDialogFragmentCompat dialog;
        if (preference instanceof EditTextPreference)
            dialog = new EditTextPreferenceDialogFragment();
        else if (preference instanceof RingtonePreference)
            dialog = new RingtonePreferenceDialog();
        else if (preference instanceof ChoosePicturePreference)
            dialog = new ChoosePictureDialog();
        else if (preference instanceof RewritingRulePreference)
            dialog = new RewritingRulePreferenceDialog();
        else {
            // Preference types without a custom dialog get the library's default handling.
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        showDialog(dialog, preference.getKey());
    }

    protected void showDialog(Fragment dialog, String key) {
        showDialogFragment(dialog, key, null);
    }
}
