/*
 * Drives the app's calling features end to end under Robolectric against a stub SIP engine. setUp
 * resets the app and opens the main screen with one account. Each test then has the engine ring
 * in, answer, reject, hold or hang up, and reads back the call screen's views and what the engine
 * recorded. callScreen turns the app's request to start the call screen into a CallsActivity
 * controller the first time, and hands later requests to that same instance as new intents, so
 * tests with two calls check one screen. Many steps idle the main looper or advance the clock so
 * posted or delayed UI work runs before the assertions, and tearDown hangs up any call a test
 * leaves behind.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.util.ThemeAttrResolver;
import com.sipnetic.app.R;
import stubs.engine.Engine;

/**
 * The Robolectric runner supplies the Android framework shadows that every helper below relies on:
 * looper control, started-activity queues, dialogs, popups, sensors, telecom, codecs and the media
 * player.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest
{
    /**
     * The main screen opened in setUp; callScreen reads the intents it started, and the dialpad,
     * call bar and voicemail tests drive it directly.
     */
    private MainActivity main;
    /**
     * The engine's id for the account set up by startWithAccount; every ringIn and CallTarget in
     * the tests passes it.
     */
    private int account;
    /**
     * Null until the first call screen is built; after that, callScreen delivers new CallsActivity
     * intents to this same controller instead of building a second activity.
     */
    private ActivityController<CallsActivity> screen;

    /**
     * Runs before every test, so each test starts from a reset app, a fresh main screen and a
     * looked-up account id.
     */
    @Before
    public void setUp()
    {
        // Reset comes first, so that startWithAccount and the engine lookup below see no calls,
        // settings or purchases left over from an earlier test.
        TestApp.reset();
        main = TestApp.startWithAccount();
        // The engine looks the account up by its address; the id it returns is what ringIn and
        // CallTarget expect.
        account = Engine.accountIdOf("alice@sip.example.org");
    }

    /** Calls left over end, so the video threads of a video call stop. */
    @org.junit.After
    public void tearDown()
    {
        // The engine's hang-up goes through the same path as a remote party ending the call, so
        // the app tears down each call as it would in use.
        for (PhoneApplication.SIPCall c : TestApp.app().getCalls())
            Engine.peerHangUp(c.id);
        // Runs the app's reaction to the hang-ups before the next test's reset.
        ShadowLooper.idleMainLooper();
    }

    /** The call screen the app asked for (the first time), or the open one told of the new call. */
    private CallsActivity callScreen()
    {
        // Drains pending work first, because the app may post its request to start the call screen
        // rather than start it at once.
        ShadowLooper.idleMainLooper();
        // Robolectric's getNextStartedActivity removes the intent it returns from the queue, so a
        // later call only sees intents started after this one.
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // Only an intent aimed at CallsActivity counts; other started activities, such as the
        // contact picker, are left for the test to handle.
        if (next != null && CallsActivity.class.getName().equals(next.getComponent().getClassName())) {
            // The first request builds and fully sets up the activity. A later request goes to the
            // existing one through newIntent, which is how the second-call tests can assert that
            // the same screen is returned.
            if (screen == null)
                screen = Robolectric.buildActivity(CallsActivity.class, next).setup();
            else
                screen.newIntent(next);
        }
        // Lets the new or updated screen finish the work it posted before the caller reads its
        // views.
        ShadowLooper.idleMainLooper();
        // Returns null if no call screen was ever requested; anIncomingCallRingsAndIsAnswered
        // asserts on that.
        return screen == null ? null : screen.get();
    }

    /**
     * Reads a TextView's current text as a plain String, so assertEquals compares contents rather
     * than CharSequence instances.
     */
    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Resolves a string resource through the application, so the expected text matches what the
     * app's views were given.
     */
    private static String str(int id)
    {
        return TestApp.app().getString(id);
    }


    /**
     * Clicks through performClick, which calls the view's click handler directly without touch
     * dispatch, then idles the looper so the reaction has run before the caller asserts.
     */
    private static void click(Activity a, int id)
    {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the highest id among the app's current calls, so the call created most recently is
     * picked as long as ids only grow. With no calls the result is 0.
     */
    private int lastCallId()
    {
        // Starting at 0 means an empty call list yields 0 rather than an exception.
        int id = 0;
        for (PhoneApplication.SIPCall c : TestApp.app().getCalls())
            id = Math.max(id, c.id);
        return id;
    }

    /**
     * Has the engine deliver an incoming call from the given user on the test account with an
     * empty third argument, then returns the call screen the app opened for it.
     */
    private CallsActivity ringIn(String user)
    {
        Engine.ringIn(user, "example.com", "", account, false);
        return callScreen();
    }

    /**
     * Rings the call in and taps Answer on its screen; the tests that need a connected call start
     * from here.
     */
    private CallsActivity connectedCall(String user)
    {
        final CallsActivity calls = ringIn(user);
        click(calls, R.id.btnCallAnswer);
        return calls;
    }

    /**
     * The dialpad keys are found by Character tags: each char c is boxed to a Character, and a
     * String tag would not match it. After dialling, the typed number is sent as a sip: URI, the
     * call screen shows the calling state and the number field is cleared.
     */
    @Test
    public void aTypedNumberIsDialledFromTheMainDialpad()
    {
        click(main, R.id.butDialpad);
        final View root = main.findViewById(android.R.id.content);
        for (char c : "5551234".toCharArray())
            root.findViewWithTag(c).performClick();
        click(main, R.id.btnDial);
        assertEquals("sip:5551234", Engine.lastDialled);
        final CallsActivity calls = callScreen();
        assertEquals(str(R.string.mediaStateCalling), text(calls, R.id.callStateText));
        // The number field is read only after callScreen has idled the looper, so the clearing has
        // already happened.
        assertEquals("", ((TextView) main.findViewById(R.id.editNumber)).getText().toString());
    }

    /**
     * The test reads whatever popup menu was opened last after tapping btnDel, and checks that
     * messaging is offered there but file sending is hidden.
     */
    @Test
    public void theDialpadMenuOffersNoFileSending()
    {
        click(main, R.id.butDialpad);
        click(main, R.id.btnDel);
        final Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(menu.findItem(R.id.action_send_message).isVisible());
        assertFalse(menu.findItem(R.id.action_send_file).isVisible());
    }

    /**
     * The registrar answers first, so the account is registered when the link arrives and the call
     * is placed at once. The tel: number is dialled as sip:+15550100.
     */
    @Test
    public void aSipOrTelLinkFromOutsidePlacesTheCall()
    {
        // Idling after the registrar's answer lets the app record the registration before the link
        // is launched.
        Engine.registrarAnswers(account, true);
        ShadowLooper.idleMainLooper();
        TestApp.launch(CallsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+15550100")));
        assertEquals("sip:+15550100", Engine.lastDialled);
    }

    /**
     * The same kind of link, but sent while the account has no registration answer yet. Nothing is
     * dialled at first, and the call goes out within four seconds of looper time.
     */
    @Test
    public void aLinkWaitsForRegistrationBeforeDialling()
    {
        TestApp.launch(CallsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sip:bob@example.com")));
        assertNull(Engine.lastDialled);
        // This idle moves the looper clock forward by four seconds, which runs delayed tasks
        // posted within that span.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("sip:bob@example.com", Engine.lastDialled);
    }

    /**
     * Places the call from the app, has the peer answer, moves the clock 65 seconds and expects
     * the timer to show formatDuration(65). When the peer hangs up, the screen shows the normal
     * end reason.
     */
    @Test
    public void anOutgoingCallConnectsCountsAndEndsWithTheReason()
    {
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        final CallsActivity calls = callScreen();
        assertEquals(str(R.string.mediaStateCalling), text(calls, R.id.callStateText));
        Engine.peerAnswer(lastCallId());
        ShadowLooper.idleMainLooper();
        // The idle before this runs the answer's reaction, so the timer starts counting before the
        // clock jumps 65 seconds. The idle after it lets the timer's posted update run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        ShadowLooper.idleMainLooper();
        assertEquals(ThemeAttrResolver.formatDuration(65), text(calls, R.id.callTimer));
        Engine.peerHangUp(lastCallId());
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.callEndNormal), text(calls, R.id.largeStatus));
    }

    /**
     * The peer rejects with 486, the SIP Busy Here status, and the screen must show the busy end
     * reason rather than the generic one.
     */
    @Test
    public void theCalledPartyTurningTheCallDownShowsWhy()
    {
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        final CallsActivity calls = callScreen();
        Engine.peerReject(lastCallId(), 486);
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.callEndBusy), text(calls, R.id.largeStatus));
    }

    /**
     * Checks the ringing state text, that the engine's audioReleases count went above zero while
     * ringing, and the answer button's content description. Answering then puts the engine's call
     * in state 5.
     */
    @Test
    public void anIncomingCallRingsAndIsAnswered()
    {
        final CallsActivity calls = ringIn("bob");
        assertNotNull(calls);
        assertEquals(str(R.string.mediaStateRinging), text(calls, R.id.callStateText));
        // Compare aSilencedPhoneDoesNotRing, where the same counter stays at 0 once the ringer is
        // silent.
        assertTrue(Engine.audioReleases > 0);
        assertEquals(str(R.string.callsAnswer), calls.findViewById(R.id.btnCallAnswer).getContentDescription());
        click(calls, R.id.btnCallAnswer);
        assertEquals(5, Engine.findCall(lastCallId()).state);
    }

    /**
     * With the ringer set to silent before the call arrives, the screen still shows ringing but
     * the engine's audioReleases stays 0.
     */
    @Test
    public void aSilencedPhoneDoesNotRing()
    {
        ((android.media.AudioManager) TestApp.app().getSystemService(android.content.Context.AUDIO_SERVICE))
                .setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        final CallsActivity calls = ringIn("bob");
        assertEquals(str(R.string.mediaStateRinging), text(calls, R.id.callStateText));
        assertEquals(0, Engine.audioReleases);
    }

    /**
     * Tapping hang-up on a call that is still ringing removes it from the engine and shows the
     * declined reason, not the normal end reason.
     */
    @Test
    public void anIncomingCallIsRejected()
    {
        final CallsActivity calls = ringIn("bob");
        final int id = lastCallId();
        click(calls, R.id.btnCallHangup);
        assertNull(Engine.findCall(id));
        assertEquals(str(R.string.callEndDeclined), text(calls, R.id.largeStatus));
    }

    /**
     * Hanging up a connected call removes it from the engine and from the app's list and shows the
     * normal end reason. The screen then finishes on its own within four seconds of looper time.
     */
    @Test
    public void hangingUpEndsTheCall()
    {
        final CallsActivity calls = connectedCall("bob");
        final int id = lastCallId();
        click(calls, R.id.btnCallHangup);
        assertNull(Engine.findCall(id));
        assertTrue(TestApp.app().getCalls().isEmpty());
        assertEquals(str(R.string.callEndNormal), text(calls, R.id.largeStatus));
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(calls.isFinishing());
    }

    /**
     * A second call arriving during a connected one reuses the same screen, shows the waiting
     * banner with a count of "+1", and opens a list of the other calls when the banner is tapped.
     * Picking carol's row makes her line the engine's active line.
     */
    @Test
    public void aSecondCallShowsTheWaitingBannerAndTheLineCanBeSwitched()
    {
        final CallsActivity calls = connectedCall("bob");
        Engine.ringIn("carol", "example.com", "", account, false);
        // The second ring-in has no started activity for callScreen to build from, so it returns
        // the existing screen after passing it the new intent.
        assertEquals(calls, callScreen());
        final int carol = lastCallId();
        assertEquals(View.VISIBLE, calls.findViewById(R.id.otherCallsLabel).getVisibility());
        assertEquals("+1", text(calls, R.id.callCount));
        click(calls, R.id.otherCallsLabel);
        final android.widget.ListView list = calls.findViewById(R.id.otherCalls);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Searches for carol's row by call id, because the adapter's order is not fixed here. If
        // no row matched, the loop would run past the end and the adapter would throw.
        int row = 0;
        while (((SipCallState) list.getAdapter().getItem(row)).call.id != carol)
            row++;
        list.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Engine.findCall(carol).line, Engine.activeLine);
    }

    /**
     * Mute toggles Engine.muted and the state text between the mute and connected strings. Two
     * taps are enough to bring it back.
     */
    @Test
    public void muteTurnsTheMicrophoneOffAndOn()
    {
        final CallsActivity calls = connectedCall("bob");
        click(calls, R.id.btnCallMute);
        assertTrue(Engine.muted);
        assertEquals(str(R.string.mediaStateMute), text(calls, R.id.callStateText));
        click(calls, R.id.btnCallMute);
        assertFalse(Engine.muted);
        assertEquals(str(R.string.mediaStateConnected), text(calls, R.id.callStateText));
    }

    /**
     * Tapping hold sets bit 8 of the engine call's flags, shows the locally held state and offers
     * transfer in the action text. A second tap clears the bit. A hold started by the peer shows
     * the remotely held state instead.
     */
    @Test
    public void holdAndResume()
    {
        final CallsActivity calls = connectedCall("bob");
        final int id = lastCallId();
        click(calls, R.id.btnCallHold);
        // Masking with 8 checks that one bit alone, whatever other flag bits the call carries.
        assertEquals(8, Engine.findCall(id).flags & 8);
        assertEquals(str(R.string.mediaStateHeldLocal), text(calls, R.id.callStateText));
        assertEquals(str(R.string.titleCallTransfer), text(calls, R.id.actionText));
        click(calls, R.id.btnCallHold);
        assertEquals(0, Engine.findCall(id).flags & 8);
        assertEquals(str(R.string.mediaStateConnected), text(calls, R.id.callStateText));
        Engine.peerHold(id, true);
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.mediaStateHeldRemote), text(calls, R.id.callStateText));
    }

    /**
     * Each tap on the speaker button flips the app's audio route between 1 and 0 and the
     * AudioManager's speakerphone state with it. With no Bluetooth device present, the button
     * toggles rather than opening a route list.
     */
    @Test
    public void theSpeakerButtonMovesTheAudio()
    {
        final CallsActivity calls = connectedCall("bob");
        final android.media.AudioManager audio = (android.media.AudioManager) calls.getSystemService(android.content.Context.AUDIO_SERVICE);
        click(calls, R.id.btnCallSpk);
        assertEquals(1, TestApp.app().getAudioRoute(null));
        assertTrue(audio.isSpeakerphoneOn());
        click(calls, R.id.btnCallSpk);
        assertEquals(0, TestApp.app().getAudioRoute(null));
        assertFalse(audio.isSpeakerphoneOn());
    }

    /**
     * Opens the in-call keypad, waits a second of looper time for it to appear, and taps '5' then
     * '#'. The engine's call must have received "5#" as digits, and the screen shows the same
     * string.
     */
    @Test
    public void theInCallKeypadSendsTones()
    {
        final CallsActivity calls = connectedCall("bob");
        click(calls, R.id.btnShowNumpad);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        final View keypad = calls.findViewById(R.id.numLay);
        // The char literals box to Character tags, matching how the keypad keys are found in the
        // dialpad tests.
        keypad.findViewWithTag('5').performClick();
        keypad.findViewWithTag('#').performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5#", Engine.findCall(lastCallId()).digits);
        assertEquals("5#", text(calls, R.id.dialedDigits));
    }

    /** Holds the call and taps the transfer action the screen then offers. */
    private void askForTransfer(CallsActivity calls)
    {
        // Hold comes first because, as holdAndResume checks, actionText offers transfer only while
        // the call is held.
        click(calls, R.id.btnCallHold);
        click(calls, R.id.actionText);
    }

    /**
     * With purchase index 3 bought, asking for transfer opens SelectContactActivity. Dialling 200
     * there places a consultation call on the same call screen. Once that call is answered the
     * action offers to complete the transfer, and completing it ends both calls with the
     * transferred reason.
     */
    @Test
    public void anAttendedTransferGoesThroughThePickerAndCompletes()
    {
        stubs.billing.BillingClient.setPurchased(3, true);
        final CallsActivity calls = connectedCall("bob");
        final int bob = lastCallId();
        askForTransfer(calls);
        // The picker's intent is read from the call screen's own queue, since CallsActivity, not
        // the main screen, starts it.
        final Intent pick = Shadows.shadowOf(calls).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), pick.getComponent().getClassName());
        // TestApp.start builds the picker from the captured intent, so its dialpad can be used the
        // way the main screen's is.
        final SelectContactActivity picker = (SelectContactActivity) TestApp.start(pick);
        click(picker, R.id.butDialpad);
        for (char c : "200".toCharArray())
            picker.findViewById(android.R.id.content).findViewWithTag(c).performClick();
        click(picker, R.id.btnDial);
        assertEquals("sip:200", Engine.lastDialled);
        // The consultation call reuses the open call screen rather than starting a second one.
        assertEquals(calls, callScreen());
        final int consultation = lastCallId();
        Engine.peerAnswer(consultation);
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.titleCompleteTransfer), text(calls, R.id.actionText));
        click(calls, R.id.actionText);
        assertNull(Engine.findCall(bob));
        assertNull(Engine.findCall(consultation));
        assertTrue(TestApp.app().getCalls().isEmpty());
        assertEquals(str(R.string.callEndTransferred), text(calls, R.id.largeStatus));
    }

    /**
     * Without the purchase that the previous test makes, the transfer request starts no activity
     * and shows a dialog with the not-available message instead.
     */
    @Test
    public void transferIsRefusedWhileUnpaid()
    {
        final CallsActivity calls = connectedCall("bob");
        askForTransfer(calls);
        assertNull(Shadows.shadowOf(calls).getNextStartedActivity());
        final android.app.Dialog refusal = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.noFeatureCallTransfer), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * With purchase index 1 bought and ZRTP switched on in the security settings, a ZRTP report
     * from the peer puts the SAS string on the action text. Tapping it opens a dialog with the
     * same string, and its positive button makes the engine's sasResult 1.
     */
    @Test
    public void theZrtpSasIsConfirmed()
    {
        stubs.billing.BillingClient.setPurchased(1, true);
        // switchOn returns a boolean, and asserting it catches a setting that was not switched on,
        // which would make the rest of the test fail for a less clear reason.
        assertTrue(TestApp.switchOn(R.string.prefSecurity, "enableZRTP"));
        final CallsActivity calls = connectedCall("bob");
        final int id = lastCallId();
        Engine.peerEncryption(id, "ZRTP", "k7vq", false);
        ShadowLooper.idleMainLooper();
        assertEquals("k7vq", text(calls, R.id.actionText));
        click(calls, R.id.actionText);
        final android.app.Dialog sas = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("k7vq", ((TextView) sas.findViewById(R.id.sas_data)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) sas).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Engine.findCall(id).sasResult);
    }

    /**
     * Without the purchase or setting, the same ZRTP report is ignored: the SAS never reaches the
     * action text and the app's call keeps encryptionMode 0.
     */
    @Test
    public void withZrtpOffTheCallStaysUnencrypted()
    {
        final CallsActivity calls = connectedCall("bob");
        Engine.peerEncryption(lastCallId(), "ZRTP", "k7vq", false);
        ShadowLooper.idleMainLooper();
        assertNotEquals("k7vq", text(calls, R.id.actionText));
        assertEquals(0, TestApp.app().getCallById(lastCallId()).encryptionMode);
    }

    /**
     * Lets a connected call run ten seconds of looper time, then opens call information from menu
     * item 3. The audio block must show PCMU and the same packet count for both numbers of the
     * pair.
     */
    @Test
    public void callInformationShowsTheRtpStatistics()
    {
        final CallsActivity calls = connectedCall("bob");
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // The expected count is 50 packets for each second since connectTime. For example, 10 000
        // ms elapsed gives 10 000 * 50 / 1000 = 500, and the cast truncates any fraction.
        final int packets = (int) ((android.os.SystemClock.elapsedRealtime() - Engine.findCall(lastCallId()).connectTime) * 50 / 1000);
        Shadows.shadowOf(calls).clickMenuItem(3);
        ShadowLooper.idleMainLooper();
        final android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        final View audio = info.findViewById(R.id.rtpAudio);
        assertEquals(str(R.string.callInfoAudio), ((TextView) audio.findViewById(R.id.statTitle)).getText().toString());
        assertEquals("PCMU", ((TextView) audio.findViewById(R.id.statCodec)).getText().toString());
        assertEquals(TestApp.app().getString(R.string.callInfoPacketPair, packets, packets),
                ((TextView) audio.findViewById(R.id.statPackets)).getText().toString());
    }

    /**
     * While an outgoing call is in progress, the main screen shows its call bar after two seconds
     * of looper time, and tapping the bar starts CallsActivity again.
     */
    @Test
    public void theMainScreensCallBarLeadsBackToTheCall()
    {
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        // callScreen is called here only to take the first CallsActivity intent off the main
        // screen's queue, so the intent read after the tap is the one the bar started.
        callScreen();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        final View bar = main.findViewById(R.id.tvActiveCall);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        final Intent back = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CallsActivity.class.getName(), back.getComponent().getClassName());
    }

    /**
     * Gives the first account a voicemail number, reports two new and one old message, and opens
     * voicemail from the navigation menu. The dialog's first row must show the counts text, and
     * its call icon dials the number as a sip: URI.
     */
    @Test
    public void theVoicemailDialogShowsTheCountsAndCallsTheVoicemail()
    {
        TestApp.app().accountManager.accounts[0].uriVoicemail = "*97";
        Engine.messageWaiting(account, 2, 1);
        ShadowLooper.idleMainLooper();
        final android.view.MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nvView))
                .getMenu().findItem(R.id.menuVoicemail);
        main.onNavigationItemSelected(item);
        ShadowLooper.idleMainLooper();
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's list is found by walking its view tree, so the test does not depend on the
        // dialog's layout ids.
        final android.widget.ListView list = findListView(dialog.getWindow().getDecorView());
        // The row is built straight from the adapter, so its text can be checked even if the list
        // has not laid it out.
        final View row = list.getAdapter().getView(0, null, list);
        final android.content.res.Resources res = main.getResources();
        // The expected text is rebuilt from the same resources with quantities 2 new and 1 old, so
        // plural forms follow whatever locale the test runs in.
        final String expected = res.getString(R.string.voicemailOldAndNewMessages,
                res.getQuantityString(R.plurals.voicemailNewMessagesShort, 2, 2),
                res.getQuantityString(R.plurals.voicemailOldMessagesShort, 1, 1),
                res.getQuantityString(R.plurals.voicemailMessages, 1));
        assertEquals(expected, ((TextView) row.findViewById(R.id.voicemailText)).getText().toString());
        row.findViewById(R.id.ivCall).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("sip:*97", Engine.lastDialled);
    }

    /**
     * Without a voicemail number, tapping the row's call icon dials nothing. Within a second of
     * looper time, the no-number message appears somewhere in the main screen's view tree.
     */
    @Test
    public void voicemailWithoutANumberSaysSo()
    {
        Engine.messageWaiting(account, 1, 0);
        ShadowLooper.idleMainLooper();
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nvView))
                .getMenu().findItem(R.id.menuVoicemail));
        final android.widget.ListView list = findListView(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivCall).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(Engine.lastDialled);
        assertTrue(shows(main.getWindow().getDecorView(), str(R.string.msgNoVoicemailNumber)));
    }

    /**
     * Walks the view tree depth first and returns true at the first TextView whose text equals the
     * given string exactly. Text only contained inside a longer string does not match.
     */
    private static boolean shows(View v, String text)
    {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Depth-first search that returns the first ListView found, the root itself included, or null
     * if the tree has none.
     */
    private static android.widget.ListView findListView(View v)
    {
        if (v instanceof android.widget.ListView)
            return (android.widget.ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView found = findListView(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * On an audio-only call, the camera button leaves bit 4 of the call's flags clear, and the
     * video-not-supported message is shown within a second.
     */
    @Test
    public void anAudioCallRefusesTheCamera()
    {
        final CallsActivity calls = connectedCall("bob");
        click(calls, R.id.btnCallCamera);
        assertEquals(0, Engine.findCall(lastCallId()).flags & 4);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shows(calls.getWindow().getDecorView(), str(R.string.msgVideoNotSupported)));
    }

    /** The device's H.264 encoder (Robolectric has none of its own). */
    private static void addAvcEncoder()
    {
        // Robolectric lists no codecs by default, so both the codec list entry and a shadow
        // encoder are registered for the same AVC MIME type.
        final String avc = android.media.MediaFormat.MIMETYPE_VIDEO_AVC;
        final android.media.MediaCodecInfo.CodecProfileLevel baseline = new android.media.MediaCodecInfo.CodecProfileLevel();
        baseline.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat(avc, 640, 480)).setIsEncoder(true)
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] { baseline })
                        .setColorFormats(new int[] { android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar })
                        .build())
                .build());
        // Each buffer is 640 * 480 * 3 / 2 = 460 800 bytes, the size of one 640x480 YUV 4:2:0
        // frame. The codec function copies input to output unchanged.
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(avc,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2, (in, out) -> out.put(in)));
    }

    /** Video bought and switched on in Settings, User, as the user does. */
    private static void useVideo()
    {
        // Purchase index 0 is bought before the switch is turned on; the same switch without it is
        // what withVideoOffAVideoCallIsAnAudioCall leaves off.
        stubs.billing.BillingClient.setPurchased(0, true);
        assertTrue(TestApp.switchOn(R.string.prefUser, "enableVideo"));
    }

    /**
     * Video was not set up with useVideo here, so the peer turning on video shows no
     * picture-in-picture view and the app creates no video decoder.
     */
    @Test
    public void withVideoOffAVideoCallIsAnAudioCall()
    {
        Engine.ringIn("bob", "example.com", "", account, true);
        final CallsActivity calls = callScreen();
        click(calls, R.id.btnCallAnswer);
        Engine.peerVideo(lastCallId(), true);
        ShadowLooper.idleMainLooper();
        assertNotEquals(View.VISIBLE, calls.findViewById(R.id.pipLayout).getVisibility());
        assertNull(TestApp.app().getVideoDecoder());
    }

    /**
     * With video bought and on, an encoder registered, a front camera at id 0 and the camera
     * permission granted, the peer's video shows both video views and creates a decoder. Tapping
     * the camera then sets bit 4 of the call's flags, and the button's description changes to
     * camera off.
     */
    @Test
    public void aVideoCallShowsThePeersPictureAndSendsTheCamera()
    {
        useVideo();
        addAvcEncoder();
        // Camera id 0 is declared front-facing; swappingTheCameraMovesTheVideoToTheOtherCamera
        // adds a back camera at id 1 as well.
        final android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        Shadows.shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.CAMERA);
        Engine.ringIn("bob", "example.com", "", account, true);
        final CallsActivity calls = callScreen();
        click(calls, R.id.btnCallAnswer);
        final int id = lastCallId();
        Engine.peerVideo(id, true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, calls.findViewById(R.id.pipLayout).getVisibility());
        assertEquals(View.VISIBLE, calls.findViewById(R.id.largeVideo).getVisibility());
        assertNotNull(TestApp.app().getVideoDecoder());
        click(calls, R.id.btnCallCamera);
        assertEquals(4, Engine.findCall(id).flags & 4);
        assertEquals(str(R.string.callsCameraOff), calls.findViewById(R.id.btnCallCamera).getContentDescription());
    }

    /**
     * Registers a decoder whose output is a Surface, gives the large video view its surface by
     * hand, and sends three units from the peer. It then waits until the view's transform is set
     * and the decoder has logged notifyVideoStarted, and checks the width-to-height ratio on
     * screen against 320 / 240.
     */
    @Test
    public void thePeersPictureIsDecodedToTheScreenInItsShape() throws InterruptedException
    {
        final String avc = android.media.MediaFormat.MIMETYPE_VIDEO_AVC;
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat(avc, 640, 480))
                        .setColorFormats(new int[] { android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build())
                .build());
        // The decoder's function does nothing with its buffers; the test reads only the view's
        // transform and the decoder's log, not any pixels.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(avc, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> { }));
        useVideo();
        Engine.ringIn("bob", "example.com", "", account, true);
        final CallsActivity calls = callScreen();
        click(calls, R.id.btnCallAnswer);
        final int id = lastCallId();
        Engine.peerVideo(id, true);
        ShadowLooper.idleMainLooper();
        final app.brabedor.widgets.VideoView remote = calls.findViewById(R.id.largeVideo);
        // Calls the TextureView listener directly with the view's own size, so the decoder has a
        // surface to render to.
        remote.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), remote.getWidth(), remote.getHeight());
        // 320x240 (20x15 macroblocks), then its picture parameters and a key frame, each after a start code
        Engine.peerVideoFrame(id, new byte[] { 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xda, 0x05, 0x07, (byte) 0xe4 }, false);
        Engine.peerVideoFrame(id, new byte[] { 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80 }, false);
        Engine.peerVideoFrame(id, new byte[] { 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00 }, false);
        final android.graphics.Matrix m = new android.graphics.Matrix();
        final float[] v = new float[9];
        // the first decoded frame on the new surface tells the call screen that video started
        final java.util.function.BooleanSupplier started = () -> org.robolectric.shadows.ShadowLog.getLogsForTag("VideoDecoder")
                .stream().anyMatch(l -> l.msg.startsWith("notifyVideoStarted"));
        // Polls at most 100 times with 50 ms of real sleep each, up to about five seconds. Real
        // sleep gives other threads wall-clock time, which idling the main looper alone does not.
        for (int i = 0; i < 100 && (m.isIdentity() || !started.getAsBoolean()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            remote.getTransform(m);
        }
        assertTrue(started.getAsBoolean());
        m.getValues(v);
        // The transform's x and y scales times the view's size give the picture's shown size. For
        // a 320x240 picture the ratio is 1.333, and 0.02 is allowed either way.
        assertEquals(320f / 240f, remote.getWidth() * v[android.graphics.Matrix.MSCALE_X] / (remote.getHeight() * v[android.graphics.Matrix.MSCALE_Y]), 0.02f);
    }

    /**
     * Loads the user settings, turns on useTelecomManager, saves them through Settings, and
     * returns the shadow TelecomManager whose pending calls the test can accept.
     */
    private static org.robolectric.shadows.ShadowTelecomManager useTelecom()
    {
        final Settings.AppSettingsUser user = Settings.add40();
        user.useTelecomManager = true;
        Settings.f479b(user);
        return Shadows.shadowOf((android.telecom.TelecomManager) TestApp.app().getSystemService(android.content.Context.TELECOM_SERVICE));
    }

    /**
     * With telecom on, a ringing call reaches the system as an incoming call. Accepting it yields
     * a Connection that is ringing and shows the third argument of ringIn as the caller name.
     * Answering, holding and disconnecting through the Connection change the engine's call and the
     * Connection's state together.
     */
    @Test
    public void telecomRingsAnIncomingCallAndAnswersIt()
    {
        final org.robolectric.shadows.ShadowTelecomManager telecom = useTelecom();
        Engine.ringIn("bob", "example.com", "Bob", account, false);
        ShadowLooper.idleMainLooper();
        // allowIncomingCall makes the shadow ask the app's connection service for the Connection,
        // which is what ties the system call to the engine's call.
        final android.telecom.Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(android.telecom.Connection.STATE_RINGING, connection.getState());
        assertEquals("Bob", connection.getCallerDisplayName());
        connection.onAnswer();
        ShadowLooper.idleMainLooper();
        assertEquals(5, Engine.findCall(lastCallId()).state);
        assertEquals(android.telecom.Connection.STATE_ACTIVE, connection.getState());
        connection.onHold();
        ShadowLooper.idleMainLooper();
        assertEquals(8, Engine.findCall(lastCallId()).flags & 8);
        assertEquals(android.telecom.Connection.STATE_HOLDING, connection.getState());
        connection.onDisconnect();
        ShadowLooper.idleMainLooper();
        assertTrue(TestApp.app().getCalls().isEmpty());
        assertEquals(android.telecom.Connection.STATE_DISCONNECTED, connection.getState());
    }

    /**
     * Creates the app's connection service directly, as the system would for its dialer, and asks
     * for an outgoing connection to tel:5550123. The engine dials sip:5550123, and the Connection
     * goes from dialing to active once the peer answers.
     */
    @Test
    public void telecomPlacesACallFromTheSystemDialer()
    {
        final TelecomConnectionService service = Robolectric.setupService(TelecomConnectionService.class);
        final android.telecom.PhoneAccountHandle handle = new android.telecom.PhoneAccountHandle(
                new android.content.ComponentName(TestApp.app(), TelecomConnectionService.class), "sip");
        final android.telecom.Connection connection = service.onCreateOutgoingConnection(handle,
                new android.telecom.ConnectionRequest(handle, Uri.parse("tel:5550123"), new android.os.Bundle()));
        assertEquals("sip:5550123", Engine.lastDialled);
        assertEquals(android.telecom.Connection.STATE_DIALING, connection.getState());
        Engine.peerAnswer(lastCallId());
        ShadowLooper.idleMainLooper();
        assertEquals(android.telecom.Connection.STATE_ACTIVE, connection.getState());
    }

    /**
     * A call started in the app while telecom is on is handed to the system as an outgoing call.
     * After the system accepts it, the app still holds one call, not a second one made for the
     * Connection.
     */
    @Test
    public void aCallPlacedWithTelecomOnIsCarriedByOneConnection()
    {
        final org.robolectric.shadows.ShadowTelecomManager telecom = useTelecom();
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        ShadowLooper.idleMainLooper();
        final android.telecom.Connection connection = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        assertEquals(1, TestApp.app().getCalls().size());
        assertEquals(android.telecom.Connection.STATE_DIALING, connection.getState());
    }

    /** The user's settings, changed as the settings screen saves them. */
    private static void userSettings(java.util.function.Consumer<Settings.AppSettingsUser> change)
    {
        final Settings.AppSettingsUser user = Settings.add40();
        change.accept(user);
        Settings.f479b(user);
    }

    /**
     * Sends one touch event at horizontal position x, halfway down the view, with zero down and
     * event times. The slider tests call it three times, for down, move and up.
     */
    private static void touch(View v, int action, float x)
    {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
    }

    /** A touch-screen phone in its normal mode, with the slider chosen for incoming calls. */
    private static void useSlider()
    {
        // The touch-screen feature and normal UI mode are set before the setting, so that the
        // slider is the screen offered when a call rings in.
        Shadows.shadowOf(TestApp.app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, true);
        Shadows.shadowOf((android.app.UiModeManager) TestApp.app().getSystemService(android.content.Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_NORMAL);
        userSettings(u -> u.incomingCallScreen = 1);
    }

    /**
     * With the slider chosen, the plain answer button is gone. Dragging from the slider's left end
     * to just over two heights to the right answers the call, putting it in state 5. For a slider
     * 100 pixels high, the drag runs from 50 to 251.
     */
    @Test
    public void anIncomingCallIsAnsweredBySlidingTheAnswerButton()
    {
        useSlider();
        final CallsActivity calls = ringIn("bob");
        final View slider = calls.findViewById(R.id.btnSlider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(View.GONE, calls.findViewById(R.id.btnCallAnswer).getVisibility());
        final float start = slider.getHeight() / 2f, end = start + 2 * slider.getHeight() + 1;
        touch(slider, android.view.MotionEvent.ACTION_DOWN, start);
        touch(slider, android.view.MotionEvent.ACTION_MOVE, end);
        touch(slider, android.view.MotionEvent.ACTION_UP, end);
        ShadowLooper.idleMainLooper();
        assertEquals(5, Engine.findCall(lastCallId()).state);
    }

    /**
     * Dragging from the slider's right end to just over two heights leftward rejects the call and
     * shows the declined reason. On a slider 400 wide and 100 high, the drag runs from 350 to 149.
     */
    @Test
    public void slidingTheHangUpButtonTheOtherWayRejectsTheCall()
    {
        useSlider();
        final CallsActivity calls = ringIn("bob");
        final int id = lastCallId();
        final View slider = calls.findViewById(R.id.btnSlider);
        final float start = slider.getWidth() - slider.getHeight() / 2f, end = start - 2 * slider.getHeight() - 1;
        touch(slider, android.view.MotionEvent.ACTION_DOWN, start);
        touch(slider, android.view.MotionEvent.ACTION_MOVE, end);
        touch(slider, android.view.MotionEvent.ACTION_UP, end);
        ShadowLooper.idleMainLooper();
        assertNull(Engine.findCall(id));
        assertEquals(str(R.string.callEndDeclined), text(calls, R.id.largeStatus));
    }

    /**
     * Bob's outgoing call is answered, then carol rings in and is switched to from the list of
     * other calls. A leftward slide rejects carol while the finger stays down. When the finger
     * later moves and lifts over the screen that has gone back to bob, carol must be gone and
     * bob's call still present in state 5.
     */
    @Test
    public void aSlideThatRejectedACallDoesNotAlsoHangUpTheNextOne()
    {
        useSlider();
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        final CallsActivity calls = callScreen();
        final int bob = lastCallId();
        Engine.peerAnswer(bob);
        // The engine's ringIn returns the new call's id, so carol's id is known without
        // lastCallId.
        final int carol = Engine.ringIn("carol", "example.com", "", account, false);
        assertEquals(calls, callScreen());
        click(calls, R.id.otherCallsLabel);
        final android.widget.ListView list = calls.findViewById(R.id.otherCalls);
        // Same search by call id as in the waiting-banner test, since the list's order is not
        // fixed.
        int row = 0;
        while (((SipCallState) list.getAdapter().getItem(row)).call.id != carol)
            row++;
        list.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
        final View slider = calls.findViewById(R.id.btnSlider);
        final float start = slider.getWidth() - slider.getHeight() / 2f, end = start - 2 * slider.getHeight() - 1;
        touch(slider, android.view.MotionEvent.ACTION_DOWN, start);
        touch(slider, android.view.MotionEvent.ACTION_MOVE, end);
        // the finger stays down while the screen goes back to bob's call, then moves on and lifts
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        // The extra move of 10 pixels, sent after the screen has switched back to bob, checks that
        // the slider ignores further motion from the gesture that already rejected a call.
        touch(slider, android.view.MotionEvent.ACTION_MOVE, end - 10);
        touch(slider, android.view.MotionEvent.ACTION_UP, end - 10);
        ShadowLooper.idleMainLooper();
        assertNull(Engine.findCall(carol));
        assertNotNull("bob's call", Engine.findCall(bob));
        assertEquals(5, Engine.findCall(bob).state);
    }

    /**
     * With a proximity sensor and setting 1, a reading of 0 dims the window to 0.01 brightness,
     * and a tap on hang-up through the window does not end the call. A reading of 5 restores the
     * earlier brightness, and the same tap then hangs up.
     */
    @Test
    public void holdingThePhoneToTheEarDarkensTheScreenAndBlocksTouches()
    {
        final android.hardware.Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY);
        final android.hardware.SensorManager sensors = (android.hardware.SensorManager) TestApp.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        Shadows.shadowOf(sensors).addSensor(sensor);
        userSettings(u -> u.proximitySensor = 1);
        final CallsActivity calls = connectedCall("bob");
        // The brightness before the sensor event is saved, because the test expects it to come
        // back to this exact value, whatever it was.
        final float before = calls.getWindow().getAttributes().screenBrightness;
        Shadows.shadowOf(sensors).sendSensorEventToListeners(
                org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, new float[] { 0 }).build());
        ShadowLooper.idleMainLooper();
        assertEquals(0.01f, calls.getWindow().getAttributes().screenBrightness, 0.0001f);
        final int id = lastCallId();
        // touchView is used instead of click, because performClick would call the handler directly
        // and skip the window's touch dispatch that the dimmed screen blocks.
        touchView(calls, R.id.btnCallHangup);
        assertNotNull(Engine.findCall(id));
        Shadows.shadowOf(sensors).sendSensorEventToListeners(
                org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, new float[] { 5 }).build());
        ShadowLooper.idleMainLooper();
        assertEquals(before, calls.getWindow().getAttributes().screenBrightness, 0.0001f);
        touchView(calls, R.id.btnCallHangup);
        assertNull(Engine.findCall(id));
    }

    /**
     * Where the power manager supports the proximity screen-off wake lock, setting 2 makes the
     * call screen hold a wake lock tagged CallsActivity. No sensor listener is registered, so the
     * window is not dimmed by hand as with setting 1.
     */
    @Test
    public void theProximityWakeLockIsTakenWhereTheDeviceHasIt()
    {
        final android.hardware.SensorManager sensors = (android.hardware.SensorManager) TestApp.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY));
        final android.os.PowerManager power = (android.os.PowerManager) TestApp.app().getSystemService(android.content.Context.POWER_SERVICE);
        Shadows.shadowOf(power).setIsWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        userSettings(u -> u.proximitySensor = 2);
        connectedCall("bob");
        final android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("CallsActivity", Shadows.shadowOf(lock).getTag());
        assertTrue(Shadows.shadowOf(sensors).getListeners().isEmpty());
    }

    /** A finger's tap on the view, through the window (as a touch screen delivers it). */
    private static void touchView(Activity a, int id)
    {
        // Finds the view's centre in window coordinates and sends a down and an up there through
        // the decor view. The touch goes through the whole window, so anything that blocks touches
        // along the way is exercised.
        final View v = a.findViewById(id);
        final int[] at = new int[2];
        v.getLocationInWindow(at);
        final float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        final View root = a.getWindow().getDecorView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only key-down events are sent, and the digit and star keys reach the engine's call as "7*".
     * A tone is sent for the press itself, without waiting for a key-up.
     */
    @Test
    public void aDigitKeyOfAHardwareKeyboardSendsItsTone()
    {
        final CallsActivity calls = connectedCall("bob");
        calls.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_7));
        calls.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_STAR));
        ShadowLooper.idleMainLooper();
        assertEquals("7*", Engine.findCall(lastCallId()).digits);
    }

    /**
     * A shadow headset with one connected device is set as the adapter's headset proxy. The
     * speaker button then opens a list of audio routes instead of toggling the speaker, with
     * Bluetooth at position 2. Choosing it sets the app's route to 2 and turns Bluetooth SCO on.
     */
    @Test
    public void aConnectedHeadsetIsOfferedAndTakesTheCallAudio()
    {
        final android.bluetooth.BluetoothHeadset headset = org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothHeadset.class);
        Shadows.shadowOf(headset).addConnectedDevice(org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setProfileProxy(android.bluetooth.BluetoothProfile.HEADSET, headset);
        final CallsActivity calls = connectedCall("bob");
        click(calls, R.id.btnCallSpk);
        // The route list is found inside the latest popup window's content, since it appears as a
        // popup and not as a dialog.
        final android.widget.ListView routes = findListView(Shadows.shadowOf(TestApp.app()).getLatestPopupWindow().getContentView());
        assertEquals(str(R.string.callsBluetooth), ((android.view.MenuItem) routes.getAdapter().getItem(2)).getTitle().toString());
        routes.performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, TestApp.app().getAudioRoute(null));
        assertTrue(((android.media.AudioManager) calls.getSystemService(android.content.Context.AUDIO_SERVICE)).isBluetoothScoOn());
    }

    /**
     * Saves a contact with a custom ringtone and bob's SIP address, waits until the engine has
     * been given contacts, and rings in from bob. The first media player created must be playing
     * that ringtone.
     */
    @Test
    public void aContactsOwnRingtoneRingsForTheirCall() throws Exception
    {
        final Uri tone = Uri.parse("content://media/internal/audio/media/7");
        final android.content.ContentResolver resolver = TestApp.app().getContentResolver();
        final android.content.ContentValues raw = new android.content.ContentValues();
        raw.put(android.provider.ContactsContract.RawContacts.CUSTOM_RINGTONE, tone.toString());
        final android.content.ContentValues sip = new android.content.ContentValues();
        // The Data row is tied to the raw contact by the id parsed from the URI that the first
        // insert returned.
        sip.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, android.content.ContentUris.parseId(
                resolver.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, raw)));
        sip.put(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
        sip.put(android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, "bob@example.com");
        resolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, sip);
        // Polls for up to 200 rounds of 20 ms, about four seconds, so the app has time to pick up
        // the new contact before the call arrives.
        for (int i = 0; i < 200 && Engine.contacts.length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        final java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // The create listener is set up just before ringing in, so the first shadow player
        // recorded is the one the ring starts.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(TestApp.app(), tone);
        // Media info is registered for the source because Robolectric's ShadowMediaPlayer needs it
        // before the player can prepare and start.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        ringIn("bob");
        assertEquals(source, players.get(0).getDataSource());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /**
     * Adds camera 0 facing front and camera 1 facing back, then sets up a video call. Turning the
     * camera on opens camera 0 and shows the swap button, and swapping opens camera 1.
     */
    @Test
    public void swappingTheCameraMovesTheVideoToTheOtherCamera()
    {
        addAvcEncoder();
        // The loop index is both the camera id and the choice of facing: 0 is front, 1 is back.
        for (int facing = 0; facing < 2; facing++) {
            final android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = facing == 0 ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, info);
        }
        Shadows.shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.CAMERA);
        useVideo();
        Engine.ringIn("bob", "example.com", "", account, true);
        final CallsActivity calls = callScreen();
        click(calls, R.id.btnCallAnswer);
        Engine.peerVideo(lastCallId(), true);
        ShadowLooper.idleMainLooper();
        click(calls, R.id.btnCallCamera);
        // getLastOpenedCameraId reports the id of the camera the app opened last, so it tells
        // which camera is in use before and after the swap.
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertTrue(calls.findViewById(R.id.btnCallSwapCamera).isShown());
        click(calls, R.id.btnCallSwapCamera);
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
    }
}
