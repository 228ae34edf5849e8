/*
 * Edits security settings: encryption switches, cryptographic algorithm selections, and entries
 * for the ZRTP cache and OTR keys. populatePrefs stores four algorithm strings, passed through
 * PhoneApplication.aa0cb, in algorithmValues and makes their preferences open PrefsActivitySimple
 * with request code 1032; applyAlgorithmChange later stores the chosen value in the same slot.
 * onPreferenceBound enables cipher and auth selection when SDES or ZRTP is effectively on, and
 * hash and key agreement only for ZRTP. It also unchecks ZRTP or OTR and offers an upgrade when
 * feature 1 is missing. The static instance points at this fragment between onCreateView and
 * onDestroyView, and onResume refreshes counts and target intents.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.sipnetic.app.R;

public final class PrefsFragmentSecurity extends BasePrefsFragment
{
	/**
	 * Non-null only between onCreateView and onDestroyView, so any reader must handle null.
	 */
	static PrefsFragmentSecurity instance;

	/**
	 * Index 0 is hashes, 1 ciphers, 2 auth tags, 3 key agreements, matching the settings fields
	 * copied in copyPrefsToObject.
	 */
	private String[] algorithmValues;
	private String[] algorithmKeys;



	public PrefsFragmentSecurity()
	{
		xmlResId = R.xml.pref_security;
		targetClass = Settings.SecuritySettings.class;
	}



	/**
	 * Returns false when the preference is missing or is not a two-state preference.
	 */
	private boolean isChecked(String key)
	{
		boolean result = false;
		Preference pref = getPreferenceManager().findPreference(key);
		if(pref instanceof TwoStatePreference)
			result = ((TwoStatePreference)pref).isChecked();
		return result;
	}



	private static void confirmOtrUpgrade(PhoneApplication app, Activity activity,
											DialogInterface dlg, int button)
	{
		// Asks the application for feature 1, the same feature whose absence triggered the OTR
		// prompt.
		app.requestFeature(1, activity);
	}



	private void setPreferenceEnabled(CharSequence key, boolean enabled)
	{
		Preference pref = getPreferenceManager().findPreference(key);
		if(pref != null)
			pref.setEnabled(enabled);
	}



	private void setAlgorithmSummary(Preference pref, String value)
	{
		// The count picks the plural form and fills the number, e.g. 3 algorithms gives the
		// "other" form with 3.
		int numAlgorithms = PrefsFragmentCryptoAlgs.countAlgs(value);
		pref.setSummary(getResources().getQuantityString(R.plurals.prefSecurityCryptoAlgDesc,
														numAlgorithms, numAlgorithms));
	}



	private static void confirmZrtpUpgrade(PhoneApplication app, Activity activity,
											DialogInterface dlg, int button)
	{
		// Asks for feature 1, the same feature id checked before the ZRTP prompt.
		app.requestFeature(1, activity);
	}



	@Override
	protected boolean copyPrefsToObject(Object settingsArg, Object prefersArg, PrefsActivityBase.ValidationResult result)
	{
		if(!super.copyPrefsToObject(settingsArg, prefersArg, result))
			return false;

		Settings.SecuritySettings settings = (Settings.SecuritySettings)settingsArg;
		// algorithmValues is filled in populatePrefs, which must run before this save.
		settings.zrtpHashes = algorithmValues[0];
		settings.ciphers = algorithmValues[1];
		settings.authTags = algorithmValues[2];
		settings.zrtpkeyAgreements = algorithmValues[3];

		return true;
	}



	private void setAlgorithm(int algType, String value)
	{
		// Stores the aa0cb result for that type, not the raw setting string.
		algorithmValues[algType] = PhoneApplication.aa0cb(algType, value);
	}



	private boolean onAlgorithmClicked(Preference pref)
	{
		int selType = -1;
		String key = pref.getKey();
		// Maps the clicked key to its type index; an unknown key returns false so the click is not
		// consumed.
		for(int i = 0; i < algorithmKeys.length; i++)
		{
			if(algorithmKeys[i].equals(key))
			{
				selType = i;
				break;
			}
		}

		if(selType == -1)
			return false;

		Activity activity = getActivity();
		((PrefsActivityBase)activity).commitPending();

		Intent intent = new Intent(getActivity(), PrefsActivitySimple.class);
		intent.putExtra("layoutId", R.layout.prefs_crypto_algs);
		intent.putExtra("title", getString(R.string.titleAlgSelection));

		Settings.StringSettings settings = new Settings.StringSettings();
		// The type field carries the index, so applyAlgorithmChange can write the result back into
		// the same slot.
		settings.type = selType;
		settings.data = algorithmValues[selType];
		intent.putExtra("object", settings);

		activity.startActivityForResult(intent, 1032);
		return true;
	}



	private void bindAlgorithmPreferences(Settings.SecuritySettings settings,
										  Preference.OnPreferenceClickListener l)
	{
		// algorithmKeys, algorithmValues must be in the same order
		algorithmValues = new String[4];
		setAlgorithm(0, settings.zrtpHashes);
		setAlgorithm(1, settings.ciphers);
		setAlgorithm(2, settings.authTags);
		setAlgorithm(3, settings.zrtpkeyAgreements);

		algorithmKeys = new String[4];
		algorithmKeys[0] = "_mlHash";
		algorithmKeys[1] = "_mlCipher";
		algorithmKeys[2] = "_mlAuth";
		algorithmKeys[3] = "_mlKeyAgr";

		for(int i = 0; i < algorithmKeys.length; i++)
		{
			Preference pref = getPreferenceManager().findPreference(algorithmKeys[i]);
			// Missing preferences are skipped, but their values stay stored and are still saved.
			if(pref != null)
			{
				pref.setOnPreferenceClickListener(l);
				setAlgorithmSummary(pref, algorithmValues[i]);
			}
		}
	}



	@Override
	protected void onPreferenceBound(Preference pref)
	{
		// Each flag is the effective state: the "useEncryption" master switch and that method's
		// own switch must both be on.
		boolean sdes, zrtp;

		String key = pref.getKey();
		if(key.equals("useEncryption"))
		{
			boolean val = ((TwoStatePreference)pref).isChecked();
			sdes = val && isChecked("enableSDES");
			zrtp = val && isChecked("enableZRTP");
		} else if(key.equals("enableSDES"))
		{
			boolean val1 = isChecked("useEncryption");
			boolean val2 = ((TwoStatePreference)pref).isChecked();
			sdes = val1 && val2;
			zrtp = val1 && isChecked("enableZRTP");
		} else if(key.equals("enableZRTP"))
		{
			TwoStatePreference pref1 = (TwoStatePreference)pref;
			// Skipped while isUpdating() is true, so the prompt only follows a change made while
			// not updating.
			if(!isUpdating() && pref1.isChecked())
			{
				PhoneApplication app = (PhoneApplication)getActivity().getApplication();
				if(!app.hasFeature(1))
				{
					final Activity activity = getActivity();
					final PhoneApplication finalApp = app;
					// Unchecked before the dialog shows, so the switch stays off whichever button
					// is pressed.
					pref1.setChecked(false);

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.titleZRTPProtocol);
					builder.setMessage(R.string.noFeatureZRTP);
					builder.setPositiveButton(R.string.btnYes,
												(dlg, button) -> confirmZrtpUpgrade(finalApp, activity, dlg, button));
					builder.setNegativeButton(R.string.btnNo, null);
					builder.create().show();
				}
			}

			boolean val = isChecked("useEncryption");
			sdes = val && isChecked("enableSDES");
			// Read after the possible uncheck, so zrtp is false when feature 1 is missing.
			zrtp = val && pref1.isChecked();
		} else if(key.equals("enableOTR"))
		{
			TwoStatePreference pref1 = (TwoStatePreference)pref;
			if(!isUpdating() && pref1.isChecked())
			{
				PhoneApplication app = (PhoneApplication)getActivity().getApplication();
				if(!app.hasFeature(1))
				{
					final Activity activity = getActivity();
					final PhoneApplication finalApp = app;
					pref1.setChecked(false);

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.titleSecureMessaging);
					builder.setMessage(R.string.noFeatureOTR);
					builder.setPositiveButton(R.string.btnYes, (dlg, button) -> confirmOtrUpgrade(finalApp, activity, dlg, button));
					builder.setNegativeButton(R.string.btnNo, null);
					builder.create().show();
				}
			}
			// OTR does not affect the algorithm preferences, so it returns before the enable
			// logic.
			return;
		} else
			return;

		// Example: encryption on, SDES on, ZRTP off gives cipher and auth enabled, hash and key
		// agreement disabled.
		setPreferenceEnabled("_mlCipher", sdes || zrtp);
		setPreferenceEnabled("_mlAuth", sdes || zrtp);
		setPreferenceEnabled("_mlHash", zrtp);
		setPreferenceEnabled("_mlKeyAgr", zrtp);
	}



	@Override
	protected void populatePrefs(Object arg)
	{
		super.populatePrefs(arg);
		Preference.OnPreferenceClickListener l = pref -> onAlgorithmClicked(pref);
		bindAlgorithmPreferences((Settings.SecuritySettings)arg, l);
	}



	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		instance = this;
		return super.onCreateView(inflater, container, savedInstanceState);
	}



	@Override
	public void onDestroyView()
	{
		instance = null;
		super.onDestroyView();
	}



	@Override
	public void onResume()
	{
		super.onResume();

		PhoneApplication app;
		Preference pref;

		// Without a running service, app stays null: intents are not set, but summaries are still
		// refreshed.
		Service svc = PhoneService.instance;
		if(svc != null)
			app = (PhoneApplication)svc.getApplication();
		else
			app = null;

		PreferenceManager prefs = getPreferenceManager();
		pref = (PreferenceScreen)prefs.findPreference("_viewZRTPCache");
		if(pref != null)
		{
			if(app != null)
				pref.setIntent(new Intent(app, ZRTPCacheActivity.class));

			// A zero count clears the summary and disables the entry.
			int numItems = PhoneApplication.f7c26();
			if(numItems != 0)
			{
				pref.setSummary(getResources().getQuantityString(R.plurals.prefSecurityZRTPCacheDesc,
																	numItems, numItems));
				pref.setEnabled(true);
			} else
			{
				pref.setSummary(null);
				pref.setEnabled(false);
			}
		}

		// Index 0 counts local keys and index 1 remote keys, as used below.
		int[] keyCounts = MessagingManager.e955c();
		pref = (PreferenceScreen)prefs.findPreference("_otrLocalKeys");
		if(pref != null)
		{
			if(app != null)
				pref.setIntent(new Intent(app, LocalKeysActivity.class));
			// Unlike the remote entry, the local keys entry is never disabled when its count is
			// zero.
			if(keyCounts[0] != 0)
				pref.setSummary(getResources().getQuantityString(R.plurals.prefSecurityOTRLocalDesc,
																	keyCounts[0], keyCounts[0]));
			else
				pref.setSummary(null);
		}

		pref = (PreferenceScreen)prefs.findPreference("_otrRemoteKeys");
		if(pref != null)
		{
			if(app != null)
				pref.setIntent(new Intent(app, RemoteKeysActivity.class));
			if(keyCounts[1] != 0)
			{
				pref.setSummary(getResources().getQuantityString(R.plurals.prefSecurityOTRRemoteDesc,
																	keyCounts[1], keyCounts[1]));
				pref.setEnabled(true);
			} else
			{
				pref.setSummary(null);
				pref.setEnabled(false);
			}
		}
	}



	void setZrtpOtrEnabled(boolean enabled)
	{
		// Both casts require these keys to exist as two-state preferences.
		PreferenceManager prefs = getPreferenceManager();
		((TwoStatePreference)prefs.findPreference("enableZRTP")).setChecked(enabled);
		((TwoStatePreference)prefs.findPreference("enableOTR")).setChecked(enabled);
	}



	void applyAlgorithmChange(Settings.StringSettings settings)
	{
		// settings.type must be 0 to 3 to index both arrays; notifyHost then reports the change.
		algorithmValues[settings.type] = settings.data;
		Preference pref = getPreferenceManager().findPreference(algorithmKeys[settings.type]);
		setAlgorithmSummary(pref, settings.data);
		notifyHost();
	}



	void updateOtrLocalKeysSummary()
	{
		// Refreshes only the local key summary, leaving the entry's enabled state as it is.
		int[] keyCounts = MessagingManager.e955c();
		PreferenceScreen pref = (PreferenceScreen)getPreferenceManager().findPreference("_otrLocalKeys");
		if(pref == null)
			return;

		String summary = null;
		if(keyCounts[0] != 0)
		{
			summary = getResources().getQuantityString(R.plurals.prefSecurityOTRLocalDesc,
														keyCounts[0], keyCounts[0]);
		}
		pref.setSummary(summary);
	}



	@Override
	protected boolean validate(Object arg, PrefsActivityBase.ValidationResult result)
	{
		// Accepts every value; nothing here is range-checked.
		return true;
	}
}
