/*
 * Robolectric tests of OTR sessions on a conversation with bob, against the stub Engine, which
 * plays the peer (connect, answer, end, ask), and BillingClient feature 1, which gates OTR. The
 * user's path runs from MessagesActivity's "secure" menu item to OTRStatusActivity and on to
 * OTRVerifyActivity or OTRQuestionActivity, with TestApp.follow creating each screen that was
 * started. Sessions are read back through MessagingManager.getOtrInstances, and peer events are
 * addressed with getSlotId and an instance's value. Each test starts from a reset app with a
 * started account and its service run, so that OTR notifications get posted.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.billing.BillingClient;
import stubs.engine.Engine;

/** OTR sessions of a conversation: start, status screen, verification, the peer's question. */
@RunWith(RobolectricTestRunner.class)
public class OtrSessionTest
{
    /**
     * The main screen from setUp; the conversation is opened from it, and its context is used for
     * strings and services.
     */
    private MainActivity main;
    /**
     * The app's messaging manager, shared across screens, so a session can be checked after
     * screens close.
     */
    private MessagingManager messaging;

    @Before
    public void setUp()
    {
        TestApp.reset();
        main = TestApp.startWithAccount();
        messaging = TestApp.app().getMessagingManager();
        // the service the app started posts the notifications
        TestApp.runRequestedService();
    }

    /** The user turns OTR on: Settings, Security, the OTR switch, Back. Returns the switch's state. */
    static boolean switchOtrOn()
    {
        // Returns the switch as it stands after Back; false means the switch was refused, which
        // happens while feature 1 is unpaid.
        return TestApp.switchOn(R.string.prefSecurity, "enableOTR");
    }

    /** Opens the conversation with bob as the contact screens do. */
    private MessagesActivity openConversation()
    {
        // Slot 0 becomes bob's conversation; getOtrInstances(0) and getSlotId(0) below refer to
        // it.
        assertTrue(messaging.openCallTarget(main, 0, "Bob", "bob@sip.example.org"));
        MessagingManager.startMessagesActivity(main);
        return (MessagesActivity) TestApp.follow(main);
    }

    /** The conversation's menu item "secure conversation". */
    private static OTRStatusActivity secure(MessagesActivity conversation)
    {
        Shadows.shadowOf(conversation).clickMenuItem(R.id.action_secure);
        return (OTRStatusActivity) TestApp.follow(conversation);
    }

    private static String text(android.app.Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first group of four shown in a fingerprint table. */
    private static String firstGroup(TableLayout table)
    {
        // The first cell of the first row holds four characters; the tests compare it with
        // fingerprint.substring(0, 4).
        return ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** OTR paid and on, bob's conversation secured and bob's side connected: the status screen. */
    private OTRStatusActivity connectedSession(MessagesActivity conversation)
    {
        BillingClient.setPurchased(1, true);
        assertTrue(switchOtrOn());
        final OTRStatusActivity status = secure(conversation);
        // The peer connects through the conversation's slot id, and the screens only see it after
        // the looper is idled.
        Engine.otrPeerConnect(messaging.getSlotId(0));
        ShadowLooper.idleMainLooper();
        return status;
    }

    @Test
    public void startingOtrFromTheConversationShowsTheSessionUntilThePeerConnects()
    {
        BillingClient.setPurchased(1, true);
        assertTrue(switchOtrOn());
        final MessagesActivity conversation = openConversation();

        final OTRStatusActivity status = secure(conversation);

        // The menu tap creates the instance at once, before the peer has answered.
        assertEquals(1, messaging.getOtrInstances(0).length);
        assertEquals("bob@sip.example.org", text(status, R.id.infoLabel));
        assertEquals(status.getString(R.string.encStateConnecting), text(status, R.id.status));
        Engine.otrPeerConnect(messaging.getSlotId(0));
        ShadowLooper.idleMainLooper();
        assertEquals(status.getString(R.string.encStateConnected), text(status, R.id.status));
        // The conversation's lock icon appears once the session connects.
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.encryptionStatusIcon).getVisibility());
    }

