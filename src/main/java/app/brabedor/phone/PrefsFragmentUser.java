/*
 * Preference fragment that edits Settings.UserSettings from the pref_user XML on top of
 * BasePrefsFragment. Advanced audio and video values have no controls on this screen, so the
 * fragment keeps its own copies. populatePrefs loads them, the advanced entries pass them to
 * PrefsActivitySimple, updateAudioSettings and updateVideoSettings refresh them, and
 * copyPrefsToObject writes them back. The color theme and video switch are checked against app
 * features 2 and 0. Without the feature the choice is reverted and a dialog offers to request it.
 * While the view exists, a static reference lets other code reach the fragment.
 */
package app.brabedor.phone;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import app.brabedor.widgets.ChoosePicturePreference;

import com.sipnetic.app.R;

public final class PrefsFragmentUser extends BasePrefsFragment {

    /**
     * These same objects are sent as the "object" extra to the advanced screens and are read back
     * in copyPrefsToObject. Keeping the instances fixed means later updates land where the save
     * step reads.
     */
    private final Settings.AdvAudioSettings advAudioSettings;
    private final Settings.AdvVideoSettings advVideoSettings;
    /**
     * Set while this fragment's view exists and cleared in onDestroyView, so callers must check for null
     * before use.
     */
    static PrefsFragmentUser instance;
    
    /**
     * Sets the base-class fields that name the preference XML and the settings class edited here;
     * the advanced holders start with their default values.
     */
    public PrefsFragmentUser() {
        xmlResId = R.xml.pref_user;
        targetClass = Settings.UserSettings.class;
        advAudioSettings = new Settings.AdvAudioSettings();
        advVideoSettings = new Settings.AdvVideoSettings();
    }
    
    @Override
    protected boolean shouldCopyUnbound(String settingName) {
        // backgroundPictureName is left out because readPicture fills it from the picture
        // preference; every other setting name returns true.
        return !settingName.equals("backgroundPictureName");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set before the base view is built so other code can reach this fragment while its
        // preferences are bound.
        instance = this;
        return super.onCreateView(inflater, container, savedInstanceState);    
    }
    
    @Override
    public void onDestroyView() {
        instance = null;
        super.onDestroyView();
    }
    
    /**
     * Does nothing when the screen has no "enableVideo" preference.
     */
    void setVideoEnabled(boolean value) {
        Preference pref = getPreferenceManager().findPreference("enableVideo");
        if(pref != null)
            ((TwoStatePreference)pref).setChecked(value);
    }

    void updateAudioSettings(Settings.AdvAudioSettings s) {
        // Fields are copied into the held object rather than replacing it, so the object given to
        // the advanced screen and read on save stays the same.
        advAudioSettings.samplingRate = s.samplingRate;
        advAudioSettings.recordingPreset = s.recordingPreset;
        advAudioSettings.soundDenoise = s.soundDenoise;
        notifyHost();
    }

    void updateVideoSettings(Settings.AdvVideoSettings s) {
        advVideoSettings.videoWidth = s.videoWidth;
        advVideoSettings.videoHeight = s.videoHeight;
        advVideoSettings.videoFps = s.videoFps;
        advVideoSettings.videoQuality = s.videoQuality;
        advVideoSettings.videoDecoderSelection = s.videoDecoderSelection;
        notifyHost();
    }
    
    @Override
    protected void onPreferenceBound(Preference pref) {
        // While isUpdating() is true, no feature check or dialog runs.
        if(isUpdating())
            return;
        String key = pref.getKey();
        
        // The first value in color_theme_values is always allowed. Any other value needs feature
        // 2. Example: picking colorThemes[1] without the feature resets the list to colorThemes[0]
        // and asks whether to request the feature; Yes calls requestFeature(2, activity).
        if(key.equals("colorTheme")) {
            final String[] colorThemes = getResources().getStringArray(R.array.color_theme_values);
            ListPreference prefTheme = (ListPreference)pref;
            if(prefTheme.getValue().equalsIgnoreCase(colorThemes[0]))
                return;
            Activity activity = getActivity();
            final PhoneApplication app = (PhoneApplication)activity.getApplication();
            if(app.hasFeature(2))
                return;
            prefTheme.setValue(colorThemes[0]);
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(R.string.prefUserColorTheme);
            dlg.setMessage(R.string.noFeatureColorThemes);
            dlg.setNegativeButton(R.string.btnNo, null);
            dlg.setPositiveButton(R.string.btnYes, (di, which) -> onColorThemeConfirmed(app, activity, di, which));
            dlg.create().show();
        } else if(key.equals("enableVideo")) {
            // Only turning video on is checked; switching it off always goes through.
            if(!((TwoStatePreference)pref).isChecked())
                return;
            Activity activity = getActivity();
            final PhoneApplication app = (PhoneApplication)activity.getApplication();
            // Without feature 0 the switch is unchecked again before the dialog appears, so saving
            // keeps video off unless the user goes on to get the feature.
            if(app.hasFeature(0))
                return;
            ((TwoStatePreference)pref).setChecked(false);

            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(R.string.prefVideo);
            dlg.setMessage(R.string.noFeatureVideoCalls);
            dlg.setNegativeButton(R.string.btnNo, null);
            dlg.setPositiveButton(R.string.btnYes, (di, which) -> onVideoFeatureConfirmed(app, activity, di, which));
            dlg.create().show();
        }
    }

