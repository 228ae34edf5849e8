/*
 * Keeps one cached Serializable object per settings kind (1 user, 2 codecs, 3 network, 4 security,
 * 5 advanced, 6 diagnostic, 7 login) and converts between these objects and package-private
 * structs exchanged with native methods. getSettingsByKind builds a kind's object lazily from the
 * structs that getter natives return. setSettings replaces a cached object. applySettings copies a
 * cached object back into structs, hands them to setter natives and then notifies
 * PhoneApplication. Smaller static wrappers delegate rewriting-rule parsing, address and number
 * checks and asset loading to natives, and describeRewritingRule formats one rule as text.
 */
package app.brabedor.phone;

import java.io.Serializable;

/**
 * Abstract and made only of static members, so it is never instantiated; all state lives in the
 * static cache fields below.
 */
public abstract class Settings
{
	/**
	 * Serializable object for kind 7; each field maps by the same name to AppSettingsLogin in both
	 * directions.
	 */
	public final static class LoginSettings implements Serializable
	{
		/**
		 * A fixed serialVersionUID keeps serialized objects readable after fields are added,
		 * instead of relying on a computed UID that changes with the class.
		 */
		private static final long serialVersionUID = 1L;
		public boolean enableProv;
		public boolean saveName;
		public boolean savePassword;
	}
	/**
	 * Struct read by cc95f and written by d1e6d; it is not Serializable and is never returned from
	 * getSettingsByKind.
	 */
	public final static class AppSettingsLogin
	{
		boolean enableProv;
		boolean saveName;
		boolean savePassword;
	}
	
