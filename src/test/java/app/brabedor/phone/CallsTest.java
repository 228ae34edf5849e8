package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.util.ThemeAttrResolver;
import com.sipnetic.app.R;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CallsTest
{
    private MainActivity main;
    private int account;
    private ActivityController<CallsActivity> screen;

    @Before
    public void setUp()
    {
        TestApp.reset();
        main = TestApp.startWithAccount();
        account = Engine.accountIdOf("alice@sip.example.org");
    }

    /** The call screen the app asked for (the first time), or the open one told of the new call. */
    private CallsActivity callScreen()
    {
        ShadowLooper.idleMainLooper();
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        if (next != null && CallsActivity.class.getName().equals(next.getComponent().getClassName())) {
            if (screen == null)
                screen = Robolectric.buildActivity(CallsActivity.class, next).setup();
            else
                screen.newIntent(next);
        }
        ShadowLooper.idleMainLooper();
        return screen == null ? null : screen.get();
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id)
    {
        return TestApp.app().getString(id);
    }

    private static View findByTag(View v, Object tag)
    {
        if (tag.equals(v.getTag()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByTag(((ViewGroup) v).getChildAt(i), tag);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void click(Activity a, int id)
    {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int lastCallId()
    {
        int id = 0;
        for (PhoneApplication.SIPCall c : TestApp.app().getCalls())
            id = Math.max(id, c.id);
        return id;
    }

    private CallsActivity ringIn(String user)
    {
        Engine.ringIn(user, "example.com", "", account, false);
        return callScreen();
    }

    private CallsActivity connectedCall(String user)
    {
        final CallsActivity calls = ringIn(user);
        click(calls, R.id.btnCallAnswer);
        return calls;
    }

    @Test
    public void aTypedNumberIsDialledFromTheMainDialpad()
    {
        click(main, R.id.butDialpad);
        final View root = main.findViewById(android.R.id.content);
        for (char c : "5551234".toCharArray())
            findByTag(root, c).performClick();
        click(main, R.id.btnDial);
        assertEquals("sip:5551234", Engine.lastDialled);
        final CallsActivity calls = callScreen();
        assertEquals(str(R.string.mediaStateCalling), text(calls, R.id.callStateText));
        assertEquals("", ((TextView) main.findViewById(R.id.editNumber)).getText().toString());
    }

    @Test
    public void aSipOrTelLinkFromOutsidePlacesTheCall()
    {
        Engine.registrarAnswers(account, true);
        ShadowLooper.idleMainLooper();
        TestApp.launch(CallsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+15550100")));
        assertEquals("sip:+15550100", Engine.lastDialled);
    }

    @Test
    public void aLinkWaitsForRegistrationBeforeDialling()
    {
        TestApp.launch(CallsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sip:bob@example.com")));
        assertNull(Engine.lastDialled);
        ShadowLooper.idleMainLooper(Duration.ofSeconds(4));
        assertEquals("sip:bob@example.com", Engine.lastDialled);
    }

    @Test
    public void anOutgoingCallConnectsCountsAndEndsWithTheReason()
    {
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        final CallsActivity calls = callScreen();
        assertEquals(str(R.string.mediaStateCalling), text(calls, R.id.callStateText));
        Engine.peerAnswer(lastCallId());
        ShadowLooper.idleMainLooper();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        ShadowLooper.idleMainLooper();
        assertEquals(ThemeAttrResolver.formatDuration(65), text(calls, R.id.callTimer));
        Engine.peerHangUp(lastCallId());
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.callEndNormal), text(calls, R.id.largeStatus));
    }

    @Test
    public void theCalledPartyTurningTheCallDownShowsWhy()
    {
        TestApp.app().startCall(main, new PhoneApplication.CallTarget("bob@example.com", account));
        final CallsActivity calls = callScreen();
        Engine.peerReject(lastCallId(), 486);
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.callEndBusy), text(calls, R.id.largeStatus));
    }

    @Test
    public void anIncomingCallRingsAndIsAnswered()
    {
        final CallsActivity calls = ringIn("bob");
        assertNotNull(calls);
        assertEquals(str(R.string.mediaStateRinging), text(calls, R.id.callStateText));
        assertTrue(Engine.audioReleases > 0);
        assertEquals(str(R.string.callsAnswer), calls.findViewById(R.id.btnCallAnswer).getContentDescription());
        click(calls, R.id.btnCallAnswer);
        assertEquals(5, Engine.findCall(lastCallId()).state);
    }

    @Test
    public void anIncomingCallIsRejected()
    {
        final CallsActivity calls = ringIn("bob");
        final int id = lastCallId();
        click(calls, R.id.btnCallHangup);
        assertNull(Engine.findCall(id));
        assertEquals(str(R.string.callEndDeclined), text(calls, R.id.largeStatus));
    }
}
