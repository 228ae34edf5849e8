/*
 * Binds a SIP account object to the account preference screen: populatePrefs loads the account
 * into the preferences, validate checks user, domain and voicemail, and copyPrefsToObject writes
 * the edits back. Underscore-keyed preferences are handled by hand here. Passwords are stored as
 * account references, the STUN mode list maps to two booleans, and the ICE, TLS and ZRTP switches
 * map to bits. Advanced SIP settings and number rewriting rules are edited in a separate activity.
 * Their results arrive through applySipSettings and applyRewritingRules, wait in fields, and reach
 * the account only on the next copyPrefsToObject.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.sipnetic.app.R;

public final class PrefsFragmentAccount extends BasePrefsFragment
{
	/**
	 * Set to the fragment in onCreateView and cleared in onDestroyView, so readers see null once
	 * the view is gone.
	 */
	static PrefsFragmentAccount instance;

	/**
	 * Pending edits from the advanced SIP screen. This stays null until that screen is opened or
	 * results are applied, and while it is null copyPrefsToObject leaves the account's SIP fields
	 * as they are.
	 */
	private Settings.SIPSettings sipSettings;
	/**
	 * Pending rewriting rules, with the same lifecycle as sipSettings: null means the account's
	 * rules stay untouched.
	 */
	private Settings.StringSettings rewritingSettings;
	/**
	 * Media security flags as loaded, kept so copyPrefsToObject can restore every bit except the
	 * ZRTP bit, which only the ZRTP switch changes.
	 */
	private int mediaSecurityFlags;

	public PrefsFragmentAccount ()
	{
		xmlResId = R.xml.pref_account;
		targetClass = AccountManager.SIPAccount.class;
	}

	/**
	 * A bracketed string containing a colon passes when Settings.isIpLiteral accepts its inside.
	 * Anything else must be ASCII letters, digits, dots or hyphens, so "sip.example.com" passes
	 * and "a_b" fails on the underscore. A rejected bracketed string fails on '['. An empty string
	 * passes the loop, so validate rejects empty input first.
	 */
	static boolean isValidDomain (String domain)
	{
		// quick check for IPv6 literal
		if (domain.length() > 2 && domain.charAt(0) == '[' && domain.charAt(domain.length() - 1) == ']'
		    && domain.indexOf(':') != -1)
			// check for IPv6 literal
			if (Settings.isIpLiteral(domain.substring(1, domain.length() - 1)))
				return true;

		for (int i = 0; i < domain.length(); i++) {
			char c = domain.charAt(i);
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') &&
			    (c < '0' || c > '9') && c != '.' && c != '-')
				return false;
		}

		return true;
	}

	/**
	 * Converts from the form the SIP settings screen uses to the account's form: the AVPF enable
	 * switch becomes bit 0x80 of avpfMode, and values equal to the screen defaults are stored as
	 * -1. This is the reverse of copyAccountToSettings.
	 */
	private static void copySettingsToAccount (AccountManager.SIPAccount acc, Settings.SIPSettings s)
	{
		acc.ext100Rel = s.ext100Rel;
		acc.extTimer = s.extTimer;
		acc.extGRUU = s.extGRUU;
		acc.extOutbound = s.extOutbound;
		acc.extUpdate = s.extUpdate;
		acc.insertRPort = s.insertRPort;
		acc.usePartyId = s.usePartyId;
		acc.noInitialOffer = s.noInitialOffer;
		acc.noPreviewSDP = s.noPreviewSDP;
		acc.preferSessionTimer = s.preferSessionTimer;
		acc.sessionTimerDefault = s.sessionTimerDefault;
		acc.sessionTimerMin = s.sessionTimerMin;
		acc.sessionTimerRefresher = s.sessionTimerRefresher;
		acc.avpfMode = s.avpfMode;
		if (s.avpfEnable)
			acc.avpfMode |= 0x80;
		acc.adaptiveRC = s.adaptiveRC ? 1 : 0;
		// The screen holds minutes and the account holds seconds: 10 gives -1 and 5 gives 300.
		acc.registerExpire = s.registerExpire == 10 ? -1 : s.registerExpire * 60;
		// The default 30 is stored as -1, while 25 stays 25. The TCP and 180 values follow the
		// same pattern with defaults 40 and 5.
		acc.heartbeatUDP = s.heartbeatUDP == 30 ? -1 : s.heartbeatUDP;
		acc.heartbeatTCP = s.heartbeatTCP == 40 ? -1 : s.heartbeatTCP;
		acc.unrel180 = s.unrel180 == 5 ? -1 : s.unrel180;
		acc.dtmfMode = s.dtmfMode;
		acc.forgetOldContacts = s.forgetOldContacts;
		acc.sendPartyId = s.sendPartyId;
		acc.overridePartyId = s.overridePartyId;
	}

	/**
	 * Splits bit 0x80 of avpfMode into avpfEnable and turns any negative value back into the
	 * screen default. For example, registerExpire -1 becomes 10 minutes and 3600 seconds becomes
	 * 60.
	 */
	private static void copyAccountToSettings (AccountManager.SIPAccount acc, Settings.SIPSettings s)
	{
		s.ext100Rel = acc.ext100Rel;
		s.extTimer = acc.extTimer;
		s.extGRUU = acc.extGRUU;
		s.extOutbound = acc.extOutbound;
		s.extUpdate = acc.extUpdate;
		s.insertRPort = acc.insertRPort;
		s.usePartyId = acc.usePartyId;
		s.noInitialOffer = acc.noInitialOffer;
		s.noPreviewSDP = acc.noPreviewSDP;
		s.preferSessionTimer = acc.preferSessionTimer;
		s.sessionTimerDefault = acc.sessionTimerDefault;
		s.sessionTimerMin = acc.sessionTimerMin;
		s.sessionTimerRefresher = acc.sessionTimerRefresher;
		s.avpfEnable = (acc.avpfMode & 0x80) != 0;
		// Clears the enable bit so avpfMode holds only the mode bits.
		s.avpfMode = acc.avpfMode & ~0x80;
		s.adaptiveRC = acc.adaptiveRC != 0;
		s.registerExpire = acc.registerExpire < 0 ? 10 : acc.registerExpire / 60;
		s.heartbeatUDP = acc.heartbeatUDP < 0 ? 30 : acc.heartbeatUDP;
		s.heartbeatTCP = acc.heartbeatTCP < 0 ? 40 : acc.heartbeatTCP;
		s.unrel180 = acc.unrel180 < 0 ? 5 : acc.unrel180;
		s.dtmfMode = acc.dtmfMode;
		s.forgetOldContacts = acc.forgetOldContacts;
		s.sendPartyId = acc.sendPartyId;
		s.overridePartyId = acc.overridePartyId;
	}

	/**
	 * Returns the text after a leading '*' when at least one character follows it, else null.
	 * "*.example.com" gives ".example.com", while "*" or "example.com" gives null, which callers
	 * treat as a fixed domain.
	 */
	private static String extractDomainSuffix (String s)
	{
		if (s == null)
			return null;
		return s.length() > 1 && s.charAt(0) == '*' ? s.substring(1) : null;
	}

	// Enables or disables dynamic preference depending on state of associated
	// list preference
	private void updateProxyAddressState (Preference pref, CharSequence address)
	{
		Preference addressPref = findPreference(address);
		if (addressPref == null)
			return;

		ListPreference lp = (ListPreference) pref;
		int mode = 0;
		try {
			// A null or non-numeric value throws here, leaves mode 0 and so disables the address.
			mode = Integer.parseInt(lp.getValue());
		} catch (NumberFormatException ex) {}

		// Only proxy mode "2" makes the address editable.
		addressPref.setEnabled(mode == 2);
	}

	private void updateStunPreferences (int value)
	{
		// Mode 0 (no STUN) disables every STUN field. The server field also needs the
		// default-server switch off.
		boolean useStun = value != 0;
		TwoStatePreference defaultStun = (TwoStatePreference)
						findPreference("stunDefaultServer");
		defaultStun.setEnabled(useStun);

		setPreferenceEnabled("stunServer", useStun && !defaultStun.isChecked());
		setPreferenceEnabled("stunUser", useStun);
		setPreferenceEnabled("_stunPassword", useStun);
		setPreferenceEnabled("requirePublicAddress", useStun);
	}

	/**
	 * The domain is forced to the pattern before super.populatePrefs runs, so the bound
	 * preferences show the forced value. The rest fills underscore-keyed preferences that have no
	 * direct field mapping.
	 */
	@Override
	protected void populatePrefs (Object o)
	{
		androidx.preference.PreferenceManager prefSet = getPreferenceManager();
		getFeatureGate().applyFeatureGate(prefSet.findPreference("catFileTransfers"));
		AccountManager.SIPAccount acc = (AccountManager.SIPAccount) o;

		// With "*.example.com", "sip.example.com" is kept and "other.org" becomes "example.com"
		// (leading dot dropped). A pattern without '*' replaces the domain outright. Either way
		// registerWithDomain is forced on.
		String domain = AccountManager.getDomainPattern();
		if (domain != null) {
			String suffix = extractDomainSuffix(domain);
			if (suffix != null) {
				if (!acc.domain.endsWith(suffix))
					acc.domain = suffix.charAt(0) == '.' ?
					             suffix.substring(1) : suffix;
			} else
				acc.domain = domain;
			acc.registerWithDomain = true;
		}

		super.populatePrefs(o);

		// When authPasswordEx is non-empty, the preference shows the name parsed from that
		// reference instead of the plain password.
		String authPassword = acc.authPasswordEx.isEmpty() ? acc.authPassword :
		                      AccountManager.parseAccountRef(acc.authPasswordEx).name;
		EditTextPreference passwordPref = (EditTextPreference)
						prefSet.findPreference("_authPassword");
		passwordPref.setText(authPassword);

		// 0: no STUN, 1: STUN only, 2: STUN and TURN
		int origSTunMode = !acc.useStun ? 0 : acc.useTurn ? 2 : 1;
		ListPreference sTunModePref = (ListPreference)
						prefSet.findPreference("_stunMode");
		// useStun true with useTurn false gives "1". If the list has no such value, idx is -1 and
		// the list keeps its current value, while the dependent fields still follow origSTunMode.
		int idx = sTunModePref.findIndexOfValue(Integer.valueOf(origSTunMode).toString());
		if (idx != -1)
			sTunModePref.setValueIndex(idx);
		updateStunPreferences(origSTunMode);

		AccountManager.AccountRef stunAccount = AccountManager.parseAccountRef(acc.stunPasswordEx);
		EditTextPreference stunPasswordPref = (EditTextPreference)
						prefSet.findPreference("_stunPassword");
		stunPasswordPref.setText(stunAccount.name);

		TwoStatePreference iCE = (TwoStatePreference)
						prefSet.findPreference("_iceEnabled");
		// Only bit 1 drives the switch, and copyPrefsToObject writes back just 0 or 1.
		iCE.setChecked((acc.iceOptions & 1) != 0);

		// The SIPS switches show checked only while TLS is on: flag 2 is outgoing and flag 1 is
		// incoming.
		boolean sipsEnabled = acc.transportSecurity != 0;
		TwoStatePreference tlsPref = (TwoStatePreference)
						prefSet.findPreference("_transportSecurity");
		tlsPref.setChecked(sipsEnabled);

		TwoStatePreference sipsOutPref = (TwoStatePreference)
						prefSet.findPreference("_sipsOutgoing");
		sipsOutPref.setChecked(sipsEnabled &&
					(acc.transportSecurityFlags & 2) != 0);

		TwoStatePreference sipsInPref = (TwoStatePreference)
						prefSet.findPreference("_sipsIncoming");
		sipsInPref.setChecked(sipsEnabled &&
					(acc.transportSecurityFlags & 1) != 0);

		mediaSecurityFlags = acc.mediaSecurityFlags;
		TwoStatePreference zrtp = (TwoStatePreference)
						prefSet.findPreference("_useZrtp");

		// ZRTP is only offered when the media security feature is available
		if ((((PhoneApplication) requireContext().getApplicationContext()).getFeatureFlags() &
		     0x40000) == 0) {
			// A cleared ZRTP bit 1 means ZRTP is on. When the switch is disabled,
			// copyPrefsToObject leaves that bit as loaded.
			zrtp.setChecked(false);
			zrtp.setEnabled(false);
		} else
			zrtp.setChecked((mediaSecurityFlags & 1) == 0);

		// A fixed domain locks the domain field, and any pattern locks registerWithDomain, which
		// was forced on above.
		if (domain != null) {
			if (extractDomainSuffix(domain) == null)
				setPreferenceEnabled("domain", false);
			setPreferenceEnabled("registerWithDomain", false);
		}

		Preference rewritingPref = prefSet.findPreference("_rewriting");
		// The count summary replaces the XML summary only when at least one rule parses.
		int nNumbers = Settings.parseRewritingRules(acc.rewriteRules).length;
		if (nNumbers != 0) {
			Resources res = getResources();
			String summary = res.getQuantityString(R.plurals.prefAccontRewritingRules,
			                                       nNumbers, nNumbers);
			rewritingPref.setSummary(summary);
		}
		rewritingPref.setOnPreferenceClickListener(preference -> onRewritingRulesClicked(preference));

		Preference advSettings = prefSet.findPreference("_advanced");
		if (advSettings != null)
			advSettings.setOnPreferenceClickListener(preference -> onAdvancedClicked(preference));
	}

	@Override
	public void onDestroyView ()
	{
		instance = null;
		super.onDestroyView();
	}

	/**
	 * Copies into this fragment's own object, created on first use, so later edits from the caller
	 * do not leak in. The account changes only in copyPrefsToObject.
	 */
	void applySipSettings (Settings.SIPSettings settings)
	{
		if (sipSettings == null)
			sipSettings = new Settings.SIPSettings();
		app.util.ThemeAttrResolver.copyFields(settings, sipSettings);
		notifyHost();
	}

	/**
	 * Keeps the new rules and refreshes the summary. A null summary clears a count left from
	 * earlier rules.
	 */
	void applyRewritingRules (Settings.StringSettings settings)
	{
		if (rewritingSettings == null)
			rewritingSettings = new Settings.StringSettings();
		rewritingSettings.data = settings.data;

		Preference rewritingPref = findPreference("_rewriting");

		int nNumbers = Settings.parseRewritingRules(rewritingSettings.data).length;
		CharSequence summary = null;
		if (nNumbers != 0) {
			Resources res = getResources();
			summary = res.getQuantityString(R.plurals.prefAccontRewritingRules,
			                                nNumbers, nNumbers);
		}
		rewritingPref.setSummary(summary);
		notifyHost();
	}

	private void setPreferenceEnabled (CharSequence prefName, boolean enabled)
	{
		Preference pref = findPreference(prefName);
		if (pref != null)
			pref.setEnabled(enabled);
	}

	/**
	 * On first open, sipSettings is seeded from the account so the screen starts from current
	 * values, and later opens reuse pending edits. Pending preference changes are committed before
	 * the launch, and 1033 is the request code for the reply.
	 */
	private boolean onAdvancedClicked (Preference preference)
	{
		if (sipSettings == null) {
			sipSettings = new Settings.SIPSettings();
			copyAccountToSettings((AccountManager.SIPAccount) getTarget(), sipSettings);
		}

		Activity activity = getActivity();
		((PrefsActivityBase) activity).commitPending();
		Intent it = new Intent(getActivity(), PrefsActivitySimple.class);
		it.putExtra("layoutId", R.layout.prefs_sip);
		it.putExtra("title", getString(R.string.accountSIPSettings));
		it.putExtra("object", sipSettings);
		activity.startActivityForResult(it, 1033);

		return true;
	}

	/**
	 * Mirrors onAdvancedClicked for rewriting rules, seeding from the account's rules and using
	 * request code 1035.
	 */
	private boolean onRewritingRulesClicked (Preference preference)
	{
		if (rewritingSettings == null) {
			rewritingSettings = new Settings.StringSettings();
			AccountManager.SIPAccount acc = (AccountManager.SIPAccount) getTarget();
			rewritingSettings.data = acc.rewriteRules;
		}

		Activity activity = getActivity();
		((PrefsActivityBase) activity).commitPending();
		Intent it = new Intent(getActivity(), PrefsActivitySimple.class);
		it.putExtra("layoutId", R.layout.prefs_rewriting_rules);
		it.putExtra("title", getString(R.string.accountNumberRewriting));
		it.putExtra("object", rewritingSettings);
		activity.startActivityForResult(it, 1035);

		return true;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		instance = this;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Runs the base copy first and stops if it fails. It then trims text fields and writes
	 * passwords as account references. Next it maps the STUN, ICE, ZRTP and TLS preferences.
	 * Pending SIP and rewriting edits are merged last, so they override anything above.
	 */
	@Override
	protected boolean copyPrefsToObject (Object o, Object arg, PrefsActivityBase.ValidationResult result)
	{
		if (!super.copyPrefsToObject(o, arg, result))
			return false;

		androidx.preference.PreferenceManager prefSet = getPreferenceManager();
		AccountManager.SIPAccount acc = (AccountManager.SIPAccount) o;

		EditTextPreference authPassword = (EditTextPreference)
						prefSet.findPreference("_authPassword");
		// The plain password is emptied, and the value lives only in authPasswordEx.
		acc.authPassword = "";
		acc.authPasswordEx = AccountManager.toAccountRef(authPassword.getText());

		if (acc.user != null)
			acc.user = acc.user.trim();
		if (acc.domain != null)
			acc.domain = acc.domain.trim();
		if (acc.authUser != null)
			acc.authUser = acc.authUser.trim();
		if (acc.proxyAddress != null)
			acc.proxyAddress = acc.proxyAddress.trim();
		if (acc.stunServer != null)
			acc.stunServer = acc.stunServer.trim();
		if (acc.msrpRelayAddress != null)
			acc.msrpRelayAddress = acc.msrpRelayAddress.trim();
		if (acc.uriVoicemail != null)
			acc.uriVoicemail = acc.uriVoicemail.trim();

		ListPreference sTunModePref = (ListPreference)
						prefSet.findPreference("_stunMode");
		// Unlike populatePrefs this parse has no guard, so the list value must be numeric.
		int mode = Integer.parseInt(sTunModePref.getValue());
		// "0" sets neither flag, "1" sets STUN only, and "2" sets both STUN and TURN.
		acc.useStun = mode != 0;
		acc.useTurn = mode == 2;

		EditTextPreference stunPassword = (EditTextPreference)
						prefSet.findPreference("_stunPassword");
		acc.stunPasswordEx = AccountManager.toAccountRef(stunPassword.getText());

		TwoStatePreference iCE = (TwoStatePreference)
						prefSet.findPreference("_iceEnabled");
		acc.iceOptions = iCE.isChecked() ? 1 : 0;

		// Starts from the loaded flags. An enabled, checked switch clears bit 1, an unchecked one
		// sets it, and a disabled one leaves it.
		acc.mediaSecurityFlags = mediaSecurityFlags;
		TwoStatePreference zrtp = (TwoStatePreference)
						prefSet.findPreference("_useZrtp");
		if (zrtp.isEnabled()) {
			if (zrtp.isChecked())
				acc.mediaSecurityFlags &= ~1;
			else
				acc.mediaSecurityFlags |= 1;
		}

		// Rebuilt from the switches: outgoing adds 2 and incoming adds 1, so both give 3. The SIPS
		// switches are stored even when TLS is off.
		acc.transportSecurityFlags = 0;
		TwoStatePreference tlsPref = (TwoStatePreference)
						prefSet.findPreference("_transportSecurity");
		acc.transportSecurity = tlsPref.isChecked() ? 1 : 0;

		TwoStatePreference sipsOutPref = (TwoStatePreference)
						prefSet.findPreference("_sipsOutgoing");
		if (sipsOutPref.isChecked())
			acc.transportSecurityFlags |= 2;

		TwoStatePreference sipsInPref = (TwoStatePreference)
						prefSet.findPreference("_sipsIncoming");
		if (sipsInPref.isChecked())
			acc.transportSecurityFlags |= 1;

		if (sipSettings != null)
			copySettingsToAccount(acc, sipSettings);

		if (rewritingSettings != null)
			acc.rewriteRules = rewritingSettings.data;
		return true;
	}

	/**
	 * Keeps dependent preferences enabled or disabled in line with the list or switch that
	 * controls them as each one is bound.
	 */
	@Override
	protected void onPreferenceBound (Preference pref)
	{
		String key = pref.getKey();
		if (key.equals("_stunMode")) {
			ListPreference lp = (ListPreference) pref;
			int stunMode = Integer.parseInt(lp.getValue());
			updateStunPreferences(stunMode);
		}
		else if (key.equals("stunDefaultServer"))
			setPreferenceEnabled("stunServer", !((TwoStatePreference) pref).isChecked());
		else if (key.equals("proxyMode"))
			updateProxyAddressState(pref, "proxyAddress");
		else if (key.equals("mediaSecurity")) {
			int mediaSec = Integer.parseInt(((ListPreference) pref).getValue());
			// Media security mode 2 disables the ZRTP switch, so copyPrefsToObject then leaves bit 1
			// as loaded.
			setPreferenceEnabled("_useZrtp", mediaSec != 2);
		}
	}

	/**
	 * Stops at the first failure, setting a message in this order: empty user, empty domain,
	 * malformed domain, wrong suffix, bad voicemail.
	 */
	@Override
	protected boolean validate (Object o, PrefsActivityBase.ValidationResult result)
	{
		AccountManager.SIPAccount acc = (AccountManager.SIPAccount) o;

		int phoneOptions = 0;

		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity instanceof PrefsActivitySimple)
			phoneOptions = ((PrefsActivitySimple) activity).getOptions();

		// Option bit 1 of a PrefsActivitySimple host lifts the user requirement, and other hosts
		// always require a user.
		if ((phoneOptions & 1) == 0 && acc.user.trim().isEmpty()) {
			result.messageId = R.string.msgSettingsEmptyUser;
			return false;
		}

		String domain = acc.domain.trim();
		if (domain.isEmpty()) {
			result.messageId = R.string.msgSettingsEmptyDomain;
			return false;
		}
		if (!isValidDomain(domain)) {
			result.messageId = R.string.msgSettingsBadDomain;
			return false;
		}

		// The message drops the suffix's leading dot, so "*.example.com" reports "example.com".
		String requiredSuffix = extractDomainSuffix(AccountManager.getDomainPattern());
		if (requiredSuffix != null && !domain.endsWith(requiredSuffix)) {
			result.message = getString(R.string.msgSettingsBadDomainSuffix, requiredSuffix.charAt(0) == '.' ?
							              requiredSuffix.substring(1) : requiredSuffix);
			return false;
		}

		String voicemail = acc.uriVoicemail.trim();
		if (!voicemail.isEmpty() && !Settings.isValidNumber(voicemail, -1)) {
			result.messageId = R.string.msgBadVoicemailNumber;
			return false;
		}

		return true;
	}
}
