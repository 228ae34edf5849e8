/*
 * Robolectric tests that drive the app through TestApp helpers and the stub Engine and
 * BillingClient, then read what the platform shadows recorded: notifications by id, started
 * activities and services, dialogs and theme attributes. Every test begins with TestApp.reset(),
 * and tearDown drops the PhoneService singleton and the billing state, so no test inherits
 * another's engine or purchases. Engine events reach the app through the main looper, so each stub
 * event is followed by ShadowLooper.idleMainLooper() before anything is asserted. The app only
 * requests its service; startRequestedService plays the system's part so that the service's
 * notifications exist.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import com.sipnetic.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.brabedor.material.NavigationView;
import stubs.billing.BillingClient;
import stubs.engine.Engine;

/** The hub: engine start and status notification, count notifications, start-up screens, receivers, theme. */
@RunWith(RobolectricTestRunner.class)
public class HubTest
{
    @Before
    public void setUp()
    {
        // Runs before every test, so each one starts with no accounts, no engine and nothing
        // posted.
        TestApp.reset();
    }

    @After
    public void tearDown()
    {
        // the service is never stopped (its onDestroy ends the process): it is only forgotten
        PhoneService.instance = null;
        // Purchases made with setPurchased would otherwise carry over, and later tests count on
        // starting unpaid.
        BillingClient.reset();
    }

    /** PhoneService as the system starts it on the app's request (startForegroundService). */
    private static PhoneService startRequestedService()
    {
        // runRequestedService gives null when the app never asked for the start, and the assert
        // turns that into a readable failure instead of a later NullPointerException.
        final PhoneService service = TestApp.runRequestedService();
        assertNotNull("PhoneService start requested", service);
        return service;
    }

    private static ShadowNotificationManager notifications()
    {
        // The shadow keeps every notify call by id; the tests below find status under 1, missed
        // calls under 2, messages under 3 and voicemail under 4.
        return Shadows.shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(final Notification n)
    {
        // String.valueOf turns a missing text into "null" instead of throwing, so an absent
        // EXTRA_TEXT shows up as an assertEquals mismatch.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrationStateReachesTheStatusNotification()
    {
        final MainActivity main = TestApp.startWithAccount();
        startRequestedService();
        final Context app = TestApp.app();
        final int id = Engine.accountIds()[0];
        // The status notification exists as soon as the service runs, titled with the account's
        // user name and saying "registering" until the registrar answers.
        Notification status = notifications().getNotification(1);
        assertEquals("status", status.getChannelId());
        assertEquals("alice", String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.accStateRegistering), text(status));

        // The registrar's answer is delivered on the main looper, so the text only changes after
        // idling.
        Engine.registrarAnswers(id, true);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.accStateRegistered), text(notifications().getNotification(1)));

