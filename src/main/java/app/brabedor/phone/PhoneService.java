package app.brabedor.phone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.Random;

import app.util.PermissionUtils;
import app.util.ThemeAttrResolver;

/**
 * Foreground service that owns the ongoing status notification (id 1) and the count notifications
 * for missed calls (2), unread messages (3) and voicemail (4). Ids from 5 upward come from
 * nextNotifyId.
 */
public final class PhoneService extends Service {

    private int missedCallCount;
    private int unreadCount;
    private int voicemailCount;
    private Notification.Builder statusBuilder;
    private final StatusContent statusContent = new StatusContent();
    private NotificationManager notificationManager;
    /**
     * Starts true so that before onCreate, and on releases older than Lollipop, the primary icons
     * are used. onCreate clears it unless a Samsung launcher is the preferred home screen.
     */
    private boolean isSamsungLauncher = true;
    private int foregroundType;
    /**
     * Channels exist from Android O on. Below that, updateForegroundMode does nothing and
     * finishNotification maps importance to a priority flag.
     */
    boolean supportsChannels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    final ChannelSpec statusChannel = new ChannelSpec(R.string.notifTitleStatus, "status", NotificationManager.IMPORTANCE_LOW, 0);
    final ChannelSpec messageChannel
            = new ChannelSpec(R.string.notifTitleUnreadMessages, "msg", NotificationManager.IMPORTANCE_DEFAULT, ChannelSpec.FLAG_GREEN);
    final ChannelSpec missedCallChannel
            = new ChannelSpec(R.string.notifTitleMissedCalls, "calls", NotificationManager.IMPORTANCE_HIGH, ChannelSpec.FLAG_BLUE);
    final ChannelSpec voicemailChannel
            = new ChannelSpec(R.string.titleVoicemail, "voicemail", NotificationManager.IMPORTANCE_HIGH, ChannelSpec.FLAG_BLUE);
    final ChannelSpec fileTransferChannel
            = new ChannelSpec(R.string.notifTitleFileTransfers, "file_trans", NotificationManager.IMPORTANCE_LOW, 0);
    final ChannelSpec smpChannel = new ChannelSpec(R.string.smpVerificationTitle, "smp_req", NotificationManager.IMPORTANCE_HIGH, 0);
    final ChannelSpec walkieTalkieChannel
            = new ChannelSpec(R.string.actionWalkieTalkie, "wt_msg", NotificationManager.IMPORTANCE_DEFAULT, ChannelSpec.FLAG_MUTE);

    /**
     * FLAG_IMMUTABLE exists from M and FLAG_MUTABLE from S. On older releases these are 0, so the
     * values can be OR-ed into PendingIntent flags unconditionally.
     */
    public static final int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE : 0;
    public static final int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE : 0;

    /**
     * The first call seeds the counter with a random value in 0..0xFFFF, and later calls increment
     * it. A seed of 0 is drawn again on the next call, so 0 is never returned twice in a row. The
     * counter is static and unsynchronized, so callers are expected to be on one thread.
     */
    static int nextRequestCode() {
        int code = requestCodeCounter;
        if (code == 0)
            code = (new Random()).nextInt() & 0xFFFF;
        else code++;
        requestCodeCounter = code;
        return requestCodeCounter;
    }
    private static int requestCodeCounter;

