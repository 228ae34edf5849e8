/*
 * Androidx DialogPreference that stores a ringtone Uri as a persisted string. It reads the
 * ringtone type and the show-default and show-silent flags from the XML attributes the framework
 * RingtonePreference understands. getRingtone and shouldDisableDependents both reparse the
 * persisted string, falling back to the last Uri held in memory. setRingtone and the initial-value
 * hook both go through updateRingtone, which persists the value, notifies observers and flips
 * dependents when needed.
 */
package app.brabedor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.DialogPreference;

import com.sipnetic.app.R;

public class RingtonePreference extends DialogPreference {

    private boolean showDefault;
    private boolean showSilent;
    private Uri ringtoneUri;
    private int ringtoneType;

    /**
     * Resolves the default style to androidx's dialogPreferenceStyle attribute, or to the platform
     * attribute when the theme does not define it.
     */
    @SuppressLint("RestrictedApi")
    public RingtonePreference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(
                context,R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public RingtonePreference(Context context) {
        this(context, null);
    }

    public RingtonePreference(Context context,
                              AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RingtonePreference(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // A framework RingtonePreference is built from the same attributes only to parse
        // ringtoneType, showDefault and showSilent; it is dropped when the constructor ends.
        android.preference.RingtonePreference proxy;
        // The four-argument framework constructor exists only from API 21, so older devices ignore
        // defStyleRes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            proxy = new android.preference.RingtonePreference(context, attrs,
                    defStyleAttr, defStyleRes);
        }
        else{
            proxy = new android.preference.RingtonePreference(context, attrs,
                    defStyleAttr);
        }

        ringtoneType = proxy.getRingtoneType();
        showDefault = proxy.getShowDefault();
        showSilent = proxy.getShowSilent();
    }

    private void updateRingtone(Uri ringtoneUri, boolean force) {
        final Uri oldUri = loadRingtoneUri();

        // Null-aware change test. A non-null old value is compared with equals, and a null old
        // value counts as changed only when the new Uri is non-null. Both null means no change.
        boolean hasChanged = false;
        if (oldUri != null) {
            hasChanged = !oldUri.equals(ringtoneUri);
        }
        else if (ringtoneUri != null) {
            hasChanged = !ringtoneUri.equals(oldUri);
        }

        // onSetInitialValue passes force, so the field and the stored string are written even when
        // nothing differs.
        if (hasChanged || force) {
            // Determine old dependent state and new dependent state for dependency change
            final boolean oldDependent = shouldDisableDependents();
            // The field is set before persisting so loadRingtoneUri's fallback returns the new
            // value even when the preference does not persist.
            this.ringtoneUri = ringtoneUri;
            persistUri(ringtoneUri);
            final boolean newDependent = shouldDisableDependents();

            notifyChanged();

            // Dependents are told only when the state flips. For example, storing a Uri where none
            // was stored turns true into false and re-enables them.
            if (newDependent != oldDependent) {
                notifyDependencyChange(newDependent);
            }
        }
    }

    protected void persistUri(Uri uri){
        // Null is written as an empty string, which loadRingtoneUri reads back as null.
        persistString(uri != null ? uri.toString() : "");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is kept as a raw string; onSetInitialValue parses it.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Uses the persisted string if there is one, else the XML default. An empty or missing
        // value gives a null Uri.
        String value = getPersistedString((String) defaultValue);
        updateRingtone(!TextUtils.isEmpty(value) ? Uri.parse(value) : null, true);
    }

    @Override
    public boolean shouldDisableDependents() {
        // A missing ringtone also disables dependents, in addition to the base class rule.
        return super.shouldDisableDependents() || loadRingtoneUri() == null;
    }

    public void setRingtone(Uri ringtoneUri) {
        updateRingtone(ringtoneUri, false);
    }


    public boolean getShowSilent() {
        return this.showSilent;
    }

    public boolean getShowDefault() {
        return this.showDefault;
    }

    protected Uri loadRingtoneUri() {
        // Falls back to the in-memory Uri when nothing is persisted or persistence is off.
        String uriString = getPersistedString(ringtoneUri != null ?
                ringtoneUri.toString() : null);
        return !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
    }

    public Uri getRingtone() {
        return loadRingtoneUri();
    }

    public int getRingtoneType() {
        return ringtoneType;
    }
}
