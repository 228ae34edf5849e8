/*
 * Represents one SIP call to the Android telecom framework. Framework callbacks such as answer,
 * reject, hold, unhold and DTMF are passed on to the app and its native calls, using the call's
 * lineId, while the app reports progress back through processConnected, processMediaState and
 * processDisconnected. The call and this connection point to each other until processDisconnected
 * unlinks them and destroys the connection; most callbacks do nothing once call is null or its
 * lineId is -1.
 */
package app.brabedor.phone;

import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import java.util.List;

public final class SipTelecomConnection extends Connection
{
    /**
     * Set to null by releaseCall, after which the guarded callbacks return early.
     */
    private PhoneApplication.SIPCall call;
    private final PhoneApplication phoneApp;
    /**
     * Makes sure ba76a is sent at most once, though onReject is reached from abort, disconnect and
     * every reject overload.
     */
    private boolean rejected;
    /**
     * Last route reported by onCallAudioStateChanged, -1 until the first report.
     */
    private int audioRoute = -1;

    public SipTelecomConnection(PhoneApplication.SIPCall call, PhoneApplication app)
    {
        this.call = call;
        phoneApp = app;
        // Only hold support is declared at first; CAPABILITY_HOLD is added in processConnected.
        setConnectionCapabilities(CAPABILITY_SUPPORT_HOLD);
    }

    /**
     * Clears the call's back reference before dropping this side, so neither object keeps the
     * other once the connection is destroyed.
     */
    private void releaseCall()
    {
        if (call != null) {
            call.connection = null;
            call = null;
        }
        destroy();
    }

    private String describeCall()
    {
        return (call == null) ? "(empty)" : ("Call(" + call.id + ", " + call.lineId + ")");
    }

    /**
     * Reports a local disconnect to the framework and then unlinks and destroys the connection.
     */
    public void processDisconnected(int cause)
    {
        Log.v("TelecomConnection", describeCall() + ": processDisconnected");
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        releaseCall();
    }

    @Override
    public void onAbort()
    {
        onReject();
    }

    @Override
    public void onAnswer()
    {
        Log.v("TelecomConnection", describeCall() + ": onAnswer");
        // Answering needs a live line: ringing is stopped first, then c5621 gets the line id.
        if (call != null && call.lineId != -1) {
            phoneApp.setRinging(false);
            PhoneApplication.c5621(call.lineId);
        }
    }

    @Override
    public void onAnswer(int videoState)
    {
        onAnswer();
    }

    @Override
    public void onAvailableCallEndpointsChanged(List<CallEndpoint> endpoints)
    {
        for (CallEndpoint endpoint : endpoints) {
            Log.v("TelecomConnection", "onAvailableCallEndpointsChanged: " + endpoint);
        }
        // The endpoint list goes to the audio router whether or not the call is still linked.
        phoneApp.getAudioRouter().updateTelecomEndpoints(endpoints);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state)
    {
        Log.v("TelecomConnection", describeCall() + ": onCallAudioStateChanged " + state);
        // A null state is ignored so the last stored route is kept.
        if (state == null)
            return;
        audioRoute = state.getRoute();
        phoneApp.setAudioRoute(audioRoute);
    }

    @Override
    public void onDisconnect()
    {
        onReject();
    }

    @Override
    public void onHold()
    {
        // Hold is only acted on in call state 5, and only while bit 0 of modeAudio is set, so a
        // call whose audio bit is already clear is left alone.
        if (call == null || call.lineId == -1 || call.state != 5)
            return;
        boolean audioActive = (call.modeAudio & 1) != 0;
        if (audioActive)
            phoneApp.setCallHold(call, true);
    }

    @Override
    public void onPlayDtmfTone(char c)
    {
        if (call == null || call.lineId == -1)
            return;
        PhoneApplication.cf343(c);
    }

    @Override
    public void onReject()
    {
        Log.v("TelecomConnection", describeCall() + ": onReject");
        if (call != null) {
            int handle = call.lineId;
            // Needs a line id other than -1 and no earlier reject.
            if (handle != -1 && !rejected) {
                rejected = true;
                PhoneApplication.ba76a(handle);
            }
        }
    }

    @Override
    public void onReject(int rejectReason)
    {
        onReject();
    }

    @Override
    public void onReject(String replyMessage)
    {
        onReject();
    }

    @Override
    public void onUnhold()
    {
        // The reverse of onHold: resume is only asked for when the audio bit is clear.
        if (call == null || call.lineId == -1 || call.state != 5)
            return;
        boolean audioActive = (call.modeAudio & 1) != 0;
        if (!audioActive)
            phoneApp.setCallHold(call, false);
    }

    public int getAudioRoute()
    {
        return audioRoute;
    }

    public void processConnected()
    {
        Log.v("TelecomConnection", describeCall() + ": processConnected");
        // After connecting, CAPABILITY_HOLD lets the framework offer hold; the telecom state is
        // then set active and matched to the media state before the app updates its call state.
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD);
        setActive();
        processMediaState();
        phoneApp.updateCallState(false);
    }

    /**
     * Mirrors bit 0 of modeAudio into the telecom state, for a linked call in state 5 only. With
     * modeAudio 0 while STATE_ACTIVE the connection goes on hold, with the bit set while
     * STATE_HOLDING it goes active again, and any other state is left unchanged.
     */
    public void processMediaState() {
        if (call == null || call.lineId == -1 || call.state != 5)
            return;
        boolean audioActive = (call.modeAudio & 1) != 0;
        boolean shouldHold = !audioActive;
        if (shouldHold && getState() == STATE_ACTIVE) {
            Log.v("TelecomConnection", describeCall() + ": processMediaState - setOnHold");
            setOnHold();
        } else if (!shouldHold && getState() == STATE_HOLDING) {
            Log.v("TelecomConnection", describeCall() + ": processMediaState - setActive");
            setActive();
        }
    }
}
