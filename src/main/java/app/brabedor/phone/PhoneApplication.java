/*
 * Acts as the process-wide hub. onCreate builds the helpers, hands the object to the engine
 * through nativeInit and starts the contacts. From then on the engine posts GUIEvents objects
 * through postEvent onto a Handler on the main looper. dispatchEvent gives each engine event to
 * the calls, messaging and contacts sections and then to the hub, each checking its own types, so
 * calls, activeLine, accountManager and contacts are updated on the main thread along that path.
 * Start-up runs through startServices, nativeStart, GUIEventPhoneInitialized and
 * startPhoneService, and quit and shutdown run the other way.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.sipnetic.app.R;

import java.lang.ref.WeakReference;

import app.util.ThemeAttrResolver;
import stubs.billing.BillingClient;

/**
 * The application and the hub of the app: the managers it holds, the event path from the engine,
 * theme and icon helpers, launch modes, messages, calls and features.
 */
public class PhoneApplication extends Application
{
    // ---- hub ----

    /** Java event code: contacts loaded (obj is the Contacts load result) or changed (obj null). */
    static final int EVENT_CONTACTS = 2;

    /** Launch mode: 0 nothing started yet, 2 services started (by the UI, boot or an earlier launch). */
    private static int launchMode;

    /** Main-thread handler through which every event reaches dispatchEvent. */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::dispatchEvent);
    /** Snackbars and toasts for every activity (the foreground tracker). */
    SnackbarHelper snackbarHelper;
    /** Engine timers (TimerOperationEvent). */
    private TimerManager timerManager;
    /** Start-up tasks the main screen runs one at a time once an account exists. */
    final TaskQueue taskQueue = new TaskQueue();
    /** Set by the Bluetooth permission flow when the user declined for good; null until then. */
    PermissionGate permissionGate;
    /** Last registration code of an account (GUIEventAccountState); AccountManager.a83a0 reads it. */
    int registrationState;
    private IconCache iconCache;
    private ScreenStateReceiver screenStateReceiver;
    private PowerManager.WakeLock backgroundWakeLock;
    /**
     * Held weakly so a paused activity is not kept alive. It is replaced on every resume and
     * cleared only when the activity that pauses is the one held, so a late pause of an older
     * activity does not wipe the newer one.
     */
    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);

    /** Presence and registration styles: drawer status items, account list, notifications. */
    static final LargeIconStyle statusAvailableStyle = new LargeIconStyle(R.drawable.status_available, 0,
            R.attr.colorStatusAvailable, R.drawable.status_large, R.attr.colorStatusIconForeground, R.attr.colorStatusAvailable);
    static final LargeIconStyle statusAwayStyle = new LargeIconStyle(R.drawable.status_away, 0,
            R.attr.colorStatusAway, R.drawable.status_large, R.attr.colorStatusIconForeground, R.attr.colorStatusAway);
    static final LargeIconStyle statusDndStyle = new LargeIconStyle(R.drawable.status_dnd, 0,
            R.attr.colorStatusDnd, R.drawable.status_large, R.attr.colorStatusIconForeground, R.attr.colorStatusDnd);
    static final LargeIconStyle statusOfflineStyle = new LargeIconStyle(R.drawable.status_offline, 0,
            R.attr.colorStatusOffline, R.drawable.status_large, R.attr.colorStatusIconForeground, R.attr.colorStatusOffline);
    /** Used when a level has no style of its own (registering, unknown). */
    static final LargeIconStyle defaultStatusIcon = new LargeIconStyle(R.drawable.status_offline, 0,
            R.attr.colorPrimary, R.drawable.status_large, R.attr.colorStatusIconForeground, R.attr.colorPrimary);

    /** Small icons of the count and message notifications. */
    static final NotifyStyle messageIcon = new NotifyStyle(R.drawable.notif_message, 0, R.attr.colorAccent);
    static final NotifyStyle missedCallIcon = new NotifyStyle(R.drawable.notif_missed_call, 0, R.attr.colorButtonHangup);
    static final NotifyStyle voicemailIcon = new NotifyStyle(R.drawable.notif_voicemail, 0, R.attr.colorAccent);
    /** The app's own small icon, for the messaging alerts. */
    static final NotifyStyle statusIcon = new NotifyStyle(R.drawable.notif_app, 0, R.attr.colorPrimary);

    /** The themes in the order of array color_theme_values. */
    private static final int[] THEMES = { R.style.AppTheme, R.style.AppTheme_Dark };

    /** A status icon: small icon, its alternate, tint attr; the notification large icon and its colours. */
    static final class LargeIconStyle
    {
        /**
         * createStatusIcon reads iconRes and colorAttr; the large-icon fields describe the
         * notification icon.
         */
        final int iconRes;
        final int altIconRes;
        final int colorAttr;
        final int largeIconRes;
        final int foregroundColorAttr;
        final int backgroundColorAttr;

        LargeIconStyle(int iconRes, int altIconRes, int colorAttr, int largeIconRes, int foregroundColorAttr, int backgroundColorAttr)
        {
            this.iconRes = iconRes;
            this.altIconRes = altIconRes;
            this.colorAttr = colorAttr;
            this.largeIconRes = largeIconRes;
            this.foregroundColorAttr = foregroundColorAttr;
            this.backgroundColorAttr = backgroundColorAttr;
        }
    }

    /** A notification small icon, its alternate (0 for none) and its colour attr (0 for none). */
    static final class NotifyStyle
    {
        final int iconRes;
        final int altIconRes;
        final int colorAttr;

        NotifyStyle(int iconRes, int altIconRes, int colorAttr)
        {
            this.iconRes = iconRes;
            this.altIconRes = altIconRes;
            this.colorAttr = colorAttr;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        snackbarHelper = new SnackbarHelper(this);
        timerManager = new TimerManager(this);
        iconCache = new IconCache(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            // The tracked activity is where messages go when no activity is passed in, such as
            // engine alerts and showInfo.
            @Override public void onActivityResumed(Activity a) { foregroundActivity = new WeakReference<>(a); }
            @Override public void onActivityPaused(Activity a)
            {
                if (foregroundActivity.get() == a)
                    foregroundActivity = new WeakReference<>(null);
            }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        addStartupTasks();
        // From here on the engine may call postEvent; the handler already exists because field
        // initialisers run before onCreate.
        nativeInit(this);
        // colours are also read through the application (notifications, icons): its theme too
        setTheme(getThemeResId());
        Settings.AppSettingsUser user = Settings.add40();
        // Records the theme the process started with, so onSettingsChanged can tell a later change
        // apart and rebuild the main screen.
        appliedColorTheme = user != null ? user.colorTheme : null;
        // Contacts start last; startContacts sets contactsOwner, which hasContactAccess needs for
        // device contacts.
        startContacts();
    }

    PowerManager getPowerManager()
    {
        return (PowerManager) getSystemService(POWER_SERVICE);
    }

    /** Hands the application to the engine, which posts its events through postEvent. */
    private static native void nativeInit(PhoneApplication app);
    /** Starts the engine with the stored settings and accounts: state 2, then GUIEventPhoneInitialized. */
    private static native void nativeStart();
    /** Stops the engine (state 3), unregistering the accounts first when unregister is set. */
    private static native void nativeStop(boolean unregister);

    /** Run (login) state of the engine: 2 running, 3 exiting. */
    static native int e0826();
    /** Retries the registration of the accounts. */
    static native void d67cb();
    /** The engine's debug information text. */
    static native String e6ed0();
    /** Permissions the engine needs at start: 1 microphone, 2 camera, 4/8 storage, 16 Bluetooth. */
    static native int f92da();
    /** Timer timerId fired: the event to post, or null. */
    static native Object c98ef(long timerId);

    /** Opens the start-up screen, which brings the engine up (the caller has finished itself). */
    static void launchStartup(Activity activity)
    {
        Intent intent = new Intent(activity, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** Opens the main screen, which goes through start-up while the engine is down. */
    static void openMainActivity(Activity activity)
    {
        MainActivity.startMainActivity(activity, false);
    }

    /** 2 while the services started earlier (boot, an earlier launch) still run, else 0. */
    static int getLaunchMode()
    {
        // Example: launchMode is 2 but the engine reports 3 (exiting), so the result is 0 and a
        // launch during quit does not count as already started.
        return e0826() == 2 ? launchMode : 0;
    }

    static void resetLaunchMode()
    {
        launchMode = 0;
    }

    /**
     * Brings the engine up (state 2) with the stored accounts, none included; its
     * GUIEventPhoneInitialized then starts PhoneService.
     */
    void startServices()
    {
        // Set before anything else, so getLaunchMode reports 2 as soon as the engine runs.
        launchMode = 2;
        // Accounts load only on the first start; later starts keep the existing manager.
        if (accountManager == null)
            loadAccounts();
        // When the engine is not running, nativeStart brings it up and dispatchHubEvent later
        // starts the service on GUIEventPhoneInitialized, so nothing else happens here.
        if (e0826() != 2) {
            nativeStart();
            return;
        }
        // Read before startPhoneService, so it tells whether the service existed before this
        // start, not whether this start took effect.
        boolean serviceRunning = PhoneService.instance != null;
        startPhoneService();
        // a running service is not started again: the start-up screen gives way here
        if (serviceRunning)
            leaveStartupScreen();
    }

    /** A shown start-up screen gives way to the main screen (PhoneService then closes it). */
    private static void leaveStartupScreen()
    {
        StartupActivity startup = StartupActivity.instance;
        if (startup != null)
            MainActivity.startMainActivity(startup, false);
    }

    /** The SIP accounts and their state; null until loadAccounts. */
    AccountManager accountManager;

    /** (Re)reads the saved accounts and runs them; accountManager is set afterwards. */
    void loadAccounts()
    {
        // The manager is created once and then reused, so references held elsewhere stay valid
        // across reloads.
        if (accountManager == null)
            accountManager = new AccountManager(this);
        accountManager.loadSettingsAccounts();
    }

    private void startPhoneService()
    {
        Intent intent = new Intent(this, PhoneService.class);
        // From API 26 a start from the background needs startForegroundService, after which the
        // service has to enter the foreground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /** PhoneService is up: screen on/off reach the app, and a start-up screen gives way to the main one. */
    void onServiceStarted()
    {
        // Registered only once; onServiceStopped clears the field, so a later start registers the
        // receiver again.
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            ContextCompat.registerReceiver(this, screenStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        leaveStartupScreen();
    }

    void onServiceStopped()
    {
        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }
    }

    /**
     * Menu Quit: the engine stops (state 3, unregistering when the user asks for it), the
     * "Exiting" screen shows, and stopping PhoneService ends the process. immediate skips the screen.
     */
    void quit(Activity activity, boolean immediate)
    {
        Settings.AppSettingsUser user = Settings.add40();
        // The unregister choice is read when quitting, so a setting changed during the run
        // applies; with no user settings the engine stops without unregistering.
        nativeStop(user != null && user.unregOnExit);
        launchMode = 0;
        // The Exiting screen is started before the service stop is posted.
        if (!immediate && activity != null)
            activity.startActivity(new Intent(activity, LogoutActivity.class));
        // The stop is posted rather than run at once, so the current main-thread work finishes
        // first. With no service running, a Logout screen that is already shown is closed directly
        // instead.
        if (PhoneService.instance != null)
            handler.post(() -> stopService(new Intent(this, PhoneService.class)));
        else if (LogoutActivity.instance != null)
            LogoutActivity.instance.finish();
    }

    /** The device powers off: unregister now and stop. */
    void shutdown(Context context, boolean unregister)
    {
        // Unlike quit, the caller chooses whether to unregister, the service stops at once, and no
        // screen is shown.
        nativeStop(unregister);
        launchMode = 0;
        stopService(new Intent(context, PhoneService.class));
    }

    /**
     * Settings changed outside the screens (Settings.f4f8b): every kind (1 user, 2 codecs,
     * 3 network, 4 security, 5 advanced, 6 diagnostics, 7 login) is handed to the engine again.
     */
    void applySettings()
    {
        // Kinds 1 through 7 in ascending order; each goes to Settings.applySettings together with
        // this application.
        for (int kind = 1; kind <= 7; kind++)
            Settings.applySettings(kind, this);
    }

    /** The screen went off: a screen-bright wake lock taken for a walkie-talkie clip has done its job. */
    void onScreenOff()
    {
        releaseWakeLock();
    }

    /** From Android 14 on, PhoneService re-declares its foreground type once the microphone is granted. */
    void onRecordAudioGranted()
    {
        if (PhoneService.instance != null)
            startPhoneService();
    }

    /** Keep-alive while calls or registration need the CPU in the background (Android O on). */
    @SuppressWarnings("deprecation")
    void startBackgroundMode()
    {
        // Created once and not reference counted, so one release frees it however many starts came
        // before.
        if (backgroundWakeLock == null) {
            backgroundWakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "phone:background");
            backgroundWakeLock.setReferenceCounted(false);
        }
        // The isHeld check stops repeated starts from acquiring again; the lock has no timeout, so
        // it stays held until stopBackgroundMode.
        if (!backgroundWakeLock.isHeld())
            backgroundWakeLock.acquire();
    }

    void stopBackgroundMode()
    {
        if (backgroundWakeLock != null && backgroundWakeLock.isHeld())
            backgroundWakeLock.release();
    }

    boolean isBackgroundModeRequired()
    {
        // True while a call is in the map and not ended, or while one is being placed elsewhere
        // (callPending).
        return hasActiveCall();
    }

    /** Missed calls changed: the notification and the history tab badge follow. */
    static void setMissedCallCount(int count)
    {
        if (PhoneService.instance != null)
            PhoneService.instance.setMissedCallCount(count);
        MainActivity main = MainActivity.getInstance();
        if (main != null)
            main.setHistoryBadge(count);
    }

    /** The notification, overlay and battery tasks the main screen runs after the first account. */
    private void addStartupTasks()
    {
        // Each task is added only from the API level tested; the queue receives the numbers as
        // they stand.
        if (Build.VERSION.SDK_INT >= 33)
            taskQueue.add(2053, 1, req -> runOnMain(req, MainActivity::requestNotificationPermission));
        if (Build.VERSION.SDK_INT >= 29)
            taskQueue.add(2046, 1, req -> runOnMain(req, MainActivity::requestOverlayPermission));
        if (Build.VERSION.SDK_INT >= 23)
            taskQueue.add(2054, 1, req -> runOnMain(req, MainActivity::requestBatteryOptimization));
    }

    private static void runOnMain(TaskQueue.TaskRequest req, java.util.function.BiConsumer<MainActivity, TaskQueue.TaskRequest> task)
    {
        // With no main screen the request gets result 3 at once instead of waiting for an answer.
        MainActivity main = MainActivity.getInstance();
        if (main == null)
            req.result = 3;
        else
            task.accept(main, req);
    }

    // -- event path

    /** Main-thread handler of the app (settings observers post to it). */
    Handler getHandler()
    {
        return handler;
    }

    /** Queues an engine event (a GUIEvents$* object) for the main-thread dispatcher. */
    public void postEvent(Object event)
    {
        // Objects that are not NotifierBase get what 0; dispatchEvent then returns false for them,
        // because 0 is not EVENT_CONTACTS.
        postEvent(event instanceof NotifierBase ? ((NotifierBase) event).what : 0, event);
    }

    /** Queues a Java event (what = EVENT_CONTACTS, ...) or an engine event for the dispatcher. */
    public void postEvent(int what, Object obj)
    {
        // The message is queued on the main looper, so the event is handled on the main thread
        // whatever thread posts it.
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Hands one event to its consumers on the main thread. Engine events go to each area's
     * dispatch hook (a method per PhoneApplication section that returns whether the event was its
     * own), then to the hub's own consumers.
     */
    private boolean dispatchEvent(Message msg)
    {
        Object event = msg.obj;
        // Every section sees every engine event and the return values are ignored, so one section
        // claiming an event does not stop the others. Example: GUIEventPhoneInitialized reaches
        // dispatchMessagingEvent, which reloads conversations, and then dispatchHubEvent, which
        // starts the service.
        if (event instanceof NotifierBase) {
            // Calls come first, so for GUIEventMessageWaitingData the manager's counts and the
            // voicemail notification are already updated when the hub redraws the drawer.
            dispatchCallEvent(event);
            dispatchMessagingEvent(event);
            dispatchContactsEvent(event);
            // GUIEventPresenceSubscription, GUIEventMessageWaitingSubscription,
            // GUIEventRetrySubscription and the file-transfer events have no consumer yet: an
            // area that adds one puts its dispatch<Area>Event(event) call here.
            dispatchHubEvent(event);
            return true;
        }
        if (msg.what == EVENT_CONTACTS) {
            // A null obj is a change notice: the loaded list is kept and only the fragment is
            // told.
            if (contacts != null && msg.obj != null)
                contacts.setLoadedContacts(msg.obj);
            ContactsDialpadFragment fragment = ContactsDialpadFragment.getInstance();
            if (fragment != null)
                fragment.onContactsReady();
            return true;
        }
        // Returning false lets the Handler's own handleMessage run, and that does nothing by
        // default.
        return false;
    }

    /** The hub's consumers: start-up, account state on the main screen, alerts, timers. */
    private boolean dispatchHubEvent(Object event)
    {
        if (event instanceof GUIEvents$GUIEventPhoneInitialized) {
            // The service starts only when initialisation reported code 0 and the engine reports
            // state 2.
            if (((GUIEvents$GUIEventPhoneInitialized) event).code == 0 && e0826() == 2)
                startPhoneService();
            return true;
        }
        if (event instanceof GUIEvents$GUIEventAccountState) {
            GUIEvents$GUIEventAccountState state = (GUIEvents$GUIEventAccountState) event;
            // Stored before anything reads it, since the retry button's visibility comes from
            // a83a0 applied to this value.
            registrationState = state.code;
            if (accountManager != null)
                accountManager.updateAccountState(state.account, state.code);
            MainActivity main = MainActivity.getInstance();
            if (main != null)
                main.setRetryRegVisible(AccountManager.a83a0(registrationState));
            MainActivity.refreshAccounts();
            return true;
        }
        // Claimed only when a manager exists; otherwise the later checks run and the method
        // returns false.
        if (event instanceof GUIEvents$GUIEventMessageWaitingData && accountManager != null) {
            // the calls section updated the counts and the notification; the drawer shows them
            MainActivity main = MainActivity.getInstance();
            if (main != null)
                main.updateAccountStatus(accountManager);
            return true;
        }
        if (event instanceof GUIEvents$GUIEventApplicationAlert) {
            String text = EventAlert.getAlertText(this, ((GUIEvents$GUIEventApplicationAlert) event).evt);
            // A null text shows nothing; with no resumed activity, the null activity is passed on
            // to the snackbar helper as it is.
            if (text != null)
                showMessageText(foregroundActivity.get(), text, true);
            return true;
        }
        if (event instanceof GUIEvents$TimerOperationEvent) {
            timerManager.onTimerOperation((GUIEvents$TimerOperationEvent) event);
            return true;
        }
        return false;
    }

    // -- flags and features

    /**
     * The user's preference flags: 1 slider answer, 2 proximity, 4 proximity wake lock, 8 tap to
     * expand list actions, 0x10 list swipe, 0x20 walkie-talkie, 0x40 walkie-talkie on left swipe,
     * 0x80 in-app contact editor, 0x10000 unregister on power-off, 0x20000 first name first,
     * 0x40000 media security (encryption usable), 0x400000 account wizard, 0x800000 fixed
     * orientation (0x1000000 portrait).
     */
    public int getFeatureFlags()
    {
        // the stored flag bits (setAccountWizardEnabled), media security, then the user settings
        int flags = Settings.aa9ac() & 0x400000;
        // Encryption (feature 1) becomes flag 0x40000. The stored bits are masked to 0x400000, so
        // no other stored bit reaches the result.
        if (hasFeature(1)) flags |= 0x40000;
        Settings.AppSettingsUser user = Settings.add40();
        // Without user settings only the wizard and media-security bits can be set.
        if (user == null)
            return flags;
        if (user.incomingCallScreen == 1) flags |= 1;
        if (user.proximitySensor != 0) flags |= 2;
        // Example: proximitySensor 1 gives flag 2 only, and 2 gives 2 | 4 = 6.
        if (user.proximitySensor == 2) flags |= 4;
        if (user.listFastActions) flags |= 8;
        if (user.listSwipe) flags |= 0x10;
        if (user.walkieTalkie) flags |= 0x20;
        if (user.walkieTalkieUseLeftSlide) flags |= 0x40;
        if (user.contactsIntEditor) flags |= 0x80;
        if (user.unregOnExit) flags |= 0x10000;
        if (user.contactNameFormat == 0) flags |= 0x20000;
        if (user.forceOrientation != 0) flags |= 0x800000;
        // Example: forceOrientation 1 gives 0x800000 | 0x1000000 (portrait), and 2 gives only
        // 0x800000.
        if (user.forceOrientation == 1) flags |= 0x1000000;
        return flags;
    }

    /** Paid features, bit n = feature n (0 video, 1 encryption, 2 colour themes, 3 call transfer). */
    int getPurchasedFeatures()
    {
        // Masked to the four known features; higher bits from the billing client are dropped.
        return BillingClient.queryPurchasedFeatures() & 0xF;
    }

    /** Features usable without a purchase: all of them during a trial, else none. */
    int getEnabledFeatures()
    {
        return isTrialActive() ? 0xF : 0;
    }

    boolean hasFeature(int feature)
    {
        // Example: only video purchased (1) and no trial, feature 2: (1 | 0) & 4 = 0, so colour
        // themes are off; during a trial 0xF & 4 is not 0.
        return ((getPurchasedFeatures() | getEnabledFeatures()) & (1 << feature)) != 0;
    }

    boolean isPremium()
    {
        // All four features must be purchased; a trial does not count.
        return getPurchasedFeatures() == 0xF;
    }

    boolean isTrialActive()
    {
        return BillingClient.isTrialActive();
    }

    /** Offers the purchase of a feature; tells the user when the store cannot sell it. */
    void requestFeature(int feature, Activity activity)
    {
        if (!BillingClient.launchPurchaseFlow(activity, feature))
            showMessage(activity, R.string.msgPurchaseUnavailable, true);
    }

    // -- theme and icons

    /**
     * The user's colour theme; any theme but the first needs feature 2. (Public: it also replaces
     * the framework's hidden ContextWrapper.getThemeResId, which answers the same question.)
     */
    public int getThemeResId()
    {
        Settings.AppSettingsUser user = Settings.add40();
        String theme = user != null ? user.colorTheme : null;
        // Without feature 2 the saved theme is ignored and the first theme is used, even when a
        // dark theme was saved.
        if (theme == null || !hasFeature(2))
            return THEMES[0];
        String[] values = getResources().getStringArray(R.array.color_theme_values);
        // Bounded by both arrays and case-insensitive; an unknown name, or a value with no THEMES
        // slot, falls back to THEMES[0].
        for (int i = 0; i < values.length && i < THEMES.length; i++)
            if (values[i].equalsIgnoreCase(theme))
                return THEMES[i];
        return THEMES[0];
    }

    /** A touch highlight (ripple) in the colour of a theme attr, for a view's background. */
    public static Drawable getHighlightDrawable(Context context, int attr)
    {
        int color = context.getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(context, attr), context.getTheme());
        // The attr is resolved to a colour in the context's theme and used as the ripple colour;
        // there is no content drawable, and the white ColorDrawable is the mask that keeps the
        // ripple inside the view's bounds.
        return new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE));
    }

    IconCache getIconCache()
    {
        return iconCache;
    }

    /** Icon res tinted with the colour resource colorRes. */
    Bitmap getTintedIcon(int res, int colorRes)
    {
        // colorRes is a colour resource rather than an attr, and it is read without a theme.
        return iconCache.getIcon(res, getResources().getColor(colorRes), 0);
    }

    /** A status icon in its style's colour, resolved in the context's theme. */
    Bitmap createStatusIcon(Context context, LargeIconStyle style)
    {
        int color = context.getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(context, style.colorAttr), context.getTheme());
        // The colour comes from the given context's theme, so the same style can give different
        // bitmaps in light and dark activities.
        return iconCache.getIcon(style.iconRes, color, 0);
    }

    /**
     * The style of a presence level: 6 available, 5 and 4 away, 3 do not disturb, 2 connecting,
     * 1 offline, 0 none (null). An account's StatusInfo.level uses the same scale (the user's status
     * while registered). Not online (a hidden contact, an unregistered account) is drawn offline.
     */
    static LargeIconStyle getStatusIcon(int level, boolean online)
    {
        // Level 7 and levels of 0 or below give no icon.
        if (level <= 0 || level == 7)
            return null;
        // Not online beats any level. Example: level 5 online gives away, level 5 offline gives
        // offline, and level 2 online falls to the default style, as does any level above 7.
        if (!online || level == 1)
            return statusOfflineStyle;
        switch (level) {
            case 6: return statusAvailableStyle;
            case 5:
            case 4: return statusAwayStyle;
            case 3: return statusDndStyle;
            default: return defaultStatusIcon;
        }
    }

    // -- messages

    /** The snackbar queue, told by each activity when it is shown and hidden. */
    SnackbarHelper getForegroundTracker()
    {
        return snackbarHelper;
    }

    /** A message in a snackbar over the activity, or a toast when it is hidden. */
    public void showMessage(Activity activity, int resId, boolean longDuration)
    {
        showMessageText(activity, getString(resId), longDuration);
    }

    void showMessageText(Activity activity, String text, boolean longDuration)
    {
        snackbarHelper.show(activity, text, longDuration, true);
    }

    /** format with arg filled in, over the foreground activity (a toast when none is shown). */
    void showInfo(String format, String arg, boolean longDuration)
    {
        // arg fills the format's first placeholder, using the default locale.
        showMessageText(foregroundActivity.get(), String.format(format, arg), longDuration);
    }

    /** The engine could not take the address of a call (kind 0) or message (kind 1): code is its reason. */
    void reportAllocError(Activity activity, int code, int kind)
    {
        // code fills the format argument of the chosen string.
        showMessageText(activity, getString(kind == 1 ? R.string.msgBadMessageTarget : R.string.msgBadCallTarget, code), true);
    }

    /** No account to call (kind 0) or message (kind 1) with. */
    void showNoAccountError(Activity activity, int kind)
    {
        showMessage(activity, kind == 1 ? R.string.msgNoAccountMessage : R.string.msgNoAccountCall, true);
    }


    // ---- accounts and settings ----
    /** The account wizard's connection test. */
    private final ConnectionTester connectionTester = new ConnectionTester();
    /** The colour theme the running activities were built with. */
    private String appliedColorTheme;

    ConnectionTester getConnectionTester()
    {
        return connectionTester;
    }

    /** Turns the account wizard (feature flag 0x400000) on or off and saves the choice. */
    void setAccountWizardEnabled(boolean enabled)
    {
        // Sets bit 0x400000 in the stored flags, which getFeatureFlags reads back, then calls
        // Settings.f8d65.
        Settings.fb481(0x400000, enabled);
        Settings.f8d65();
    }

    /** Settings of kind 1, 4 or 5 were applied: a new colour theme rebuilds the main screen. */
    void onSettingsChanged()
    {
        Settings.UserSettings user = (Settings.UserSettings)Settings.getSettingsByKind(1);
        String theme = user == null ? null : user.colorTheme;
        // The main screen is rebuilt only when both the old and the new names are known and differ
        // ignoring case. Example: the first read after a null record just records the name.
        if (appliedColorTheme != null && theme != null && !theme.equalsIgnoreCase(appliedColorTheme))
        {
            MainActivity main = MainActivity.getInstance();
            if (main != null)
                main.recreate();
        }
        // Always updated, so a null theme clears the record and the next non-null name is recorded
        // without rebuilding the screen.
        appliedColorTheme = theme;
    }

    /**
     * A log task finished: 4 archive ready (data: its path), 5 archive failed, 6 logs deleted
     * (data: the bytes freed). The diagnostics screen hears of it on the main thread.
     */
    void notifyLogTask(int code, Object data)
    {
        // Posted to the main handler, so a log task that finishes on another thread reaches the
        // diagnostics screen on the main thread.
        getHandler().post(() -> PrefsFragmentDiagnostics.notifyTaskDone(code, data));
    }

    /** What a SettingObserver tells of a change in the content it watches. */
    interface ContentListener
    {
        void onContentChanged();
    }

    /** Hears SettingObserver: a watched system setting changed, so the accounts register again. */
    final ContentListener contentListener = () -> {
        // Without an account manager a change is ignored.
        if (accountManager != null)
            accountManager.reload();
    };

    /** Network settings were applied: the accounts register again over the new network choice. */
    void onNetworkTypeChanged(int networkType)
    {
        // Every network type leads to the same reload; the value is not examined.
        if (accountManager != null)
            accountManager.reload();
    }


    // ---- contacts ----
    /** The address book: the device's contacts, or the engine's own when bd2fd() is true. */
    Contacts contacts;
    /** Orders contact names for the user's locale. */
    final java.text.Collator collator = java.text.Collator.getInstance();
    /**
     * Static so that the static hasContactAccess can check permissions; until startContacts sets
     * it, device contacts read as not accessible.
     */
    private static PhoneApplication contactsOwner;
    /** Until this time (elapsed ms) the next change of the contacts provider is taken as the app's own. */
    private long contactsUpdateUntil;
    /**
     * Paired with contactsUpdateUntil: both must hold for the next provider change to be skipped.
     */
    private boolean contactsUpdatePending;

    /** One contact of the address book, as the lists show it. */
    public static final class ContactData
    {
        public int id;
        public String displayName;
        public String givenName;
        public String middleName;
        public String familyName;
        public boolean hasPhoto;
        public String lookupKey;
        public String ringtone;
        /** Presence is subscribed for the contact. */
        public boolean subscribe;
        /** Index in contacts of the entry used to call or message, -1 if none. */
        public int primaryIndex = -1;
        /**
         * A contact's numbers and addresses; primaryIndex and getNumberAt index into this array,
         * which may be null.
         */
        public ContactDataEntry[] contacts;

        public boolean hasDisplayName()
        {
            return displayName != null && !displayName.isEmpty();
        }

        public String formatName(android.content.res.Resources res)
        {
            return hasDisplayName() ? displayName : res.getString(com.sipnetic.app.R.string.emptyName);
        }

        /** The data of entry i, or null. */
        public String getNumberAt(int i)
        {
            // Bounds are checked, so primaryIndex -1 or a null array gives null.
            if (contacts == null || i < 0 || i >= contacts.length)
                return null;
            return contacts[i].data;
        }

        /** The details line of a collapsed row: the primary entry, else the first shown one. */
        public String getFallbackText()
        {
            // Example: primaryIndex -1 falls through to the first entry with data whose type
            // Contacts.isShownType accepts; when there is none, the result is an empty string.
            String text = getNumberAt(primaryIndex);
            if (text != null)
                return text;
            if (contacts != null)
                for (ContactDataEntry e : contacts)
                    if (e.data != null && Contacts.isShownType(e.type))
                        return e.data;
            return "";
        }
    }

    /** One number or address of a contact: type 4 SIP, 2 phone, 1 email, 100 other. */
    public static final class ContactDataEntry
    {
        /** The provider's data row id. */
        public int recordId;
        public int type;
        public int dbType;
        public int dbSubType;
        public String data;
    }

    /** The stored, editable part of a contact. */
    public static final class ContactDataExt
    {
        public int id;
        public int primaryIndex;
    }

    /**
     * A contact found by a search: flags 1 name match (index = name slot), 2 entry match (index =
     * entry), 4 shown entry type, 8 normalized text; match is the text to highlight.
     */
    static final class FilterContactsResult
    {
        ContactData contact;
        int flags;
        int index;
        String match;

        /** Name slot 0 display name, 1 given, 2 middle, 3 family name; 4 and 5 are unused. */
        static String getMatchAt(ContactData contact, int slot)
        {
            String text;
            switch (slot)
            {
                case 0: text = contact.displayName; break;
                case 1: text = contact.givenName; break;
                case 2: text = contact.middleName; break;
                case 3: text = contact.familyName; break;
                default: return null;
            }
            // Empty text counts as no match, so a slot holding "" and a slot holding null both
            // give null.
            return text == null || text.isEmpty() ? null : text;
        }
    }

    /** True when the engine keeps the address book, false for the device's contacts. */
    static native boolean bd2fd();
    static native ContactData[] a46e0();
    /** Hands the loaded contacts to the engine, which matches numbers and presence with them. */
    static native void ea2e8(ContactData[] contacts);
    /** Presence status of a contact. */
    static native int f7d8d(int contactId);
    /** Whether a contact may be edited or removed. */
    static native boolean d4dac(int contactId);
    static native boolean a588e(int contactId);
    static native ContactDataExt c3273(int contactId);
    static native boolean f423f(ContactDataExt ext, String name, String number, String label, boolean notify);
    static native byte[] a65d1(int contactId);
    static native byte[] daba5(int contactId, Contacts.GetUserPicOptions options);
    static native int f8f0c();
    /** The path of an open file descriptor (a picked picture's file); closes it when close is set. */
    public static native String b0679(int fd, boolean close);

    /** A custom phone label or IM protocol that names SIP. */
    static boolean isSipLabel(String label)
    {
        // Spaces and case are ignored: " SIP " matches, "sips" does not.
        return label != null && label.trim().equalsIgnoreCase("sip");
    }

    /** Peers can be asked for their picture only for the engine's own address book. */
    static boolean canRequestPhoto()
    {
        return bd2fd();
    }

    /** Whether contacts can be read (what 0) or written (any other what). */
    static boolean hasContactAccess(int what)
    {
        // The engine's own book needs no Android permission. Device contacts need READ_CONTACTS
        // for what 0 and WRITE_CONTACTS otherwise, checked on the application set in
        // startContacts.
        if (bd2fd())
            return true;
        if (contactsOwner == null)
            return false;
        String permission = what == 0 ? android.Manifest.permission.READ_CONTACTS
                : android.Manifest.permission.WRITE_CONTACTS;
        return contactsOwner.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the address book, loads it, and reloads it when the device's contacts change
     * (except for the app's own changes announced through beginContactsUpdate).
     */
    void startContacts()
    {
        // Set first, so permission checks made while the contacts load see the owner.
        contactsOwner = this;
        contacts = new Contacts(getContentResolver(), this);
        // Only the device book is observed through the provider.
        if (!bd2fd())
        {
            try
            {
                // With notifyForDescendants true, any URI under the contacts authority triggers
                // onChange; the main-looper handler makes onChange run on the main thread, beside
                // beginContactsUpdate's writes to the same fields.
                getContentResolver().registerContentObserver(android.provider.ContactsContract.AUTHORITY_URI, true,
                    new android.database.ContentObserver(new android.os.Handler(android.os.Looper.getMainLooper()))
                    {
                        @Override
                        public void onChange(boolean selfChange)
                        {
                            // Only the first change inside the window is taken as the app's own,
                            // because the flag is cleared on every change. Example:
                            // beginContactsUpdate at 1000 ms sets the limit to 3000 ms; a change
                            // at 1500 ms is skipped, and another at 1800 ms reloads.
                            boolean own = contactsUpdatePending
                                && android.os.SystemClock.elapsedRealtime() < contactsUpdateUntil;
                            contactsUpdatePending = false;
                            if (!own)
                                contacts.reload();
                        }
                    });
            }
            catch (SecurityException ex)
            {
                // no provider access: the load reports it
            }
        }
        // The first load runs whether or not the observer was registered.
        contacts.reload();
    }

    /** The app is about to change the device's contacts in one batch and keeps its list up to date itself. */
    void beginContactsUpdate()
    {
        contactsUpdatePending = true;
        // The window is 2000 ms on the elapsed clock, which does not jump when the wall clock
        // changes.
        contactsUpdateUntil = android.os.SystemClock.elapsedRealtime() + 2000;
    }

    /** State 1: the contacts started loading, so the contacts list shows its progress. */
    void updateState(int state)
    {
        if (state != 1)
            return;
        ContactsDialpadFragment fragment = ContactsDialpadFragment.getInstance();
        // A fragment without a view draws nothing.
        if (fragment != null && fragment.getView() != null)
            fragment.showLoading();
    }

    /**
     * The contacts section's engine events: a contact's presence changed (the stand-in's
     * subscription id is the contact id), so the lists showing it are refreshed and, when the
     * contacts are grouped by presence, sorted again.
     */
    boolean dispatchContactsEvent(Object event)
    {
        if (!(event instanceof GUIEvents$GUIEventPresenceData))
            return false;
        // subID is narrowed to int, keeping its low 32 bits.
        int contactId = (int) ((GUIEvents$GUIEventPresenceData) event).subID;
        if (contacts != null)
            contacts.sortContacts();
        ContactsDialpadFragment fragment = ContactsDialpadFragment.getInstance();
        if (fragment != null && fragment.getView() != null)
            fragment.refreshPresence(contactId);
        CorrespondenceFragment conversations = CorrespondenceFragment.getInstance();
        if (conversations != null && conversations.getView() != null)
            conversations.refreshPresence(contactId);
        return true;
    }

    /**
     * Walkie-talkie messages can be sent from the contacts list: the feature is on (flag 0x20)
     * and an account is there to send them.
     */
    boolean isWalkieAvailable()
    {
        // A default account id below 0 means there is no account.
        return (getFeatureFlags() & 0x20) != 0 && accountManager != null
            && accountManager.getDefaultAccountId() >= 0;
    }

    /** READ_CONTACTS was granted: load the contacts, now readable. */
    void onContactsAccessGranted()
    {
        if (contacts != null)
            contacts.reload();
    }


    // ---- calls ----
    /** Audio routes of a call: earpiece (or wired headset), speaker, Bluetooth headset. */
    static final int ROUTE_EARPIECE = 0;
    static final int ROUTE_SPEAKER = 1;
    static final int ROUTE_BLUETOOTH = 2;
    /** GUIEventCall.notifType of an ended call (1 is a new call, 2 a changed one). */
    static final int CALL_ENDED = 3;
    /** startCallInt errors: no account to call from, nothing to dial. */
    static final int CALL_ERROR_NO_ACCOUNT = -23;
    /**
     * Also used when the engine returned an id but no call information for it, and when
     * onCallStarted gets a non-negative id without a live call.
     */
    static final int CALL_ERROR_NO_NUMBER = -2;

    /** Android's audio service: ringer mode (RingtonePlayer) and the speaker/Bluetooth routes. */
    static android.media.AudioManager audioManager;

    /** The calls the engine reported that have not ended, by call id, oldest first. */
    private final java.util.LinkedHashMap<Integer, SIPCall> calls = new java.util.LinkedHashMap<>();
    /** The engine's active line (the one DTMF, hold and transfer act on), -1 for none. */
    private int activeLine = -1;
    private boolean muted;
    /**
     * The route used when Telecom does not carry the call; Telecom's reports also update it
     * through setAudioRoute(int).
     */
    private int audioRoute = ROUTE_EARPIECE;
    /** The route chosen before Bluetooth audio came up, restored when it goes. */
    private int routeBeforeBluetooth = ROUTE_EARPIECE;
    private final RingtonePlayer ringtonePlayer = new RingtonePlayer();
    private final BluetoothHeadsetTracker audioRouter = new BluetoothHeadsetTracker();
    /**
     * Set to true once and never set back to false in this class, so the router starts at most
     * once per process.
     */
    private boolean audioRouterStarted;
    private VideoEncoder videoEncoder;
    private VideoDecoder videoDecoder;
    /**
     * Built and registered lazily by getTelecomAccount, then reused.
     */
    private android.telecom.PhoneAccountHandle telecomAccount;

    /** One call as the engine reports it; getCallInfoInt fills it over JNI. */
    static final class SIPCall
    {
        /** Call id, unique for the run. */
        int id;
        /** Engine line 0..5 (also the video channel), -1 when the call holds none. */
        int lineId = -1;
        /** 1 ended, 2 outgoing (calling), 3 incoming (ringing), 4 answering, 5 connected. */
        int state;
        /** 1 received call, 2 video call, 4 own camera sending, 8 held here, 0x10 caller id hidden. */
        int flags;
        /** Audio: bit 1 receiving, bit 2 sending; 3 active, 2 held here, 1 held by the peer. */
        int modeAudio;
        /** Video: bit 1 the peer's picture is coming in. */
        int modeVideo;
        /** Transfer: 0 none or failed, 1 done, 3 and 4 under way (ready to complete). */
        int xferState;
        /** The peer. */
        SIPContactInfo address = new SIPContactInfo();
        /** The peer's contact id, 0 for none. */
        int mediaState;
        /** The DTMF digits sent so far. */
        String remoteInfo;
        /** Key of the account the call uses, empty for none. */
        String callId = "";
        /** 0 placed here, 1 received. */
        int callDirection;
        /** Why it ended: a SIP status (200, 404, 408, 480, 486, 487, 603) or a negative local error. */
        int lastStatus;
        /** SystemClock.elapsedRealtime() when it started, again when it connected. */
        long startTime;
        /** Media encryption, null when the call has none. */
        SIPEncryptionInfo encryptionInfo;
        /** The signalling runs over TLS. */
        boolean isTLS;
        /** Encryption the account asks for: 0 none, 1 SDES, 2 ZRTP. */
        int encryptionMode;
        /** The Telecom connection that mirrors the call, or null. */
        SipTelecomConnection connection;

        /** The name Telecom shows: the peer's name, its address, or "unknown" when hidden. */
        String getDisplayName(android.content.res.Resources res)
        {
            // Bit 0x10 hides the caller whatever the address holds.
            if ((flags & 0x10) != 0)
                return res.getString(R.string.callerHidden);
            // Without a display name this is the peer's sip: address.
            return address.formatName();
        }
    }

    /** Media encryption of a call: on or off, the key agreement ("ZRTP", "SDES") and the ZRTP SAS. */
    static final class SIPEncryptionInfo
    {
        boolean enable;
        /** -1 SAS not yet compared, 0 rejected, 1 accepted, 2 no SAS (SDES). */
        int sasResult = 2;
        String strKeyAgr = "";
        String strSAS = "";
    }

    /** RTP statistics of one medium of a call (baf3a). */
    static final class RTPStats
    {
        String codec = "";
        String remoteAddress = "";
        int packetsSent;
        int packetsReceived;
        int packetsLost;
        /** Milliseconds. */
        int jitter;
        int roundTrip;
        /** kbit/s. */
        int bitrateSent;
        int bitrateReceived;
    }

    /** What to call: a number or address, a contact (its primary number or a given one), or a history event. */
    static final class CallTarget
    {
        final String number;
        final int contactId;
        final CallEventPtr event;
        /** The account the caller chose. */
        final int accountId;
        /** The account the engine used for it (filled when the call or message is set up). */
        int usedAccountId;

        CallTarget(String number, int accountId)
        {
            // A number-only target, with contactId 0.
            this(0, number, accountId);
        }

        CallTarget(int contactId, int accountId)
        {
            // A contact-only target; placeCall fills in the number from the contact.
            this(contactId, null, accountId);
        }

        CallTarget(int contactId, String number, int accountId)
        {
            this.number = number;
            this.contactId = contactId;
            this.event = null;
            this.accountId = accountId;
            // usedAccountId starts equal to the chosen account.
            usedAccountId = accountId;
        }

        CallTarget(CallEventPtr event, int accountId)
        {
            this.number = null;
            this.contactId = 0;
            this.event = event;
            this.accountId = accountId;
            usedAccountId = accountId;
        }
    }

    /** Answers the incoming call on a line. */
    static native void c5621(int line);
    /** Hangs up, rejects or cancels the call on a line. */
    static native void ba76a(int line);
    /** Sends a DTMF digit on the active line. */
    static native void cf343(char digit);
    /** RTP statistics of the call on a line, media 1 audio or 2 video; null when there are none. */
    static native RTPStats baf3a(int line, int media);
    /** Makes a line the active one; false when the engine refuses. */
    static native boolean e2c8f(int line);
    /** The ringtone is about to play: the engine lets go of the audio device. */
    static native void fd9d5();
    /** The address a target resolves to. */
    static native SIPContactInfo bcdaa(CallTarget target);
    /** Places a call (a consultation call for the call on transferLine, else -1): its id, or an error below 0. */
    private static native int startCallInt(CallTarget target, int transferLine);
    /** Copies the engine's state of a call into call; false when the engine has no such call. */
    private static native boolean getCallInfoInt(int callId, SIPCall call);
    private static native void holdCallInt(int line, boolean hold);
    private static native void muteInt(boolean mute);
    /** Completes the transfer of the call on a line: its new transfer state (0 failed, 1 done). */
    private static native int completeTransferInt(int line);
    private static native void confirmSasInt(int callId, boolean accepted);
    /** Starts or stops sending video on a line; false when the call has no video. */
    private static native boolean setVideoInt(int line, boolean cameraOn);

    /** The engine's answer for a call event: the call, its consumers updated. The hub's dispatcher calls this. */
    boolean dispatchCallEvent(Object event)
    {
        if (event instanceof GUIEvents$GUIEventCall) {
            GUIEvents$GUIEventCall e = (GUIEvents$GUIEventCall) event;
            // The event's code is the call id.
            onCallEvent(e.code, e.notifType);
            return true;
        }
        if (event instanceof GUIEvents$GUIEventLineChanged) {
            // The engine's line is taken even when it is -1; the call screen is told only of a
            // real line.
            activeLine = ((GUIEvents$GUIEventLineChanged) event).curLine;
            if (CallsActivity.activeInstance != null && activeLine != -1)
                CallsActivity.activeInstance.selectCallByLine(activeLine);
            return true;
        }
        if (event instanceof GUIEvents$GUIEventDialedDigits) {
            GUIEvents$GUIEventDialedDigits e = (GUIEvents$GUIEventDialedDigits) event;
            // An event for a line with no known call changes nothing but is still claimed.
            SIPCall call = getCallByLine(e.line);
            if (call != null) {
                call.remoteInfo = e.digits;
                if (CallsActivity.activeInstance != null)
                    CallsActivity.activeInstance.onCallChanged(call);
            }
            return true;
        }
        if (event instanceof GUIEvents$GUIEventCallEncryptionState) {
            SIPCall call = getCallByLine(((GUIEvents$GUIEventCallEncryptionState) event).line);
            // The call is read again first, and the screen is told only when that read worked.
            if (call != null && getCallInfoInt(call.id, call) && CallsActivity.activeInstance != null)
                CallsActivity.activeInstance.onCallStateChanged(call.id);
            return true;
        }
        if (event instanceof GUIEvents$GUIEventUpdateCallXferState) {
            GUIEvents$GUIEventUpdateCallXferState e = (GUIEvents$GUIEventUpdateCallXferState) event;
            SIPCall call = getCallByLine(e.line);
            if (call != null) {
                call.xferState = e.xferState;
                if (CallsActivity.activeInstance != null)
                    CallsActivity.activeInstance.onCallChanged(call);
            }
            return true;
        }
        if (event instanceof GUIEvents$GUIEventMessageWaitingData) {
            GUIEvents$GUIEventMessageWaitingData e = (GUIEvents$GUIEventMessageWaitingData) event;
            if (accountManager != null) {
                // The service notification gets index 0 of getMessageCounts as the voicemail
                // count.
                accountManager.updateMessageWaiting(e.account, e.newCount, e.oldCount);
                if (PhoneService.instance != null)
                    PhoneService.instance.setVoicemailCount(accountManager.getMessageCounts()[0]);
            }
            return true;
        }
        return false;
    }

    /** A call is new, has changed or has ended (GUIEventCall): the screens, ringing, Telecom and history follow. */
    private void onCallEvent(int callId, int notifType)
    {
        // A new call id gets a fresh SIPCall; a known call is refreshed in place, so screens
        // holding the object see the change.
        SIPCall call = calls.get(callId);
        boolean added = call == null;
        if (added)
            call = new SIPCall();
        // The old state and audio mode are kept before getCallInfoInt overwrites them, for the
        // transition checks below.
        int oldState = call.state;
        int oldAudio = call.modeAudio;
        // When the engine does not know the call, the event is dropped.
        if (!getCallInfoInt(callId, call))
            return;
        // A known call that ended goes through onCallEnded; a call first seen already ended only
        // gets its history entry and never joins the map.
        if (call.state == 1 || notifType == CALL_ENDED) {
            if (!added)
                onCallEnded(call);
            else    // it ended before the app saw it: only its history entry
                onCallFinished(call.id, call.flags);
            return;
        }
        if (added) {
            calls.put(call.id, call);
            onCallAdded(call);
            return;
        }
        if (oldState == 3 && call.state != 3)
            setRinging(isAnyCallRinging());
        if (call.connection != null) {
            // The transition to connected takes precedence; an audio mode change is reported only
            // when the state did not just become 5.
            if (oldState != 5 && call.state == 5)
                call.connection.processConnected();
            else if (oldAudio != call.modeAudio)
                call.connection.processMediaState();
        }
        updateVideo(call);
        if (CallsActivity.activeInstance != null)
            CallsActivity.activeInstance.onCallChanged(call);
        updateCallState(false);
    }

    private void onCallAdded(SIPCall call)
    {
        // The first call takes the active line only when none is active; a second call leaves it
        // alone until the engine reports a line change.
        if (activeLine == -1)
            activeLine = call.lineId;
        startAudioRouter();
        if (call.state == 3) {
            setRinging(true);
            // Either way the call screen opens, since addTelecomIncomingCall starts it too after
            // handing the call to Telecom.
            if (!addTelecomIncomingCall(call))
                MainActivity.startCallsActivity(this, true);
        } else {
            MainActivity.startCallsActivity(this, true);
        }
        updateCallState(true);
    }

    private void onCallEnded(SIPCall call)
    {
        // Removed from the map first, so findOtherLine and isAnyCallRinging below see only the
        // remaining calls.
        calls.remove(call.id);
        if (call.lineId == activeLine)
            activeLine = findOtherLine();
        setRinging(isAnyCallRinging());
        if (videoDecoder != null && call.lineId != -1)
            videoDecoder.setChannelEnabled(call.lineId, false);
        if (CallsActivity.activeInstance != null)
            CallsActivity.activeInstance.onCallRemoved(call);
        if (call.connection != null)
            call.connection.processDisconnected(call.lastStatus);
        onCallFinished(call.id, call.flags);
        // After the last call, video stops, the mute flag is cleared and a speaker route returns
        // to the earpiece; routeAudio then sees an empty map and sets MODE_NORMAL.
        if (calls.isEmpty()) {
            stopVideo();
            muted = false;
            if (audioRoute == ROUTE_SPEAKER)
                routeAudio(ROUTE_EARPIECE);
        }
        updateCallState(false);
    }

    private int findOtherLine()
    {
        // The map keeps insertion order, so the oldest remaining call that has a line wins.
        for (SIPCall c : calls.values())
            if (c.lineId != -1)
                return c.lineId;
        return -1;
    }

    private boolean isAnyCallRinging()
    {
        for (SIPCall c : calls.values())
            if (c.state == 3)
                return true;
        return false;
    }

    java.util.AbstractCollection<SIPCall> getCalls()
    {
        // A copy, so callers can iterate while later events change the map.
        return new java.util.ArrayList<>(calls.values());
    }

    SIPCall getCallById(int id)
    {
        return calls.get(id);
    }

    SIPCall getCallByLine(int line)
    {
        if (line == -1)
            return null;
        for (SIPCall c : calls.values())
            if (c.lineId == line)
                return c;
        return null;
    }

    int getActiveLine()
    {
        return activeLine;
    }

    /** A call is set up, ringing or going on (or being placed elsewhere). */
    boolean hasActiveCall()
    {
        // A call being placed elsewhere counts even before it joins the map.
        if (callPending)
            return true;
        for (SIPCall c : calls.values())
            if (c.state != 1)
                return true;
        return false;
    }

    /** Call state changed: the main screen's call bar follows (immediate skips its animation). */
    void updateCallState(boolean immediate)
    {
        MainActivity main = MainActivity.getInstance();
        if (main != null)
            main.updateCallBar(immediate);
    }

    /** sip: and sips: (any letter case). */
    static boolean isSipScheme(String scheme)
    {
        return scheme != null && (scheme.equalsIgnoreCase("sip") || scheme.equalsIgnoreCase("sips"));
    }

    /** A scheme whose URI can be dialled: sip:, sips: or tel:. */
    static boolean isCallScheme(String scheme)
    {
        // Example: "SIPS" and "Tel" qualify; a scheme written with its colon, "sip:", does not.
        return isSipScheme(scheme) || "tel".equalsIgnoreCase(scheme);
    }

    /**
     * Places a call and returns it; null when the engine refused (no account, nothing to dial).
     * A contact without a number is called on its primary number.
     */
    SIPCall startCall(CallTarget target)
    {
        // the Telecom connection service places it: no second Telecom call for it
        return placeCall(target, -1, false);
    }

    /** Places a call and opens the call screen over activity (any screen when null); tells the user when it fails. */
    void startCall(Activity activity, CallTarget target)
    {
        // reportCallError reads lastCallError, which placeCall set on this failure.
        if (placeCall(target, -1, true) == null)
            reportCallError(activity, lastCallError, 0);
    }

    /** Places the consultation call of an attended transfer of the call on line. */
    void startCall(Activity activity, int line, CallTarget target)
    {
        if (placeCall(target, line, true) == null)
            reportCallError(activity, lastCallError, 0);
    }

    /**
     * Keeps its value between calls; it only has meaning right after placeCall returned null.
     */
    private int lastCallError;

    /** Places a call; viaTelecom lets Telecom know of it when the user has Telecom on. */
    private SIPCall placeCall(CallTarget target, int transferLine, boolean viaTelecom)
    {
        // Only a contact-only target is resolved: the primary entry, else entry 0. Example:
        // primaryIndex -1 makes getNumberAt return null, so entry 0 is used; a contact with no
        // entries goes to the engine unchanged.
        if (target.number == null && target.event == null && target.contactId != 0 && contacts != null) {
            ContactData contact = contacts.findContact(target.contactId);
            String number = contact == null ? null : contact.getNumberAt(contact.primaryIndex);
            if (number == null && contact != null)
                number = contact.getNumberAt(0);
            if (number != null)
                target = new CallTarget(target.contactId, number, target.accountId);
        }
        // transferLine -1 places an ordinary call; a line number makes it the consultation call
        // for that line.
        int id = startCallInt(target, transferLine);
        if (id < 0) {
            lastCallError = id;
            return null;
        }
        SIPCall call = new SIPCall();
        // An id the engine cannot describe is reported as CALL_ERROR_NO_NUMBER.
        if (!getCallInfoInt(id, call)) {
            lastCallError = CALL_ERROR_NO_NUMBER;
            return null;
        }
        calls.put(call.id, call);
        // A placed call becomes the active line at once, unlike an incoming one.
        activeLine = call.lineId;
        startAudioRouter();
        // With viaTelecom false or Telecom off the app opens its own screen; otherwise
        // addTelecomOutgoingCall opens it after telling Telecom.
        if (!viaTelecom || !addTelecomOutgoingCall(call))
            MainActivity.startCallsActivity(this, true);
        updateCallState(true);
        return call;
    }

    /** Another part (a conversation's call button) is placing a call through the engine. */
    private boolean callPending;

    /** A call is being placed elsewhere: the main screen's call bar shows it already. */
    void setCallPending(boolean pending)
    {
        callPending = pending;
        // immediate is true, so the call bar appears or goes without animation.
        updateCallState(true);
    }

    /** The engine placed a call for another part: it joins the calls and its screen opens; a failure is told. */
    void onCallStarted(Activity activity, int callId)
    {
        callPending = false;
        // The call may already be in the map if its GUIEventCall came first; otherwise it is read
        // now and kept only if it has not ended.
        SIPCall call = callId > 0 ? calls.get(callId) : null;
        if (call == null && callId > 0) {
            call = new SIPCall();
            if (getCallInfoInt(callId, call) && call.state != 1)
                calls.put(call.id, call);
            else
                call = null;
        }
        if (call == null) {
            // A negative id is reported as it is; id 0, or an id with no live call, is reported as
            // CALL_ERROR_NO_NUMBER.
            reportCallError(activity, callId < 0 ? callId : CALL_ERROR_NO_NUMBER, 0);
            updateCallState(false);
            return;
        }
        activeLine = call.lineId;
        startAudioRouter();
        MainActivity.startCallsActivity(this, true);
        updateCallState(true);
    }

    /** A call could not be placed: code is a startCallInt error or a SIP status. */
    void reportCallError(Activity activity, int code, int kind)
    {
        // No-account errors get their own message by kind; everything else goes through
        // formatCallEndStatus with withCode true. Example: 404 shows the not-found text followed
        // by " (404)".
        if (code == CALL_ERROR_NO_ACCOUNT)
            showNoAccountError(activity, kind);
        else
            showMessageText(activity, formatCallEndStatus(code, 0, true, false, 0), true);
    }

    /**
     * Why a call ended, as the call screen shows it. direction 1 is a received call; withCode adds
     * the status to errors; hideCid keeps the reason of a hidden caller's call to "Call ended".
     */
    String formatCallEndStatus(int status, int direction, boolean withCode, boolean hideCid, int xferState)
    {
        // A finished transfer comes first, then a hidden caller, then the status.
        if (xferState == 1)
            return getString(R.string.callEndTransferred);
        if (hideCid)
            return getString(R.string.callEndHidden);
        int res;
        switch (status) {
            case 0:
            case 200: res = R.string.callEndNormal; break;
            // 487 reads as missed for a received call and cancelled for a placed one, and it never
            // gets a code appended.
            case 487: res = direction == 1 ? R.string.callEndMissed : R.string.callEndCancelled; break;
            case 486:
            case 600: res = R.string.callEndBusy; break;
            case 603: res = R.string.callEndDeclined; break;
            case 404:
            case 484:
            case 604: res = R.string.callEndNotFound; break;
            case 480:
            case 503: res = R.string.callEndUnavailable; break;
            case 408: res = R.string.callEndNoAnswer; break;
            case 1200: res = R.string.callEndAnsweredElsewhere; break;
            case CALL_ERROR_NO_ACCOUNT: res = R.string.callEndNoAccount; break;
            default:
                // Unlisted statuses, negative local errors included, use the generic error string
                // with the number filled in.
                return getString(R.string.callEndError, status);
        }
        String text = getString(res);
        // Statuses below 300 never get a code, so 0, 200 and CALL_ERROR_NO_ACCOUNT show text only.
        if (withCode && status >= 300 && status != 487)
            text += " (" + status + ")";
        return text;
    }

    /** Puts the call on hold (hold true) or takes it off hold. */
    void setCallHold(SIPCall call, boolean hold)
    {
        // Calls without a line are ignored.
        if (call == null || call.lineId == -1)
            return;
        holdCallInt(call.lineId, hold);
    }

    void setMuted(boolean mute)
    {
        muted = mute;
        muteInt(mute);
        // The static audioManager is only used if getAudioManager has already created it.
        if (audioManager != null)
            audioManager.setMicrophoneMute(mute);
    }

    boolean isMuted()
    {
        return muted;
    }

    /** Completes the attended transfer of the call on a line: 0 failed, 1 done. */
    int completeTransfer(int line)
    {
        return completeTransferInt(line);
    }

    /** The user compared the ZRTP SAS with the peer's: accepted or not. */
    void confirmSas(int callId, boolean accepted)
    {
        // Looked up before the answer goes to the engine and read again afterwards, so its
        // encryption info is current.
        SIPCall call = calls.get(callId);
        confirmSasInt(callId, accepted);
        if (call != null)
            getCallInfoInt(callId, call);
    }

    // -- ringing

    /** Rings for the first ringing call (its contact's ringtone, else the user's), or stops. */
    void setRinging(boolean ringing)
    {
        // Creates the static audioManager before the player runs.
        getAudioManager();
        if (!ringing) {
            // Mode 0 with no contact stops the ringing.
            ringtonePlayer.start(this, 0, null, null);
            return;
        }
        SIPCall ringingCall = null;
        // The first ringing call in insertion order chooses the ringtone.
        for (SIPCall c : calls.values())
            if (c.state == 3) {
                ringingCall = c;
                break;
            }
        // mediaState is used as the contact id; 0, or no contact list, leaves contact null and the
        // user's ringtone plays.
        ContactData contact = ringingCall == null || ringingCall.mediaState == 0 || contacts == null ? null
                : contacts.findContact(ringingCall.mediaState);
        // When isSilenced says so, the player is not started for this call.
        if (RingtonePlayer.isSilenced(this, contact))
            return;
        ringtonePlayer.start(this, 1, contact, null);
    }

    android.media.AudioManager getAudioManager()
    {
        // Created lazily and shared statically with RingtonePlayer.
        if (audioManager == null)
            audioManager = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        return audioManager;
    }

    // -- audio route

    /** The Bluetooth headsets (and Telecom's Bluetooth endpoint) the call audio can go to. */
    BluetoothHeadsetTracker getAudioRouter()
    {
        return audioRouter;
    }

    private void startAudioRouter()
    {
        if (audioRouterStarted)
            return;
        audioRouterStarted = true;
        audioRouter.start(this);
    }

    /** The route of a call (any call when null): ROUTE_EARPIECE, ROUTE_SPEAKER or ROUTE_BLUETOOTH. */
    int getAudioRoute(SIPCall call)
    {
        // a call Telecom carries goes where Telecom last put it
        int telecomRoute = call == null || call.connection == null ? -1 : call.connection.getAudioRoute();
        // -1 from the connection means Telecom has set no route, so the app's own route applies.
        if (telecomRoute != -1)
            return toAudioRoute(telecomRoute);
        return audioRoute;
    }

    private static int toAudioRoute(int telecomRoute)
    {
        // The speaker bit is tested before the Bluetooth bit, so a mask with both gives
        // ROUTE_SPEAKER; anything else, wired headset included, gives ROUTE_EARPIECE.
        return (telecomRoute & android.telecom.CallAudioState.ROUTE_SPEAKER) != 0 ? ROUTE_SPEAKER
                : (telecomRoute & android.telecom.CallAudioState.ROUTE_BLUETOOTH) != 0 ? ROUTE_BLUETOOTH : ROUTE_EARPIECE;
    }

    /** The user picked a route for the call (any call when null). */
    void setAudioRoute(SIPCall call, int route)
    {
        // On API 26 and later, a call Telecom carries is routed by asking its connection;
        // audioRoute only changes later, when Telecom reports the new route.
        if (call != null && call.connection != null && Build.VERSION.SDK_INT >= 26) {
            call.connection.setAudioRoute(route == ROUTE_SPEAKER ? android.telecom.CallAudioState.ROUTE_SPEAKER
                    : route == ROUTE_BLUETOOTH ? android.telecom.CallAudioState.ROUTE_BLUETOOTH
                    : android.telecom.CallAudioState.ROUTE_WIRED_OR_EARPIECE);
            return;
        }
        routeAudio(route);
    }

    /** Telecom moved the audio (CallAudioState.ROUTE_* bits). */
    void setAudioRoute(int telecomRoute)
    {
        int route = toAudioRoute(telecomRoute);
        // The call screen is refreshed only when the route actually changes.
        if (route != audioRoute) {
            audioRoute = route;
            if (CallsActivity.activeInstance != null)
                CallsActivity.activeInstance.refreshAudioRoute();
        }
    }

    /** Moves the call audio through the audio service. */
    @SuppressWarnings("deprecation")
    private void routeAudio(int route)
    {
        android.media.AudioManager am = getAudioManager();
        if (am != null) {
            // MODE_NORMAL with no calls, else MODE_IN_COMMUNICATION, set again on every route
            // change.
            am.setMode(calls.isEmpty() ? android.media.AudioManager.MODE_NORMAL : android.media.AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(route == ROUTE_SPEAKER);
            // SCO starts only for Bluetooth and stops only when leaving a Bluetooth route, judged
            // by audioRoute before it is updated below; that is why the field is assigned after
            // this block.
            if (route == ROUTE_BLUETOOTH) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else if (audioRoute == ROUTE_BLUETOOTH) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        }
        audioRoute = route;
        if (CallsActivity.activeInstance != null)
            CallsActivity.activeInstance.refreshAudioRoute();
    }

    /** A Bluetooth headset came or went (BluetoothHeadsetTracker). */
    void onBluetoothDevicesChanged()
    {
        // When the headset goes while audio is routed to it, the route saved by
        // onBluetoothAudioStateChanged is restored; otherwise the screen just refreshes.
        if (!audioRouter.hasConnectedDevice() && audioRoute == ROUTE_BLUETOOTH)
            routeAudio(routeBeforeBluetooth);
        else if (CallsActivity.activeInstance != null)
            CallsActivity.activeInstance.refreshAudioRoute();
    }

    /** The headset's audio link came up (the user switched to it there) or went down. */
    void onBluetoothAudioStateChanged(boolean connected)
    {
        // The earlier route is saved only on the switch to Bluetooth, so a repeated "connected"
        // report keeps the route saved first.
        if (connected && audioRoute != ROUTE_BLUETOOTH) {
            routeBeforeBluetooth = audioRoute;
            audioRoute = ROUTE_BLUETOOTH;
        } else if (!connected && audioRoute == ROUTE_BLUETOOTH) {
            // Only the field changes here; the audio service is not called.
            audioRoute = routeBeforeBluetooth;
        }
        if (CallsActivity.activeInstance != null)
            CallsActivity.activeInstance.refreshAudioRoute();
    }

    // -- Telecom

    /** Telecom is used for calls when the user asks for it (and the system has self-managed calls). */
    private boolean useTelecom()
    {
        // Self-managed calls need API 26, so older systems never use Telecom.
        if (Build.VERSION.SDK_INT < 26)
            return false;
        Settings.AppSettingsUser user = Settings.add40();
        return user != null && user.useTelecomManager;
    }

    /** The app's self-managed phone account, registered on first use. */
    private android.telecom.PhoneAccountHandle getTelecomAccount()
    {
        if (telecomAccount == null) {
            // One handle per process, named "sip", for the connection service; registration
            // happens only when the handle is first built.
            telecomAccount = new android.telecom.PhoneAccountHandle(
                    new android.content.ComponentName(this, TelecomConnectionService.class), "sip");
            // A self-managed account shows its own call screens, and accepts sip: and tel: URIs.
            android.telecom.PhoneAccount account = android.telecom.PhoneAccount.builder(telecomAccount, getString(R.string.appName))
                    .setCapabilities(android.telecom.PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme(android.telecom.PhoneAccount.SCHEME_SIP)
                    .addSupportedUriScheme(android.telecom.PhoneAccount.SCHEME_TEL)
                    .build();
            ((android.telecom.TelecomManager) getSystemService(TELECOM_SERVICE)).registerPhoneAccount(account);
        }
        return telecomAccount;
    }

    /** Hands an incoming call to Telecom (which opens the call screen through the connection); false when not used. */
    private boolean addTelecomIncomingCall(SIPCall call)
    {
        if (!useTelecom())
            return false;
        Bundle callExtras = new Bundle();
        // The call id goes under the key "id" in the incoming-call extras.
        callExtras.putInt("id", call.id);
        Bundle extras = new Bundle();
        extras.putBundle(android.telecom.TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
        try {
            ((android.telecom.TelecomManager) getSystemService(TELECOM_SERVICE)).addNewIncomingCall(getTelecomAccount(), extras);
        } catch (SecurityException e) {
            // On a SecurityException the caller opens the call screen itself.
            return false;
        }
        MainActivity.startCallsActivity(this, true);
        return true;
    }

    /** Tells Telecom of a call placed here; false when not used. */
    @SuppressWarnings("MissingPermission")
    private boolean addTelecomOutgoingCall(SIPCall call)
    {
        if (!useTelecom())
            return false;
        Bundle callExtras = new Bundle();
        callExtras.putInt("id", call.id);
        Bundle extras = new Bundle();
        extras.putParcelable(android.telecom.TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getTelecomAccount());
        extras.putBundle(android.telecom.TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
        try {
            ((android.telecom.TelecomManager) getSystemService(TELECOM_SERVICE)).placeCall(
                    android.net.Uri.parse(call.address.formatAddress()), extras);
        } catch (SecurityException e) {
            return false;
        }
        MainActivity.startCallsActivity(this, true);
        return true;
    }

    // -- video

    VideoEncoder getVideoEncoder()
    {
        return videoEncoder;
    }

    VideoDecoder getVideoDecoder()
    {
        return videoDecoder;
    }

    /**
     * Turns the own camera of a video call on or off; asks for the camera permission first (the
     * call screen repeats this once it is granted).
     */
    void setVideoEnabled(SIPCall call, boolean cameraOn, CallsActivity activity)
    {
        // Only video calls (flag 2) that hold a line can change the camera.
        if (call == null || call.lineId == -1 || (call.flags & 2) == 0)
            return;
        if (cameraOn && checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (activity != null)
                activity.requestCameraPermission(() -> setVideoEnabled(call, true, activity));
            return;
        }
        if (setVideoInt(call.lineId, cameraOn)) {
            // Once the engine agrees, the call is read again and updateVideo starts or stops the
            // encoder from the new flags.
            getCallInfoInt(call.id, call);
            updateVideo(call);
            if (CallsActivity.activeInstance != null)
                CallsActivity.activeInstance.onCallChanged(call);
        }
    }

    /** Switches between the front and back camera; false when the camera is not capturing. */
    boolean switchCamera()
    {
        // VideoEncoder.switchCamera() swaps the camera ids and restarts the capture
        return videoEncoder != null && videoEncoder.switchCamera();
    }

    /** Starts or stops the camera and the peer's picture as the call's video state says. */
    private void updateVideo(SIPCall call)
    {
        // Audio-only calls and calls without a line leave the shared encoder and decoder alone.
        if ((call.flags & 2) == 0 || call.lineId == -1)
            return;
        boolean connected = call.state == 5;
        // The camera runs only for a connected call with flag 4; one encoder serves all calls.
        if (connected && (call.flags & 4) != 0) {
            if (videoEncoder == null) {
                Settings.AppSettingsVideo video = Settings.dc769();
                videoEncoder = new VideoEncoder();
                // Missing video settings or a non-zero start result stop the half-built encoder,
                // tell the engine to stop sending, and read the call again.
                if (video == null || videoEncoder.start(this, video.qenc, video.width, video.height, video.fps) != 0) {
                    // no camera or no encoder: the call goes on without sending video
                    videoEncoder.stop();
                    videoEncoder = null;
                    setVideoInt(call.lineId, false);
                    getCallInfoInt(call.id, call);
                }
            }
        } else if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        // Example: a connected call with modeVideo 1 creates the decoder if needed and enables
        // channel lineId; when modeVideo later drops to 0 the channel is disabled, but the decoder
        // keeps running until stopVideo.
        boolean remote = connected && (call.modeVideo & 1) != 0;
        if (remote && videoDecoder == null) {
            videoDecoder = new VideoDecoder();
            videoDecoder.start();
        }
        if (videoDecoder != null)
            videoDecoder.setChannelEnabled(call.lineId, remote);
    }

    private void stopVideo()
    {
        // Both are stopped and cleared, so the next video call builds them anew.
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder = null;
        }
    }

    // -- call screen

    /** The device can slide a finger over the answer control (it has a touch screen). */
    boolean supportsSlider()
    {
        return getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN);
    }

    /** Sliding is off in car, desk, television and watch modes, where buttons are used instead. */
    boolean isSliderDisabled()
    {
        android.app.UiModeManager ui = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Any mode but UI_MODE_TYPE_NORMAL disables sliding.
        return ui != null && ui.getCurrentModeType() != android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
    }

    /** The selected account is registered, so a call can be placed at once (else the call screen waits a little). */
    boolean isRegistered()
    {
        if (accountManager == null)
            return false;
        // Only the selected account is checked; a selected id missing from accountInfos counts as
        // not registered.
        int id = accountManager.getSelectedId();
        for (AccountManager.SIPAccountInfo info : accountManager.accountInfos)
            if (info.id == id)
                return info.state == AccountManager.STATE_REGISTERED;
        return false;
    }

    /** The device can tell when the phone is held to the ear. */
    boolean hasProximitySensor()
    {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) getSystemService(SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY) != null;
    }

    private CameraSettings cameraSettings;

    /** The cameras' preview sizes and frame rates, for the video settings. */
    CameraSettings getCameraSettings()
    {
        // Built on first use and then cached.
        if (cameraSettings == null)
            cameraSettings = new CameraSettings();
        return cameraSettings;
    }

    // -- voicemail

    /** Calls the voicemail of the selected account; when askIfNone, says so when it has no voicemail number. */
    void callVoicemail(Activity activity, boolean askIfNone)
    {
        AccountManager am = accountManager;
        // The URI comes from the info whose id matches the selected account and whose
        // settingsIndex is below accounts.length.
        int accountId = am == null ? -1 : am.getSelectedId();
        String uri = null;
        if (am != null)
            for (AccountManager.SIPAccountInfo info : am.accountInfos)
                if (info.id == accountId && info.settingsIndex < am.accounts.length)
                    uri = am.accounts[info.settingsIndex].uriVoicemail;
        // An id below 0 reports that there is no account before the URI is looked at.
        if (accountId < 0) {
            showNoAccountError(activity, 0);
            return;
        }
        // A missing or empty URI does nothing unless askIfNone is set.
        if (uri == null || uri.isEmpty()) {
            if (askIfNone)
                showMessage(activity, R.string.msgNoVoicemailNumber, true);
            return;
        }
        // The URI is dialled as a plain number target on the selected account.
        startCall(activity, new CallTarget(uri, accountId));
    }


    // ---- history and messages ----
    /** The call and message history shown on the history tab and per contact. */
    final HistoryManager historyManager = new HistoryManager(this);
    /** Conversations, messages and walkie-talkie alerts. */
    final MessagingManager messagingManager = new MessagingManager(this);
    /** Keeps the screen on while an incoming walkie-talkie clip waits to be heard. */
    private android.os.PowerManager.WakeLock walkieWakeLock;

    HistoryManager getHistoryManager()
    {
        return historyManager;
    }

    MessagingManager getMessagingManager()
    {
        return messagingManager;
    }

    /** Deletes a received file the user no longer wants (history entry or message removed). */
    boolean removeFile(String path)
    {
        // A null or empty path returns false without touching the file system; otherwise the
        // result is File.delete's.
        if (path == null || path.isEmpty())
            return false;
        return new java.io.File(path).delete();
    }

    /** Wakes the screen and holds it on; repeated calls keep the one lock. */
    @SuppressWarnings("deprecation")
    void acquireWakeLock()
    {
        // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is not reference
        // counted, so one release frees it.
        if (walkieWakeLock == null) {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null)
                return;
            walkieWakeLock = pm.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "phone:walkieTalkie");
            walkieWakeLock.setReferenceCounted(false);
        }
        // Held for at most 60000 ms per acquire; acquiring again while it is held does not extend
        // that time.
        if (!walkieWakeLock.isHeld())
            walkieWakeLock.acquire(60000);
    }

    void releaseWakeLock()
    {
        if (walkieWakeLock != null && walkieWakeLock.isHeld())
            walkieWakeLock.release();
    }

    /**
     * Hands a messaging event from the engine to its consumers; returns false for any other
     * event. The hub's dispatcher calls this for every event it receives.
     */
    boolean dispatchMessagingEvent(Object event)
    {
        if (event instanceof GUIEvents$GUIEventPhoneInitialized) {
            // The engine is up: the conversation list is read once; the hub handles the rest.
            if (((GUIEvents$GUIEventPhoneInitialized) event).code == 0) {
                // Conversations are reloaded only after a successful initialisation (code 0).
                messagingManager.reloadContacts();
                CorrespondenceFragment fragment = CorrespondenceFragment.getInstance();
                if (fragment != null)
                    fragment.refreshList();
            }
            // Returns false even after acting on the event; dispatchEvent ignores the result, and
            // the hub still handles the event.
            return false;
        }
        if (event instanceof GUIEvents$GUIEventIncomingMessage) {
            GUIEvents$GUIEventIncomingMessage msg = (GUIEvents$GUIEventIncomingMessage) event;
            // The engine's contact is copied into a SIPContactInfo, with null parts turned into
            // empty strings.
            messagingManager.handleIncomingEvent(msg.transId, msg.account, new SIPContactInfo(msg.contact),
                    msg.dataPtr, msg.dataSize, msg.contentType, msg.userAgent);
            // A stored message also goes to the top of the history list.
            historyManager.createAndInsert(msg.transId, 0);
            return true;
        }
        if (event instanceof GUIEvents$GUIEventMessageSent) {
            GUIEvents$GUIEventMessageSent sent = (GUIEvents$GUIEventMessageSent) event;
            messagingManager.onContactInfoUpdated(sent.invokeId, sent.code);
            return true;
        }
        return false;
    }

    /**
     * Writes a finished call into history (numType is the call's id at the engine, flags its end
     * flags), copies it to the system call log when allowed, and updates the missed-call badges.
     */
    void onCallFinished(int numType, int flags)
    {
        // When history creates no entry, nothing else happens.
        CallEventPtr event = historyManager.createAndInsert(numType, flags);
        if (event == null)
            return;
        // The copy to the system call log needs WRITE_CALL_LOG; without it only the app's history
        // has the call.
        if (checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            historyManager.insertIntoCallLog(this, event);
        // The missed count is read back from history after the insert, so both badges show the new
        // total.
        int missed = HistoryManager.bf174();
        if (PhoneService.instance != null)
            PhoneService.instance.setMissedCallCount(missed);
        MainActivity main = MainActivity.getInstance();
        if (main != null)
            main.setHistoryBadge(missed);
    }

    /** A SIP address: user@domain with an optional display name. */
    static final class SIPContactInfo
    {
        String user = "";
        String domain = "";
        String displayName = "";

        SIPContactInfo()
        {
        }

        SIPContactInfo(String user, String domain, String displayName)
        {
            // Null parts become empty strings, so the format methods below need no null checks for
            // values set here.
            this.user = user == null ? "" : user;
            this.domain = domain == null ? "" : domain;
            this.displayName = displayName == null ? "" : displayName;
        }

        SIPContactInfo(GUIEvents$GUIDataSIPContact contact)
        {
            this(contact.user, contact.domain, contact.display);
        }

        /** The name, or the address when there is none. */
        String formatName()
        {
            // Example: with no display name, user "100" and domain "host" give "sip:100@host".
            return displayName.isEmpty() ? formatAddress() : displayName;
        }

        /** sip:user@domain (sip:user without a domain). */
        String formatAddress()
        {
            return "sip:" + format();
        }

        /** user@domain, as typed into a number field. */
        String format()
        {
            // Example: user "100" with domain "host" gives "100@host"; with an empty domain it
            // gives just "100".
            return domain.isEmpty() ? user : user + "@" + domain;
        }

        /** "Name" &lt;sip:user@domain&gt;, or just the address without a name. */
        String toFullString()
        {
            // Example: display name "Ann" gives "\"Ann\" <sip:100@host>".
            return displayName.isEmpty() ? formatAddress() : "\"" + displayName + "\" <" + formatAddress() + ">";
        }
    }

    /**
     * A handle on one history or message event held by the engine; ptr is the event's identity.
     * Its data is read from the engine on each call, so a copy taken stays valid after release().
     */
    static final class CallEventPtr implements Cloneable
    {
        final long ptr;
        private boolean released;

        CallEventPtr(long ptr)
        {
            this.ptr = ptr;
        }

        /** A detached copy of the event as a call or history entry. */
        CallEventInfo getCallInfo()
        {
            // Each getter asks the engine again, so getFlags, getTimestamp and getContactId each
            // read a fresh MessageEventInfo.
            return HistoryManager.a4b32(ptr);
        }

        /** A detached copy of the event as a message. */
        MessageEventInfo getMessageInfo()
        {
            return MessagingManager.d5ea5(ptr);
        }

        /** Raw flags: 0x20 walkie-talkie, 0x40 unread, 0x8000 delivered, bits 20-21 source. */
        int getFlags()
        {
            return getMessageInfo().flags;
        }

        /** Packed flags: type in bits 2-7, 0x4000000 for a typing row (see HistoryManager.packFlags). */
        int getState()
        {
            return getCallInfo().getEventCode();
        }

        /** When the event happened, in ms. */
        long getTimestamp()
        {
            return getMessageInfo().time;
        }

        int getContactId()
        {
            return getMessageInfo().contactId;
        }

        /** The source of the event (HistoryManager.getSourceBits); 2 is an audio message. */
        int getKind()
        {
            return HistoryManager.getSourceBits(getFlags());
        }

        @Override
        public CallEventPtr clone()
        {
            // The clone shares ptr but not the released flag, so releasing one leaves the other
            // unreleased.
            return new CallEventPtr(ptr);
        }

        /** Lets go of this handle; a second release does nothing. */
        void release()
        {
            // Only marks this handle; nothing is passed to the engine here.
            released = true;
        }

        boolean isReleased()
        {
            return released;
        }
    }

    /** An event as a call or history entry. */
    static final class CallEventInfo
    {
        /** 1 incoming call, 2 outgoing call, 4 incoming text, 5 outgoing text, 6 file sent, 7 file received. */
        int type;
        SIPContactInfo address = new SIPContactInfo();
        int contactId;
        long startTime;
        long connTime;
        long endTime;
        /** Text, or the path of a transferred file. */
        String data = "";
        String account = "";
        /** The packed flags (HistoryManager.packFlags). */
        int eventCode;

        int getEventCode()
        {
            return eventCode;
        }
    }

    /** An event as a message. */
    static final class MessageEventInfo
    {
        int type;
        /** Raw flags (see CallEventPtr.getFlags). */
        int flags;
        long time;
        String data = "";
        String fileURI;
        SIPContactInfo address = new SIPContactInfo();
        int contactId;
    }

    /** One conversation as the engine reports it, with its newest event. */
    static final class MessageContactInfo
    {
        /** The conversation (message contact) id. */
        int id;
        CallEventPtr event;
        /** Further events that came with this one, newest first. */
        CallEventPtr[] data;
        int missedCount;
        String summary;
        int encState;
        boolean newContact;
    }

    /** The peer of a conversation. */
    static final class MessageContactAddress
    {
        SIPContactInfo address;
        int contactId;
    }

    /** A page of a conversation's events, oldest first. */
    static final class LoadMessagesResult
    {
        CallEventPtr[] data;
        boolean eof;
        int encState;
        boolean isTyping;
        /** How many events have been handed out so far, where the next page starts. */
        int readCount;
        boolean isLoading;
    }

    /** The peer started or stopped typing in conversation id. */
    static final class IsComposingInfo
    {
        int id;
        boolean isTyping;
    }

    /** The account a message goes out on; the engine may change id to the one it used. */
    static final class AccountInfo
    {
        int id;

        AccountInfo(int id)
        {
            this.id = id;
        }
    }

    /** What a finished recording left: the clip's file and its length. */
    static final class AudioRecordResult
    {
        String path;
        int duration;
    }


    // ---- security ----
    /**
     * An OTR (DSA) key. A local key has flags bit 1 when it is the active one, a peer's key has
     * it when the user trusts it.
     */
    static final class DSAKeyInfo
    {
        /** Ten groups of four hex digits separated by one space. */
        String fingerprint;
        int flags;
        /** Creation time of a local key, last use of a peer's key, in seconds. */
        long date;
        /** The peer a remote key belongs to. */
        String info;
    }

    /** One OTR session instance of a conversation. */
    static final class OTRInstance
    {
        /** The instance tag. */
        int value;
        /**
         * 0 ended, 1 connected (not verified), 2 verified, 3 disconnecting, 4 connecting,
         * 5 verifying, 6 verification failed.
         */
        int status;
        String label;
        /** The peer's key fingerprint, as in DSAKeyInfo. */
        String fingerprint;
    }

    /** The encryption state of conversation id after an OTR change. */
    static final class OTRResultInfo
    {
        int id;
        int encState;
    }

    /** A retained ZRTP secret shared with one peer (its ZID). */
    static final class ZRTPCacheEntry
    {
        String zid;
        String info;
        /** 0x04 verified (SAS confirmed), 0x80 secret mismatch. */
        int flags;
        /** Seconds; 0 when the entry never expires. */
        long dateLastSeen;
        /**
         * Seconds; when the entry expires.
         */
        long dateExpire;
    }

    /**
     * A crypto algorithm list of one type (0 ZRTP hash, 1 cipher, 2 auth tag, 3 key agreement)
     * as 5-character records "+NAME" / "-NAME": with null every algorithm enabled in default
     * order, else the given list with unknown names dropped and missing ones added disabled.
     */
    static native String aa0cb(int type, String algs);

    /** The ZRTP cache. */
    static native ZRTPCacheEntry[] f1215();

    /** Removes the ZRTP cache entry of zid. */
    static native boolean b4a44(String zid);

    /** Empties the ZRTP cache. */
    static native void bd5dd();

    /** Writes the ZRTP cache out. */
    static native void cd90d();

    /** The number of ZRTP cache entries. */
    static native int f7c26();
}
