/*
 * Plays a looping ringtone on the ring audio stream, and reports whether the ringer mode or Do Not
 * Disturb silences a caller. start picks the tone from the contact, then the alert URI, then the
 * setting for the mode, and falls back to the system default ringtone. The MediaPlayer is created
 * once and reused. state holds the mode that is playing, 0 when idle; stop() resets the player so
 * a later start can load a new source.
 */
package app.brabedor.phone;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

class RingtonePlayer {
    private MediaPlayer player;
    private int state;

    static boolean isSilenced(Context context, PhoneApplication.ContactData contact) {
        // Silent ringer mode wins over everything; without an audio manager only the Do Not
        // Disturb check applies.
        if (PhoneApplication.audioManager != null && PhoneApplication.audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            return true;
        return isDoNotDisturb(context, contact);
    }

    // Returns true when the current Do Not Disturb mode blocks calls from this caller.
    private static boolean isDoNotDisturb(Context context, PhoneApplication.ContactData contact) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        switch (nm.getCurrentInterruptionFilter()) {
        case NotificationManager.INTERRUPTION_FILTER_ALL:
        default:
            break;

        case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
            {
                NotificationManager.Policy policy = null;
                // A failure to read the policy is treated like a missing policy, so the caller is
                // not blocked.
                try {
                    policy = nm.getNotificationPolicy();
                }
                catch (Exception e) {
                }
                if (policy == null)
                    break;
                if ((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) == 0)
                    return true;
                // With only starred or known contacts allowed through, any non-null contact counts
                // as allowed, starred or not.
                if (policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_STARRED ||
                    policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS)
                    return contact == null;
            }
            break;

        case NotificationManager.INTERRUPTION_FILTER_NONE:
            return true;
        }
        return false;
    }

    int getState() {
        return state;
    }

    boolean start(Context context, int mode, PhoneApplication.ContactData contact, String alertUri) {
        Uri uri = null;
        boolean playing = false;
        if (mode == 0) {
            stop();
            return false;
        }
        // A nonzero mode leaves an active tone untouched and reports success, even when the modes
        // differ: playing mode 1, start with mode 2 returns true and keeps the first tone.
        if (state != 0)
            return true;
        if (isDoNotDisturb(context, contact))
            return false;
        Settings.AppSettingsUser settings = Settings.add40();
        String uriText;
        if (contact != null)
            uriText = contact.ringtone;
        else
            uriText = null;
        // alertUri is used only when the contact ringtone is null; an empty contact ringtone skips
        // it and goes straight to the settings below.
        if (uriText == null)
            uriText = alertUri;
        if (uriText == null || uriText.isEmpty()) {
            if (mode == 2) {
                uriText = settings.walkieTalkieRingtone;
                if (uriText.isEmpty()) {
                    uri = null;
                }
                else if (uriText.equals("silent://"))
                    return false;
                else
                    uri = Uri.parse(uriText);
            }
            else {
                uriText = settings.incomingCallRingtone;
                if (uriText.isEmpty()) {
                    uri = null;
                }
                else if (uriText.equals("silent://"))
                    return false;
                else
                    uri = Uri.parse(uriText);
            }
        }
        else
            uri = Uri.parse(uriText);
        if (uri == null)
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // The default lookup can return null, in which case nothing plays, false is returned and
        // state stays 0.
        if (uri != null) {
            PhoneApplication.fd9d5();
            if (player == null) {
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
            }
            try {
                player.setDataSource(context, uri);
                player.setLooping(true);
                player.prepare();
            }
            catch (Exception ex) {
                // Return the player to the idle state so it can be reused
                player.reset();
                state = 0;
                return false;
            }
            player.start();
            playing = true;
        }
        // Only a started player sets state, so stop() never touches a null player.
        if (playing)
            state = mode;
        return playing;
    }

    void stop() {
        if (state != 0) {
            player.stop();
            // reset() after stop() returns the player to idle, which setDataSource needs on the
            // next start.
            player.reset();
            state = 0;
        }
    }
}
