/*
 * Binds the fields of a serializable settings object to an androidx preference screen through
 * reflection, matching each declared field name to a preference key. populatePrefs pushes field
 * values into the preferences. copyPrefsToObject reads them back into a fresh instance and passes
 * it to the subclass's validate. createAndValidate stages that instance as pending until
 * takePendingTarget makes it the current target. The target arrives from the saved-state bundle or
 * the activity intent's "object" extra, and onSaveInstanceState writes a rebuilt copy under the
 * same key. While resumed, the fragment listens for shared-preference changes, refreshes the
 * summary and notifies the hosting PrefsActivityBase.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.TwoStatePreference;

import app.brabedor.widgets.BasePreferenceFragment;
import app.brabedor.widgets.ChoosePicturePreference;
import app.brabedor.widgets.RingtonePreference;

import com.sipnetic.app.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;

public abstract class BasePrefsFragment extends BasePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Preference XML inflated by onCreatePreferences; subclasses must set it before the fragment
     * is created, since 0 is never a valid resource id.
     */
    protected int xmlResId = 0;
    /**
     * Instantiated through its no-argument constructor by createAndValidate and buildTarget; the
     * instance is cast to Serializable when staged or saved.
     */
    protected Class targetClass = null;

    /**
     * True only while populatePrefs writes values, so listeners can use isUpdating to tell
     * programmatic writes from user edits.
     */
    private boolean updating;
    /**
     * target is the last accepted object (from bundle, intent or takePendingTarget); pendingTarget
     * is the candidate built by createAndValidate, waiting to be taken.
     */
    private Serializable target, pendingTarget;

    /**
     * Decides whether a field with no matching preference is carried over from the previous
     * target; the default keeps every such field, so values not shown on screen survive.
     */
    protected boolean shouldCopyUnbound(String key)
    {
        return true;
    }
    /**
     * Hook run after populatePrefs fills a preference and after each stored change of it.
     */
    protected void onPreferenceBound(Preference pref)
    {
    }

    /**
     * The gate of the features this version does not offer: file transfers (nothing sends or
     * receives a file).
     */
    protected BasePrefsFragment getFeatureGate()
    {
        return this;
    }
    /** Hides the preference of a feature the app does not offer. */
    protected void applyFeatureGate(Preference pref)
    {
        pref.setVisible(false);
    }

    /**
     * Only PreferenceCategory groups are descended into, depth first; any other preference,
     * including other group types, is treated as a leaf.
     */
    private void bindRecursive(Preference pref)
    {
        if(pref instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory)pref;
            for(int i = 0; i < cat.getPreferenceCount(); i++) bindRecursive(cat.getPreference(i));
        } else {
            updateSummary(pref);
        }
    }

    /**
     * With no source the field keeps the value the new instance was constructed with; an access
     * error also leaves it unchanged.
     */
    private static void copyField(Object target, Object source, Field f)
    {
        if(source == null) return;
        try {
            f.set(target, f.get(source));
        } catch(IllegalAccessException ex) {}
    }

    /**
     * No-op hooks: subclasses binding a ChoosePicturePreference put the picture into it here and
     * read it back in readPicture.
     */
    protected void applyPicture(ChoosePicturePreference pref, Object target)
    {
    }
    protected void readPicture(ChoosePicturePreference pref, Object target)
    {
    }

    /**
     * Order: summary first, then the subclass hook, then the host notification.
     */
    private void onPrefChanged(Preference pref)
    {
        updateSummary(pref);
        onPreferenceBound(pref);
        notifyHost();
    }

    /**
     * Fills target field by field from the preferences, falling back to source for unbound fields
     * and unparsable integers. With result null it never validates and returns true. Otherwise the
     * first bad integer in a text preference returns false with a message naming that preference's
     * title; if all parse, validate decides.
     */
    protected boolean copyPrefsToObject(Object target, Object source,
        PrefsActivityBase.ValidationResult result)
    {
        androidx.preference.PreferenceManager scr = getPreferenceManager();
        for(Field f : target.getClass().getDeclaredFields()) {
            Class type = f.getType();
            // Field names double as preference keys.
            Preference p = scr.findPreference(f.getName());
            if(p == null) {
                if(shouldCopyUnbound(f.getName())) copyField(target, source, f);
                continue;
            }
            try {
                if(p instanceof ListPreference) {
                    ListPreference lp = (ListPreference)p;
                    // A non-numeric or null list value (parseInt throws NumberFormatException on
                    // null) leaves the int field as constructed, without falling back to source.
                    if(type == int.class) {
                        try {
                            f.setInt(target, Integer.parseInt(lp.getValue()));
                        } catch(NumberFormatException ex) {}
                    } else if(type == String.class) {
                        String value = lp.getValue();
                        // A list with nothing selected leaves the String field untouched.
                        if(value != null) f.set(target, value);
                    }
                } else if(p instanceof EditTextPreference) {
                    EditTextPreference ep = (EditTextPreference)p;
                    String value = ep.getText();
                    // A null text is treated as empty text, so blank input into an int field fails
                    // to parse and produces the bad-integer message.
                    if(value == null) value = "";
                    if(type == int.class) {
                        try {
                            f.setInt(target, Integer.parseInt(value));
                        } catch(NumberFormatException e) {
                            // The previous value is restored first, so when result is null the
                            // object stays consistent and the loop just moves on.
                            copyField(target, source, f);
                            if(result != null) {
                                result.message =
                                    getString(R.string.msgBadInteger, p.getTitle());
                                return false;
                            }
                        }
                    } else if(type == String.class) {
                        f.set(target, value);
                    }
                } else if(p instanceof TwoStatePreference) {
                    TwoStatePreference cbp = (TwoStatePreference)p;
                    // A switch or checkbox state only reaches boolean fields; other field types
                    // are ignored.
                    if(type == boolean.class) f.setBoolean(target, cbp.isChecked());
                } else if(p instanceof RingtonePreference) {
                    if(type == String.class) {
                        String value = p.getSharedPreferences().getString(p.getKey(),
                            android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
                        if("".equals(value)) value = "silent://";
                        f.set(target, value);
                    }
                } else if(p instanceof ChoosePicturePreference) {
                    readPicture((ChoosePicturePreference)p, target);
                }
            } catch(IllegalAccessException ex) {}
        }
        if(result == null) return true;
        // Clears anything left by an earlier attempt before validate fills in the holder.
        result.message = null;
        result.code = 0;
        return validate(target, result);
    }

    /**
     * Shows the current value as the summary: the entry label for lists, the text for text fields,
     * the ringtone title or the resolved picture path; other types keep their existing summary.
     */
    private void updateSummary(Preference pref)
    {
        if(pref instanceof ListPreference) {
            pref.setSummary(((ListPreference)pref).getEntry());
        } else if(pref instanceof EditTextPreference) {
            EditTextPreference ep = (EditTextPreference)pref;
            String val = ep.getText();
            // Only the app's own EditTextPreference subclass exposes an input type, so other text
            // preferences always show their text.
            if(ep instanceof app.brabedor.widgets.EditTextPreference) {
                int type = ((app.brabedor.widgets.EditTextPreference)ep).getInputType();
                // Password fields show a fixed mask instead of the value
                if(type != -1 && (type & 0x80) != 0 && val != null && !val.isEmpty()) {
                    // The mask is eight bullets whatever the value's length; an empty or unset
                    // value is shown as it is.
                    char[] stars = new char[8];
                    Arrays.fill(stars, '\u2022');
                    val = new String(stars);
                }
            }
            pref.setSummary(val);
        } else if(pref instanceof RingtonePreference) {
            SharedPreferences prefs = pref.getSharedPreferences();
            String value = prefs.getString(pref.getKey(), null);
            String title = null;
            Uri uri = null;
            // A missing key means the system default ringtone; an empty value means silent and
            // takes its title from resources without a lookup; anything else is parsed as a
            // ringtone URI.
            if(value == null)
                uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
            else if(value.isEmpty())
                title = getString(R.string.silentRingtone);
            else
                uri = Uri.parse(value);
            if(title == null) {
                Activity activity = getActivity();
                if(activity != null) {
                    // The lookup needs an attached activity and may throw; on any failure the
                    // title stays null and the summary is left as it was.
                    try {
                        Ringtone rt = RingtoneManager.getRingtone(activity, uri);
                        if(rt != null) title = rt.getTitle(activity);
                    } catch(Exception ex) {}
                }
            }
            if(title != null) pref.setSummary(title);
        } else if(pref instanceof ChoosePicturePreference) {
            pref.setSummary(((ChoosePicturePreference)pref).getResolvedPath());
        }
    }

    /**
     * Pushes each field of target into the preference with the same key, then calls
     * onPreferenceBound for that preference; fields with no preference or unreadable by reflection
     * are skipped.
     */
    protected void populatePrefs(Object target)
    {
        updating = true;
        androidx.preference.PreferenceManager scr = getPreferenceManager();
        for(Field f : target.getClass().getDeclaredFields()) {
            Object value;
            try {
                value = f.get(target);
            } catch(IllegalArgumentException|IllegalAccessException ex) {
                continue;
            }
            Preference p = scr.findPreference(f.getName());
            if(p == null) continue;
            if(p instanceof ListPreference) {
                ListPreference lp = (ListPreference)p;
                if(value instanceof Integer) {
                    // An int is matched as text against the entry values, e.g. 3 selects the entry
                    // whose value is "3"; with no match the selection is left unchanged.
                    int index = lp.findIndexOfValue(value.toString());
                    if(index != -1) lp.setValueIndex(index);
                } else if(value instanceof String) {
                    lp.setValue((String)value);
                }
            } else if(p instanceof EditTextPreference) {
                EditTextPreference ep = (EditTextPreference)p;
                if(value instanceof Integer) {
                    ep.setText(value.toString());
                } else if(value instanceof String) {
                    ep.setText((String)value);
                }
            } else if(p instanceof TwoStatePreference) {
                TwoStatePreference cbp = (TwoStatePreference)p;
                if(value instanceof Boolean) cbp.setChecked((Boolean)value);
            } else if(p instanceof RingtonePreference) {
                if(value instanceof String) {
                    String uri = (String)value;
                    if(uri.equals("silent://"))
                        uri = "";
                    else if(uri.isEmpty())
                        uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
                    else
                        uri = Uri.parse(uri).toString();
                    // The ringtone value lives only in SharedPreferences, where updateSummary and
                    // copyPrefsToObject read it back under this key.
                    p.getSharedPreferences().edit().putString(p.getKey(),
                        uri).commit();
                }
            } else if(p instanceof ChoosePicturePreference) {
                applyPicture((ChoosePicturePreference)p, target);
            }
            onPreferenceBound(p);
        }
        updating = false;
    }

    public boolean isUpdating() { return updating; }

    /**
     * Receives a freshly filled target and a holder whose message is null and code 0; its return
     * value is the result of createAndValidate.
     */
    abstract boolean validate(Object target,
        PrefsActivityBase.ValidationResult result);

    /**
     * The pending object is kept even when validation fails, until the next call replaces it. If
     * instantiation throws, the stack trace is printed and pendingTarget keeps its previous value.
     */
    boolean createAndValidate(PrefsActivityBase.ValidationResult result)
    {
        try {
            pendingTarget = (Serializable)targetClass.newInstance();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return copyPrefsToObject(pendingTarget, target, result);
    }

    Serializable getTarget() { return target; }

    /**
     * When nothing is staged it returns null and leaves target unchanged, so a second call in a
     * row returns null.
     */
    Serializable takePendingTarget()
    {
        if(pendingTarget == null) return null;
        target = pendingTarget;
        pendingTarget = null;
        return target;
    }

    protected void notifyHost()
    {
        // The host must be a PrefsActivityBase; while detached getActivity() is null and the
        // notification is dropped.
        PrefsActivityBase host = (PrefsActivityBase)getActivity();
        if(host != null) host.onPrefsChanged();
    }

    /**
     * An unvalidated snapshot of the screen's values; unparsable text fields keep the current
     * target's value.
     */
    private Object buildTarget()
    {
        Object target = null;
        try {
            target = targetClass.newInstance();
        } catch(java.lang.InstantiationException|IllegalAccessException ex) {
        }
        copyPrefsToObject(target, this.target, null);
        return target;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Saving the edited values rather than target lets unsaved edits survive recreation;
        // onCreate reads them back under the same key.
        Object target = buildTarget();
        if(target != null)
            state.putSerializable("object", (Serializable)target);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        addPreferencesFromResource(xmlResId);
    }

    protected void onTargetLoaded(Object target) {}

    /**
     * Reads the intent only while no target is set, so a target restored from the bundle wins, and
     * a later call does nothing once one is loaded.
     */
    private void loadTargetFromIntent()
    {
        Activity activity = getActivity();
        if(activity != null && target == null) {
            target = activity.getIntent()
                .getSerializableExtra("object");
            if(target != null) {
                onTargetLoaded(target);
                populatePrefs(target);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        if(bundle != null) {
            target = bundle.getSerializable("object");
            if(target != null) {
                onTargetLoaded(target);
                populatePrefs(target);
            }
        }
        loadTargetFromIntent();
        // Summaries are set after populatePrefs so they reflect the loaded values.
        for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i)
            bindRecursive(getPreferenceScreen().getPreference(i));
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // A second attempt that does nothing when onCreate already set a target.
        loadTargetFromIntent();

        // Override divider
        ShapeDrawable divider = new ShapeDrawable(new RectShape());
        // A 1x1 rectangle in the theme's divider colour, so dividers are one pixel thick.
        divider.setIntrinsicWidth(1);
        divider.setIntrinsicHeight(1);
        divider.getPaint().setColor(
            getResources().getColor(app.util.ThemeAttrResolver.resolveAttrResourceId(
                requireContext(), R.attr.colorPreferenceDivider)));
        setDivider(divider);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listening only while resumed, and onPause removes the same listener, so changes made
        // while paused bring no summary refresh or host notification.
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key)
    {
        // SharedPreferences can report a null key when all values are cleared; there is then no
        // single preference to refresh.
        if(key == null) return;
        Preference pref = findPreference(key);
        // Keys with no preference on this screen are ignored.
        if(pref != null) onPrefChanged(pref);
    }
}
