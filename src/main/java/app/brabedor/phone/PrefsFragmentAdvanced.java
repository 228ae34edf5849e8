package app.brabedor.phone;

import com.sipnetic.app.R;

/**
 * Advanced settings (kind 5): start with the device, unregister on exit, use the system call
 * service. The fields bind by name and need no checks.
 */
public final class PrefsFragmentAdvanced extends BasePrefsFragment
{
	public PrefsFragmentAdvanced ()
	{
		xmlResId = R.xml.pref_advanced;
		targetClass = Settings.AdvancedSettings.class;
	}

	/**
	 * Accepts every edited state, because these settings have no combination to refuse.
	 */
	@Override
	boolean validate (Object o, PrefsActivityBase.ValidationResult result)
	{
		return true;
	}
}
