package app.brabedor.phone;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import android.util.Base64;

import com.sipnetic.app.R;

/**
 * The SIP accounts: the list the user edits (saved by the engine), the engine's per-account state
 * (registration, message waiting) and the user's presence status.
 */
public class AccountManager
{
	/** Registration states, as the engine reports them in GUIEventAccountState.code. */
	static final int STATE_NOT_REGISTERED = 0;
	static final int STATE_REGISTERING = 1;
	static final int STATE_REGISTERED = 2;
	static final int STATE_NO_REGISTRATION = 3;
	static final int STATE_FAILED = 4;

	/** User status values, as setUserStatus takes them. */
	static final int STATUS_DND = 3;
	static final int STATUS_AWAY = 4;
	static final int STATUS_AVAILABLE = 6;

	/** Prefix of the stored form of a secret (a password) held by an account. */
	private static final String REF_PREFIX = "ref:";

	/**
	 * The domain every account must use: null for none, a fixed domain, or "*suffix" for domains
	 * that end with the suffix. This build imposes none.
	 */
	private static final String DOMAIN_PATTERN = null;

	/** One SIP account, as it is edited and saved. Strings are never null. */
	public static final class SIPAccount implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public boolean enabled = true;
		public String displayName = "";
		public String user = "";
		public String authUser = "";
		public String authPassword = "";
		/** The password as an account ref (toAccountRef); authPassword is then empty. */
		public String authPasswordEx = "";
		public String domain = "";
		public boolean registerWithDomain = true;
		/** 0 none, 1 automatic, 2 the address in proxyAddress. */
		public int proxyMode;
		public String proxyAddress = "";
		/** 0 automatic, 1 UDP, 2 TLS, 3 TCP. */
		public int defaultTransport;
		/** 0 default, 1 on, 2 off. */
		public int mediaSecurity;
		/** Bit 0: ZRTP off. */
		public int mediaSecurityFlags;
		public int transportSecurity;
		/** Bit 1: sips for incoming requests, bit 2: for outgoing ones. */
		public int transportSecurityFlags;
		public boolean useStun;
		public boolean useTurn;
		public boolean stunDefaultServer = true;
		public String stunServer = "";
		public String stunUser = "";
		public String stunPasswordEx = "";
		public boolean requirePublicAddress;
		/** Bit 0: ICE on. */
		public int iceOptions;
		public String msrpRelayAddress = "";
		public String uriVoicemail = "";
		public String rewriteRules = "";
		public boolean ext100Rel = true;
		public boolean extTimer = true;
		public boolean extGRUU;
		public boolean extOutbound;
		public boolean extUpdate = true;
		public boolean insertRPort = true;
		public boolean usePartyId;
		public boolean noInitialOffer;
		public boolean noPreviewSDP;
		public boolean preferSessionTimer;
		public boolean forgetOldContacts;
		public int sessionTimerDefault = 1800;
		public int sessionTimerMin = 90;
		public int sessionTimerRefresher;
		/** Bit 0x80: AVPF on; the rest is the mode. */
		public int avpfMode;
		public int adaptiveRC;
		/** Seconds; -1 is the default. */
		public int registerExpire = -1;
		public int heartbeatUDP = -1;
		public int heartbeatTCP = -1;
		public int unrel180 = -1;
		public int dtmfMode;
		public int sendPartyId;
		public String overridePartyId = "";

		public SIPAccount()
		{
		}

		/** The account's address, user@domain (or the domain alone); it tells accounts apart. */
		public String getAccountName()
		{
			String u = user == null ? "" : user.trim();
			String d = domain == null ? "" : domain.trim();
			return u.isEmpty() ? d : u + "@" + d;
		}