    /**
     * The dialog arguments are ignored; only the feature number matters, 2 here and 0 in the video
     * handler.
     */
    private static void onColorThemeConfirmed(PhoneApplication app, Activity activity, DialogInterface di, int which) {
        app.requestFeature(2, activity);
    }

    private static void onVideoFeatureConfirmed(PhoneApplication app, Activity activity, DialogInterface di, int which) {
        app.requestFeature(0, activity);
    }

    @Override
    protected void applyPicture(ChoosePicturePreference pref, Object settings) {
        // Null name or file is shown as an empty string, and setTemporary(false) is applied to the
        // saved picture.
        Settings.UserSettings s = (Settings.UserSettings)settings;
        pref.setTemporary(false);
        pref.setDisplayName(s.backgroundPictureName == null ? "" : s.backgroundPictureName);
        pref.setFileName(s.backgroundPicture == null ? "" : s.backgroundPicture);
    }
    
    @Override
    protected void readPicture(ChoosePicturePreference pref, Object settings) {
        // The reverse of applyPicture: the preference's file name and display name go back into
        // the settings object.
        Settings.UserSettings s = (Settings.UserSettings)settings;
        s.backgroundPicture = pref.getFileName();
        s.backgroundPictureName = pref.getDisplayName();
    }

    @Override
    protected boolean validate(Object settingsObj, PrefsActivityBase.ValidationResult result) {
        Settings.UserSettings settings = (Settings.UserSettings)settingsObj;
        PrefsActivityBase activity = (PrefsActivityBase)getActivity();

        // Saving is never blocked. When video is on without the CAMERA permission, the result is
        // filled with request code 2050 and that permission.
        if(settings.enableVideo && !app.util.PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
            result.requestCode = 2050;
            result.permissions = new String[]{Manifest.permission.CAMERA};
        }
        return true;
    }
    
    @Override
    protected boolean copyPrefsToObject(Object settingsObj, Object scratchpad, PrefsActivityBase.ValidationResult result) {
        // If the base copy fails, nothing more is written and false is returned.
        if(!super.copyPrefsToObject(settingsObj, scratchpad, result))
            return false;

        Settings.UserSettings settings = (Settings.UserSettings)settingsObj;
        ListPreference prefTheme = (ListPreference)getPreferenceManager().findPreference("colorTheme");
        // colorTheme is taken straight from the list preference; when that preference is missing
        // the object's existing theme stays.
        if(prefTheme != null)
            settings.colorTheme = prefTheme.getValue();
        // The advanced values come from the held copies, which may have been changed by the
        // advanced screens since populatePrefs.
        settings.videoWidth = advVideoSettings.videoWidth;
        settings.videoHeight = advVideoSettings.videoHeight;
        settings.videoFps = advVideoSettings.videoFps;
        settings.videoQuality = advVideoSettings.videoQuality;
        settings.videoDecoderSelection = advVideoSettings.videoDecoderSelection;
        settings.samplingRate = advAudioSettings.samplingRate;
        settings.recordingPreset = advAudioSettings.recordingPreset;
        settings.soundDenoise = advAudioSettings.soundDenoise;
        return true;
    }
    