        // the drawer's status choice shows in it too
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.menuStatusDoNotDisturb, 0);
        // No idling here: choosing Do Not Disturb in the drawer rewrites the status text right
        // away.
        assertEquals(app.getString(R.string.accStateDnd), text(notifications().getNotification(1)));

        // A refused registration replaces the Do Not Disturb text, so the failure is not hidden by
        // the chosen status.
        Engine.registrarAnswers(id, false);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.accStateFailed), text(notifications().getNotification(1)));
    }

    @Test
    public void missedCallsMessagesAndVoicemailAreNotifiedOnTheirChannels()
    {
        TestApp.startWithAccount();
        startRequestedService();
        final Context app = TestApp.app();
        final int id = Engine.accountIds()[0];

        // ringIn returns the call id that peerHangUp needs; a call the peer ends before it is
        // answered is counted as missed.
        final int call = Engine.ringIn("carol", "sip.example.org", "Carol", id, false);
        ShadowLooper.idleMainLooper();
        Engine.peerHangUp(call);
        ShadowLooper.idleMainLooper();
        final Notification missed = notifications().getNotification(2);
        assertEquals("calls", missed.getChannelId());
        // The count is passed twice, once to pick the plural form and once as the format argument.
        assertEquals(app.getResources().getQuantityString(R.plurals.notifTextMissedCalls, 1, 1), text(missed));

        // Two messages from the same peer update one notification under id 3 to a count of 2
        // instead of posting two.
        Engine.messageArrives("dave", "sip.example.org", "Dave", "hello");
        Engine.messageArrives("dave", "sip.example.org", "Dave", "there?");
        ShadowLooper.idleMainLooper();
        final Notification unread = notifications().getNotification(3);
        assertEquals("msg", unread.getChannelId());
        assertEquals(app.getResources().getQuantityString(R.plurals.notifTextNewMessages, 2, 2), text(unread));

        // The text shows the second argument, 3; the third argument does not appear in it.
        Engine.messageWaiting(id, 3, 1);
        ShadowLooper.idleMainLooper();
        final Notification voicemail = notifications().getNotification(4);
        assertEquals("voicemail", voicemail.getChannelId());
        assertEquals(app.getResources().getQuantityString(R.plurals.notifTextNewMessages, 3, 3), text(voicemail));

        // A count of 0 cancels the voicemail notification, even though the third argument is not
        // zero.
        Engine.messageWaiting(id, 0, 4);
        ShadowLooper.idleMainLooper();
        assertNull(notifications().getNotification(4));
    }

    @Test
    public void tappingTheMissedCallsNotificationOpensHistory() throws Exception
    {
        TestApp.startWithAccount();
        final PhoneService service = startRequestedService();
        final int call = Engine.ringIn("carol", "sip.example.org", "Carol", Engine.accountIds()[0], false);
        ShadowLooper.idleMainLooper();
        Engine.peerHangUp(call);
        ShadowLooper.idleMainLooper();
        // Clears starts made while ringing, so the next started activity can only come from the
        // tap.
        Shadows.shadowOf(TestApp.app()).clearNextStartedActivities();

        // The tap's PendingIntent goes to the service; Robolectric only records it, so the test
        // takes it back and passes it to onStartCommand itself.
        notifications().getNotification(2).contentIntent.send();
        final Intent tap = Shadows.shadowOf(TestApp.app()).getNextStartedService();
        service.onStartCommand(tap, 0, 2);
        // Handling the tap leaves HistoryManager.bf174() at 0.
        assertEquals(0, HistoryManager.bf174());
        final Intent next = Shadows.shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("switch_history", next.getAction());
    }

    @Test
    public void tappingTheVoicemailNotificationOpensTheVoicemailDialog() throws Exception
    {
        // a user who allowed what the start asks: microphone, overlay, no battery optimisation
        Shadows.shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Overlay and battery-optimisation exemptions are set up front so that the start does not
        // stop to ask for them.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Shadows.shadowOf(TestApp.app().getPowerManager()).setIgnoringBatteryOptimizations(TestApp.app().getPackageName(), true);
        TestApp.startWithAccount();
        final PhoneService service = startRequestedService();
        Engine.messageWaiting(Engine.accountIds()[0], 1, 0);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(TestApp.app()).clearNextStartedActivities();

        notifications().getNotification(4).contentIntent.send();
        service.onStartCommand(Shadows.shadowOf(TestApp.app()).getNextStartedService(), 0, 2);
        // TestApp.start creates the activity the service asked for, and the voicemail dialog is
        // shown while it starts.
        TestApp.start(Shadows.shadowOf(TestApp.app()).getNextStartedActivity());
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TestApp.app().getString(R.string.titleVoicemail),
            ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void licensesShowTheirAssetTexts() throws Exception
    {
        final LicensesActivity licenses = TestApp.launch(LicensesActivity.class, new Intent()).get();
        final LinearLayout list = licenses.findViewById(R.id.licensesLayout);
        // The list holds a heading at 0 (the Opus one) followed by that licence's text at 1.
        assertEquals(22, list.getChildCount());
        assertEquals(licenses.getString(R.string.licenseOpus), ((TextView) list.getChildAt(0)).getText().toString());
        final String first;
        try (InputStream in = licenses.getAssets().open("Opus-COPYING"))
        {
            // Only the asset's first line, trimmed, is compared, and the shown text must continue
            // with a newline after it.
            first = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")[0].trim();
        }
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith(first + "\n"));
    }

    @Test
    public void notificationTapOpensTheMainScreenUnlessItIsShown()
    {
        TestApp.startWithAccount();
        final ActivityController<MainActivity> main = TestApp.launch(MainActivity.class, new Intent());
        Shadows.shadowOf(TestApp.app()).clearNextStartedActivities();
        // While MainActivity is resumed, the notification screen finishes without starting
        // anything.
        final NotificationActivity shown = TestApp.launch(NotificationActivity.class, new Intent()).get();
        assertTrue(shown.isFinishing());
        assertNull(Shadows.shadowOf(shown).getNextStartedActivity());

        // Pausing the main screen is enough to count it as hidden, and now the tap brings it
        // forward.
        main.pause();
        final NotificationActivity hidden = TestApp.launch(NotificationActivity.class, new Intent()).get();
        assertTrue(hidden.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenBouncesThroughStartupWhileTheEngineIsDown()
    {
        // The account exists but the engine was never started, unlike startWithAccount.
        TestApp.addAccount("alice", "sip.example.org");
        final MainActivity early = TestApp.launch(MainActivity.class, new Intent()).get();
        // MainActivity finishes at once and forwards to StartupActivity instead of showing itself.
        assertTrue(early.isFinishing());
        final Intent next = Shadows.shadowOf(early).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());

        final StartupActivity startup = (StartupActivity) TestApp.start(next);
        assertEquals(startup.getString(R.string.starting, startup.getString(R.string.appName)),
                ((TextView) startup.findViewById(R.id.status)).getText().toString());
        // The start-up screen has requested the engine: e0826() reads 2 while the service has not
        // yet run.
        assertEquals(2, PhoneApplication.e0826());
        // Running the requested service is what lets start-up finish and pass on to the main
        // screen.
        startRequestedService();
        assertTrue(startup.isFinishing());
        final Activity shown = TestApp.follow(startup);
        assertTrue(shown instanceof MainActivity);
        assertFalse(shown.isFinishing());
    }

    @Test
    public void startupWithoutAnAccountGivesWayToTheWizard()
    {
        final StartupActivity startup = TestApp.launch(StartupActivity.class, new Intent()).get();
        assertTrue(startup.isFinishing());
        // Without an account, start-up requests nothing (e0826() stays 0) and hands over to
        // onboarding.
        assertEquals(0, PhoneApplication.e0826());
        assertEquals(OnboardingActivity.class.getName(), Shadows.shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOnWithACallOpensTheCallScreen()
    {
        TestApp.startWithAccount();
        startRequestedService();
        final PhoneApplication app = TestApp.app();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // Screen-on with no call starts no activity.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        Engine.ringIn("carol", "sip.example.org", "Carol", Engine.accountIds()[0], false);
        ShadowLooper.idleMainLooper();
        // The incoming ring may itself start screens; clearing them leaves only what screen-on
        // starts.
        Shadows.shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(CallsActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shutdownUnregistersOnlyWithFlag0x10000()
    {
        TestApp.startWithAccount();
        final int account = Engine.accountIds()[0];
        Engine.registrarAnswers(account, true);
        // The settings object from Settings.add40() is edited and then handed to Settings.f479b,
        // and these tests rely on that pair to make a change take effect.
        final Settings.AppSettingsUser user = Settings.add40();
        user.unregOnExit = false;
        Settings.f479b(user);
        // With unregOnExit off, shutdown leaves e0826() at 2 and the registered account state at
        // 2.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(2, PhoneApplication.e0826());
        assertEquals(2, (int) Engine.accountStates.get(account));

        user.unregOnExit = true;
        Settings.f479b(user);
        // With unregOnExit on, the same broadcast moves e0826() to 3 and the account state to 0.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(3, PhoneApplication.e0826());
        assertEquals(0, (int) Engine.accountStates.get(account));
    }

    @Test
    public void bootStartsTheAppOnlyWithAutoStart()
    {
        TestApp.addAccount("alice", "sip.example.org");
        // Without autoStartApp, boot requests neither the engine nor the service.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(0, PhoneApplication.e0826());
        assertNull(Shadows.shadowOf(TestApp.app()).getNextStartedService());

        final Settings.AppSettingsUser user = Settings.add40();
        user.autoStartApp = true;
        Settings.f479b(user);
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With autoStartApp, boot requests the engine (2) and the service, which then posts the
        // status notification.
        assertEquals(2, PhoneApplication.e0826());
        startRequestedService();
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void globalFileUriIsReadable() throws Exception
    {
        final Context app = TestApp.app();
        final File file = new File(app.getFilesDir(), "log.txt");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("call log".getBytes(StandardCharsets.UTF_8));
        }
        // The "global" kind of URI is served under the app's provider authority, and the bytes are
        // read back through the content resolver.
        final Uri uri = FileProvider.buildUri(app, file.getAbsolutePath(), "global");
        assertEquals("com.sipnetic.app.provider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            assertEquals("call log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void darkThemeNeedsTheColourThemesFeature()
    {
        final Settings.AppSettingsUser user = Settings.add40();
        user.colorTheme = "dark";
        Settings.f479b(user);
        TestApp.startWithAccount();
        final int[] attr = { R.attr.colorBackground };
        // background asserts that the first main screen really uses AppTheme: the "dark" choice
        // was stored but not paid for.
        final int light = background(TestApp.launch(MainActivity.class, new Intent()).get(), R.style.AppTheme, attr);
        assertEquals(R.style.AppTheme, TestApp.app().getThemeResId());

        BillingClient.setPurchased(2, true);
        // Buying feature 2 changes the app's theme id straight away, without any relaunch.
        assertEquals(R.style.AppTheme_Dark, TestApp.app().getThemeResId());
        final MainActivity dark = TestApp.launch(MainActivity.class, new Intent()).get();
        assertEquals(background(dark, R.style.AppTheme_Dark, attr), themed(dark, attr));
        // The two backgrounds must differ, otherwise matching both styles would prove nothing.
        assertTrue(light != themed(dark, attr));
    }

    @Test
    public void choosingADarkThemeUnpaidIsRefusedAndOffersThePurchase()
    {
        TestApp.startWithAccount();
        // The change listener vetoes the unpaid choice, so the preference keeps "light".
        final ListPreference unpaid = chooseTheme("dark");
        assertEquals("light", unpaid.getValue());
        final AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer's positive button asks BillingClient for feature 2, the one the dark theme
        // checks.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, BillingClient.getLastRequestedFeature());

        BillingClient.setPurchased(2, true);
        assertEquals("dark", chooseTheme("dark").getValue());
        // Once paid, the choice is taken and no new dialog appears: the latest one is still the
        // earlier offer.
        assertSame(offer, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void theFirstThemeChangeRebuildsTheMainScreenInTheNewTheme()
    {
        BillingClient.setPurchased(2, true);
        final MainActivity light = TestApp.startWithAccount();
        final PrefsActivityRoot root = TestApp.launch(PrefsActivityRoot.class, new Intent()).get();
        TestApp.clickGroup(root, R.string.prefUser);
        final Intent started = Shadows.shadowOf(root).getNextStartedActivity();
        final PrefsActivitySimple user = (PrefsActivitySimple) TestApp.start(started);
        final ListPreference theme = ((BasePrefsFragment) user.getSupportFragmentManager()
            .findFragmentById(R.id.prefsFragment)).findPreference("colorTheme");
        // callChangeListener followed by setValue is what ListPreference does when the user picks
        // an entry, including letting the listener refuse.
        if (theme.callChangeListener("dark"))
            theme.setValue("dark");
        user.getOnBackPressedDispatcher().onBackPressed();
        // Robolectric does not pass results back on its own; the user screen's result is delivered
        // to the root by hand.
        Shadows.shadowOf(root).receiveResult(started, Shadows.shadowOf(user).getResultCode(),
            Shadows.shadowOf(user).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The theme change on return makes MainActivity recreate itself, so getInstance now gives
        // a new object.
        assertNotSame("main screen recreated", light, MainActivity.getInstance());
        background(MainActivity.getInstance(), R.style.AppTheme_Dark, new int[] { R.attr.colorBackground });
    }

    /** Settings, User, and the colour theme picked as in its list. */
    private static ListPreference chooseTheme(final String value)
    {
        final PrefsActivityRoot root = TestApp.launch(PrefsActivityRoot.class, new Intent()).get();
        final ListView groups = root.findViewById(R.id.prefGroupList);
        // Position 0 of the group list is the User group.
        groups.performItemClick(null, 0, 0);
        final AppCompatActivity user = (AppCompatActivity) TestApp.start(Shadows.shadowOf(root).getNextStartedActivity());
        PreferenceFragmentCompat fragment = null;
        // Keeps the last PreferenceFragmentCompat found; if there were none, the next line would
        // throw on null.
        for (final Fragment f : user.getSupportFragmentManager().getFragments())
            if (f instanceof PreferenceFragmentCompat)
                fragment = (PreferenceFragmentCompat) f;
        final ListPreference theme = fragment.findPreference("colorTheme");
        if (theme.callChangeListener(value))
            theme.setValue(value);
        ShadowLooper.idleMainLooper();
        return theme;
    }

    /** The background colour resource of the activity's theme, checked against the given style's. */
    private static int background(final Activity activity, final int style, final int[] attr)
    {
        // Reads the attribute from the given style directly, while themed reads it from the
        // activity's current theme.
        final TypedArray a = activity.obtainStyledAttributes(style, attr);
        // getResourceId falls back to 0 when the attribute is not a resource reference.
        final int expected = a.getResourceId(0, 0);
        // A TypedArray is a pooled object and has to be recycled after use.
        a.recycle();
        assertEquals(expected, themed(activity, attr));
        return expected;
    }

    private static int themed(final Activity activity, final int[] attr)
    {
        final TypedArray a = activity.getTheme().obtainStyledAttributes(attr);
        final int res = a.getResourceId(0, 0);
        a.recycle();
        return res;
    }
}
