/*
 * Edits SIP settings: the "overridePartyId" preference is enabled only while the "sendPartyId"
 * list value is nonzero, both after populating and whenever that list preference is bound, and
 * validate range-checks timer fields and the caller ID, reporting the first failure's message.
 */
package app.brabedor.phone;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.sipnetic.app.R;

public final class PrefsFragmentSIP extends BasePrefsFragment
{
	public PrefsFragmentSIP()
	{
		xmlResId = R.xml.pref_sip;
		targetClass = Settings.SIPSettings.class;
	}



	@Override
	protected void populatePrefs(Object arg)
	{
		super.populatePrefs(arg);

		PreferenceManager prefs = getPreferenceManager();
		ListPreference lstPref = (ListPreference)prefs.findPreference("sendPartyId");
		// List values are numeric strings; parseInt throws if the stored value is not a number.
		int pidMode = Integer.parseInt(lstPref.getValue());
		prefs.findPreference("overridePartyId").setEnabled(pidMode != 0);
	}



	@Override
	protected void onPreferenceBound(Preference pref)
	{
		String key = pref.getKey();
		if(key.equals("sendPartyId"))
		{
			int pidMode = Integer.parseInt(((ListPreference)pref).getValue());
			PreferenceManager prefs = getPreferenceManager();
			prefs.findPreference("overridePartyId").setEnabled(pidMode != 0);
		}
	}



	@Override
	protected boolean validate(Object arg, PrefsActivityBase.ValidationResult result)
	{
		Settings.SIPSettings settings = (Settings.SIPSettings)arg;

		int errMsg = 0;
		// Checks stop at the first failure, e.g. registerExpire 150 reports msgBadRegExpire even
		// if heartbeatUDP is also out of its 10 to 600 range.
		if(settings.registerExpire < 2 || settings.registerExpire > 120)
			errMsg = R.string.msgBadRegExpire;
		else if(settings.heartbeatUDP < 10 || settings.heartbeatUDP > 600)
			errMsg = R.string.msgBadPingTimer;
		else if(settings.heartbeatTCP < 10 || settings.heartbeatTCP > 600)
			errMsg = R.string.msgBadPingTimer;
		else if(settings.unrel180 < 1 || settings.unrel180 > 3600)
			errMsg = R.string.msgBadUnrel180;
		else
		{
			// A blank override is accepted; any other value must pass Settings.bca26 with -1.
			String callerID = settings.overridePartyId.trim();
			if(!callerID.isEmpty() && !Settings.bca26(callerID, -1))
				errMsg = R.string.msgBadCallerID;
		}

		boolean isError = errMsg != 0;
		// messageId is written only on failure, so result must be non-null whenever a value is
		// invalid.
		if(isError)
			result.messageId = errMsg;
		return !isError;
	}
}