    @Override
    protected void populatePrefs(Object settingsObj) {
        super.populatePrefs(settingsObj);
        Settings.UserSettings settings = (Settings.UserSettings)settingsObj;

        Preference pref;
        PreferenceManager manager = getPreferenceManager();
        PreferenceGroup scr = getPreferenceScreen();

        // Which rows of the "catCalls" category stay depends on the app's state.
        // incomingCallScreen stays only for a non-premium app with an active trial. Handset-event
        // and attendant rows stay only for premium. proximitySensor stays only when a sensor
        // exists. lineTonesType is always removed.
        PreferenceCategory catCommonSettings = (PreferenceCategory)scr.findPreference("catCalls");
        PhoneApplication app = (PhoneApplication)requireContext().getApplicationContext();
        if(app != null && (app.isPremium() || !app.isTrialActive()))
            catCommonSettings.removePreference(manager.findPreference("incomingCallScreen"));

        if(app == null || !app.isPremium()) {
            catCommonSettings.removePreference(manager.findPreference("handleHandsetEvents"));
            catCommonSettings.removePreference(manager.findPreference("attendantNumberEnable"));
            catCommonSettings.removePreference(manager.findPreference("attendantNumber"));
        }

        if(app == null || !app.hasProximitySensor())
            catCommonSettings.removePreference(manager.findPreference("proximitySensor"));

        catCommonSettings.removePreference(manager.findPreference("lineTonesType"));

        // Below JELLY_BEAN (API 16) the video category is removed and the rest is skipped. The
        // held advanced objects then keep their constructor values, and the advanced entries get
        // no click listener.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            scr.removePreference(manager.findPreference("catVideo"));
        else  {
            ListPreference listPref = (ListPreference)manager.findPreference("colorTheme");
            if(listPref != null && app != null) {
                String[] colorThemes = getResources().getStringArray(R.array.color_theme_values);
                int selIndex = -1;
                // Case-insensitive search for the saved theme; a null theme skips the loop and
                // leaves selIndex at -1.
                for(int i = 0; settings.colorTheme != null && i < colorThemes.length; i++) {
                    if(settings.colorTheme.equalsIgnoreCase(colorThemes[i])) {
                        selIndex = i;
                        break;
                    }
                }
                // A saved theme not in the list, or a null one, shows as the first theme. A
                // matching theme leaves the list value as it is.
                if(selIndex == -1)
                    listPref.setValue(colorThemes[0]);
            }

            // Loads the held advanced copies from the saved settings; the advanced screens and
            // copyPrefsToObject work from these.
            advVideoSettings.videoWidth = settings.videoWidth;
            advVideoSettings.videoHeight = settings.videoHeight;
            advVideoSettings.videoFps = settings.videoFps;
            advVideoSettings.videoQuality = settings.videoQuality;
            advVideoSettings.videoDecoderSelection = settings.videoDecoderSelection;
            advAudioSettings.samplingRate = settings.samplingRate;
            advAudioSettings.recordingPreset = settings.recordingPreset;
            advAudioSettings.soundDenoise = settings.soundDenoise;

            pref = manager.findPreference("_advancedAudio");
            if(pref != null)
                pref.setOnPreferenceClickListener(this::openAdvancedAudio);
            pref = manager.findPreference("_advancedVideo");
            if(pref != null)
                pref.setOnPreferenceClickListener(this::openAdvancedVideo);
        }
    }

    /**
     * Pending edits are committed before leaving the screen. PrefsActivitySimple is then started
     * with the audio layout, title and held audio object under request code 1034. Returning true
     * marks the click as handled.
     */
    private boolean openAdvancedAudio(Preference pref) {
        Activity activity = getActivity();
        final PrefsActivityBase callingActivity = (PrefsActivityBase)activity;
        callingActivity.commitPending();

        Intent intent = new Intent(getActivity(), PrefsActivitySimple.class);
        intent.putExtra("layoutId", R.layout.prefs_adv_audio);
        intent.putExtra("title", getString(R.string.prefUserAdvAudio));
        intent.putExtra("object", advAudioSettings);
        callingActivity.startActivityForResult(intent, 1034);
        return true;
    }

    /**
     * Same flow as openAdvancedAudio, for video, under request code 1038.
     */
    private boolean openAdvancedVideo(Preference pref) {
        Activity activity = getActivity();
        final PrefsActivityBase callingActivity = (PrefsActivityBase)activity;
        callingActivity.commitPending();

        Intent intent = new Intent(getActivity(), PrefsActivitySimple.class);
        intent.putExtra("layoutId", R.layout.prefs_adv_video);
        intent.putExtra("title", getString(R.string.prefUserAdvVideo));
        intent.putExtra("object", advVideoSettings);
        callingActivity.startActivityForResult(intent, 1038);
        return true;
    }
}
