/*
 * Binds the advanced audio settings object to its preference screen and accepts every edit without
 * further checks.
 */
package app.brabedor.phone;

import com.sipnetic.app.R;

public final class PrefsFragmentAdvAudio extends BasePrefsFragment
{
	public PrefsFragmentAdvAudio ()
	{
		xmlResId = R.xml.pref_adv_audio;
		targetClass = Settings.AdvAudioSettings.class;
	}

	@Override
	boolean validate (Object o, PrefsActivityBase.ValidationResult result)
	{
		return true;
	}
}
