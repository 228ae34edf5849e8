/*
 * A dialog preference that keeps a chosen picture as one persisted string of name/value pairs:
 * file name, display name and a temporary-file flag. parseState reads the pairs into fields, and
 * persistState writes all three fields back, so each setter rewrites the whole string. The getters
 * parse lazily, once, through the parsed flag. toFilePath reduces a stored path or URI for
 * display, and getResolvedPath prefers the display name over it.
 */
package app.brabedor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.DialogPreference;

import com.sipnetic.app.R;

import java.io.File;

import app.util.CookieUtils;
import app.util.CookieUtils.CookieParseState;
import app.util.FileUriUtils;
import app.util.ThemeAttrResolver;

public class ChoosePicturePreference extends DialogPreference
{

private String fileName;
private String displayName;
private boolean temporary;
/**
 * Once true, the getters stop re-reading the persisted string and the in-memory fields are used
 * instead.
 */
private boolean parsed;

@SuppressLint("RestrictedApi")
public ChoosePicturePreference(final Context context, final AttributeSet attrs)
{
    // Resolves the dialog style from the app attribute, falling back to the platform one.
    this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
}

public ChoosePicturePreference(final Context context, final AttributeSet attrs, final int defStyleAttr)
{
    this(context, attrs, defStyleAttr, 0);
}

public ChoosePicturePreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
{
    super(context, attrs, defStyleAttr, defStyleRes);
}

@Override
protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
{
    // A stored choice is read back as it is; otherwise the default goes through setFileName,
    // which also writes the display-name and temporary pairs from the in-memory fields.
    if( restoreValue )
    {
        parseState();
        return;
    }
    setFileName(defaultValue == null ? "" : defaultValue.toString());
}

@Override
protected Object onGetDefaultValue(final TypedArray a, final int index)
{
    return a.getString(index);
}

@Override
public int getDialogLayoutResource()
{
    return R.layout.choose_picture_pref;
}

// The persisted value holds name/value pairs: fn (file name), dn (display name), tmp (temporary file flag)
private void parseState()
{
    final String value = getPersistedString("");
    // Fields are reset first, so a pair missing from the string leaves an empty name or a false
    // flag. Unknown names are skipped by the switch.
    displayName = "";
    fileName = "";
    temporary = false;
    CookieParseState state = new CookieParseState();
    while( CookieUtils.parseNextPair(value, state) )
    {
        switch( state.name )
        {
            case "fn":
                fileName = state.value;
                break;
            case "dn":
                displayName = state.value;
                break;
            case "tmp":
                // Any value other than "0" counts as true, including an empty value.
                temporary = state.value.equals("0") ? false : true;
                break;
        }
    }
    parsed = true;
}

private void persistState()
{
    // Each call's result is fed into the next, so the three pairs build up in the order fn, dn,
    // tmp starting from null.
    String output = null;
    output = CookieUtils.buildCookieHeader(output, "fn", fileName);
    output = CookieUtils.buildCookieHeader(output, "dn", displayName);
    output = CookieUtils.buildCookieHeader(output, "tmp", temporary ? "1" : "0");
    persistString(output);
}

public String getDisplayName()
{
    if( !parsed )
        parseState();
    return displayName;
}

public void setDisplayName(final String name)
{
    displayName = name;
    persistState();
}

public String getFileName()
{
    if( !parsed )
        parseState();
    return fileName;
}

public void setFileName(final String name)
{
    fileName = name;
    persistState();
}

public void setTemporary(final boolean flag)
{
    // Persists only on a real change of the flag.
    if( temporary == flag )
        return;
    temporary = flag;
    persistState();
}

// The dialog's names: the path is handed over here and written by persistFilePath; the flag is
// set as setTemporary sets it.
public void setFilePath(final String path)
{
    fileName = path;
}

public void setTemp(final boolean flag)
{
    setTemporary(flag);
}

// The change listener accepts or refuses the path.
public boolean isFilePathValid(final String path)
{
    // With no change listener set, callChangeListener returns true, so any path is accepted.
    return callChangeListener(path);
}

public void persistFilePath(final String path)
{
    setFileName(path);
}

public void setValue(final String value)
{
    // The string is stored as given; the in-memory fields are left untouched.
    persistString(value);
}

public static String toFilePath(final Context c, String path)
{
    // Both null and empty input give null.
    if( path == null )
        return null;
    if( path.isEmpty() )
        return null;
    // A value not starting with '/' is treated as a URI and resolved to a filesystem path through
    // FileUriUtils; if resolution fails the result is null.
    if( path.charAt(0) != '/' )
    {
        Uri uri = Uri.parse(path);
        if( uri == null )
            return null;
        path = FileUriUtils.getPathFromUri(c, uri);
        if( path == null )
            return null;
    }
    return ThemeAttrResolver.getFileNameFromPath(path);
}

public String getResolvedPath()
{
    // Reads the fields directly, without the lazy parse that the getters perform.
    if( displayName != null && ! displayName.isEmpty() )
        return displayName;
    Context c = getContext();
    return toFilePath(c, fileName);
}

public static void deleteTempFile(final String path)
{
    Log.v("ChoosePicturePref", "remove temp file: " + path);
    // Failures are ignored: File.delete returns false for a missing file, and any thrown exception
    // is swallowed.
    try
    {
        new File(path).delete();
    }
    catch(Exception ex)
    {
    }
}
}