		/** The display name, else the user name, else the address. */
		public String getNonEmptyDisplayName()
		{
			if (displayName != null && !displayName.trim().isEmpty())
				return displayName.trim();
			if (user != null && !user.trim().isEmpty())
				return user.trim();
			return getAccountName();
		}
	}

	/** The engine's view of one enabled account. */
	public static final class SIPAccountInfo
	{
		/** The engine's account id. */
		int id;
		/** Index of the account in accounts. */
		int settingsIndex;
		/** Registration state (STATE_*). */
		int state;
		/** Transport security of the registration: nonzero for TLS. */
		int secure;
		int mwNewCount;
		int mwOldCount;
	}

	/** A secret held by an account: name is the clear text. */
	static final class AccountRef
	{
		String name = "";
	}

	/** What the status notification shows. */
	static final class StatusInfo
	{
		String accountName;
		String statusText;
		/** 1 not registered or failed, 2 registering, 3 online. */
		int level;
		boolean online;
		boolean ringing;
		/** Nonzero when the registration runs over TLS. */
		int detail;
		/** 0 secure, else a warning. */
		int extraCode;
	}

	/** The saved accounts in the user's order; never null. */
	public SIPAccount[] accounts = new SIPAccount[0];
	/** The enabled accounts as the engine runs them; never null. */
	SIPAccountInfo[] accountInfos = new SIPAccountInfo[0];

	private final PhoneApplication app;
	private int selectedId = -1;
	private int userStatus = STATUS_AVAILABLE;

	AccountManager(PhoneApplication app)
	{
		this.app = app;
	}

	/** A new account with the defaults. */
	static native SIPAccount e0ac6();
	/** True when the registration state calls for a retry. */
	static native boolean a83a0(int state);
	/** The saved accounts. */
	private static native SIPAccount[] b41f7();
	/** Saves the accounts and runs the enabled ones; returns one info per enabled account. */
	private static native SIPAccountInfo[] c92d0(SIPAccount[] accounts);
	/** The current registration state of an account id. */
	private static native int d7a15(int accountId);
	/** Publishes a presence status for an account id. */
	private static native void f36b8(int accountId, int status);
	/** The account id a call runs on, -1 if unknown. */
	private static native int a5e42(int callId);

	/** A new account with the defaults. */
	static SIPAccount newAccount()
	{
		return e0ac6();
	}

	/** See DOMAIN_PATTERN. */
	static String getDomainPattern()
	{
		return DOMAIN_PATTERN;
	}

	/** Reads a stored secret; null or "" give an empty one. */
	static AccountRef parseAccountRef(String ref)
	{
		// Text without the "ref:" prefix is taken as the clear secret as it is. An invalid Base64
		// body gives an empty name instead of an exception.
		AccountRef r = new AccountRef();
		if (ref == null || ref.isEmpty())
			return r;
		if (!ref.startsWith(REF_PREFIX))
		{
			r.name = ref;
			return r;
		}
		try
		{
			r.name = new String(Base64.decode(ref.substring(REF_PREFIX.length()), Base64.NO_WRAP),
				StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException ex)
		{
			r.name = "";
		}
		return r;
	}

	/** The stored form of a secret; "" for none. */
	static String toAccountRef(String clear)
	{
		if (clear == null || clear.isEmpty())
			return "";
		// For example, "abc" is stored as "ref:YWJj". NO_WRAP keeps the stored value on one line.
		return REF_PREFIX + Base64.encodeToString(clear.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** Re-reads the saved accounts and runs them. */
	void loadSettingsAccounts()
	{
		SIPAccount[] saved = b41f7();
		// A null result from the engine becomes an empty array, so accounts is never null.
		accounts = saved == null ? new SIPAccount[0] : saved;
		reload();
	}

	/** Hands the accounts (after accounts was replaced) to the engine. */
	void reload()
	{
		// accountInfos[].settingsIndex indexes accounts. This call must follow every replacement
		// of accounts, or those indexes point at the wrong entries.
		SIPAccountInfo[] infos = c92d0(accounts);
		accountInfos = infos == null ? new SIPAccountInfo[0] : infos;
		// The selection is kept while its id still runs. Otherwise it falls to the first running
		// account, or to -1 when none runs.
		if (findInfo(selectedId) == null)
			selectedId = accountInfos.length == 0 ? -1 : accountInfos[0].id;
		publishStatus(selectedId);
	}

	boolean hasAccounts()
	{
		return accounts.length != 0;
	}

	boolean hasMultipleAccounts()
	{
		// This counts running (enabled) accounts. hasAccounts() counts saved ones, disabled ones
		// included.
		return accountInfos.length > 1;
	}

	/** The id of the account calls and messages go out on, -1 if none runs. */
	int getSelectedId()
	{
		return selectedId;
	}

	boolean selectAccount(int accountId)
	{
		if (findInfo(accountId) == null)
			return false;
		selectedId = accountId;
		publishStatus(accountId);
		return true;
	}

	/** The account id to call from, negative if none is set up. */
	int getDefaultAccountId()
	{
		return selectedId;
	}

	/** The name of the account a call runs on, else of the selected one. */
	String getAccountName(int callId)
	{
		// If the call's account is unknown or no longer runs, the selected account's name is used.
		// "" is returned when neither exists.
		SIPAccountInfo info = findInfo(a5e42(callId));
		if (info == null)
			info = findInfo(selectedId);
		return info == null ? "" : accounts[info.settingsIndex].getAccountName();
	}

	int getEffectiveStatus()
	{
		return userStatus;
	}

	void setUserStatus(int status)
	{
		userStatus = status;
		// The status goes to every running account, not only the selected one.
		for (SIPAccountInfo info : accountInfos)
			f36b8(info.id, status);
		publishStatus(selectedId);
	}

	/** Publishes the user status for an account and refreshes the status notification. */
	void publishStatus(int accountId)
	{
		// An id that does not run, such as -1, is not published, but the notification is still
		// refreshed.
		if (findInfo(accountId) != null)
			f36b8(accountId, userStatus);
		PhoneService service = PhoneService.instance;
		// While PhoneService is not running, there is no notification to refresh.
		if (service != null)
		{
			StatusInfo info = new StatusInfo();
			fillStatusInfo(info);
			service.refreshAccountNotification(info);
		}
	}

	/** {new, total} voicemail counts over all accounts. */
	int[] getMessageCounts()
	{
		int newCount = 0, total = 0;
		for (SIPAccountInfo info : accountInfos)
		{
			// Negative counts count as zero. For example, accounts with (2 new, 3 old) and (-1, 1)
			// give {2, 6}.
			newCount += Math.max(0, info.mwNewCount);
			total += Math.max(0, info.mwNewCount) + Math.max(0, info.mwOldCount);
		}
		return new int[] { newCount, total };
	}

	/** An account's registration changed (GUIEventAccountState). */
	void updateAccountState(int accountId, int state)
	{
		SIPAccountInfo info = findInfo(accountId);
		if (info == null)
			return;
		info.state = state;
		// Only the selected account drives the status notification.
		if (accountId == selectedId)
			publishStatus(accountId);
	}

	/** Message-waiting counts of an account changed (GUIEventMessageWaitingData). */
	void updateMessageWaiting(int accountId, int newCount, int oldCount)
	{
		SIPAccountInfo info = findInfo(accountId);
		if (info == null)
			return;
		info.mwNewCount = newCount;
		info.mwOldCount = oldCount;
	}

	/** The state of the selected account, for the status notification. */
	void fillStatusInfo(StatusInfo out)
	{
		SIPAccountInfo info = findInfo(selectedId);
		if (info == null)
		{
			out.accountName = app.getString(R.string.appName);
			out.statusText = app.getString(R.string.accStateNotRegistered);
			out.level = 1;
			return;
		}
		// The state is read fresh from the engine, and the cached state is overwritten with it.
		info.state = d7a15(info.id);
		out.accountName = accounts[info.settingsIndex].getNonEmptyDisplayName();
		switch (info.state)
		{
		case STATE_REGISTERED:
			out.statusText = app.getString(userStatus == STATUS_DND ? R.string.accStateDnd
				: userStatus == STATUS_AWAY ? R.string.accStateAway : R.string.accStateRegistered);
			// the presence scale of PhoneApplication.getStatusIcon: 6 available, 4 away, 3 DND
			out.level = userStatus;
			out.online = true;
			out.detail = info.secure;
			break;
		case STATE_NO_REGISTRATION:
			out.statusText = app.getString(R.string.accStateNoRegistration);
			// With no registration the account counts as online, so it also shows the presence
			// level.
			out.level = userStatus;
			out.online = true;
			break;
		case STATE_REGISTERING:
			out.statusText = app.getString(R.string.accStateRegistering);
			out.level = 2;
			out.ringing = true;
			break;
		case STATE_FAILED:
			out.statusText = app.getString(R.string.accStateFailed);
			out.level = 1;
			break;
		default:
			out.statusText = app.getString(R.string.accStateNotRegistered);
			out.level = 1;
			break;
		}
		// extraCode is always 0 here.
		out.extraCode = 0;
	}

	private SIPAccountInfo findInfo(int accountId)
	{
		for (SIPAccountInfo info : accountInfos)
			if (info.id == accountId)
				return info;
		return null;
	}
}
