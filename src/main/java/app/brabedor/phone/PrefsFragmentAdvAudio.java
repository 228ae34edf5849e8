package app.brabedor.phone;

import com.sipnetic.app.R;

/**
 * Advanced audio settings need no checks beyond the generic fields.
 */
public final class PrefsFragmentAdvAudio extends BasePrefsFragment
{
	public PrefsFragmentAdvAudio ()
	{
		prefXml = R.xml.pref_adv_audio;
		objectClass = Settings.AdvAudioSettings.class;
	}

	@Override
	boolean validateSettings (Object o, PrefsActivityBase.ValidationResult result)
	{
		return true;
	}
}
