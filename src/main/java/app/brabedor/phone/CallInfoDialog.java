package app.brabedor.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

/**
 * The call information dialog of the call screen: the peer, account, duration and encryption of
 * a call, and its audio and video RTP statistics, which the call screen refreshes while it is open
 * (fillStats).
 */
final class CallInfoDialog
{
    private CallInfoDialog()
    {
    }

    /**
     * Shows the dialog for a call. statsViews receives the audio statistics group at 0 and the
     * video one at 1 (null for a call without video), for fillStats; onDismiss runs when it closes.
     */
    static AlertDialog createDialog(PhoneApplication.SIPCall call, CallsActivity activity, ViewGroup[] statsViews,
                                    DialogInterface.OnDismissListener onDismiss)
    {
        PhoneApplication app = (PhoneApplication)activity.getApplication();
        Resources res = activity.getResources();
        // The view is inflated with no parent, because the dialog supplies its container.
        View view = activity.getLayoutInflater().inflate(R.layout.call_info, null);

        // the name, and the address under it when the name is not the address already
        boolean named = (call.flags & 0x10) == 0 && !call.address.displayName.isEmpty();
        ((TextView)view.findViewById(R.id.infoPeer)).setText(call.getDisplayName(res)
                + (named ? "\n" + call.address.formatAddress() : ""));
        ((TextView)view.findViewById(R.id.infoAccount)).setText(
                app.accountManager == null ? "" : app.accountManager.getAccountName(call.id));
        ((TextView)view.findViewById(R.id.infoDuration)).setText(call.state == 5
                ? ThemeAttrResolver.formatDuration((SystemClock.elapsedRealtime() - call.startTime) / 1000) : "");

        PhoneApplication.SIPEncryptionInfo enc = call.encryptionInfo;
        String encryption;
        // With no encryption info, or encryption disabled, the text reads "off". Before a SAS is
        // known only the key agreement is shown; afterwards both are.
        if (enc == null || !enc.enable)
            encryption = res.getString(R.string.callInfoEncryptionOff);
        else if (enc.strSAS == null || enc.strSAS.isEmpty())
            encryption = enc.strKeyAgr;
        else
            encryption = res.getString(R.string.callInfoEncryptionSas, enc.strKeyAgr, enc.strSAS);
        ((TextView)view.findViewById(R.id.infoEncryption)).setText(encryption);
        ((TextView)view.findViewById(R.id.infoSignalling)).setText(
                call.isTLS ? R.string.callInfoSignallingTls : R.string.callInfoSignallingPlain);

        ViewGroup audio = view.findViewById(R.id.rtpAudio);
        ((TextView)audio.findViewById(R.id.statTitle)).setText(R.string.callInfoAudio);
        ViewGroup video = view.findViewById(R.id.rtpVideo);
        ((TextView)video.findViewById(R.id.statTitle)).setText(R.string.callInfoVideo);
        // Bit 2 of call.flags marks a call with video.
        boolean hasVideo = (call.flags & 2) != 0;
        video.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        // statsViews needs at least two slots. The video slot is null when the video group is
        // hidden, so the refresh skips it.
        statsViews[0] = audio;
        statsViews[1] = hasVideo ? video : null;

        // the first figures at once; the call screen's refresh timer keeps them current
        if (call.lineId != -1) {
            // Medium 1 is audio and 2 is video. A null result leaves the group with its layout's
            // text.
            PhoneApplication.RTPStats stats = PhoneApplication.baf3a(call.lineId, 1);
            if (stats != null)
                fillStats(audio, stats);
            if (hasVideo && (stats = PhoneApplication.baf3a(call.lineId, 2)) != null)
                fillStats(video, stats);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.titleCallInfo)
                .setView(view)
                .setNegativeButton(R.string.btnClose, null)
                .create();
        // The dismiss listener runs for the Close button as well as for any other dismissal.
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
        // The caller keeps the dialog so it can refresh and dismiss it.
        return dialog;
    }

    /** Writes one medium's statistics into its group of the dialog. */
    static void fillStats(ViewGroup group, PhoneApplication.RTPStats stats)
    {
        Resources res = group.getResources();
        ((TextView)group.findViewById(R.id.statCodec)).setText(stats.codec);
        ((TextView)group.findViewById(R.id.statRemote)).setText(stats.remoteAddress);
        ((TextView)group.findViewById(R.id.statPackets)).setText(
                res.getString(R.string.callInfoPacketPair, stats.packetsSent, stats.packetsReceived));
        // Loss is measured against received plus lost. For example, 95 received and 5 lost give
        // 5.0%. A zero total gives 0 rather than the NaN of 0f / 0.
        int expected = stats.packetsReceived + stats.packetsLost;
        ((TextView)group.findViewById(R.id.statLost)).setText(res.getString(R.string.callInfoLostValue,
                stats.packetsLost, expected == 0 ? 0.0f : stats.packetsLost * 100.0f / expected));
        ((TextView)group.findViewById(R.id.statJitter)).setText(res.getString(R.string.callInfoMs, stats.jitter));
        ((TextView)group.findViewById(R.id.statRtt)).setText(res.getString(R.string.callInfoMs, stats.roundTrip));
        ((TextView)group.findViewById(R.id.statBitrate)).setText(
                res.getString(R.string.callInfoKbps, stats.bitrateSent, stats.bitrateReceived));
    }
}
