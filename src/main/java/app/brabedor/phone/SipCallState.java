/*
 * Keeps the display state of one SIP call, copied from a PhoneApplication.SIPCall. update copies
 * every field at once. applyUpdate compares each group of values with the stored copy, stores the
 * new values and returns bit flags naming what changed, so callers can refresh only those parts.
 * computeAudioMode and isActiveState turn raw flags and states into the codes stored here, and
 * getSasState and needsVideoUpgrade read the stored call.
 */
package app.brabedor.phone;

// Snapshot of a SIP call's state
class SipCallState
{
    String callId;
    int    callDirection;
    long   lastTimestamp = -1;
    String peerAddress;
    String peerName;

    int callStatus;
    int mediaState;
    int transferState;
    /**
     * Holds a computeAudioMode code of 1, 2 or 3, and 0 before the first update.
     */
    int audioMode = 0;

    int encryptionMode;
    String remoteInfo;
    boolean incoming;
    boolean onHold;
    boolean videoEnabled;
    /** Why the call ended (SIPCall.lastStatus), copied when it is removed. */
    int lastStatus;

    PhoneApplication.SIPCall call;

    /**
     * True only for states 1, 2 and 3.
     */
    static boolean isActiveState(int state)
    {
        return ((state == 1)
                || (state == 2)
                || (state == 3));
    }

    boolean hasCallId()
    {
        return (callId != null && !callId.isEmpty());
    }

    /**
     * Returns 2 when there is no call, no encryption info, or SDES key agreement; otherwise
     * returns the call's sasResult.
     */
    int getSasState()
    {
        int sasResult = 2;
        if (call != null && call.encryptionInfo != null) {
            sasResult = call.encryptionInfo.sasResult;
            if (call.encryptionInfo.strKeyAgr.equals("SDES")) {
                // The SAS result is ignored for SDES
                sasResult = 2;
            }
        }
        return sasResult;
    }

    /**
     * Overwrites every field without comparing; the peer name falls back to the user part when the
     * display name is empty.
     */
    void update(PhoneApplication.SIPCall state)
    {
        call = state;
        String peerName = state.address.displayName;
        if (peerName.isEmpty())
            peerName = state.address.user;

        peerAddress = state.address.formatAddress();
        this.peerName = peerName;

        callStatus = state.state;
        transferState = state.xferState;
        audioMode = computeAudioMode(state);
        incoming = (state.flags & 2) != 0;
        onHold = (state.flags & 4) != 0;
        videoEnabled = (state.modeVideo & 1) != 0;
        mediaState = state.mediaState;
        remoteInfo = state.remoteInfo;
        callId = state.callId;
        encryptionMode = state.encryptionMode;
        callDirection = state.callDirection;
    }

    /**
     * Flag bit 8 wins, so flags 0xA give 2 whatever the audio mode. Otherwise a modeAudio without
     * bit 2 gives 3 (modeAudio 1 gives 3), and one with bit 2 gives 1 (modeAudio 3 gives 1).
     */
    static int computeAudioMode(PhoneApplication.SIPCall state)
    {
        if ((state.flags & 8) != 0)
            return 2;
        if ((state.modeAudio & 2) == 0)
            return 3;
        return 1;
    }

    // Updates the state from *state* and returns bit flags telling
    // which parts of it have changed.
    int applyUpdate(PhoneApplication.SIPCall state)
    {
        // Flag bits: 1 for status or transfer, 2 for peer, 4 for media, 8 for audio mode, 0x10 for
        // audio mode on an incoming call, 0x40 for remote info and 0x80 for call id.
        int updateFlags = 0;

        // Peer name and/or address
        String peerAddress = state.address.formatAddress();
        String peerName = state.address.displayName;
        if (peerName.isEmpty())
            peerName = state.address.user;

        if (!peerAddress.equals(this.peerAddress) || !peerName.equals(this.peerName)) {
            this.peerAddress = peerAddress;
            this.peerName = peerName;
            updateFlags |= 2;
        }

        // Call status and/or transfer state
        if (callStatus != state.state || transferState != state.xferState) {
            callStatus = state.state;
            transferState = state.xferState;
            updateFlags |= 1;
        }

        int audioMode = computeAudioMode(state);

        boolean incoming = (state.flags & 2) != 0;
        if (audioMode != this.audioMode) {
            this.audioMode = audioMode;
            updateFlags |= 8;
            // Uses the new incoming bit, before this.incoming is replaced below.
            if (incoming)
                updateFlags |= 0x10;
        }

        // Held only when bit 4 is set and bit 8 is clear, so flags 0x4 give true and 0xC give
        // false; update tests bit 4 alone.
        boolean onHold = ((state.flags & 0xc) == 4);
        boolean videoEnabled = (state.modeVideo & 1) != 0;

        if (incoming != this.incoming || onHold != this.onHold || videoEnabled != this.videoEnabled) {
            this.incoming = incoming;
            this.onHold = onHold;
            this.videoEnabled = videoEnabled;

            // Any change to incoming, hold or video raises both 8 and 0x10.
            updateFlags |= 0x18;
        }

        // Status changed to a non-active state on an incoming video call
        if ((updateFlags & 1) != 0) {
            // callStatus, incoming and videoEnabled hold the new values here. For example, an
            // incoming video call moving to status 5 also gets 8 and 0x10.
            if (!isActiveState(callStatus)) {
                if (incoming && videoEnabled)
                    updateFlags |= 0x18;
            }
        }

        // Less common stuff
        if (mediaState != state.mediaState) {
            mediaState = state.mediaState;
            updateFlags |= 4;
        }
        // Null-aware comparison: null against null is no change, but null against a string is a
        // change.
        if ((remoteInfo == null && state.remoteInfo != null)
                || (remoteInfo != null && !remoteInfo.equals(state.remoteInfo))) {
            remoteInfo = state.remoteInfo;
            updateFlags |= 0x40;
        }
        if ((callId == null && state.callId != null)
                || (callId != null && !callId.equals(state.callId))) {
            callId = state.callId;
            updateFlags |= 0x80;
        }
        // Copied without a flag, so no flag ever reports a change to these two fields.
        encryptionMode = state.encryptionMode;
        callDirection = state.callDirection;
        return updateFlags;
    }

    /**
     * Applies only to incoming calls with a stored call. In status 5 the result is false unless
     * the audio mode is 1, and then true when the call is held or video is on; outside status 5 it
     * is true only when held.
     */
    boolean needsVideoUpgrade()
    {
        if (incoming && call != null) {
            if (callStatus == 5
                    && computeAudioMode(call) != 1) {
                return false;
            }
            return onHold
                    || (videoEnabled && (callStatus == 5));
        }
        return false;
    }
}