    private void openMainActivity(String startCode) {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setAction(startCode);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainActivityIntent);
    }

    /**
     * Below O this returns early. Bit 0x80000 of the call mode forces background mode on.
     * Otherwise background mode is stopped only when the application no longer requires it.
     */
    private void updateForegroundMode(PhoneApplication app) {
        if (!supportsChannels) return;
        app.updateCallState(false);
        final int callMode = app.getFeatureFlags();
        if ((callMode & 0x80000) != 0)
            app.startBackgroundMode();
        else if (!app.isBackgroundModeRequired())
            app.stopBackgroundMode();
    }

    /**
     * Reused scratch holder written by fillNotificationText and read right after, for the status
     * notification only.
     */
    private static final class StatusContent {
        PhoneApplication.LargeIconStyle largeIcon;
        Spannable text;
    }

    /**
     * The builder is created once and reused, so refreshAccountNotification can update it later.
     * Without an AccountManager, a "not registered" text at level 1 is shown under the app name.
     */
    private Notification buildForegroundNotification(PhoneApplication app) {
        Intent accountActivityIntent = new Intent(this, NotificationActivity.class);
        if (statusBuilder == null) statusBuilder = createBuilder(statusChannel);

        AccountManager.StatusInfo statusInfo = new AccountManager.StatusInfo();
        final AccountManager accountManager = app.accountManager;
        if (accountManager == null) {
            statusInfo.statusText = getResources().getString(R.string.accStateNotRegistered);
            statusInfo.accountName = getResources().getString(R.string.appName);
            statusInfo.level = 1;
        } else accountManager.fillStatusInfo(statusInfo);

        fillNotificationText(statusContent, statusInfo);
        statusBuilder.setContentTitle(statusInfo.accountName)
                .setContentText(statusContent.text)
                .setOngoing(true)
                .setWhen(0)
                .setContentIntent(PendingIntent.getActivity(this, 1024, accountActivityIntent, immutableFlag));
        applyLargeIcon(statusBuilder, statusContent.largeIcon, statusInfo.ringing);
        return finishNotification(getResources(), statusBuilder, statusChannel.importance);
    }

    /**
     * Builds the notification and adjusts it for the platform release. Shared by every
     * notification this service posts.
     */
    public static Notification finishNotification(Resources resources, Notification.Builder builder, int importance) {
        Notification notification = builder.getNotification();

        // The right_icon view is only hidden on Lollipop through Marshmallow. If the framework has
        // no id with that name, getIdentifier returns 0 and nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Hide the framework's right icon view
            final int dummyID = resources.getIdentifier("right_icon", "id",
                    android.R.class.getPackage().getName());
            if (dummyID != 0) {
                // The content view is touched only when a content intent is set. The other two
                // views are only guarded against being null.
                if (notification.contentIntent != null)
                    notification.contentView.setViewVisibility(dummyID, View.INVISIBLE);
                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(dummyID, View.INVISIBLE);
                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(dummyID, View.INVISIBLE);
            }
        }

        // Without channels, high importance maps to the high priority flag
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && importance == NotificationManager.IMPORTANCE_HIGH)
            notification.flags |= Notification.FLAG_HIGH_PRIORITY;

        return notification;
    }

    /**
     * Ids 1 to 4 are fixed notification ids, so dynamic ids start at 5. On int overflow the
     * counter wraps negative and is clamped back to 5.
     */
    static int nextNotifyId() {
        notifyIdCounter++;
        if (notifyIdCounter < 5)
            notifyIdCounter = 5;
        return notifyIdCounter;
    }
    private static int notifyIdCounter = 4;

    /**
     * startPos is the index just past the original status text plus a separator. For example, a
     * status text of "Online" gives startPos 7.
     */
    private void fillNotificationText(StatusContent content, AccountManager.StatusInfo statusInfo) {
        content.largeIcon = PhoneApplication.getStatusIcon(statusInfo.level, statusInfo.online);
        if (content.largeIcon == null)
            content.largeIcon = PhoneApplication.defaultStatusIcon;

        final boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        final int startPos = statusInfo.statusText.length() + 1;
        int tlsPos = 0;
        if (statusInfo.detail != 0) {
            final String TLS_STRING = getString(R.string.settingsTLS);
            // Before Lollipop the TLS label is added as " (TLS)". The bold span covers "(TLS)"
            // from startPos to startPos+len+2, and the color covers only the label inside the
            // parentheses. These offsets depend on the exact " (" prefix.
            if (legacy) {
                tlsPos = TLS_STRING.length();
                statusInfo.statusText += " (" + TLS_STRING + ")";
            } else {
                // From Lollipop on, a bullet and a padlock or warning glyph are used instead of
                // spans. extraCode 0 selects the padlock.
                statusInfo.statusText += statusInfo.extraCode == 0 ? " \u2022 \uD83D\uDD12" : " \u2022 \u26A0\uFE0F";
                statusInfo.statusText += TLS_STRING;
            }
        }
        Spannable text = new SpannableString(statusInfo.statusText);
        if (legacy && statusInfo.detail != 0) {
            final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            text.setSpan(boldSpan, startPos, startPos + tlsPos + 2, 0);
            final int colorAttr = statusInfo.extraCode == 0
                    ? R.attr.colorStateGreenBackground : R.attr.colorStateRedBackground;
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().
                    getColor(ThemeAttrResolver.resolveAttrResourceId(getApplicationContext(), colorAttr)));
            text.setSpan(colorSpan, startPos + 1, startPos + tlsPos + 1, 0);
        }
        content.text = text;
    }

    /**
     * On Android 14 and later, the foreground type is re-declared only when it changes, for
     * example after RECORD_AUDIO is granted. Once microphone plus phone call is held, nothing is
     * changed.
     */
    private void updateForeground(PhoneApplication app) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;

        if (foregroundType == (ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)) return;
        final int newType = foregroundServiceType();
        if (foregroundType != newType) {
            startForeground(1, buildForegroundNotification(app), newType);
            foregroundType = newType;
        }
    }
    /**
     * The microphone type needs the RECORD_AUDIO grant. Without it, only the phone call type is
     * requested.
     */
    private int foregroundServiceType() {
        return PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    }

    /**
     * A count of 0 cancels the notification. The action strings encode the notification id plus 20
     * for open and plus 10 for dismiss, and onStartCommand parses them back. Request code 0 is
     * shared, but the actions differ, so the PendingIntents stay distinct.
     */
    void postChannelNotification(ChannelSpec channelSpec, int cancelCode, int count,
                                 PhoneApplication.NotifyStyle iconStyle, int textID) {
        if (count != 0) {
            Resources resources = getResources();
            Intent cancelIntent = new Intent(this, PhoneService.class);
            cancelIntent.setAction(Integer.toString(cancelCode + 20));
            Intent dismissIntent = new Intent(this, PhoneService.class);
            dismissIntent.setAction(Integer.toString(cancelCode + 10));

            Notification.Builder builder = createBuilder(channelSpec);
            builder.setContentTitle(getString(channelSpec.titleRes))
                    .setContentText(resources.getQuantityString(textID, count, count))
                    .setAutoCancel(true)
                    .setWhen(0)
                    .setContentIntent(PendingIntent.getService(this, 0, cancelIntent, immutableFlag))
                    .setDeleteIntent(PendingIntent.getService(this, 0, dismissIntent, immutableFlag));
            applySmallIcon(builder, iconStyle);
            Notification notification = finishNotification(resources, builder, channelSpec.importance);
            notificationManager.notify(cancelCode, notification);
        } else notificationManager.cancel(cancelCode);
    }

    public void refreshNotifications() {
        postChannelNotification(messageChannel, 3, unreadCount, PhoneApplication.messageIcon, R.plurals.notifTextNewMessages);
        postChannelNotification(missedCallChannel, 2, missedCallCount, PhoneApplication.missedCallIcon, R.plurals.notifTextMissedCalls);
        postChannelNotification(voicemailChannel, 4, voicemailCount, PhoneApplication.voicemailIcon, R.plurals.notifTextNewMessages);

        AccountManager accountManager = ((PhoneApplication)getApplication()).accountManager;
        if (accountManager != null)
            accountManager.publishStatus(accountManager.getSelectedId());
    }

    /**
     * Alternate icons are used only when no Samsung launcher was detected and an alternate icon
     * exists.
     */
    public void applySmallIcon(Notification.Builder builder, PhoneApplication.NotifyStyle style) {
        int iconID = style.iconRes;

        if (!isSamsungLauncher && style.altIconRes != 0)
            iconID = style.altIconRes;
        builder.setSmallIcon(iconID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            builder.setGroup("app.brabedor.phone");
        if (style.colorAttr != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(getApplicationContext(),
                    style.colorAttr)));
    }

    /**
     * When inProgress is set, the progress drawable replaces the status icon. Despite the name,
     * this also sets the small icon. The large icon is rendered only from Lollipop on.
     */
    public void applyLargeIcon(Notification.Builder builder, PhoneApplication.LargeIconStyle style, boolean inProgress) {
        int iconID;
        if (inProgress) iconID = R.drawable.notif_progress;
        else {
            iconID = style.iconRes;
            if (!isSamsungLauncher && style.altIconRes != 0)
                iconID = style.altIconRes;
        }
        builder.setSmallIcon(iconID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            builder.setGroup("app.brabedor.phone");
        if (style.largeIconRes != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PhoneApplication app = (PhoneApplication)getApplication();
            Resources resources = app.getResources();
            builder.setLargeIcon(app.getIconCache().createIcon(style.largeIconRes,
                    resources.getColor(ThemeAttrResolver.resolveAttrResourceId(app, style.foregroundColorAttr)),
                    resources.getColor(ThemeAttrResolver.resolveAttrResourceId(app, style.backgroundColorAttr))));
        }
    }

    /**
     * Posts first and then stores the count, so an unchanged count posts nothing. The same pattern
     * applies to setUnreadCount and setMissedCallCount.
     */
    void setVoicemailCount(int newCount) {
        if (voicemailCount == newCount) return;
        postChannelNotification(voicemailChannel, 4, newCount, PhoneApplication.voicemailIcon, R.plurals.notifTextNewMessages);
        voicemailCount = newCount;
    }

    /**
     * On O and later, each channel is registered once per ChannelSpec instance. Channel settings
     * cannot be changed after creation, so later edits to the spec have no effect on an existing
     * channel. On older releases, lights are set on the builder instead.
     */
    public Notification.Builder createBuilder(ChannelSpec channelSpec) {
        int color = 0;
        if ((channelSpec.flags & ChannelSpec.FLAG_BLUE) != 0) color = Color.BLUE;
        else if ((channelSpec.flags & ChannelSpec.FLAG_GREEN) != 0) color = Color.GREEN;

        if (notificationManager == null)
            notificationManager = (NotificationManager)
                    getSystemService(Service.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!channelSpec.created) {
                NotificationChannel channel = new NotificationChannel(
                        channelSpec.channelId, getString(channelSpec.titleRes), channelSpec.importance);

                if (color != 0) {
                    channel.setLightColor(color);
                    channel.enableLights(true);
                }

                // Passing a null sound silences the channel.
                if ((channelSpec.flags & ChannelSpec.FLAG_MUTE) != 0)
                    channel.setSound(null, null);

                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
                channelSpec.created = true;
            }

            builder = new Notification.Builder(this, channelSpec.channelId);
        } else {
            builder = new Notification.Builder(this);
            if (color != 0)
                builder.setLights(color, 200, 200);
        }
        return builder;
    }

    final static class ChannelSpec {
        int titleRes;
        String channelId;
        int importance;
        boolean created;
        int flags;

        ChannelSpec(int titleRes, String channelId, int importance, int flags) {
            this.titleRes = titleRes;
            this.channelId = channelId;
            this.importance = importance;
            this.flags = flags;
            created = false;
        }

        static final int FLAG_BLUE = 0x01;
        static final int FLAG_GREEN = 0x02;
        static final int FLAG_MUTE = 0x04;
    }

    void setUnreadCount(int newCount) {
        if (unreadCount == newCount) return;
        postChannelNotification(messageChannel, 3, newCount, PhoneApplication.messageIcon, R.plurals.notifTextNewMessages);
        unreadCount = newCount;
    }

    /**
     * Does nothing until onStartCommand has built the status notification. It then reposts it
     * under id 1.
     */
    void refreshAccountNotification(AccountManager.StatusInfo statusInfo) {
        if (statusBuilder == null) return;
        fillNotificationText(statusContent, statusInfo);
        statusBuilder.setContentTitle(statusInfo.accountName).setContentText(statusContent.text);
        applyLargeIcon(statusBuilder, statusContent.largeIcon, statusInfo.ringing);
        Notification notification = finishNotification(getResources(), statusBuilder, statusChannel.importance);
        notificationManager.notify(1, notification);
    }

    void setMissedCallCount(int newCount) {
        if (missedCallCount == newCount) return;
        postChannelNotification(missedCallChannel, 2, newCount, PhoneApplication.missedCallIcon, R.plurals.notifTextMissedCalls);
        missedCallCount = newCount;
    }

    private boolean serviceStarted;

    static PhoneService instance;

    @Override
    public void onCreate() {
        instance = this;
        PackageManager pm;
        // do/while(false) lets the launcher check exit early with break. The check only runs on
        // Lollipop through O_MR1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) do {
            pm = getPackageManager();
            isSamsungLauncher = false;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) break;

            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
            homeFilter.addCategory(Intent.CATEGORY_HOME);
            ArrayList<IntentFilter> filters = new ArrayList<>();
            filters.add(homeFilter);
            ArrayList<ComponentName> preferredActivities = new ArrayList<>();
            pm.getPreferredActivities(filters, preferredActivities, null);
            for (ComponentName name : preferredActivities)
                if ("com.sec.android.app.launcher".equals(name.getPackageName())) {
                    isSamsungLauncher = true;
                    break;
                }
        } while (false);

        IntentFilter localeIntentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, localeIntentFilter);
    }

    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED))
                refreshNotifications();
        }
    };

    /**
     * Stops the service unless the login state is 2. Setup runs only once. Later starts only
     * refresh the foreground type and mode, then handle the notification action in the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PhoneApplication.e0826() != 2) {
            Log.e("PhoneService", "Bad login state");
            stopSelf();
            return START_NOT_STICKY;
        }

        PhoneApplication app = (PhoneApplication)getApplication();
        if (!serviceStarted) {
            serviceStarted = true;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            app.onServiceStarted();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                final int type = foregroundServiceType();
                // From Android 14 on, startForeground must be given an explicit service type.
                startForeground(1, buildForegroundNotification(app), type);
                foregroundType = type;
            } else startForeground(1, buildForegroundNotification(app));

            setMissedCallCount(HistoryManager.bf174());
            setUnreadCount(app.messagingManager.getMissedTotal());
        } else updateForeground(app);

        updateForegroundMode(app);

        if (intent != null) {
            int code = 0;
            // The intent may be null on a sticky restart, and the action may be null or
            // non-numeric. In those cases the code stays 0 and no action is taken.
            try { code = Integer.parseInt(intent.getAction()); }
            catch (NumberFormatException ignored) {}

            // Actions are the notification id plus 20 (open) or plus 10 (dismiss)
            final boolean openUnread = code == 23;
            if (code == 13
                    || openUnread) {
                unreadCount = 0;
                if (openUnread)
                    openMainActivity("switch_messages");
            } else {
                final boolean openVoicemail = code == 24;
                if ((code == 14) || openVoicemail) {
                    voicemailCount = 0;
                    if (openVoicemail)
                        openMainActivity("open_voicemail");
                } else {
                    final boolean openMissed = code == 22;
                    if ((code == 12) || openMissed) {
                        // Clears the history state and the application's count as well as the
                        // local count.
                        HistoryManager.fffc1();
                        PhoneApplication.setMissedCallCount(0);
                        missedCallCount = 0;
                        if (openMissed)
                            openMainActivity("switch_history");
                    }
                }
            }
        }

        if (StartupActivity.instance != null)
            StartupActivity.instance.finish();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Cancels notifications and then ends the whole process with System.exit. Any code after this
     * in the lifecycle will not run.
     */
    @Override
    public void onDestroy() {
        PhoneApplication app = (PhoneApplication)getApplication();
        unregisterReceiver(localeReceiver);
        if (notificationManager != null) {
            notificationManager.cancel(1);
            if (missedCallCount != 0) notificationManager.cancel(2);
            if (unreadCount != 0)     notificationManager.cancel(3);

            PhoneApplication application = (PhoneApplication)getApplication();
            application.messagingManager.cancelAllAlerts();
        }
        instance = null;

        if (serviceStarted) {
            app.stopBackgroundMode();
            app.onServiceStopped();
            final MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) mainActivity.saveLastTab();
        }

        if (LogoutActivity.instance != null)
            LogoutActivity.instance.finish();
        System.exit(0);
    }
}
