/*
 * An edit-text preference that also records the inputType attribute from its XML attribute set,
 * for callers to read through getInputType.
 */
package app.brabedor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.sipnetic.app.R;

public class EditTextPreference extends androidx.preference.EditTextPreference
{
private int inputType = -1;

public EditTextPreference(Context context)
{
    this(context, null);
}

public EditTextPreference(Context context, AttributeSet attrs)
{
    this(context, attrs, R.attr.editTextPreferenceStyle);
}

public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr)
{
    this(context, attrs, defStyleAttr, 0);
}

public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
{
    super(context, attrs, defStyleAttr, defStyleRes);
    // Null attrs gives a count of 0, so the scan is skipped and inputType stays -1.
    int n = attrs != null ? attrs.getAttributeCount() : 0;
    for(int i = 0; i < n; i++)
    {
        // Matches on the bare attribute name, whatever its namespace, and stops at the first
        // match.
        if( "inputType".equals(attrs.getAttributeName(i)) )
        {
            String sv = attrs.getAttributeValue(i);
            try
            {
                // Integer.decode accepts decimal, hex and octal, so "0x21" gives 33. A value that
                // fails to parse leaves -1.
                inputType = Integer.decode(sv);
            }
            catch(NumberFormatException ex)
            {
            }
            break;
        }
    }
}

public int getInputType()
{
    return inputType;
}
}
