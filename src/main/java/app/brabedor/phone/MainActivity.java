/*
 * Runs the app's main screen: a three-page swipeable pager (ContactsDialpadFragment,
 * HistoryFragment, CorrespondenceFragment) under a tab bar and toolbar, with a navigation drawer
 * for presence status, voicemail, accounts and settings. onCreate sends the user to the startup
 * flow unless the application reports ready. Otherwise it wires toolbar, drawer, pager, tabs,
 * search bar and app-bar behaviour in that order, because later steps use views found by earlier
 * ones. The single int dialerState switches between tab, dialer and search modes and gates menus,
 * back handling and key handling. Runtime permission requests are serialized through
 * pendingPermissionRequest, and their results, like activity results, advance the application's
 * task queue. A static instance and a live counter let other components reach the current
 * activity.
 */
package app.brabedor.phone;

import app.util.TextCircleRenderer;
import app.util.PermissionUtils;
import app.util.ThemeAttrResolver;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.brabedor.material.NavigationView;
import app.brabedor.widgets.BadgeDrawable;
import app.brabedor.widgets.CustomBehavior;
import app.brabedor.widgets.SwipeableViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.sipnetic.app.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Main activity with tabs (contacts/history/messages) and drawer.
 *
 */
public class MainActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener,
		AccountSpinner.ConfigListener, ActivityHost
{
	// Tab positions of the sections
	private static final int SEC_CONTACTS = 0;
	private static final int SEC_HISTORY = 1;
	private static final int SEC_MESSAGES = 2;

	// 0 = tabs, 1 = dialer, 2 = search
	private int dialerState;
	// Request code of the permission request in progress, 0 if none
	private int pendingPermissionRequest;
	/**
	 * Set at the end of a successful onCreate and cleared only when liveCount drops to zero, so
	 * the static accessors return null before the first full creation and after the last destroy.
	 */
	private static MainActivity instance;
	/**
	 * Counts created instances, including ones that finish at once because the application was not
	 * ready; onDestroy decrements it for each of them.
	 */
	private static int liveCount;
	/**
	 * Last title passed to setTitle; updateTitle decides whether the action bar actually shows it.
	 */
	private CharSequence title;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private SwipeableViewPager viewPager;
	private TabLayout tabLayout;
	private AppBarLayout appBar;
	private ViewGroup toolbarContainer;
	private PhoneApplication phoneApp;
	private TextView activeCallView;

	private BadgeDrawable voicemailBadge;
	private ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar;

	private AccountSpinner accountSpinner;
	/**
	 * -1 means not yet applied, so the first setRetryRegVisible call always reaches the menu;
	 * otherwise 1 or 0 for the visibility last set.
	 */
	private int retryRegVisibility = -1;

	/**
	 * True between onResume and onPause; read by isForegroundInstance.
	 */
	private boolean resumed;

	/**
	 * Counts last shown in the voicemail drawer item; onCreate sets voicemailNew to -1 so the
	 * first update is not skipped as unchanged.
	 */
	private int voicemailNew, voicemailTotal;
	/**
	 * Contacts filter choice waiting on the contacts permission: -1 for none, or 1 or 0 for the
	 * checked state the menu item had when tapped; applied when request 2049 is granted.
	 */
	private int pendingContactsFilter = -1;
	/**
	 * Non-null while a delayed show of the call bar is scheduled or has run; updateCallBar treats
	 * a non-null timer as the bar being visible.
	 */
	private CountDownTimer callBarTimer;
	/**
	 * Set by the open_voicemail intent action and consumed in onResume; permission and settings
	 * flows clear it so the voicemail dialog does not open over them.
	 */
	private boolean openVoicemailPending;
	private CustomBehavior appBarBehavior;

	/**
	 * Indexed by the SEC_ constants and by tab position, so its order must match sectionIcons and
	 * the order in which setupViewPager adds fragments.
	 */
	private static final int[] sectionTitles = {
		R.string.sectionContacts,
		R.string.sectionHistory,
		R.string.sectionMessages
	};

	private static final int[] sectionIcons = {
			R.drawable.contact,
			R.drawable.history,
			R.drawable.message
	};

	private final SearchBar searchBar = new SearchBar();
	private int pendingAccountFlag = -1;
	/**
	 * Tab index from an intent delivered to onNewIntent, applied in onResume; -1 when there is
	 * none.
	 */
	private int pendingIntentSwitch = -1;
	/**
	 * Last drawn badge values; setMessageBadge and setHistoryBadge skip the bitmap work when the
	 * count has not changed.
	 */
	private int historyBadgeCount;
	private int messageBadgeCount;
	private ImageView premiumIcon;

	// ---- Section badges ----

	/** Draw/update a badge on a tab icon (right-bottom overlay). A value of 0 removes the badge. */
	private void setTabBadge(int position, int badgeValue)
	{
		TabLayout.Tab tab = tabLayout.getTabAt(position);
		int iconRes = sectionIcons[position];
		// Zero restores the plain resource icon instead of drawing a badge.
		if (badgeValue == 0) {
			tab.setIcon(iconRes);
		} else {
			Resources res = getResources();
			// r1 is 8 dp in pixels. At density 2.0 it is 16, so on a 48x48 icon the square from
			// (32,32) to (48,48) is erased and its corner and r1 are handed to the circle renderer
			// with the accent colour.
			int r1 = (int)(8 * res.getDisplayMetrics().density);
			// decodeResource returns an immutable bitmap, and a Canvas can only draw into a
			// mutable one, hence the mutable ARGB_8888 copy.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconRes)
					.copy(Bitmap.Config.ARGB_8888, true);
			int dim = bitmap.getWidth() - r1;
			int dim2 = bitmap.getHeight() - r1;
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint paint2 = new Paint();
			// CLEAR mode erases the icon pixels under the badge so the circle sits on transparency
			// rather than on the icon.
			paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRect(dim, dim2,
					bitmap.getWidth(),
					bitmap.getHeight(),
					paint2);
			TextCircleRenderer.drawCircleWithText(canvas, paint, Integer.toString(badgeValue), dim, dim2, r1,
					res.getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorAccent)), -1, null);
			tab.setIcon(new BitmapDrawable(getResources(), bitmap));
		}
	}

	// ---- Lifecycle ----

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		phoneApp = (PhoneApplication)getApplication();

		super.onCreate(savedInstanceState);
		// Any value other than 2 from PhoneApplication.e0826 hands over to the startup flow.
		// liveCount is still incremented because onDestroy will decrement it for this finished
		// instance.
		int activityReady = PhoneApplication.e0826();

		if (activityReady != 2)
		{
			++liveCount;
			finish();
			PhoneApplication.launchStartup(MainActivity.this);
			return;
		}
		// Runs only when Settings.f4f8b() is true, before the theme is chosen and the layout
		// inflated.
		if(Settings.f4f8b()) phoneApp.applySettings();

		// setTheme has to precede setContentView; otherwise the inflated views keep the manifest
		// theme.
		setTheme(phoneApp.getThemeResId());
		ThemeAttrResolver.setSystemBarsColor(this);

		setContentView(R.layout.main);

		activeCallView = findViewById(R.id.tvActiveCall);
		activeCallView.setOnClickListener(v -> openCallsFromView(v));

		toolbarContainer = (ViewGroup)(appBar = findViewById(R.id.appbar))
			.findViewById(R.id.toolbarOuterLayout);

		// Configure toolbar
		setSupportActionBar(
			toolbar = (Toolbar)appBar.findViewById(R.id.toolbar));
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerToggle =
			createDrawerToggle();
		// The drawer toggle draws its indicator through this badge drawable, which lets
		// updateVoicemailMenu show or hide a badge on the navigation button.
		voicemailBadge = new BadgeDrawable(
				getSupportActionBar().getThemedContext());
		drawerToggle.setDrawerArrowDrawable(voicemailBadge);
		voicemailBadge.setBadgeColor(
			getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorAccent)));
		drawerLayout.addDrawerListener(drawerToggle);

		// Configure drawer
		(navigationView = (NavigationView)findViewById(R.id.nvView))
			.setNavigationItemSelectedListener(this);
		// Navigation button
		toolbar.setNavigationOnClickListener(v -> onNavigationButtonClick((View)v));

		// Status menu items
		int defaultColor = navigationView.getDefaultColor();

		setStatusItem(phoneApp, R.id.menuStatusAvailable, PhoneApplication.statusAvailableStyle, defaultColor);

		setStatusItem(phoneApp, R.id.menuStatusAway, PhoneApplication.statusAwayStyle, defaultColor);

		setStatusItem(phoneApp, R.id.menuStatusDoNotDisturb, PhoneApplication.statusDndStyle, defaultColor);

		// Effective status 3 checks Do Not Disturb, 4 checks Away, and any other value checks
		// Available.
		int status = phoneApp.accountManager.getEffectiveStatus();
		if (status != 3)
		{
			if (status != 4)
			{
				navigationView.setCheckedItem(R.id.menuStatusAvailable);
			}
			else
			{
				navigationView.setCheckedItem(R.id.menuStatusAway);
			}
		}
		else
		{
			navigationView.setCheckedItem(R.id.menuStatusDoNotDisturb);
		}

		// Configure pager
		setupViewPager();
		// Empty hook, called after the pager has its adapter and before the tabs are bound to it.
		initHook();
		// Configure tabs
		(tabLayout = (TabLayout)appBar.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
		setupTabs();
		// Account spinner in the drawer header
		View layout = navigationView.getHeaderView(0);
		(accountSpinner = (AccountSpinner)layout.findViewById(R.id.account_spinner))
				.setAddAccountView(layout.findViewById(R.id.emptyListLayout));

		// The add-account entry is shown only while bit 0 of Settings.aa9ac() is clear.
		accountSpinner.setShowAddAccountItem((Settings.aa9ac() &
			1) == 0);
		accountSpinner.setConfigListener(this);
		// Reset to -1 so the following call cannot be skipped as unchanged.
		retryRegVisibility = -1;
		setRetryRegVisible(
				AccountManager.a83a0(phoneApp.registrationState));
		voicemailNew = -1;
		updateAccountStatus(phoneApp.accountManager);
		Menu menu = navigationView.getMenu();

		menu.removeItem(R.id.menuDebug);

		// Stored directly; onPostCreate pushes it to the action bar through updateTitle once the
		// toolbar is ready.
		title = getString(sectionTitles[0]);
		// Only a fresh start forces the contacts section; after recreation the restored state is
		// left alone.
		if (savedInstanceState == null)
		{
			showSection(SEC_CONTACTS);
		}

		// Zeroing the cached counts makes a zero count a no-op that keeps the plain icons from
		// setupTabs, while any nonzero count draws its badge.
		messageBadgeCount = historyBadgeCount = 0;
		setHistoryBadge(HistoryManager.bf174());
		setMessageBadge(phoneApp.messagingManager.getMissedTotal());

		// Parse Intent action for initial tab selection
		String intentAction = getIntent().getAction();

		// An explicit switch_history or switch_messages action wins. Otherwise a fresh start
		// reopens the tab stored in Settings (f1bc2), and an index of 3 or more becomes contacts.
		// On recreation with no action, section stays -1 and no tab is selected here.
		int section = parseSectionAction(intentAction);
		if(section == -1 && savedInstanceState == null)
		{
			section = Settings.f1bc2();
			if(section >= sectionTitles.length) section = SEC_CONTACTS;
		}
		if (section != -1)
		{
			tabLayout.getTabAt(section).select();
		}
		if (intentAction != null && intentAction.equals("open_voicemail"))
		{
			openVoicemailPending = true;
		}
		// Initialize search bar
		ViewGroup anchorView = toolbarContainer != null ? toolbarContainer : (ViewGroup)appBar;
		// SearchBar reports visibility changes to setSearchMode. When an expand animation ends, it
		// locks app-bar scrolling and tells the contacts fragment.
		searchBar.init(anchorView, new SearchBar.SearchListener() {
			@Override
			public void onVisibilityChanged(boolean visible, String expanded) {
				setSearchMode(visible, expanded);
			}
			@Override
			public void onAnimationFinished(boolean expanded) {
				if (expanded) {
					if (appBarBehavior != null) appBarBehavior.setScrollDisabled(true);
					ContactsDialpadFragment cf = ContactsDialpadFragment.getInstance();
					if (cf != null) cf.setDialpadVisibleStub(true, true);
				}
			}
		});
		searchBar.closeButton.setOnClickListener(v -> hideSearch(v));
		// Every edit forwards the whole query to the contacts fragment, if one exists.
		searchBar.editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				ContactsDialpadFragment cf = ContactsDialpadFragment.getInstance();
				if (cf != null) cf.setSearchQuery(s.toString());
			}
		});

		// The replacement behaviour is installed only when the app bar already has layout params,
		// which the cast assumes are CoordinatorLayout params. Direct dragging of the app bar is
		// refused, so it moves only with content scrolling.
		if (appBar.getLayoutParams() != null)
		{
			appBarBehavior = new CustomBehavior();
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)appBar.getLayoutParams();
			appBarBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
				@Override
				public boolean canDrag(AppBarLayout appBarLayout) { return false; }
			});
			params.setBehavior(appBarBehavior);
		}
		updatePremiumIcon();
		// The elevation is given in dp. The API 21 check matches setStateListAnimator and
		// setElevation, which do not exist on earlier versions.
		if(Build.VERSION.SDK_INT >= 21) applyElevation(appBar, 4.0F, getResources());
		// An ongoing call takes the user straight to the calls screen; updateCallBar(false) then
		// shows the in-call bar without delay if it is needed.
		openCallsIfActive();
		updateCallBar(false);
		++liveCount;
		// instance is published only after every view field the static accessors use has been set.
		instance = this;
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Permission prompts start only on API 23 and later, where runtime permissions exist.
			requestRuntimePermissions();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		--liveCount;
		// Only the last live instance clears the static reference, the request slot and the queued
		// tasks. An older instance destroyed after a newer one was created leaves them untouched.
		if (liveCount == 0)
		{
			instance = null;
			pendingPermissionRequest = 0;
			phoneApp.taskQueue.cancelPending();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		String intentAction = intent.getAction();

		// The section switch is deferred to onResume through pendingIntentSwitch; the voicemail
		// flag is set only when the action named no section.
		if ((pendingIntentSwitch = parseSectionAction(intentAction)) == -1 && intentAction != null && intentAction.equals("open_voicemail"))
		{
			openVoicemailPending = true;
		}
		openCallsIfActive();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The drawer toggle gets the first claim on the home button.
		if (drawerToggle.onOptionsItemSelected(menuItem))
		{
			return true;
		}
		switch (menuItem.getItemId())
		{
			case R.id.action_add_contact:
			setSearchVisible(false, null, false);
			// When PhoneApplication.bd2fd() is true, the editor opens without checking
			// WRITE_CONTACTS. Otherwise a missing permission starts request 2049 with no filter
			// change pending.
			if (PhoneApplication.bd2fd() || PermissionUtils.hasPermission(this,
				"android.permission.WRITE_CONTACTS"))
			{
				ContactActivity.launchContactEditor(this, 0, null, null, null);
			}
			else
			{
				pendingContactsFilter = -1;

				requestContactsPermissions();
			}
			return true;
		case R.id.action_clear_history:
			{
				HistoryFragment histFrag = HistoryFragment.getCurrent();
				if(histFrag != null) histFrag.confirmClearHistory();
			}
			return true;
		case R.id.action_search:
			setSearchVisible(true, null, true);
			return true;
		case R.id.action_switch_only_sip_contacts:
			{
				setSearchVisible(false, null, false);
				if (!PhoneApplication.bd2fd())
				{
					// The filter is flipped: the item's old checked state becomes the show-all
					// value. For example, a checked item (not showing all contacts) switches to
					// showing all and becomes unchecked. Settings.fb481 stores the same value
					// under flag 4096.
					boolean checked = menuItem.isChecked();
					if (PermissionUtils.hasPermission(this, "android.permission.READ_CONTACTS"))
					{
						boolean z = !checked;
						menuItem.setChecked(z);
						phoneApp.contacts.setShowAllContacts(checked, true);

						Settings.fb481(4096, checked);
					}
					else
					{
						// Without READ_CONTACTS, the current checked state is remembered as 1 or 0
						// and applied through setShowAllContacts when request 2049 is granted.
						pendingContactsFilter = checked ? 1 : 0;

						requestContactsPermissions();
					}
				}
				return true;
			}
		case android.R.id.home:
			// Home acts as up while the dialer is open, and opens the drawer otherwise.
			if(dialerState == 1) closeDialerPanel(false);
			else drawerLayout.openDrawer(GravityCompat.START);
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The toggle is synced after the activity restores state so the indicator matches whether
		// the drawer is open.
		updateTitle();
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int position = tabLayout.getSelectedTabPosition();
		// Search and add-contact show only on the contacts tab outside dialer mode, and
		// clear-history only on the history tab. The SIP switch is hidden when
		// PhoneApplication.bd2fd() is true, and is checked when not all contacts are being shown.
		boolean hams = (dialerState != 1) && position == 0;
		boolean hfs = position == 1;
		menu.findItem(R.id.action_search).setVisible(hams);
		MenuItem menuItem = menu.findItem(R.id.action_switch_only_sip_contacts);
		if (PhoneApplication.bd2fd())
		{
			menuItem.setVisible(false);
		}
		else
		{
			boolean visible = dialerState != 1 && position == 0;
			boolean onlySip = phoneApp.contacts.isShowingAllContacts();

			menuItem.setVisible(visible);
			menuItem.setChecked(!onlySip);
		}
		menu.findItem(R.id.action_add_contact).setVisible(hams);
		menu.findItem(R.id.action_clear_history).setVisible(hfs);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for any code other than the one this activity is waiting on are dropped.
		// Otherwise the slot is freed so another request can start.
		if (requestCode != pendingPermissionRequest)
		{
			return;
		}
		pendingPermissionRequest = 0;
		// On API 34 and later, a granted RECORD_AUDIO in any request is reported to the
		// application; the loop stops at the first RECORD_AUDIO entry. A value of 0 in
		// grantResults is PackageManager.PERMISSION_GRANTED.
		if (Build.VERSION.SDK_INT >= 34)
		{
			int length = permissions.length;
			boolean z = false;
			for (int i = 0; i < length; i++)
			{
				if (permissions[i].equals("android.permission.RECORD_AUDIO"))
				{
					if (grantResults[i] == 0)
					{
						z = true;
					}
					break;
				}
			}
			if (z)
			{
				phoneApp.onRecordAudioGranted();
			}
		}
		// 2047 is the batch from requestRuntimePermissions. Whatever was granted, the task queue
		// advances as soon as an account exists.
		if (requestCode == 2047)
		{
			if (isAccountConfigured())
			{
				phoneApp.taskQueue.runNext();
			}
			return;
		}
		// An empty result array means the request was interrupted, so neither branch below acts.
		if (grantResults.length == 0)
		{
			return;
		}
		// 2049 comes from requestContactsPermissions, and only the first entry, READ_CONTACTS,
		// decides success.
		if (requestCode == 2049)
		{
			if (grantResults[0] == 0)
			{
				int requestedFlag = pendingContactsFilter;
				if (requestedFlag != -1)
				{
					phoneApp.contacts.setShowAllContacts(requestedFlag != 0, false);
					pendingContactsFilter = -1;
				}
				phoneApp.contacts.reload();
				phoneApp.onContactsAccessGranted();
			}
			else
			{
				phoneApp.showMessage(this, R.string.msgContactAccessDenied, false);
			}
		}
		else if (requestCode == 2053)
		{
			// 2053 comes from requestNotificationPermission. A grant refreshes the service's
			// notifications, and the queued task is completed with the outcome before the next one
			// runs.
			boolean granted = grantResults[0] == 0;

			if (granted)
			{
				PhoneService phoneSvc = PhoneService.instance;
				if (phoneSvc != null)
				{
					phoneSvc.refreshNotifications();
				}
			}
			phoneApp.taskQueue.completeById(2053, granted);
			phoneApp.taskQueue.runNext();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(tabLayout != null)
		{
			// Applies a section requested by onNewIntent; tabLayout is null when onCreate returned
			// early.
			int switchPage = pendingIntentSwitch;
			if(switchPage != -1)
			{
				try
				{
					tabLayout.getTabAt(switchPage).select();
				} catch(java.lang.IllegalArgumentException _e)
				{
					// ignored
				}
				openCallsIfActive();
				pendingIntentSwitch = -1;
			}
			// The voicemail dialog waits for resume so that it opens over a visible activity.
			if (openVoicemailPending)
			{
				VoicemailDialogs.showVoicemailDialog(this,
					phoneApp.accountManager);

				openVoicemailPending = false;
			}
		}
		resumed = true;
		phoneApp.getForegroundTracker().setActivityVisible(this, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each case decides whether to reach runNext at the end. 1027 (the account list from
		// onConfigClicked) reaches it only if an account exists. 1025 appends a returned
		// SIPAccount and may run the queue itself. 2046 (overlay settings) completes its task
		// first. Every other code returns without touching the queue. A resultCode of -1 is
		// Activity.RESULT_OK.
		switch (requestCode)
		{
		case 1027:
		{
			reloadAccounts();
			if (!isAccountConfigured())
			{
				return;
			}
			break;
		}
		case 1025:
		{
			if (resultCode == -1 && data != null)
			{
				Serializable obj = data.getSerializableExtra("object");
				if (obj != null)
				{
					PrefsActivityAccountList.appendAccount(phoneApp.accountManager,
						(AccountManager.SIPAccount)obj);
				}
				if (isAccountConfigured())
				{
					phoneApp.taskQueue.runNext();
				}
			}
			reloadAccounts();
			return;
		}
		case 1026:
		case 1037:
		{
			return;
		}
		case 2046:
		{
			phoneApp.taskQueue.completeById(2046, resultCode == -1);
			break;
		}
		default:
		{
			return;
		}
		}
		phoneApp.taskQueue.runNext();
	}

	@Override
	public void onBackPressed()
	{
		boolean landscape = getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE;
		// Back closes the dialer instead of leaving the activity; the close is animated only in
		// portrait.
		if (dialerState == 1)
		{
			closeDialerPanel(!landscape);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Re-checked on every start because Bluetooth may have been turned on while the
			// activity was hidden; skipped while a request or a queued task is still pending.
			if (pendingPermissionRequest == 0 && !phoneApp.taskQueue.hasPending() && needsBluetoothPermission())
			{
				requestRuntimePermissions();
			}
		}
	}

	@Override
	public void onStop()
	{
		// The selected tab is persisted on every stop, not only when the activity is destroyed.
		saveLastTab();
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;
		phoneApp.getForegroundTracker().setActivityVisible(this, false);
	}

	// ---- Permissions ----

	private void requestRuntimePermissions()
	{
		// Only one permission request may be in flight at a time.
		if (pendingPermissionRequest != 0) return;
		int opt = PhoneApplication.f92da();
		if (Build.VERSION.SDK_INT < 33 && (opt & 4) == 0)
		{
			Settings.AppSettingsUser prefs = Settings.add40();
			if (isExternalMediaUri(prefs.incomingCallRingtone) || isExternalMediaUri(prefs.walkieTalkieRingtone))
				opt |= 4;
		}
		if (needsBluetoothPermission()) opt |= 16;
		int opt2 = opt;
		String[] needed =
			PermissionUtils.getMissingPermissions(this, opt2);
		// A null result means nothing is missing, and the queue then advances directly if an
		// account exists. Otherwise the voicemail dialog is suppressed and the batch is sent as
		// 2047.
		if (needed != null)
		{
			openVoicemailPending = false;
			pendingPermissionRequest = 2047;
			PermissionUtils.requestPermissions(this, needed,
				pendingPermissionRequest);
		}
		else if(isAccountConfigured())
		{
			phoneApp.taskQueue.runNext();
		}
	}

	private boolean needsBluetoothPermission()
	{
		// True only when the application's permission gate is absent or unsatisfied, the device
		// runs API 31 or later, BLUETOOTH_CONNECT is missing, and Bluetooth is currently enabled.
		PermissionGate g = phoneApp.permissionGate;
		if (g != null && g.isSatisfied()) return false;
		if (Build.VERSION.SDK_INT >= 31)
		{
			if (!PermissionUtils.hasPermission(this, "android.permission.BLUETOOTH_CONNECT"))
			{
				return BluetoothHeadsetTracker.isBluetoothEnabled();
			}
		}
		return false;
	}

	void requestBatteryOptimization(TaskQueue.TaskRequest request)
	{
		// Result 2 with release set is reported when the exemption is already in place. A launched
		// system prompt sets only release, and a failed launch sets result 3 without release;
		// TaskQueue reads these fields.
		String pkg = phoneApp.getPackageName();
		if (phoneApp.getPowerManager().isIgnoringBatteryOptimizations(pkg))
		{
			Log.v("MainActivity", "isIgnoringBatteryOptimizations: true");

			request.result = 2;
			request.release = true;
			return;
		}
		openVoicemailPending = false;
		Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		intent.setData(Uri.parse("package:" + pkg));
		try
		{
			startActivity(intent);
			request.release = true;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			request.result = 3;
		}
	}

	void requestNotificationPermission(TaskQueue.TaskRequest request)
	{
		// When notifications are already enabled, the task finishes with result 2 and no prompt.
		// Otherwise the answer arrives in onRequestPermissionsResult as 2053, which completes the
		// task.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm.areNotificationsEnabled())
		{
			request.result = 2;
			return;
		}
		pendingPermissionRequest = 2053;
		PermissionUtils.requestPermission(this,
			"android.permission.POST_NOTIFICATIONS", pendingPermissionRequest);
	}

	void requestOverlayPermission(TaskQueue.TaskRequest request)
	{
		// Already allowed gives result 2. Otherwise the outcome arrives later through
		// onOverlayPermissionClick, onActivityResult 2046 or onOverlayDenied, each of which
		// settles task 2046.
		if (android.provider.Settings.canDrawOverlays(this))
		{
			request.result = 2;
			return;
		}
		openVoicemailPending = false;
		new AlertDialog.Builder(this).setMessage(R.string.msgNeedOverlayPerm)
			.setTitle(R.string.titlePermRequest)
			.setPositiveButton(R.string.actionGrantPerm, (dialog, which) ->
				onOverlayPermissionClick((DialogInterface) dialog, which))
			.setOnCancelListener(dialog -> onOverlayDenied((DialogInterface)dialog))
			.show();
	}

	void dialNumber(String number)
	{
		// ACTION_DIAL shows the number in the system dialer without placing the call. When no app
		// handles it a message is shown, and any other exception is dropped without a message.
		Intent dialIntent = new Intent("android.intent.action.DIAL");
		dialIntent.setData(Uri.parse("tel:" + number));
		try
		{
			startActivity(dialIntent);
		}
		catch(ActivityNotFoundException e)
		{
			phoneApp.showMessage(this, R.string.msgNoAppForAction, false);
		}
		catch(Exception e) { }
	}

	// ---- Static accessors ----

	static MainActivity getInstance()
	{
		return instance;
	}

	static void refreshAccounts()
	{
		// Static entry points for other components; they do nothing when no activity instance
		// exists.
		MainActivity activity = instance;
		if (activity == null)
		{
			return;
		}
		activity.accountSpinner.selectActiveAccount();
	}

	static void selectAccountIndex(int index)
	{
		MainActivity activity = instance;
		if (activity == null)
		{
			return;
		}
		activity.accountSpinner.refreshAccountStatus(index);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only in tab mode does key code 82 toggle the drawer and get consumed. Every other key,
		// and every key in dialer or search mode, goes through normal dispatch.
		if (dialerState != 0)
		{
			return super.dispatchKeyEvent(event);
		}
		if (event.getKeyCode() != 82)
		{
			return super.dispatchKeyEvent(event);
		}
		if (drawerLayout.isDrawerOpen(navigationView))
		{
			drawerLayout.closeDrawer(navigationView);
		}
		else
		{
			drawerLayout.openDrawer(navigationView);
		}
		return true;
	}

	/** Tablet layout: the screen is large enough for the side-by-side layouts. */
	boolean isTabletLayout()
	{
		return ThemeAttrResolver.isTabletScreen(this);
	}

	static boolean isForegroundInstance()
	{
		MainActivity activity = instance;
		if (activity != null && activity.resumed)
		{
			return true;
		}
		return false;
	}

	// ---- ActivityHost implementation ----

	@Override
	public final boolean isDialerMode()
	{
		return dialerState == 1;
	}

	@Override
	public final boolean isNormalMode()
	{
		return dialerState == 0;
	}

	@Override
	public final boolean isSearchMode()
	{
		return dialerState == 2;
	}

	/** Whether the active call bar is visible. */
	@Override
	public boolean isCallBarVisible()
	{
		return activeCallView.getVisibility() == View.VISIBLE;
	}

	@Override
	public final String getSearchQuery()
	{
		return searchBar.editText.getText().toString();
	}

	@Override
	public void startSearch(String query)
	{
		searchBar.layout.post(() -> showSearchWithText(query));
	}

	@Override
	public AppBarLayout getAppBar()
	{
		return appBar;
	}

	@Override
	public void setDialerMode(boolean active)
	{
		// An open search is closed first, because both modes share dialerState.
		if (active)
		{
			setSearchVisible(false, null, false);
		}
		this.dialerState = active ? 1 : 0;
		int vis = active ? View.GONE : View.VISIBLE;
		tabLayout.setVisibility(vis);
		if (premiumIcon != null)
		{
			premiumIcon.setVisibility(vis);
		}
		// Entering the dialer swaps the drawer icon for an up arrow and titles the bar with the
		// dialer section. Leaving restores the drawer icon and, on the contacts tab, the contacts
		// title through showSection.
		if (active)
		{
			drawerToggle.setDrawerIndicatorEnabled(false);
			ActionBar sab = getSupportActionBar();
			sab.setDisplayHomeAsUpEnabled(true);
			sab.setHomeButtonEnabled(true);
			setTitle(R.string.sectionDialer);
			invalidateOptionsMenu();
		}
		else
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			drawerToggle.setDrawerIndicatorEnabled(true);

			if(tabLayout.getSelectedTabPosition() == 0) showSection(SEC_CONTACTS);
		}
		// The toolbar scroll flags depend on the mode, and pager swiping is disabled while the
		// dialer is open.
		setAppBarScrollFlags(!active);
		viewPager.setSwipeEnabled(dialerState != 1);
	}

	public boolean isEmbeddedMode()
	{
		return false;
	}

	// ---- Navigation drawer items ----

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean closeDrawer = false;

		switch (itemId)
		{
		case R.id.menuStatusAvailable:
			phoneApp.accountManager.setUserStatus(AccountManager.STATUS_AVAILABLE);
			closeDrawer = true;
			break;

		case R.id.menuStatusAway:
			phoneApp.accountManager.setUserStatus(AccountManager.STATUS_AWAY);
			closeDrawer = true;
			break;

		case R.id.menuStatusDoNotDisturb:
			phoneApp.accountManager.setUserStatus(AccountManager.STATUS_DND);
			closeDrawer = true;
			break;

		case R.id.menuVoicemail:
			VoicemailDialogs.showVoicemailDialog(this,
				phoneApp.accountManager);

			closeDrawer = true;
			break;

		case R.id.menuRetryReg:
			PhoneApplication.d67cb();
			closeDrawer = true;
			break;

		case R.id.menuAbout:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		case R.id.menuSettings:
			// Result 1031 falls into the default case of onActivityResult and does not advance the
			// task queue.
			startActivityForResult(new Intent(this, PrefsActivityRoot.class),
				1031);
			break;

		case R.id.menuQuitApp:
			phoneApp.quit(this, false);
			finish();
			break;

		case R.id.menuDebug:
			closeDrawer = true;
			String debugInfo =
				PhoneApplication.e6ed0();
			if (debugInfo != null)
			{
				showDebugDialog(debugInfo);
			}
			break;

		default:
			return true;
		}

		// closeDrawer is passed as the animate argument: status, voicemail and retry items slide
		// the drawer shut, while About, Settings and Quit close it at once as another screen opens
		// or the app quits. Unknown ids return early and leave the drawer open.
		drawerLayout.closeDrawer(navigationView, closeDrawer);
		return true;
	}

	static void startCallsActivity(Context context, boolean newTask)
	{
		Intent intent = new Intent(context, CallsActivity.class);
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the calls screen out of the back stack and the
		// recents list. NEW_TASK is required when the context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void startMainActivity(Context context, boolean newTask)
	{
		Intent intent = new Intent(context, MainActivity.class);

		if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected void initHook() { }

	static void applyElevation(View view, float elevation, Resources resources)
	{
		// Dropping the state-list animator stops it from overriding the fixed elevation; the value
		// is given in dp and converted to pixels.
		view.setStateListAnimator(null);
		view.setElevation(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			elevation,
			resources.getDisplayMetrics()));
	}

	// ---- Tabs ----

	private void setupTabs()
	{
		boolean landscape = getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE;
		// Portrait shows icons only and landscape adds the text; the title always serves as the
		// content description.
		for (int i = 0; i < sectionIcons.length; i++)
		{
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setIcon(sectionIcons[i]);

			String title = getResources().getString(sectionTitles[i]);
			tab.setText(landscape ? title : "");
			tab.setContentDescription(title);
		}
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) { }
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				((AppBarLayout)findViewById(R.id.appbar)).setExpanded(true, true);
				showSection(tab.getPosition());

				// Below API 21, the contacts page is laid out again after switching to it.
				if (Build.VERSION.SDK_INT < 21 &&
					tab.getPosition() == SEC_CONTACTS)
				{
					Fragment frag =
						ContactsDialpadFragment.getInstance();

					if (frag != null && frag.getView() != null)
					{
						frag.getView().requestLayout();
					}
				}
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Leaving the contacts tab closes its search without animation.
				if (tab.getPosition() == SEC_CONTACTS) {
					setSearchVisible(false, null, false);
				}
			}
		});
	}

	private void setupViewPager()
	{
		viewPager = (SwipeableViewPager)findViewById(R.id.viewpager);
		SectionsAdapter adapter = new SectionsAdapter(getSupportFragmentManager());
		// Adding order fixes page positions: contacts 0, history 1, messages 2, matching the SEC_
		// constants. An offscreen limit of 3 covers every neighbour of three pages, so no page is
		// destroyed while swiping.
		adapter.addFragment(new ContactsDialpadFragment());
		adapter.addFragment(new HistoryFragment());
		adapter.addFragment(new CorrespondenceFragment());
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
	}

	// ---- Sections ----

	private void showSection(int section)
	{
		// setTitle(int) reaches the overridden setTitle(CharSequence), which routes the title
		// through updateTitle.
		setTitle(sectionTitles[section]);
		invalidateOptionsMenu();

		onSectionShown(section);
	}

	private void onSectionShown(int section) {

		// Opening history calls HistoryManager.fffc1() and resets the missed-call count to zero.
		if(section == SEC_HISTORY) {
			HistoryManager.fffc1();
			PhoneApplication.setMissedCallCount(0);
		}
	}

	/**
	 * Open activity with active call.
	 */
	private void openCallsIfActive()
	{
		if (phoneApp.hasActiveCall())
		{
			startCallsActivity(this, false);
		}
	}

	private int parseSectionAction(String action)
	{
		// Contacts has no action string; null or unknown actions give -1, which callers read as no
		// change.
		if (action == null) return -1;
		if(action.equals("switch_history")) return SEC_HISTORY;
		else if(action.equals("switch_messages")) return SEC_MESSAGES;
		return -1;
	}

	void saveLastTab()
	{
		// Skipped when onCreate returned early and never built the tabs.
		if (tabLayout != null)
			Settings.bfecb(
				tabLayout.getSelectedTabPosition());
	}

	void updatePremiumIcon()
	{
		MenuItem aboutItem = navigationView.getMenu().findItem(R.id.menuAbout);
		// Purchased and enabled features are combined; for example, 0b0011 | 0b1100 = 15 leaves no
		// icon. Passing null to setActionView removes any earlier icon.
		int premiumFlags = phoneApp.getPurchasedFeatures() | phoneApp.getEnabledFeatures();
		ImageView iconView = null;

		if (premiumFlags != 15) // not all are enabled (bits 0-3, 0xF)
		{
			iconView = new ImageView(this);
			iconView.setImageBitmap(phoneApp.getTintedIcon(R.drawable.premium, ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorAccent)));
		}
		aboutItem.setActionView(iconView);
	}

	// ---- Drawer ----

	void setRetryRegVisible(boolean visible)
	{
		int newVal = visible ? 1 : 0;
		if (newVal == retryRegVisibility) return;
		retryRegVisibility = newVal;

		Menu menu = navigationView.getMenu();
		MenuItem retryItem = menu.findItem(R.id.menuRetryReg);
		if (retryItem != null) retryItem.setVisible(visible);
	}

	void setStatusItem(PhoneApplication application, int menuId, PhoneApplication.LargeIconStyle iconStyle, int color)
	{
		// The style's colour attribute is resolved through the theme. The item gets that colour
		// with a generated status icon, and the default colour with the cached plain icon.
		int colorResId = ThemeAttrResolver.resolveAttrResourceId(this, iconStyle.colorAttr);
		int colorTemp = getResources().getColor(colorResId);
		navigationView.setStatusItemIcons(menuId, colorTemp, color,
				application.createStatusIcon(this, iconStyle),
				application.getIconCache().getIcon(iconStyle.iconRes, color, 0));
	}

	void updateAccountStatus(AccountManager accountManager)
	{
		// Index 0 of getMessageCounts is read as the new count and index 1 as the total.
		int[] counts = accountManager.getMessageCounts();
		updateVoicemailMenu(counts[0], counts[1]);
	}

	private void closeDialerPanel(boolean animate)
	{
		// Only the contacts tab owns the dialpad; on other tabs, or before that fragment exists,
		// nothing happens.
		if (tabLayout.getSelectedTabPosition() == 0 && ContactsDialpadFragment.getInstance() != null)
		{
			ContactsDialpadFragment.getInstance().setDialpadVisible(false, animate, true);
		}
	}

	int takePendingRequest()
	{
		// Returns 0 when another request holds the slot. Otherwise it claims the slot with 2049 so
		// the result is matched in onRequestPermissionsResult.
		if (pendingPermissionRequest != 0) return 0;
		pendingPermissionRequest = 2049;
		return pendingPermissionRequest;
	}

	private void requestContactsPermissions()
	{
		int requestCode = takePendingRequest();
		// A busy slot also drops any pending filter choice, so a later, unrelated grant cannot
		// apply it.
		if(requestCode == 0) {
			pendingContactsFilter = -1;
			return;
		}

		PermissionUtils.requestPermissions(this,
				new String[] {
					"android.permission.READ_CONTACTS",
					"android.permission.WRITE_CONTACTS"
				}, requestCode);
	}

	private boolean isAccountConfigured()
	{
		AccountManager am = phoneApp.accountManager;
		return am != null && am.hasAccounts();
	}

	private static boolean isExternalMediaUri(String uriStr)
	{
		if(uriStr == null || uriStr.isEmpty()) return false;
		Uri uri = Uri.parse(uriStr);
		if(uri == null) return false;
		String scheme = uri.getScheme();
		if(scheme == null || !scheme.equalsIgnoreCase("content")) return false;
		String authority = uri.getAuthority();
		if(authority == null || !authority.equalsIgnoreCase("media")) return false;
		String path = uri.getPath();
		if(path == null) return false;
		return path.startsWith("/external/");
	}

	private void onNavigationButtonClick(View anchor)
	{
		// Mirrors the home menu item: in the dialer the button closes the dialpad, otherwise it
		// toggles the drawer.
		if(isDialerMode()) {
			closeDialerPanel(false);
			return;
		}
		if(drawerLayout.isDrawerOpen(navigationView))
			drawerLayout.closeDrawer(navigationView);
		else
			drawerLayout.openDrawer(navigationView);
	}

	void onFileDeleted(String fileName, int resultCode, Context context)
	{
		Resources res = context.getResources();
		// Result code 0 means success and shows the file name; any other code shows the failure
		// text.
		if (resultCode == 0)
			phoneApp.showInfo(res.getString(R.string.msgDelFileSuccess),
				ThemeAttrResolver.getFileNameFromPath(fileName), false);
		else
			phoneApp.showMessageText(this,
				res.getString(R.string.msgDelFileFailure), false);
	}

	private ActionBarDrawerToggle createDrawerToggle()
	{
		return new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawerOpen, R.string.drawerClose);
	}

	@Override
	public void onConfigClicked()
	{
		// With no accounts the add-account flow starts. Otherwise the list opens as 1027, whose
		// result reloads the spinner and may resume queued tasks.
		drawerLayout.closeDrawer(navigationView, false);
		if(phoneApp.accountManager.accounts.length == 0)
			PrefsActivityAccountList.launchAddAccount(this);
		else
			startActivityForResult(new Intent(this, PrefsActivityAccountList.class), 1027);
	}

	private void showDebugDialog(String debugInfo)
	{
		new AlertDialog.Builder(this).setTitle(R.string.actionDebug)
			.setMessage(debugInfo)
			.setNeutralButton(R.string.btnClose, null)
			.show();
	}

	private void updateVoicemailMenu(int newCount, int totalCount)
	{
		// All work is skipped when both counts match the cached ones.
		if(newCount != voicemailNew || totalCount != voicemailTotal)
		{
			voicemailNew = newCount;
			voicemailTotal = totalCount;
			String finalStr = getString(R.string.voicemailMessages, newCount, totalCount);
			MenuItem vmItem = navigationView.getMenu().findItem(R.id.menuVoicemail);
			if(vmItem == null) return;
			View vmView = vmItem.getActionView();
			TextView tv;
			if(vmView == null)
			{
				tv = new TextView(this);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				vmItem.setActionView(tv);
			} else {
				tv = (TextView)vmView;
			}
			// Highlight the part before the '/' separator
			int slashIndex = finalStr.indexOf(47);
			if(slashIndex != -1)
			{
				SpannableStringBuilder ssb = new SpannableStringBuilder(finalStr);
				ssb.setSpan(new ForegroundColorSpan(
					getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorAccent))), 0, slashIndex, 0);
				tv.setText(ssb);
			}
			// The drawer item and the navigation-button badge are shown only while there are new
			// messages.
			vmItem.setVisible(newCount != 0);
			if(voicemailBadge != null) voicemailBadge.setBadgeVisible(newCount != 0);
		}
	}

	private void onOverlayPermissionClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
		intent.setData(Uri.parse("package:" + phoneApp.getPackageName()));
		try
		{
			// Once the settings screen launches, the task is marked done and later completed by
			// onActivityResult 2046. If launching throws, the task fails and the queue moves on
			// here.
			startActivityForResult(intent, 2046);
			phoneApp.taskQueue.markDoneById(2046);
		} catch(Exception e) {
			e.printStackTrace();
			phoneApp.taskQueue.completeById(2046, false);
			phoneApp.taskQueue.runNext();
		}
	}

	private void hideSearch(View v)
	{
		setSearchVisible(false, null, true);
	}

	private void showSearchWithText(String text)
	{
		setSearchVisible(true, text, false);
	}

	private void setSearchMode(boolean active, String query)
	{
		// Called back by SearchBar. Hiding clears the query first, which also sends an empty query
		// to the contacts fragment through the text watcher.
		if (!active) searchBar.editText.setText(null);
		searchBar.layout.setVisibility(active ? View.VISIBLE : View.GONE);
		// Leaving search always returns to tab mode (0).
		dialerState = active ? 2 : 0;
		updateTitle();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (active)
		{
			if (query != null)
			{
				searchBar.editText.setText(query);
				searchBar.editText.setSelection(query.length());
			}
			// The keyboard is requested only if the field actually took focus.
			if (searchBar.editText.requestFocus())
			{
				imm.showSoftInput(searchBar.editText, 0);
			}
		}
		else
		{
			imm.hideSoftInputFromWindow(searchBar.editText.getWindowToken(), 0);
		}
		ContactsDialpadFragment frag = ContactsDialpadFragment.getInstance();
		if (frag != null) frag.setDialpadVisibleStub(active, false);
		// Scrolling that was locked at the end of the expand animation is unlocked on hide.
		if (!active && appBarBehavior != null) appBarBehavior.setScrollDisabled(false);
	}

	private void setSearchVisible(boolean visible, String query, boolean animate)
	{
		int orientation = getResources().getConfiguration().orientation;
		// 2 is Configuration.ORIENTATION_LANDSCAPE, so landscape never animates.
		if(orientation == 2) animate = false;
		if(!visible && !animate) searchBar.cancelAnimation();
		// Showing is allowed only from tab mode (0) and hiding only from search mode (2); calls
		// made during an animation or in dialer mode do nothing. For example, a search request
		// while the dialer is open is ignored.
		int stateTarget = !visible ? 2 : 0;
		if(!searchBar.isAnimating() && dialerState == stateTarget)
		{
			ViewGroup container = toolbarContainer;
			if(container == null) container = appBar;
			// initialText carries the query into the bar; the non-animated path attaches the bar
			// to the container before toggling it.
			searchBar.initialText = query;
			if(animate && searchBar.canAnimate(container))
				searchBar.animate(visible);
			else
			{
				searchBar.attach(container);
				searchBar.setVisible(visible);
			}
		}
	}

	private void updateTitle()
	{
		ActionBar sab = getSupportActionBar();
		if (sab == null) return;
		// In landscape outside dialer mode the title is blanked because the tabs then carry their
		// text; the dialer always shows its title.
		CharSequence sabTitle = (dialerState != 1 && getResources()
			.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			? null : title;
		sab.setTitle(sabTitle);
	}

	private void updateCallBarVisibility(boolean active)
	{
		// The app bar is pushed down by the call bar's height, and in landscape the contacts
		// fragment receives the same value as a bottom margin; hiding resets both to 0.
		int topMargin = active ? getResources().getDimensionPixelSize(R.dimen.mainCallActiveMessageHeight) : 0;
		CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)appBar.getLayoutParams();
		lp.setMargins(0, topMargin, 0, 0);
		activeCallView.setVisibility(active ? View.VISIBLE : View.GONE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			ContactsDialpadFragment frag = ContactsDialpadFragment.getInstance();
			if (frag != null && frag.getView() != null)
			{
				frag.applyBottomMargin(frag.getView(), topMargin);
			}
		}
		appBar.requestLayout();
	}

	public void setAppBarScrollFlags(boolean immovable)
	{
		if (toolbarContainer == null) return;
		ViewGroup.LayoutParams params = toolbarContainer.getLayoutParams();

		// 29 and 28 differ only in bit 0, which is set when callers pass true, as setDialerMode
		// does outside the dialer. The params are reassigned so the change takes effect, and any
		// scroll lock left by search is released.
		int scrollFlags = immovable ? 29 : 28;
		if (params instanceof AppBarLayout.LayoutParams)
			((AppBarLayout.LayoutParams)params).setScrollFlags(scrollFlags);

		toolbarContainer.setLayoutParams(params);
		if (appBarBehavior != null) appBarBehavior.setScrollDisabled(false);
	}

	protected void updateCallBar(boolean immediate)
	{
		boolean activeCall = phoneApp.hasActiveCall();
		// A scheduled or finished timer counts as visible, so a second call during the delay does
		// not restart it. For example, when a call starts with immediate true the bar appears 1.5
		// s later; when the call ends, the timer is cancelled and cleared and the bar is hidden at
		// once.
		boolean visible = callBarTimer != null ||
			activeCallView.getVisibility() == View.VISIBLE;

		if (activeCall != visible)
		{
			if (activeCall && immediate)
			{
				if (callBarTimer == null)
				{
					callBarTimer = new CountDownTimer(1500L, 1500L) {
						@Override
						public void onTick(long ms) { }
						@Override
						public void onFinish(){
							updateCallBarVisibility(true);
						}
					};
				}
				callBarTimer.start();
			}
			else
			{
				if(callBarTimer != null)
				{
					callBarTimer.cancel();
					callBarTimer = null;
				}
				updateCallBarVisibility(activeCall);
			}
		}
	}

	public void setMessageBadge(int count)
	{
		// Redraws only on a change, so repeated equal counts cost nothing.
		if(messageBadgeCount != count)
		{
			messageBadgeCount = count;
			setTabBadge(SEC_MESSAGES, count);
		}
	}

	public void setHistoryBadge(int count)
	{
		if (historyBadgeCount != count)
		{
			historyBadgeCount = count;
			setTabBadge(SEC_HISTORY, count);
		}
	}

	private static void openCallsFromView(View view)
	{
		// A tap on the active-call bar reopens the calls screen.
		startCallsActivity(view.getContext(), false);
	}

	private void reloadAccounts()
	{
		// Items are refreshed before the active one is selected, so the selection refers to the
		// new list.
		accountSpinner.refreshItems();
		accountSpinner.selectActiveAccount();
		updateAccountStatus(phoneApp.accountManager);
	}

	private void onOverlayDenied(DialogInterface dialog)
	{
		// Cancelling the dialog fails task 2046 and moves the queue on.
		phoneApp.taskQueue.completeById(2046, false);
		phoneApp.taskQueue.runNext();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Overridden so every title change, including setTitle(int), passes through the landscape
		// rule in updateTitle.
		this.title = title;
		updateTitle();
	}

	/**
	 * Holds the pager's fragments; a page's position equals the index at which its fragment was
	 * added.
	 */
	static class SectionsAdapter extends androidx.fragment.app.FragmentPagerAdapter
	{
		private final ArrayList fragments =
			new ArrayList();

		SectionsAdapter(FragmentManager fm)
		{
			super(fm);
		}

		void addFragment(Fragment fragment)
		{
			fragments.add(fragment);
		}

		@Override
		public Fragment getItem(int position)
		{
			return (Fragment)fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}
	}
}