	/**
	 * Serializable object for kind 6, mapped to AppSettingsLogging under other names: enableLog to
	 * enable, logPhone to core, logUi to general, enableLogCat to echo.
	 */
	public final static class DiagnosticSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public boolean enableLog;
		public int logPhone;
		public int logUi;
		public boolean dumpMessages;
		public boolean enableLogCat;
	}
	/**
	 * Struct read by b3474 and written by d624c.
	 */
	public final static class AppSettingsLogging
	{
		boolean enable;
		int core;
		int general;
		boolean dumpMessages;
		boolean echo;
	}
	
	public final static class SIPSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public boolean ext100Rel;
		public boolean usePartyId;
		public String overridePartyId;
		public int unrel180;
		public boolean adaptiveRC;
		public int sendPartyId;
		public boolean insertRPort;
		public boolean extGRUU;
		public boolean extOutbound;
		public boolean noPreviewSDP;
		public boolean noInitialOffer;
		public boolean extTimer;
		public boolean preferSessionTimer;
		public int sessionTimerDefault;
		public int sessionTimerMin;
		public int sessionTimerRefresher;
		public boolean extUpdate;
		public int heartbeatUDP;
		public int heartbeatTCP;
		public boolean forgetOldContacts;
		public int registerExpire;
		public int dtmfMode;
		public boolean avpfEnable;
		public int avpfMode;
	}
	
	/**
	 * Serializable object for kind 2, built from two structs: the codec lists come from
	 * AppSettingsCodecs, the rest from AppSettingsQOS.
	 */
	public final static class CodecSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * getSettingsByKind prefixes every entry with '+', and applySettings passes on only
		 * entries that still start with '+', without the marker; every entry must therefore be
		 * non-null and non-empty, or charAt(0) throws.
		 */
		public String[] audioCodecs;
		public String[] videoCodecs;
		/**
		 * Together with maxBitRateAudio this is folded into the one signed
		 * AppSettingsQOS.audioMaxBitRate.
		 */
		public boolean limitBitRateAudio;
		public int maxBitRateAudio;
		public boolean opusFEC;
		public boolean g729Vad;
	}
	/**
	 * Struct read by f883c and written by b98d3; its lists hold names without the '+' marker.
	 */
	public final static class AppSettingsCodecs
	{
		String[] audioCodecs;
		String[] videoCodecs;;
	}
	
	/**
	 * Struct read by c9bd4 and written by e6de9; the sign of audioMaxBitRate carries whether the
	 * limit is on.
	 */
	public final static class AppSettingsQOS
	{
		int audioMaxBitRate;
		boolean opusFEC;
		boolean g729Vad;
	}
	
	/**
	 * Serializable object for kind 3, split over two structs: SIP port, transports and blacklist
	 * go to AppSettingsPhone, the rest to AppSettingsNetwork, with networkSelection mapped to
	 * useNetworkType.
	 */
	public final static class NetworkSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int sipPort;
		public boolean randomizeSipPort;
		public boolean useTCP;
		public boolean useUDP;
		public boolean useTLS;
		public int defaultTransport;
		public boolean useBlackList;
		public int blackListTimeout;
		public int networkSelection;
		public boolean ipv6;
		public boolean preferV6;
		public int startRTPPortRange;
		public int endRTPPortRange;
		public boolean useCustomDNS;
		public String dnsServer;
	}
	/**
	 * Struct read by b725f and written by b8527; applySettings overwrites every one of its fields.
	 */
	public final static class AppSettingsPhone
	{
		int sipPort;
		boolean randomizeSipPort;
		boolean useTCP;
		boolean useUDP;
		boolean useTLS;
		int defaultTransport;
		boolean useBlackList;
		int blackListTimeout;
	}
	/**
	 * Struct read by a7c1c and written by e0be2; its useNetworkType is also passed to
	 * PhoneApplication.onNetworkTypeChanged.
	 */
	public final static class AppSettingsNetwork
	{
		int useNetworkType;
		boolean ipv6;
		boolean preferV6;
		int startRTPPortRange;
		int endRTPPortRange;
		boolean useCustomDNS;
		String dnsServer;
	}
	
	/**
	 * Serializable object for kind 4; the last three fields live in AppSettingsUser, and
	 * zrtpCacheLifetimeEnable has no struct field of its own but is folded into the sign bit of
	 * AppSettingsSecurity.zrtpCacheLifetime.
	 */
	public final static class SecuritySettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public boolean useEncryption;
		public boolean enableZRTP;
		public boolean enableZRTPCache;
		public int zrtpCacheLifetime;
		public boolean zrtpCacheLifetimeEnable;
		public boolean enableSDES;
		public String ciphers;
		public String authTags;
		public String zrtpkeyAgreements;
		public String zrtpHashes;
		public boolean enableOTR;
		public boolean useBinaryOTR;
		public boolean autoStartOTR;
		public boolean useEncryptedFileTransfers;
		public int fileTransferNoKeyAction;
	}
	/**
	 * Struct read by fb0cc and written by e7c39; zid, zrtpSAS, autoStart and tlsSuites are never
	 * touched here, so applySettings passes them back exactly as fb0cc returned them.
	 */
	public final static class AppSettingsSecurity 
	{
		boolean useEncryption;
		boolean enableZRTP;
		boolean enableZRTPCache;
		/**
		 * Bit 31 set means the lifetime is disabled; the low 31 bits hold the value.
		 */
		int zrtpCacheLifetime;
		boolean enableSDES;
		String ciphers;
		String authTags;
		String zrtpkeyAgreements;
		String zrtpHashes;
		boolean enableOTR;
		boolean useBinaryOTR;
		String zid;
		String zrtpSAS;
		boolean autoStart;
		String tlsSuites;
	}
	
	/**
	 * Serializable object for kind 1, built from AppSettingsUser plus the video fields of
	 * AppSettingsVideo (enableVideo, videoCapture and the other video* fields).
	 */
	public final static class UserSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int lineTonesType;
		public int endCallSound;
		public boolean listFastActions;
		public boolean listSwipe;
		public int incomingCallScreen;
		public int proximitySensor;
		public int forceOrientation;
		public String incomingCallRingtone;
		public boolean incomingCallVibration;
		public boolean autoSelectAccount;
		public boolean handleHandsetEvents;
		public boolean attendantNumberEnable;
		public String attendantNumber;
		public boolean filesAutoAccept;
		public boolean filesUseWipe;
		public boolean soundInputAGC;
		public boolean soundOutputAGC;
		public boolean soundDenoise;
		public boolean soundAEC;
		public int samplingRate;
		public int recordingPreset;
		public String colorTheme;
		public boolean contactsIntEditor;
		public int contactNameFormat;
		public boolean contactsGroupByPresence;
		public boolean contactsShowDetails;
		public boolean disableHistory;
		public int fontSize;
		public boolean walkieTalkie;
		public boolean walkieTalkieUseLeftSlide;
		public String walkieTalkieRingtone;
		public int walkieTalkieAutoSense;
		public boolean enableVideo;
		public int videoCapture;
		public int videoWidth;
		public int videoHeight;
		public int videoFps;
		public int videoQuality;
		public int videoDecoderSelection;
		public String backgroundPicture;
		public String backgroundPictureName;
	}
	/**
	 * Struct shared by kinds 1, 4 and 5, each copying only its own subset; because every
	 * applySettings case starts from add40's copy, the fields of the other two kinds go back
	 * unchanged through f479b.
	 */
	public final static class AppSettingsUser
	{
		int lineTonesType;
		int endCallSound;
		boolean listFastActions;
		boolean listSwipe;
		int incomingCallScreen;
		boolean autoStartApp;
		int proximitySensor;
		int forceOrientation;
		String incomingCallRingtone;
		boolean incomingCallVibration;
		boolean autoSelectAccount;
		boolean handleHandsetEvents;
		boolean autoStartOTR;
		boolean attendantNumberEnable;
		String attendantNumber;
		boolean unregOnExit;
		boolean useEncryptedFileTransfers;
		int fileTransferNoKeyAction;
		boolean useTelecomManager;
		boolean filesAutoAccept;
		boolean filesUseWipe;
		boolean soundInputAGC;
		boolean soundOutputAGC;
		boolean soundDenoise;
		boolean soundAEC;
		int samplingRate;
		int recordingPreset;
		String colorTheme;
		boolean contactsIntEditor;
		int contactNameFormat;
		boolean contactsGroupByPresence;
		boolean contactsShowDetails;
		boolean disableHistory;
		int fontSize;
		boolean walkieTalkie;
		boolean walkieTalkieUseLeftSlide;
		String walkieTalkieRingtone;
		int walkieTalkieAutoSense;
		String backgroundPicture;
		String backgroundPictureName;
	}
	
	/**
	 * Serializable object for kind 5; its three fields live in AppSettingsUser.
	 */
	public final static class AdvancedSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public boolean autoStartApp;
		public boolean unregOnExit;
		public boolean useTelecomManager;
	}
	
	public final static class AdvAudioSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public boolean soundDenoise;
		public int samplingRate;
		public int recordingPreset;
	}
	
	public final static class AdvVideoSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int videoWidth;
		public int videoHeight;
		public int videoFps;
		public int videoQuality;
		public int videoDecoderSelection;
	}
	
	public final static class StringSettings implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int type;
		public String data;
	}
	
	/**
	 * Struct read by dc769 and written by c4a58; only enable, captureInitialState, width, height,
	 * fps, qenc and decoderSelection are mapped to UserSettings, and the rest go back as dc769
	 * returned them.
	 */
	public final static class AppSettingsVideo
	{
		int captureInitialState;
		boolean captureLastState;
		boolean enable;
		boolean useCapture;
		int width;
		int height;
		int fps;
		int qenc;
		int keyFrameRate;
		int decoderSelection;
	}
	
	/**
	 * Element type of the array e6190 returns, reached through loadQuirks.
	 */
	final static class AccountQuirk
	{
		String domain;
		int transportMask;
		int disableExt;
		boolean enableStun;
	}
	
	/**
	 * Element type of the array d409e returns, reached through loadTemplates.
	 */
	final static class AccountTemplate
	{
		String name;
		String server;
		String website;
		int startPos;
		int endPos;
		int options;
	}
	
	/**
	 * Cache of one object per kind; null means not built yet. getSettingsByKind fills it lazily,
	 * setSettings replaces it, and applySettings pushes it, returning early when the slot is null.
	 */
	static private CodecSettings codecSettings;
	static private NetworkSettings networkSettings;
	static private SecuritySettings securitySettings;
	static private DiagnosticSettings diagnosticSettings;
	static private UserSettings userSettings;
	static private AdvancedSettings advancedSettings;
	static private LoginSettings loginSettings;
	
	/**
	 * Called only from the static initializer, so it runs once, when the class is loaded.
	 */
	static private native void nativeClassInit();
	static native void aaea4();
	
	/**
	 * No-argument natives that applySettings calls after handing over a kind's structs: befff
	 * after codecs and QOS, e4b0f after network, f9a12 after security, b6a87 after user and video;
	 * aaea4 runs after logging.
	 */
	static native void befff();
	static native void e4b0f();
	static native void f9a12();
	static native void b6a87();
	
	/**
	 * Each of these getters returns one struct type; applySettings edits the returned struct and
	 * passes it to the matching setter below, while getSettingsByKind only reads it.
	 */
	static native AppSettingsCodecs f883c();
	static native AppSettingsPhone b725f();
	static native AppSettingsNetwork a7c1c();
	static native AppSettingsSecurity fb0cc();
	static native AppSettingsUser add40();
	static native AppSettingsLogging b3474();
	static native AppSettingsLogin cc95f();
	static native AppSettingsQOS c9bd4();
	static native AppSettingsVideo dc769();
	
	/**
	 * Setters matched to the getters by struct type: b98d3 for f883c, b8527 for b725f, e0be2 for
	 * a7c1c, e7c39 for fb0cc, f479b for add40, d624c for b3474, d1e6d for cc95f, e6de9 for c9bd4,
	 * c4a58 for dc769.
	 */
	static native void b98d3(AppSettingsCodecs codecSettings);
	static native void b8527(AppSettingsPhone phoneSettings);
	static native void e0be2(AppSettingsNetwork networkSettings);
	static native void e7c39(AppSettingsSecurity securitySettings);
	static native void f479b(AppSettingsUser userSettings);
	static native void d624c(AppSettingsLogging diagnosticSettings);
	static native void d1e6d(AppSettingsLogin appLoginSettings);
	static native void e6de9(AppSettingsQOS appQosSettings);
	static native void c4a58(AppSettingsVideo appVideoSettings);
	static native String ff220();
	
	/**
	 * getSettingsByKind reads this on every call; false drops three of the caches.
	 */
	static native boolean b6043();

	static native int aa9ac();
	static native void fb481(int id, boolean value);
	static native void cbc6c(int id, String value);
	static native void e8d93(int id, long ts, boolean now);
	static native void ae173(String id);
	
	/**
	 * b5a3c, bca26, a6ed8, e6190, d409e and c21d3 are reached through the static wrappers below.
	 */
	static native boolean b5a3c(String key);
	static native boolean bca26(String key, int mask);
	static native boolean b5ea4(String key);
	
	static native boolean b9d0a();
	static native int e48fd();
	static native int f1bc2();
	
	static native int fd028();
	static native boolean bfecb(int id);
	static native boolean e67b3();
	static native boolean f4f8b();
	static native boolean f8d65();
	static native AccountManager.SIPAccount c21d3(Object propList, int lineId, int startOptions);
	
	static native AccountQuirk[] e6190(Object propertyList);
	static native AccountTemplate[] d409e(Object propertyList);
	static native RewritingRule[] a6ed8(String src);
	
	/**
	 * Static initializer; any first use of Settings triggers nativeClassInit before the other
	 * natives can be called.
	 */
	static
	{
		nativeClassInit();
	}
	
	/** True for an IPv4 or IPv6 address literal (without brackets). */
	static boolean isIpLiteral(String address)
	{
		return b5a3c(address);
	}
	
	/** True for a number or caller ID the engine can dial; mask -1 accepts every kind. */
	static boolean isValidNumber(String number, int mask)
	{
		return bca26(number, mask);
	}
	
	/** The rules of a rewriting string; empty, never null, for null or empty input. */
	static RewritingRule[] parseRewritingRules(String rules)
	{
		// a6ed8 is never called with null or empty text; a null result from it also becomes an
		// empty array, so callers can always iterate.
		RewritingRule[] parsed = rules == null || rules.isEmpty() ? null : a6ed8(rules);
		return parsed == null ? new RewritingRule[0] : parsed;
	}
	
	/** The provider templates of the account wizard, from the app's assets. */
	static AccountTemplate[] loadTemplates(android.content.res.AssetManager assets)
	{
		return d409e(assets);
	}
	
	/** The per-domain quirks the account wizard applies, from the app's assets. */
	static AccountQuirk[] loadQuirks(android.content.res.AssetManager assets)
	{
		return e6190(assets);
	}
	
	/** A new account from the template stored between startPos and endPos of the templates. */
	static AccountManager.SIPAccount buildAccount(android.content.res.AssetManager assets, int startPos, int endPos)
	{
		// The two positions go to c21d3 in its lineId and startOptions slots, together with the
		// asset manager as propList.
		return c21d3(assets, startPos, endPos);
	}
	
	
	// keeps only the entries marked with a leading '+' and drops the marker
	private static String[] stripPlusPrefixed(String[] list)
	{
		// Two passes: the first counts marked entries so the result array has the exact size.
		// Example: {"+opus", "g722", "+pcmu"} counts 2 and yields {"opus", "pcmu"}.
		int sz = 0;
		for(String s : list)
		{
			if(s.charAt(0) == '+')
				sz++;
		}
		String rc[] = new String[sz];
		int p = 0;
		for(String s : list)
		{
			if(s.charAt(0) == '+')
			{
				rc[p] = s.substring(1);
				p++;
			}
		}
		return rc;
	}
	
	/**
	 * Inverse step for getSettingsByKind: marks every entry, so each codec the native list
	 * contains starts out kept. Example: {"opus", "pcmu"} becomes {"+opus", "+pcmu"}; a null entry
	 * would become "+null" through string concatenation.
	 */
	private static String[] addPlusPrefix(String[] list)
	{
		String rc[] = new String[list.length];
		for(int i=0; i<list.length; i++)
		{
			rc[i] = "+" + list[i];
		}
		return rc;
	}
	
	/**
	 * Pushes the cached object of one kind to the natives; unknown kinds and empty cache slots do
	 * nothing. Kinds 1, 4 and 5 end in app.onSettingsChanged(), while kinds 2, 3, 6 and 7 return
	 * before it.
	 */
	static void applySettings(int type, PhoneApplication app)
	{
		AppSettingsCodecs appCodecs;
		AppSettingsPhone appPhoneSettings;
		AppSettingsNetwork appNetworkSettings;
		AppSettingsSecurity appSecuritySettings;
		AppSettingsQOS appQosSettings;
		AppSettingsUser appUserSettings;
		AppSettingsLogging appLoggingSettings;
		AppSettingsLogin appLoginSettings;
		AppSettingsVideo appVideoSettings;
		switch(type)
		{
		case 2: // codecs
		{
			// Nothing to push when the object was never fetched or set; returning here also skips
			// onSettingsChanged.
			if(codecSettings == null)
				return;
			// A fresh struct rather than a getter copy, since both of its fields are set here.
			appCodecs = new AppSettingsCodecs();
			appCodecs.audioCodecs = stripPlusPrefixed(codecSettings.audioCodecs);
			appCodecs.videoCodecs = stripPlusPrefixed(codecSettings.videoCodecs);
			b98d3(appCodecs);
			// Example: limit off with 64000 sends -64000; getSettingsByKind's Math.abs turns it
			// back into 64000 with the limit off.
			appQosSettings = c9bd4();
			// a negative bit rate means that the limit is disabled
			appQosSettings.audioMaxBitRate =  codecSettings.limitBitRateAudio ? codecSettings.maxBitRateAudio :
					-codecSettings.maxBitRateAudio;
			appQosSettings.opusFEC = codecSettings.opusFEC;
			appQosSettings.g729Vad = codecSettings.g729Vad;
			e6de9(appQosSettings);
			// Runs only after both b98d3 and e6de9 have received their structs.
			befff();
			return;
		}
		case 3: // network
		{
			if(networkSettings == null)
				return;
			// Phone and network halves are fetched, filled and pushed one after the other, each
			// before the next getter call.
			appPhoneSettings = b725f();
			appPhoneSettings.sipPort = networkSettings.sipPort;
			appPhoneSettings.randomizeSipPort = networkSettings.randomizeSipPort;
			appPhoneSettings.useTCP = networkSettings.useTCP;
			appPhoneSettings.useUDP = networkSettings.useUDP;
			appPhoneSettings.useTLS = networkSettings.useTLS;
			appPhoneSettings.defaultTransport = networkSettings.defaultTransport;
			appPhoneSettings.useBlackList = networkSettings.useBlackList;
			appPhoneSettings.blackListTimeout = networkSettings.blackListTimeout;
			b8527(appPhoneSettings);
			appNetworkSettings = a7c1c();
			appNetworkSettings.useNetworkType = networkSettings.networkSelection;
			appNetworkSettings.ipv6 = networkSettings.ipv6;
			appNetworkSettings.preferV6 = networkSettings.preferV6;
			appNetworkSettings.startRTPPortRange = networkSettings.startRTPPortRange;
			appNetworkSettings.endRTPPortRange = networkSettings.endRTPPortRange;
			appNetworkSettings.useCustomDNS = networkSettings.useCustomDNS;
			appNetworkSettings.dnsServer = networkSettings.dnsServer;
			e0be2(appNetworkSettings);
			// e4b0f follows both setters, and the PhoneApplication callback comes last with the
			// value just passed to e0be2.
			e4b0f();
			app.onNetworkTypeChanged(appNetworkSettings.useNetworkType);
			return;
		}
		case 4: // security
		{
			if(securitySettings == null)
				return;
			appSecuritySettings = fb0cc();
			appSecuritySettings.useEncryption = securitySettings.useEncryption;
			appSecuritySettings.enableZRTP = securitySettings.enableZRTP;
			appSecuritySettings.enableZRTPCache = securitySettings.enableZRTPCache;
			// Example: lifetime 30 with the enable flag off is sent as 30 | 0x80000000;
			// getSettingsByKind masks it back to 30 and reports it disabled.
			appSecuritySettings.zrtpCacheLifetime = securitySettings.zrtpCacheLifetime;
			// the sign bit marks a disabled cache lifetime
			if(!securitySettings.zrtpCacheLifetimeEnable)
				appSecuritySettings.zrtpCacheLifetime |= 0x80000000;
			appSecuritySettings.enableSDES = securitySettings.enableSDES;
			appSecuritySettings.ciphers = securitySettings.ciphers;
			appSecuritySettings.authTags = securitySettings.authTags;
			appSecuritySettings.zrtpkeyAgreements = securitySettings.zrtpkeyAgreements;
			appSecuritySettings.zrtpHashes = securitySettings.zrtpHashes;
			appSecuritySettings.enableOTR = securitySettings.enableOTR;
			appSecuritySettings.useBinaryOTR = securitySettings.useBinaryOTR;
			e7c39(appSecuritySettings);
			// f9a12 runs after the security struct is pushed and before the user struct is
			// touched.
			f9a12();
			// The OTR start and file transfer fields belong to the user struct, so this case
			// fetches it and pushes it too, keeping its kind 1 and kind 5 fields as add40 returned
			// them.
			appUserSettings = add40();
			appUserSettings.autoStartOTR = securitySettings.autoStartOTR;
			appUserSettings.useEncryptedFileTransfers = securitySettings.useEncryptedFileTransfers;
			appUserSettings.fileTransferNoKeyAction = securitySettings.fileTransferNoKeyAction;
			f479b(appUserSettings);
			// Break rather than return, so onSettingsChanged runs.
			break;
		}
		case 5: // advanced
		{
			if(advancedSettings == null)
				return;
			// Writes only three user-struct fields; the kind 1 and kind 4 fields pass through
			// unchanged.
			appUserSettings = add40();
			appUserSettings.autoStartApp = advancedSettings.autoStartApp;
			appUserSettings.unregOnExit = advancedSettings.unregOnExit;
			appUserSettings.useTelecomManager = advancedSettings.useTelecomManager;
			f479b(appUserSettings);
			break;
		}
		case 6: // diagnostic
		{
			if(diagnosticSettings == null)
				return;
			// Names differ between the two types; the mapping mirrors getSettingsByKind case 6.
			appLoggingSettings = b3474();
			appLoggingSettings.enable = diagnosticSettings.enableLog;
			appLoggingSettings.core = diagnosticSettings.logPhone;
			appLoggingSettings.general = diagnosticSettings.logUi;
			appLoggingSettings.dumpMessages = diagnosticSettings.dumpMessages;
			appLoggingSettings.echo = diagnosticSettings.enableLogCat;
			d624c(appLoggingSettings);
			aaea4();
			// Return, so onSettingsChanged is not called for diagnostics.
			return;
		}
		case 7: // login
		{
			if(loginSettings == null)
				return;
			// Login settings are only handed to d1e6d; no follow-up native or callback runs.
			appLoginSettings = cc95f();
			appLoginSettings.enableProv = loginSettings.enableProv;
			appLoginSettings.saveName = loginSettings.saveName;
			appLoginSettings.savePassword = loginSettings.savePassword;
			d1e6d(appLoginSettings);
			return;
		}
		case 1: // user
		{
			if(userSettings == null)
				return;
			// The user struct is filled and pushed before the video struct is fetched.
			appUserSettings = add40();
			appUserSettings.lineTonesType =  userSettings.lineTonesType;
			appUserSettings.endCallSound = userSettings.endCallSound;
			appUserSettings.listFastActions = userSettings.listFastActions;
			appUserSettings.listSwipe = userSettings.listSwipe;
			appUserSettings.incomingCallScreen = userSettings.incomingCallScreen;
			appUserSettings.proximitySensor = userSettings.proximitySensor;
			appUserSettings.forceOrientation = userSettings.forceOrientation;
			appUserSettings.incomingCallRingtone = userSettings.incomingCallRingtone;
			appUserSettings.incomingCallVibration = userSettings.incomingCallVibration;
			appUserSettings.autoSelectAccount = userSettings.autoSelectAccount;
			appUserSettings.handleHandsetEvents = userSettings.handleHandsetEvents;
			appUserSettings.attendantNumberEnable = userSettings.attendantNumberEnable;
			appUserSettings.attendantNumber = userSettings.attendantNumber;
			appUserSettings.filesAutoAccept = userSettings.filesAutoAccept;
			appUserSettings.filesUseWipe = userSettings.filesUseWipe;
			appUserSettings.soundInputAGC = userSettings.soundInputAGC;
			appUserSettings.soundOutputAGC = userSettings.soundOutputAGC;
			appUserSettings.soundDenoise = userSettings.soundDenoise;
			appUserSettings.soundAEC = userSettings.soundAEC;
			appUserSettings.samplingRate = userSettings.samplingRate;
			appUserSettings.recordingPreset = userSettings.recordingPreset;
			appUserSettings.colorTheme = userSettings.colorTheme;
			appUserSettings.contactsIntEditor = userSettings.contactsIntEditor;
			appUserSettings.contactNameFormat = userSettings.contactNameFormat;
			appUserSettings.contactsGroupByPresence = userSettings.contactsGroupByPresence;
			appUserSettings.contactsShowDetails = userSettings.contactsShowDetails;
			appUserSettings.disableHistory = userSettings.disableHistory;
			appUserSettings.fontSize = userSettings.fontSize;
			appUserSettings.walkieTalkie = userSettings.walkieTalkie;
			appUserSettings.walkieTalkieUseLeftSlide = userSettings.walkieTalkieUseLeftSlide;
			appUserSettings.walkieTalkieRingtone = userSettings.walkieTalkieRingtone;
			appUserSettings.walkieTalkieAutoSense = userSettings.walkieTalkieAutoSense;
			appUserSettings.backgroundPicture = userSettings.backgroundPicture;
			appUserSettings.backgroundPictureName = userSettings.backgroundPictureName;
			f479b(appUserSettings);
			// Video fields come from the same UserSettings object but go to their own struct
			// through c4a58.
			appVideoSettings = dc769();
			appVideoSettings.enable = userSettings.enableVideo;
			appVideoSettings.captureInitialState = userSettings.videoCapture;
			appVideoSettings.width = userSettings.videoWidth;
			appVideoSettings.height = userSettings.videoHeight;
			appVideoSettings.fps = userSettings.videoFps;
			appVideoSettings.qenc = userSettings.videoQuality;
			appVideoSettings.decoderSelection = userSettings.videoDecoderSelection;
			c4a58(appVideoSettings);
			b6a87();
			// Runs last, after c4a58 and b6a87.
			VideoEncoder.updateCameraState(app);
			break;
		}
		default:
			return;
		}
		// Reached only by kinds 1, 4 and 5.
		app.onSettingsChanged();
	}
	
	/**
	 * Returns the cached object for a kind, building it from the getter natives when the slot is
	 * null; null for unknown kinds. The returned object is the cached one itself, so edits a
	 * caller makes to it are what a later applySettings pushes.
	 */
	static Serializable getSettingsByKind(int kind)
	{
		// When b6043 is false, only the codec, security and user caches are dropped and rebuilt
		// below; network, advanced, diagnostic and login keep their cached objects.
		if(!b6043())
		{
			codecSettings = null;
			securitySettings = null;
			userSettings = null;
		}
		switch(kind)
		{
		case 2: // codecs
			if(codecSettings == null)
			{
				AppSettingsCodecs appCodecs;
				codecSettings = new CodecSettings();
				appCodecs = f883c();
				AppSettingsQOS appQos = c9bd4();
				codecSettings.audioCodecs = addPlusPrefix(appCodecs.audioCodecs);
				codecSettings.videoCodecs = addPlusPrefix(appCodecs.videoCodecs);
				// Any value of zero or more counts as an active limit, so a stored 0 reads back as
				// enabled with limit 0.
				codecSettings.limitBitRateAudio = appQos.audioMaxBitRate < 0 ? false :
					true;
				codecSettings.maxBitRateAudio = Math.abs(appQos.audioMaxBitRate);
				codecSettings.opusFEC = appQos.opusFEC;
				codecSettings.g729Vad = appQos.g729Vad;
			}
			return codecSettings;
		case 3: // network
			if(networkSettings == null)
			{
				networkSettings = new NetworkSettings();
				AppSettingsPhone appPhoneSettings = Settings.b725f();
				AppSettingsNetwork appNetworkSettings = Settings.a7c1c();
				networkSettings.useTCP = appPhoneSettings.useTCP;
				networkSettings.useUDP = appPhoneSettings.useUDP;
				networkSettings.useTLS = appPhoneSettings.useTLS;
				networkSettings.defaultTransport = appPhoneSettings.defaultTransport;
				networkSettings.randomizeSipPort = appPhoneSettings.randomizeSipPort;
				networkSettings.sipPort = appPhoneSettings.sipPort;
				networkSettings.networkSelection = appNetworkSettings.useNetworkType;
				networkSettings.ipv6 = appNetworkSettings.ipv6;
				networkSettings.preferV6 = appNetworkSettings.preferV6;
				networkSettings.startRTPPortRange = appNetworkSettings.startRTPPortRange;
				networkSettings.endRTPPortRange = appNetworkSettings.endRTPPortRange;
				networkSettings.useCustomDNS = appNetworkSettings.useCustomDNS;
				networkSettings.dnsServer = appNetworkSettings.dnsServer;
				networkSettings.useBlackList = appPhoneSettings.useBlackList;
				networkSettings.blackListTimeout = appPhoneSettings.blackListTimeout;
			}
			return networkSettings;
		case 4: // security
			if(securitySettings == null)
			{
				securitySettings = new SecuritySettings();
				AppSettingsSecurity appSecuritySettings = Settings.fb0cc();
				AppSettingsUser appUserSettings = Settings.add40();
				securitySettings.useEncryption = appSecuritySettings.useEncryption;
				securitySettings.enableZRTP = appSecuritySettings.enableZRTP;
				securitySettings.enableZRTPCache = appSecuritySettings.enableZRTPCache;
				// Masking clears bit 31 so the lifetime is never negative here.
				securitySettings.zrtpCacheLifetime = appSecuritySettings.zrtpCacheLifetime & 0x7fffffff;
				// Enabled needs bit 31 clear and a nonzero value; a lifetime of 0 therefore always
				// reads back disabled, even if it was sent with the flag on.
				securitySettings.zrtpCacheLifetimeEnable = (appSecuritySettings.zrtpCacheLifetime & 0x80000000) == 0 &&
						(securitySettings.zrtpCacheLifetime != 0);
				securitySettings.enableSDES = appSecuritySettings.enableSDES;
				securitySettings.ciphers = appSecuritySettings.ciphers;
				securitySettings.authTags = appSecuritySettings.authTags;
				securitySettings.zrtpkeyAgreements = appSecuritySettings.zrtpkeyAgreements;
				securitySettings.zrtpHashes = appSecuritySettings.zrtpHashes;
				securitySettings.enableOTR = appSecuritySettings.enableOTR;
				securitySettings.useBinaryOTR = appSecuritySettings.useBinaryOTR;
				// These three come from the user struct, matching where applySettings case 4
				// writes them.
				securitySettings.autoStartOTR = appUserSettings.autoStartOTR;
				securitySettings.useEncryptedFileTransfers = appUserSettings.useEncryptedFileTransfers;
				securitySettings.fileTransferNoKeyAction = appUserSettings.fileTransferNoKeyAction;
			}
			return securitySettings;
		case 5: // advanced
			if(advancedSettings == null)
			{
				advancedSettings = new AdvancedSettings();
				AppSettingsUser appUserSettings = Settings.add40();
				advancedSettings.autoStartApp = appUserSettings.autoStartApp;
				advancedSettings.unregOnExit = appUserSettings.unregOnExit;
				advancedSettings.useTelecomManager = appUserSettings.useTelecomManager;
			}
			return advancedSettings;
		case 6: // diagnostic
			if(diagnosticSettings == null)
			{
				diagnosticSettings = new DiagnosticSettings();
				AppSettingsLogging appLogging = b3474();
				diagnosticSettings.enableLog = appLogging.enable;
				diagnosticSettings.logPhone = appLogging.core;
				diagnosticSettings.logUi = appLogging.general;
				diagnosticSettings.dumpMessages = appLogging.dumpMessages;
				diagnosticSettings.enableLogCat = appLogging.echo;
			}
			return diagnosticSettings;
		case 7: // login
			if(loginSettings == null)
			{
				loginSettings = new LoginSettings();
				AppSettingsLogin appLoginSettings = cc95f();
				loginSettings.enableProv = appLoginSettings.enableProv;
				loginSettings.saveName = appLoginSettings.saveName;
				loginSettings.savePassword = appLoginSettings.savePassword;
			}
			return loginSettings;
		case 1: // user
		{
			if(userSettings == null)
			{
				userSettings = new UserSettings();
				AppSettingsUser appUserSettings = Settings.add40();
				// Both structs are fetched before any field is copied; UserSettings mixes their
				// fields in one object.
				AppSettingsVideo appVideoSettings = Settings.dc769();
				userSettings.lineTonesType = appUserSettings.lineTonesType;
				userSettings.endCallSound = appUserSettings.endCallSound;
				userSettings.listFastActions = appUserSettings.listFastActions;
				userSettings.listSwipe = appUserSettings.listSwipe;
				userSettings.incomingCallScreen = appUserSettings.incomingCallScreen;
				userSettings.proximitySensor = appUserSettings.proximitySensor;
				userSettings.forceOrientation = appUserSettings.forceOrientation;
				userSettings.incomingCallRingtone = appUserSettings.incomingCallRingtone;
				userSettings.incomingCallVibration = appUserSettings.incomingCallVibration;
				userSettings.autoSelectAccount = appUserSettings.autoSelectAccount;
				userSettings.handleHandsetEvents = appUserSettings.handleHandsetEvents;
				userSettings.attendantNumberEnable = appUserSettings.attendantNumberEnable;
				userSettings.attendantNumber = appUserSettings.attendantNumber;
				userSettings.filesAutoAccept = appUserSettings.filesAutoAccept;
				userSettings.filesUseWipe = appUserSettings.filesUseWipe;
				userSettings.soundInputAGC = appUserSettings.soundInputAGC;
				userSettings.soundOutputAGC = appUserSettings.soundOutputAGC;
				userSettings.soundDenoise = appUserSettings.soundDenoise;
				userSettings.soundAEC = appUserSettings.soundAEC;
				userSettings.samplingRate = appUserSettings.samplingRate;
				userSettings.recordingPreset = appUserSettings.recordingPreset;
				userSettings.colorTheme = appUserSettings.colorTheme;
				userSettings.contactsIntEditor = appUserSettings.contactsIntEditor;
				userSettings.contactNameFormat = appUserSettings.contactNameFormat;
				userSettings.contactsGroupByPresence = appUserSettings.contactsGroupByPresence;
				userSettings.contactsShowDetails = appUserSettings.contactsShowDetails;
				userSettings.disableHistory = appUserSettings.disableHistory;
				userSettings.fontSize = appUserSettings.fontSize;
				userSettings.walkieTalkie = appUserSettings.walkieTalkie;
				userSettings.walkieTalkieUseLeftSlide = appUserSettings.walkieTalkieUseLeftSlide;
				userSettings.walkieTalkieRingtone = appUserSettings.walkieTalkieRingtone;
				userSettings.walkieTalkieAutoSense = appUserSettings.walkieTalkieAutoSense;
				userSettings.enableVideo = appVideoSettings.enable;
				userSettings.videoCapture = appVideoSettings.captureInitialState;
				userSettings.videoWidth = appVideoSettings.width;
				userSettings.videoHeight = appVideoSettings.height;
				userSettings.videoFps = appVideoSettings.fps;
				userSettings.videoQuality = appVideoSettings.qenc;
				userSettings.videoDecoderSelection = appVideoSettings.decoderSelection;
				userSettings.backgroundPicture = appUserSettings.backgroundPicture;
				userSettings.backgroundPictureName = appUserSettings.backgroundPictureName;
			}
			return userSettings;
		}
		default:
			// Unknown kinds give null and leave every cache as it is.
			return null;
		}
	}
	/**
	 * Replaces one cache slot without calling any native; applySettings must follow to push the
	 * change. A value of the wrong class throws ClassCastException, null empties the slot so the
	 * next getSettingsByKind rebuilds it, and unknown kinds are ignored.
	 */
	static void setSettings(int kind, Object value)
	{
		switch(kind)
		{
		case 2:
			codecSettings = (CodecSettings)value;
			break;
		case 3:
			networkSettings = (NetworkSettings)value;
			break;
		case 4:
			securitySettings = (SecuritySettings)value;
			break;
		case 5:
			advancedSettings = (AdvancedSettings)value;
			break;
		case 6:
			diagnosticSettings = (DiagnosticSettings)value;
			break;
		case 7:
			loginSettings = (LoginSettings)value;
			break;
		case 1:
			userSettings = (UserSettings)value;
			break;
		}
	}
	
	/**
	 * One rule, as parseRewritingRules returns it and describeRewritingRule formats it.
	 */
	public final static class RewritingRule implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String prefix;
		public boolean prefixInvert;
		public int minLen;
		public int maxLen;
		public String data;
		
		/**
		 * Holds one of the ACTION_* constants below; describeRewritingRule writes no action field
		 * for ACTION_NOTHING or any other value.
		 */
		public int action;
		
		public final static int ACTION_NOTHING = 0;
		public final static int ACTION_REPLACE_OR_REMOVE = 1;
		public final static int ACTION_PREPEND = 2;
	}
	
	/**
	 * Formats a rule as "key=value;" pairs. Example: prefix "00", prefixInvert false,
	 * ACTION_REPLACE_OR_REMOVE with data "+", minLen 0, maxLen 12 gives "pr=00;rep=+;max=12;".
	 */
	public static String describeRewritingRule(RewritingRule r)
	{
		// A rule without a prefix has no text form, so it yields an empty string rather than
		// partial output.
		if(r == null || r.prefix == null || r.prefix.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append(r.prefixInvert ? "npr=" : "pr=");
		sb.append(r.prefix);
		sb.append(';');
		// A null data is appended as the text "null" by StringBuilder.
		if(r.action == RewritingRule.ACTION_REPLACE_OR_REMOVE)
		{
			sb.append("rep=");
			sb.append(r.data);
			sb.append(';');
		}else if(r.action == RewritingRule.ACTION_PREPEND)
		{
			sb.append("ap=");
			sb.append(r.data);
			sb.append(';');
		}
		// Zero or negative lengths are left out, so only positive bounds appear.
		if(r.minLen > 0)
		{
			sb.append("min=");
			sb.append(r.minLen);
			sb.append(';');
		}
		if(r.maxLen > 0)
		{
			sb.append("max=");
			sb.append(r.maxLen);
			sb.append(';');
		}
		return sb.toString();
	}

}