    @Test
    public void unpaidOtrCannotBeSwitchedOnAndNoSessionStarts()
    {
        // Unpaid, the switch stays off and an offer dialog explains why.
        assertFalse(switchOtrOn());
        final AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.noFeatureOTR),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, BillingClient.getLastRequestedFeature());

        final MessagesActivity conversation = openConversation();
        // Securing unpaid opens no screen but a second, new dialog with the same message.
        Shadows.shadowOf(conversation).clickMenuItem(R.id.action_secure);
        assertNull(Shadows.shadowOf(conversation).getNextStartedActivity());
        assertNotSame(offer, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.noFeatureOTR),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // No instance was created and the icon stays GONE.
        assertEquals(0, messaging.getOtrInstances(0).length);
        assertEquals(View.GONE, conversation.findViewById(R.id.encryptionStatusIcon).getVisibility());
    }

    @Test
    public void encryptionWithOtrSwitchedOffSaysSoInsteadOfAStatusScreen()
    {
        // Paid but never switched on: securing shows a message instead of opening the status
        // screen.
        BillingClient.setPurchased(1, true);
        final MessagesActivity conversation = openConversation();
        Shadows.shadowOf(conversation).clickMenuItem(R.id.action_secure);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(conversation).getNextStartedActivity());
        assertTrue(ContactsTest.shows(conversation, conversation.getString(R.string.msgOtrNotEnabled)));
    }

    @Test
    public void theStatusScreenShowsThePeersFingerprintAndEndsTheInstance()
    {
        final OTRStatusActivity status = connectedSession(openConversation());
        final PhoneApplication.OTRInstance instance = messaging.getOtrInstances(0)[0];

        // The instance value is shown as eight upper-case hex digits, so 255 shows as "000000FF".
        assertEquals(String.format("%08X", instance.value), text(status, R.id.instance));
        assertEquals(instance.fingerprint.substring(0, 4), firstGroup(status.findViewById(R.id.fingerprintTable)));
        // Removing ends the instance: the list empties and the status screen switches to its
        // disconnected view.
        status.findViewById(R.id.btnRemove).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, messaging.getOtrInstances(0).length);
        assertEquals(View.VISIBLE, status.findViewById(R.id.stateDisconnected).getVisibility());
    }

    @Test
    public void aMessageFromAnotherContactLeavesTheOpenConversationSecured()
    {
        final MessagesActivity conversation = openConversation();
        connectedSession(conversation);

        // A message from another contact arrives while bob's conversation is secured.
        Engine.messageArrives("erin", "example.org", "Erin", "Yo");
        ShadowLooper.idleMainLooper();
        // the device turns: the conversation screen is made again from what the app holds
        conversation.recreate();
        ShadowLooper.idleMainLooper();

        // The recreated screen, fetched again through getInstance, still shows the icon, so the
        // secured state is kept outside the activity and erin's message did not clear it.
        assertEquals(View.VISIBLE, MessagesActivity.getInstance().findViewById(R.id.encryptionStatusIcon).getVisibility());
    }

    @Test
    public void endingAnotherInstanceKeepsTheSelectedOneToVerify()
    {
        final MessagesActivity conversation = openConversation();
        final OTRStatusActivity first = connectedSession(conversation);
        // a failed verification leaves the instance open to a second one
        first.findViewById(R.id.btnVerify).performClick();
        final OTRVerifyActivity failed = (OTRVerifyActivity) TestApp.follow(first);
        ((EditText) failed.findViewById(R.id.smpAnswer)).setText("Rex");
        // The peer's answer "Max" does not match "Rex", so this verification fails and the
        // instance stays open.
        failed.findViewById(R.id.btnVerify).performClick();
        Engine.otrPeerAnswer(messaging.getSlotId(0), messaging.getOtrInstances(0)[0].value, "Max");
        ShadowLooper.idleMainLooper();
        failed.findViewById(R.id.btnCancel).performClick();
        first.getOnBackPressedDispatcher().onBackPressed();
        // Securing again from the conversation adds a second instance next to the first.
        final OTRStatusActivity status = secure(conversation);
        assertEquals(2, messaging.getOtrInstances(0).length);

        // The peer ends the second instance while the status screen has the first one selected.
        Engine.otrPeerEnd(messaging.getSlotId(0), messaging.getOtrInstances(0)[1].value);
        ShadowLooper.idleMainLooper();
        // Verify still opens the verify screen, for the instance that is still selected.
        status.findViewById(R.id.btnVerify).performClick();

        assertEquals(OTRVerifyActivity.class, TestApp.follow(status).getClass());
    }

    @Test
    public void verifyingThePeerByQuestionAndAnswerTrustsItsKey()
    {
        final OTRStatusActivity status = connectedSession(openConversation());
        status.findViewById(R.id.btnVerify).performClick();
        final OTRVerifyActivity verify = (OTRVerifyActivity) TestApp.follow(status);
        ((EditText) verify.findViewById(R.id.smpQuestion)).setText("Our dog?");
        ((EditText) verify.findViewById(R.id.smpAnswer)).setText("Rex");

        verify.findViewById(R.id.btnVerify).performClick();
        // The progress view is shown while the exchange waits for the peer.
        assertEquals(View.VISIBLE, verify.findViewById(R.id.progressLayout).getVisibility());
        final PhoneApplication.OTRInstance instance = messaging.getOtrInstances(0)[0];
        Engine.otrPeerAnswer(messaging.getSlotId(0), instance.value, "Rex");
        ShadowLooper.idleMainLooper();

        assertEquals(verify.getString(R.string.smpResultSucceeded), text(verify, R.id.smpResult));
        // A matching answer leaves status 2 on the instance.
        assertEquals(2, messaging.getOtrInstances(0)[0].status);
        // The lowest bit of flags on the first entry of MessagingManager.f16f4() is set after a
        // successful verification, as it is in the fingerprint test.
        assertEquals(1, MessagingManager.f16f4()[0].flags & 1);
    }

    @Test
    public void aWrongAnswerFailsTheVerification()
    {
        final OTRStatusActivity status = connectedSession(openConversation());
        status.findViewById(R.id.btnVerify).performClick();
        final OTRVerifyActivity verify = (OTRVerifyActivity) TestApp.follow(status);
        ((EditText) verify.findViewById(R.id.smpAnswer)).setText("Rex");
        verify.findViewById(R.id.btnVerify).performClick();

        Engine.otrPeerAnswer(messaging.getSlotId(0), messaging.getOtrInstances(0)[0].value, "Max");
        ShadowLooper.idleMainLooper();

        assertEquals(verify.getString(R.string.smpResultFailed), text(verify, R.id.smpResult));
        // A mismatch leaves status 6 and the flag bit cleared.
        assertEquals(6, messaging.getOtrInstances(0)[0].status);
        assertEquals(0, MessagingManager.f16f4()[0].flags & 1);
    }

    @Test
    public void anEmptyAnswerStartsNothingAndCancelAbortsTheRunningExchange()
    {
        final OTRStatusActivity status = connectedSession(openConversation());
        status.findViewById(R.id.btnVerify).performClick();
        final OTRVerifyActivity verify = (OTRVerifyActivity) TestApp.follow(status);

        // With an empty answer, pressing Verify starts no exchange: no progress view and status
        // still 1.
        verify.findViewById(R.id.btnVerify).performClick();
        assertEquals(View.GONE, verify.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(1, messaging.getOtrInstances(0)[0].status);

        ((EditText) verify.findViewById(R.id.smpAnswer)).setText("Rex");
        verify.findViewById(R.id.btnVerify).performClick();
        ShadowLooper.idleMainLooper();
        // With an answer, a running exchange shows status 5.
        assertEquals(5, messaging.getOtrInstances(0)[0].status);
        verify.findViewById(R.id.btnCancel).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(verify.isFinishing());
        // Cancel aborts the exchange: status goes back to 1 and the status screen says connected
        // again.
        assertEquals(1, messaging.getOtrInstances(0)[0].status);
        assertEquals(status.getString(R.string.encStateConnected), text(status, R.id.status));
    }

    @Test
    public void verifyingThePeerByFingerprintMarksTheSessionVerified()
    {
        final MessagesActivity conversation = openConversation();
        final OTRStatusActivity status = connectedSession(conversation);
        status.findViewById(R.id.btnVerify).performClick();
        final OTRVerifyActivity verify = (OTRVerifyActivity) TestApp.follow(status);
        // The verify screen shows the same fingerprint groups as the status screen.
        assertEquals(messaging.getOtrInstances(0)[0].fingerprint.substring(0, 4),
                firstGroup(verify.findViewById(R.id.fingerprintTable)));

        // Confirming the fingerprint trusts the key without any exchange and closes the screen.
        verify.findViewById(R.id.btnFingerprint).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(verify.isFinishing());
        assertEquals(status.getString(R.string.encStateVerified), text(status, R.id.status));
        assertEquals(1, MessagingManager.f16f4()[0].flags & 1);
    }

    @Test
    public void answeringThePeersQuestionFromItsNotificationShowsTheResult()
    {
        connectedSession(openConversation());
        final int mcId = messaging.getSlotId(0);
        final int tag = messaging.getOtrInstances(0)[0].value;
        // The peer asks a question with its own answer "Rex"; the reply typed below is checked
        // against it.
        Engine.otrPeerAsk(mcId, tag, "Our dog?", "Rex");
        ShadowLooper.idleMainLooper();
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification asked = null;
        // The notification is found by its title, as its id is not known to the test.
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
            if (TestApp.app().getString(R.string.smpRequestTitle).equals(n.extras.getString(Notification.EXTRA_TITLE)))
                asked = n;
        assertNotNull(asked);

        final ActivityController<OTRQuestionActivity> shown = TestApp.launch(OTRQuestionActivity.class,
                Shadows.shadowOf(asked.contentIntent).getSavedIntent());
        final OTRQuestionActivity question = shown.get();
        assertEquals("Our dog?", text(question, R.id.smpQuestion));
        ((EditText) question.findViewById(R.id.smpAnswer)).setText("Rex");
        question.findViewById(R.id.btnAnswer).performClick();
        ShadowLooper.idleMainLooper();
        // The result comes to the screen on top (singleTop) as a new intent.
        Intent result = null;
        // Drains every started activity and keeps the last, which carries the result.
        for (Intent next; (next = Shadows.shadowOf(TestApp.app()).getNextStartedActivity()) != null; )
            result = next;
        // newIntent delivers the result to the question screen that is already open, as a
        // singleTop screen receives it.
        shown.newIntent(result);

        assertEquals(question.getString(R.string.smpResultSucceeded), text(question, R.id.smpResult));
        assertEquals(2, messaging.getOtrInstances(0)[0].status);
    }
    @Test
    public void startingOtrFromTheWalkieTalkieScreenSecuresItsConversation()
    {
        BillingClient.setPurchased(1, true);
        assertTrue(switchOtrOn());
        // A clip from bob of 4800 silent samples opens the walkie-talkie screen.
        Engine.clipArrives("bob", "sip.example.org", "Bob", new short[4800]);
        final WalkieTalkieActivity walkie = (WalkieTalkieActivity) TestApp.follow(main);
        // Laying the screen out at 2000 px gives its views the sizes that the touch coordinates
        // need.
        TestApp.layout(walkie, 2000);
        final View buttons = walkie.findViewById(R.id.talkButton);
        final float r = walkie.getResources().getDimensionPixelSize(R.dimen.walkieTalkieButtonPanelHeight) / 2f;
        final long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP })
        {
            // Down and then up at (r, height − r): with a 120 px panel and a 300 px button, that
            // is (60, 240).
            final android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, r, buttons.getHeight() - r, 0);
            buttons.dispatchTouchEvent(e);
            e.recycle();
        }

        final OTRStatusActivity status = (OTRStatusActivity) TestApp.follow(walkie);
        // The walkie-talkie conversation has index 1, separate from slot 0.
        assertEquals(1, messaging.getOtrInstances(1).length);
        assertEquals("bob@sip.example.org", text(status, R.id.infoLabel));
        assertEquals(status.getString(R.string.encStateConnecting), text(status, R.id.status));
    }

    @Test
    public void leavingTheVerifyScreenDuringTheExchangeShowsANotificationUntilItReturns()
    {
        final OTRStatusActivity status = connectedSession(openConversation());
        status.findViewById(R.id.btnVerify).performClick();
        // Launching through a controller lets the test pause, stop and restart the verify screen.
        final ActivityController<OTRVerifyActivity> shown = TestApp.launch(OTRVerifyActivity.class,
                Shadows.shadowOf(status).getNextStartedActivity());
        final OTRVerifyActivity verify = shown.get();
        ((EditText) verify.findViewById(R.id.smpAnswer)).setText("Rex");
        verify.findViewById(R.id.btnVerify).performClick();
        ShadowLooper.idleMainLooper();
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications while the screen is visible, for comparison after it returns.
        final int before = Shadows.shadowOf(nm).getAllNotifications().size();

        // Leaving the screen during the exchange posts a notification that leads back to
        // OTRVerifyActivity.
        shown.pause().stop();
        Notification waiting = null;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
            if (main.getString(R.string.smpVerificationTitle).equals(n.extras.getString(Notification.EXTRA_TITLE)))
                waiting = n;
        assertNotNull(waiting);
        assertEquals(OTRVerifyActivity.class.getName(),
                Shadows.shadowOf(waiting.contentIntent).getSavedIntent().getComponent().getClassName());

        shown.restart().resume();
        // Returning to the screen removes that notification, so the count is back to what it was
        // before.
        assertEquals(before, Shadows.shadowOf(nm).getAllNotifications().size());
    }
}
