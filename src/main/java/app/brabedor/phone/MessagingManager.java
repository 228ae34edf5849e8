/*
 * Keeps the Java-side state of text and walkie-talkie messaging on top of native calls: a
 * conversation list with a running missed-message total, two open-conversation slots, one alert
 * per walkie-talkie peer, and pending OTR SMP and fingerprint-verification state. Incoming data
 * arrives through handleIncomingEvent, onContactInfoUpdated, processOTRStatus and processSMPEvent.
 * Each decodes a native result, updates the list, slot or alert, and then pushes the change to
 * whichever screen singleton exists and to the notification manager. Outgoing actions first run
 * prepareSlot to resolve the slot's contact id for the default account, then call the native send.
 * CallEventPtr objects belong to the list row or slot that stores them and are released when they
 * are replaced or dropped.
 */
package app.brabedor.phone;

import app.util.TextCircleRenderer;
import app.util.ThemeAttrResolver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;

import com.sipnetic.app.R;

import java.util.ArrayList;

public final class MessagingManager {
    private static native void nativeClassInit();

    public static native PhoneApplication.DSAKeyInfo[] a0325();

    public static native boolean aa454(String address, boolean flag);

    public static native void aa682(String address);

    public static native boolean b3882(int contactId, int sessionId, String text);

    private static native int b6685(int contactId, PhoneApplication.AccountInfo accountInfo);

    static native String b8f93(String address);

    private static native boolean bb94e(int contactId, PhoneApplication.AccountInfo accountInfo);

    private static native PhoneApplication.MessageContactInfo bc5f0(int contactId, long eventPtr);

    public static native boolean c068c(int contactId, int sessionId);

    public static native int c7b09(short[] samples);

    private static native int cc199(int contactId);

    public static native short[] ce1fa(long eventPtr, int count);

    public static native PhoneApplication.OTRResultInfo d25af(int contactId, int sessionId);

    public static native String[] d2d2e(int contactId);

    public static native PhoneApplication.OTRInstance[] d4974(int contactId, boolean flag);

    public static native PhoneApplication.DSAKeyInfo d5182(long keyId);

    static native PhoneApplication.MessageEventInfo d5ea5(long eventPtr);

    public static native short[] d6036(long eventPtr);

    private static native boolean d62f0(int contactId, boolean flag);

    public static native boolean d7a22(String first, String second);

    public static native boolean d974b(String address);

    private static native boolean dc32c(int contactId);

    public static native long dd49e();

    public static native PhoneApplication.AudioRecordResult e0b2f(boolean flag);

    private static native PhoneApplication.MessageContactInfo[] e2c53();

    private static native boolean e5a50();

    private static native PhoneApplication.MessageContactInfo e6a21(int contactId, long eventPtr, PhoneApplication.AccountInfo accountInfo);

    private static native PhoneApplication.MessageContactAddress e77a1(int contactId);

    private static native PhoneApplication.CallEventPtr e7ef2(int peerId);

    public static native boolean e89b0(int contactId, int sessionId);

    public static native int[] e955c();

    /**
     * The only non-static native entry point, so the native side receives this manager. It returns
     * one of three result types, which handleIncomingEvent dispatches on with instanceof, or null
     * when there is nothing to show.
     */
    private native Object ea296(int transId, int accountId, PhoneApplication.SIPContactInfo sipContactInfo, long dataPtr, int dataSize, String contentType, String userAgent, int activeContactId);

    private static native PhoneApplication.LoadMessagesResult ea7b6(int contactId, int limit, int startIndex, boolean quiet);

    private static native PhoneApplication.MessageContactInfo eb8d1(int contactId, String text, int mode, int spawn, PhoneApplication.AccountInfo accountInfo, boolean walkieTalkie);

    private static native boolean ece56(int contactId, boolean flag);

    private static native int ee537(int contactId, int accountId);

    public static native PhoneApplication.DSAKeyInfo[] f16f4();

    private static native String f456f(int contactId, int sessionId);

    public static native boolean f5e16(int contactId, int first, int second, int third, boolean walkieTalkie);

    private static native Object f8758(int version, int channel);

    public static native boolean fbe83(int contactId, int sessionId, String question, String answer);

    public static native int[] fe9a1(PhoneApplication.CallTarget target, int contactId, int accountId);

    private final PhoneApplication app;
    /**
     * ContactItem rows, kept newest first by moving touched rows to index 0. reloadContacts
     * replaces the whole list object, so a list obtained earlier from getContacts is not the one
     * used afterwards.
     */
    private ArrayList contacts;
    /**
     * Kept equal to the sum of each row's missedCount by adjusting it with every insert, update
     * and removal rather than by recounting; notifyCountsChanged publishes it.
     */
    private int missedCount;
    /**
     * At most one AlertState per walkie-talkie contact id, kept in insertion order; removeAlert
     * reports positions in this list.
     */
    private final ArrayList alerts;
    /**
     * Fetched lazily by the methods that post walkie-talkie notifications; the verification and
     * SMP methods look up the service themselves each time.
     */
    private NotificationManager notificationManager;
    /**
     * At most one verification at a time. startVerification creates it with state -1, an SMP
     * step-2 event moves state 0 to 1, a step-3 result sets 2, and a new one may start only when
     * none exists or the old one is at -1 or 2.
     */
    private VerifyState verification;
    /**
     * SmpState entries, each matched by the pair of contact id and session id.
     */
    private final ArrayList smpRequests;

    // slot 0 belongs to the messages screen, slot 1 to the walkie-talkie screen
    private final SlotState[] slots;


    /**
     * Set when sendTextMessage inserts or moves a row, and read-and-cleared by consumeRefresh.
     */
    private boolean listChanged;
    /**
     * Set by enableMessaging and never cleared here; openCallTarget, openEvent and openAlertFor do
     * nothing until it is true.
     */
    private boolean ready;
    /**
     * True after appendLatestEvent has added the typing indicator to slot 0, and false after
     * deleteLatestEvent or clearSlot(0). findPendingMessageIndex returns -1 without scanning while
     * it is false.
     */
    private boolean walkieActive;
    private CountDownTimer walkieTimer;

    /**
     * One row of the conversation list, holding its own clone of the latest event so the native
     * object passed in can be released by the caller.
     */
    static final class ContactItem {
        int contactId;
        int encState;
        /**
         * Copied from slot 0's endOfFile after each history load of this row; startSlotSession
         * does not reload a row while it is true.
         */
        boolean hasPendingSend;
        String summary;
        PhoneApplication.CallEventPtr latestEvent;
        int missedCount;
        /**
         * contactId is set only here; updateFrom refreshes everything else.
         */
        ContactItem(PhoneApplication.MessageContactInfo item) {
            contactId = item.id;
            updateFrom(item);
        }
        long getEventTime() {
            // Rows without an event report time 0, which places them after every positive time in
            // removeEvent's descending insert.
            return latestEvent == null ? 0 : latestEvent.getTimestamp();
        }
        /**
         * The previous clone is released before the new clone is stored, so a row never holds two
         * native events; item.event itself stays with the caller, who must store or release it.
         */
        void updateFrom(PhoneApplication.MessageContactInfo item) {
            if (latestEvent != null)
                latestEvent.release();
            latestEvent = item.event.clone();
            missedCount = item.missedCount;
            summary = item.summary;
            encState = item.encState;
        }
    }
    /**
     * One open conversation. History pages are inserted at the front and new messages appended at
     * the end, so the newest event is last.
     */
    static final class SlotState {
        int contactId;
        PhoneApplication.CallTarget target;
        String displayName;
        int peerId;
        /**
         * Used as the start index for the next ea7b6 page. It is bumped for each event appended
         * locally and overwritten with readCount after every load.
         */
        int unreadCount;
        boolean active;
        boolean endOfFile;
        int encState;
        final ArrayList events = new ArrayList();

        /**
         * Matches by native pointer, not by Java object, because a freshly returned CallEventPtr
         * wraps the same event as an entry already stored. The search runs from the newest end.
         */
        int indexOfEvent(PhoneApplication.CallEventPtr event) {
            for (int index = events.size() - 1; index >= 0; --index) {
                if (((PhoneApplication.CallEventPtr) events.get(index)).ptr == event.ptr)
                    return index;
            }
            return -1;
        }
        SlotState() {
            encState = 0;
        }
        /**
         * Applies the result only when it is for this slot's contact, and reports whether it did,
         * so the caller knows whether to update that slot's screen.
         */
        boolean applyOtrResult(PhoneApplication.OTRResultInfo result) {
            if (contactId != result.id)
                return false;
            encState = result.encState;
            return true;
        }
    }
    /**
     * One incoming SMP question. state is 0 when the question arrives and 2 once a result is in;
     * notificationId is assigned once and reused when the same pair asks again.
     */
    static final class SmpState{
        int contactId;
        int sessionId;
        int state;
        String question;
        PhoneApplication.MessageContactAddress address;
        boolean answerFlag;
        int notificationId;
    }
    /**
     * Per walkie-talkie peer. The Notification.Builder is kept so postAlert and refreshAlertIcons
     * can repost with a new time or icon without rebuilding. pendingCount counts events with bit
     * 0x40 and secureCount events with bit 0x8000.
     */
    static final class AlertState{
        int contactId;
        String title;
        String address;
        int targetType;
        long whenTime;
        int notificationId;
        int pendingCount;
        int secureCount;
        Notification.Builder builder;

        AlertState(int num) {
            contactId = num;
        }
        /**
         * Requires builder to have been built by buildWalkieNotification. setShowWhen exists only
         * from API 17, where a whenTime of 0 hides the time.
         */
        void updateNotificationTime() {
            builder.setWhen(whenTime);
            if (Build.VERSION.SDK_INT >= 17)
                builder.setShowWhen(whenTime != 0);
        }
        void countSlotEvents(SlotState slot) {
            // Recounts from scratch over the slot's events, so earlier increments and decrements
            // are discarded.
            pendingCount = secureCount = 0;
            for (PhoneApplication.CallEventPtr entry : (ArrayList<PhoneApplication.CallEventPtr>) slot.events) {
                int flags = entry.getFlags();
                if ((flags & 0x40) != 0)
                    ++pendingCount;
                if ((flags & 0x8000) != 0)
                    ++secureCount;
            }
        }
        void postNotification(NotificationManager nm) {
            // Posting again with the same notificationId replaces the notification already shown
            // instead of adding another.
            nm.notify(notificationId, builder.getNotification());
        }
        /**
         * Reverses, for one event, what countSlotEvents counted for it, using the same two bits.
         */
        void decrementCounts(PhoneApplication.CallEventPtr event) {
            int flags = event.getFlags();
            if ((flags & 0x40) != 0)
                --pendingCount;
            if ((flags & 0x8000) != 0)
                --secureCount;
        }
        void updateTitle(PhoneApplication.MessageContactInfo info) {
            PhoneApplication.CallEventInfo event = info.event.getCallInfo();
            title = event.address.formatName();
            address = event.address.formatAddress();

            // When the formatted name adds nothing over the address and the address has a
            // non-empty user part, the user part becomes the title.
            if (title.equals(address) && !event.address.user.isEmpty())
                title = event.address.user;

        }
    }

    static final class VerifyState {
        int state;
        int contactId;
        int sessionId;
        String fingerprint;
        boolean confirmed;
        PhoneApplication.MessageContactAddress address;
        int notificationId;
    }

    /**
     * The slot array is fixed at two entries; the notification manager is not fetched here but on
     * first use.
     */
    MessagingManager(PhoneApplication application) {
        app = application;
        slots = new SlotState[2];
        for(int i = 0; i<slots.length; i++){
            slots[i] = new SlotState();
        }
        contacts = new ArrayList();
        alerts = new ArrayList();
        smpRequests = new ArrayList();
    }

    static {
        // Runs once when the class loads, before any of the native members above can be called.
        nativeClassInit();
    }

    /**
     * Returns {removed position, contact id of the alert that now fills that position or, if the
     * removed one was last, the new last alert}, with 0 when no alerts remain; null when the
     * contact has no alert. Example: [A,B,C] removing C gives {2, B}.
     */
    int[] removeAlert(int contactId)
    {
        for (int i = 0; i < alerts.size(); ++i) {
            AlertState alert = (AlertState) alerts.get(i);
            if (alert.contactId == contactId) {
                int nextContactId;

                notificationManager.cancel(alert.notificationId);
                alerts.remove(i);
                if (alerts.isEmpty())
                    nextContactId = 0;
                else {
                    int index = alerts.size() - 1;
                    if (i < alerts.size()) index = i;
                    nextContactId = ((AlertState) alerts.get(index)).contactId;
                }

                return new int[] {i, nextContactId};
            }
        }
        return null;
    }


    VerifyState getVerification() {
        return verification;
    }


    String getSlotName(int slotIdx) {
        return slots[slotIdx].displayName;
    }

    int getSlotEncState(int slotIdx) {
        return slots[slotIdx].encState;
    }

    private Intent createWalkieIntent(int walkieSlotIndex) {
        // Callers pass an alert's contact id as the "id" extra. NEW_TASK is required because the
        // timer starts this intent from the application context rather than an activity.
        Intent intent = new Intent(app, WalkieTalkieActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("id", walkieSlotIndex);
        return intent;
    }

    /**
     * Builds and posts a new notification for the alert. The content intent opens the
     * walkie-talkie screen, and the delete intent, fired when the user dismisses the notification,
     * opens it with action "remove". Returns the content intent for the caller to start.
     */
    private Intent buildWalkieNotification(Context context, AlertState alert) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) app.getSystemService("notification");

        Contacts.GetUserPicOptions options = new Contacts.GetUserPicOptions();
        options.circular = true;
        options.size = 64;
        Drawable picture = app.contacts.getPicture(alert.targetType, false, options);
        Intent dismissIntent = createWalkieIntent(alert.contactId);

        Intent notificationIntent = createWalkieIntent(alert.contactId);
        notificationIntent.setAction("remove");

        Resources res = app.getResources();
        alert.builder = PhoneService.instance.createBuilder(PhoneService.instance.walkieTalkieChannel)
                .setContentTitle(alert.title)
                .setTicker(alert.title)
                .setContentText(res.getString(R.string.actionSwipeSendAudioMessage))
                .setSmallIcon(R.drawable.walkie_talkie)
                .setLargeIcon(TextCircleRenderer.drawableToBitmap(picture))
                .setOngoing(false)
                .setContentIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), dismissIntent, PhoneService.immutableFlag))
                .setDeleteIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), notificationIntent, PhoneService.immutableFlag));
        // setColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
            alert.builder.setColor(app.getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(context, R.attr.colorButtonWalkieTalkieMessage)));

        // The id is assigned only once per alert, so rebuilding replaces the existing notification
        // rather than stacking a second one.
        if ( alert.notificationId == 0)
            alert.notificationId = PhoneService.nextNotifyId();
        alert.updateNotificationTime();
        alert.postNotification(notificationManager);
        return dismissIntent;
    }

    /**
     * With notify the notification is built fresh; without it the existing builder is reposted, so
     * the alert must already have one. Returns false without starting anything when the screen is
     * already in the foreground. With setActive the screen opens locked and the 45 s relaunch
     * timer starts.
     */
    private boolean showWalkieTalkie(Context context, AlertState alert, boolean notify, boolean setActive) {
        Intent mWalkieIntent;
        if (notify) {
            mWalkieIntent = buildWalkieNotification(context, alert);
        } else {
            mWalkieIntent = createWalkieIntent(alert.contactId);
        }
        if (!notify)
            postAlert(alert);
        WalkieTalkieActivity mWalkie = WalkieTalkieActivity.getInstance();
        if (mWalkie != null) {
            if (notify) {
                mWalkie.onAlertAdded();
            }
            if (mWalkie.isInForeground()) {
                return false;
            }
        }
        if (setActive) {
            mWalkieIntent.putExtra("locked", true);
            startWalkieTimer(alert.contactId);
        }
        context.startActivity(mWalkieIntent);
        return true;
    }

    /**
     * The final native argument is true only for slot 1. Nothing is sent when prepareSlot cannot
     * resolve the contact.
     */
    boolean sendVoiceEvent(int encState, int byteSize, int encState2, int slotIndex) {
        SlotState slot = slots[slotIndex];
        if (!prepareSlot(slot))
            return false;
        return f5e16(slot.contactId, encState, byteSize, encState2, slotIndex == 1);
    }

    boolean markEventRead(AlertState alert, long eventPtr) {
        // 64 is the same bit as the 0x40 tested below. The method returns true and lowers the
        // alert's pendingCount only when that bit was set.
        int flags = HistoryManager.ff9f0(eventPtr, 64, false);
        if ((flags & 0x40) == 0)
            return false;
        if ( alert != null)
            alert.pendingCount--;
        return true;
    }

    /**
     * For 45 s, ticking every second, this holds the wake lock and relaunches the locked
     * walkie-talkie screen whenever no instance exists. When it finishes, the lock is released. A
     * running timer is cancelled first.
     */
    private void startWalkieTimer(int openSlotId) {
        if (walkieTimer != null)
            walkieTimer.cancel();
        walkieTimer = new CountDownTimer(45000, 1000)
        {
            @Override
            public void onFinish() {
                // The field is cleared so that a later stopWalkieTimer does not cancel a timer
                // that has already finished.
                MessagingManager.this.app.releaseWakeLock();
                walkieTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Acquired on every tick, not once; onFinish or stopWalkieTimer releases it.
                MessagingManager.this.app.acquireWakeLock();
                if (WalkieTalkieActivity.getInstance() == null) {
                    Log.v("MessagingManager", "startActivity!");
                    Intent intent = MessagingManager.this.createWalkieIntent(openSlotId);
                    intent.putExtra("locked", true);
                    MessagingManager.this.app.startActivity(intent);
                }
            }
        };
        walkieTimer.start();
    }

    static void startMessagesActivity(Context context) {
        Intent mIntent = new Intent(context, MessagesActivity.class);
        context.startActivity(mIntent);
    }

    int getSlotId(int slotIndex) {
        return slots[slotIndex].contactId;
    }

    void showVerificationNotification( VerifyState verifyState) {
        // The id is assigned lazily and reset to 0 by cancelVerificationNotification, so each new
        // showing after a cancel gets a fresh id. The notification is ongoing, with when 0.
        if (verifyState.notificationId == 0)
            verifyState.notificationId = PhoneService.nextNotifyId();
        Resources res = app.getResources();
        NotificationManager notifyManager = (NotificationManager) app.getSystemService("notification");
        Intent intent = OTRVerifyActivity.createIntent(app);
        PhoneService.ChannelSpec channel = PhoneService.instance.smpChannel;
        Notification.Builder builder = PhoneService.instance.createBuilder(channel)
                .setContentTitle(res.getString(R.string.smpVerificationTitle))
                .setContentText(verifyState.address.address.formatAddress())
                .setOngoing(true)
                .setWhen(0)
                .setContentIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), intent, PhoneService.immutableFlag));

        PhoneService.instance.applySmallIcon(builder, PhoneApplication.statusIcon);
        Notification notification = PhoneService.finishNotification(res, builder, channel.importance);
        notifyManager.notify(verifyState.notificationId, notification);
    }

    void enableMessaging() {
        // ready becomes true even when e5a50 then returns false; only the list refresh depends on
        // the native result.
        ready = true;
        if (!e5a50())
            return;
        CorrespondenceFragment mCorrespondence = CorrespondenceFragment.getInstance();
        if (mCorrespondence != null) {
            mCorrespondence.refreshList();
        }
    }

    AlertState getAlert(int alertIndex) {
        return (AlertState) alerts.get(alertIndex);
    }

    int getAlertCount() {
        return alerts.size();
    }

    void cancelVerificationNotification(VerifyState verifyState) {
        if (verifyState.notificationId != 0) {
            NotificationManager notifyManager = (NotificationManager) app.getSystemService("notification");
            notifyManager.cancel(verifyState.notificationId);
            verifyState.notificationId = 0;
        }
    }

    int getMissedTotal() {
        return missedCount;
    }

    boolean startVerification(int contactId, int sessionId)
    {
        VerifyState prevState = verification;
        // Refuses while an earlier verification is between its start and its result (state neither
        // -1 nor 2).
        if ((prevState != null) && (prevState.state != -1) && (prevState.state != 2))
            return false;

        PhoneApplication.MessageContactAddress address = e77a1(contactId);
        if (address == null)
            return false;
        String fingerprint = f456f(contactId, sessionId);
        if (fingerprint == null)
            return false;
        // The new state replaces any finished one and stays at -1 until a later step changes it;
        // both the address and the fingerprint must be available from native first.
        prevState = new VerifyState();
        verification = prevState;
        prevState.state = -1;
        prevState.contactId = contactId;
        prevState.sessionId = sessionId;
        prevState.address = address;
        prevState.fingerprint = fingerprint;

        return true;
    }

    boolean sendTextMessage(String message, int sendMode, int spawn, int slotIndex) {
        SlotState slot = slots[slotIndex];
        // Captured before prepareSlot, which may assign slot.contactId. A 0 here means the
        // conversation had no contact yet, so the row is inserted as new.
        int contactId = slot.contactId;
        if(!prepareSlot(slot))
            return false;
        PhoneApplication.AccountInfo accountInfo = new PhoneApplication.AccountInfo(app.accountManager.getDefaultAccountId());
        // The last argument marks a walkie-talkie send. accountInfo may be updated by the native
        // call, which is why refreshAccountState runs after it.
        PhoneApplication.MessageContactInfo contact = eb8d1(slot.contactId, message, sendMode, spawn, accountInfo, slotIndex == 1);
        if (contact == null)
            return false;


        boolean isDuplicate = false;
        // Walkie-talkie sends never touch the contact list; instead they drop slot 1 events the
        // native side reports by their data strings.
        if (slotIndex == 1)
            isDuplicate = removeSeenEvents(contact.id);
        else {
            if ((!contact.newContact) && (contactId != 0)) {
                int contactIndex = indexOfContact(slot.contactId);
                if (contactIndex >= 0) {
                    ContactItem item = (ContactItem) contacts.get(contactIndex);
                    item.updateFrom(contact);
                    moveContactToTop(contactIndex, item);
                } else {
                    ContactItem item = new ContactItem(contact);
                    contacts.add(0, item);
                    listChanged = true;
                }
            } else {
                ContactItem item = new ContactItem(contact);
                contacts.add(0, item);
                listChanged = true;
            }
        }
        // Extra events come in reverse order, then the sent message itself goes last. Example: 10
        // events plus 2 extras give positions 10 and 11 for data[1] and data[0], 12 for the
        // message, and unreadCount rises by 3.
        if (contact.data != null) {
            for(int j = contact.data.length - 1; j >= 0; j--) {
                slot.events.add(contact.data[j]);
            }
            slot.unreadCount += contact.data.length;
        }
        slot.events.add(contact.event);
        slot.unreadCount++;

        // The position of the sent message, which the screens use to show it.
        int index = slot.events.size() - 1;


        if (slotIndex == 1) {
            AlertState alert = findAlert(contact.id);
            if (alert != null) {
                // Moves the alert's shown time to the sent message and reposts its notification.
                alert.whenTime = contact.event.getMessageInfo().time;
                postAlert(alert);
            }
            WalkieTalkieActivity walkieTalkieActivity = WalkieTalkieActivity.getInstance();
            if (walkieTalkieActivity != null) {
                walkieTalkieActivity.onMessageAdded(index, isDuplicate, alert);
            }
        } else {

            CorrespondenceFragment correspondenceFragment = CorrespondenceFragment.getInstance();
            if (correspondenceFragment != null) {
                correspondenceFragment.refreshList();
            }
            MessagesActivity messagesActivity = MessagesActivity.getInstance();
            if (messagesActivity != null) {
                messagesActivity.onMessageSent(index);
            }
        }
        refreshAccountState(accountInfo);
        return true;
    }

    void onMessagesUpdated(int contactId, int slotIndex) {
        // Only slot 0 is compared, so a refresh happens only when the messages screen has this
        // contact open.
        SlotState slot = slots[0];
        if (slot.contactId != contactId)
            return;
        MessagesActivity mActivity = MessagesActivity.getInstance();
        if (mActivity != null)
            mActivity.refresh();
    }


    boolean setSlotFlag(boolean flag) {
        SlotState slot = slots[0];
        if (!prepareSlot(slot))
            return false;
        // Nothing is changed when prepareSlot fails.
        return d62f0(slot.contactId, flag);
    }

    int openContactAt(int contactIndex) {
        // Slot 0 is emptied before the bounds check, so an out-of-range index leaves it empty and
        // returns 0. target is nulled so prepareSlot later resolves by contact id alone.
        clearSlot(0);
        if (contactIndex < contacts.size()) {
            SlotState slot = slots[0];
            slot.target = null;
            return loadContactHistory((ContactItem) contacts.get(contactIndex));
        }

        return 0;
    }

    /**
     * Replaces the event at position with a refreshed copy from e6a21 appended at the end, so the
     * event's position changes. Returns 0 when there is no account, no list row or alert, or no
     * native result; returns 5 on success.
     */
    int updateSlotEvent(int position, int slotNum) {
        PhoneApplication.AccountInfo accountInfo = new PhoneApplication.AccountInfo(app.accountManager.getDefaultAccountId());
        if (accountInfo.id < 0)
            return 0;

        SlotState slot = slots[slotNum];
        AlertState selectedAlerts = null;
        ContactItem contact = null;
        int itemIndex = -1;
        int contactId = slot.contactId;
        if (slotNum == 1) {
            selectedAlerts = findAlert(contactId);
            if (selectedAlerts == null)
                return 0;
        } else {
            itemIndex = indexOfContact(contactId);
            if (itemIndex == -1)
                return 0;
        }
        PhoneApplication.CallEventPtr event = (PhoneApplication.CallEventPtr) slot.events.get(position);
        PhoneApplication.MessageContactInfo contactInfo = e6a21(slot.contactId, event.ptr, accountInfo);
        if (contactInfo == null)
            return 0;
        if (slotNum == 1) {
            // For slot 1 only the old event's bits are taken off the alert counts; the refreshed
            // event is not counted.
            selectedAlerts.updateTitle(contactInfo);
            selectedAlerts.decrementCounts(event);
        } else {
            contact = (ContactItem) contacts.get(itemIndex);
            contact.updateFrom(contactInfo);
        }
        // The old native event is released only after e6a21 has used its pointer.
        event.release();
        slot.events.remove(position);
        slot.events.add(contactInfo.event);
        // Slot 0 rows move to the top; a row already at index 0 stays where it is.
        if ((slotNum != 1) && (itemIndex > 0)) {
            contacts.remove(itemIndex);
            contacts.add(0, contact);
        }
        refreshAccountState(accountInfo);
        return 5;
    }

    ArrayList getSlotEvents(int slot) {
        // The live list is returned, not a copy.
        return slots[slot].events;
    }

    ContactItem getContact(int contactIndex) {
        return (ContactItem) contacts.get(contactIndex);
    }

    ArrayList getContacts() {
        return contacts;
    }

    PhoneApplication.OTRInstance [] getOtrInstances(int slotNum) {
        SlotState slot = slots[slotNum];
        // Returns null when no contact is open in the slot, without calling native.
        if (slot.contactId == 0)
            return null;
        return d4974(slot.contactId, false);
    }

    /**
     * Rebuilds the list and the missed total. Each native event is released after ContactItem has
     * cloned it.
     */
    void reloadContacts() {
        contacts = new ArrayList();
        missedCount = 0;
        PhoneApplication.MessageContactInfo[] msgInfo = e2c53();
        if (msgInfo != null) {
            for (PhoneApplication.MessageContactInfo item : msgInfo) {
                if (item == null) {
                    Log.e("MessagingManager", "Found null element");
                } else {
                    ContactItem contact = new ContactItem(item);
                    contacts.add(contact);
                    missedCount += contact.missedCount;
                    item.event.release();
                }
            }
            // Runs only when native returned an array; a null result leaves an empty list and a
            // zero total without notifying anyone.
            notifyCountsChanged();
        }
    }

    void handleIncomingEvent(int transId, int accountId, PhoneApplication.SIPContactInfo sipContactInfo, long dataPtr, int dataSize, String contentType, String userAgent) {
        // Slot 0's contact id is passed so the native side knows which conversation is open.
        Object result = ea296(transId, accountId, sipContactInfo, dataPtr, dataSize, contentType, userAgent, slots[0].contactId);
        if (result == null) {
            return;
        }
        if (result instanceof PhoneApplication.OTRResultInfo) {
            onOtrResult((PhoneApplication.OTRResultInfo) result);
            return;
        }
        if (result instanceof PhoneApplication.IsComposingInfo) {
            onComposingChanged((PhoneApplication.IsComposingInfo) result);
            return;
        }
        PhoneApplication.MessageContactInfo info = (PhoneApplication.MessageContactInfo) result;
        int what = info.event.getKind();
        // Snapshot taken before the counts change, used to decide whether to play a sound.
        int mMissedCount = missedCount;
        PhoneApplication.CallEventPtr event = info.event;
        long eventPtr = event.ptr;

        // Bit 0x20 marks a walkie-talkie event and selects slot 1; otherwise slot 0 is used.
        boolean walkieTalkie = (event.getFlags() & 0x20) != 0;
        SlotState slot = slots[walkieTalkie ? 1 : 0];
        boolean isCurrent = slot.contactId == info.id;
        int removedIndex = -1;
        int addedIndex;
        int movedIndex;
        boolean removedSeen;
        AlertState alert = null;
        if (walkieTalkie) {
            if (!info.newContact) {
                alert = findAlert(info.id);
            }
            // Marks the event with bit 64 (0x40) before the alert is counted below.
            HistoryManager.ff9f0(info.event.ptr, 64, true);
            long time = info.event.getMessageInfo().time;
            // A new peer gets a new alert and its event is released without entering the slot.
            // isCurrent is forced false so the notification path below builds the notification for
            // it.
            if (alert == null) {
                alert = new AlertState(info.id);
                alert.targetType = info.event.getContactId();
                alert.updateTitle(info);
                alert.whenTime = time;
                alerts.add(alert);
                info.event.release();
                isCurrent = false;
                addedIndex = -1;
            } else {
                alert.updateTitle(info);
                alert.whenTime = time;
                if (isCurrent) {
                    slot.events.add(info.event);
                    slot.unreadCount++;
                    addedIndex = slot.events.size() - 1;
                } else {
                    info.event.release();
                    addedIndex = -1;
                }
            }
            // Counted for every walkie-talkie event, whether or not it entered the slot.
            alert.pendingCount++;
            // Uses slot 1's current contact, which may be a different peer from the sender.
            removedSeen = removeSeenEvents(slot.contactId);
            movedIndex = -1;
        } else {
            int contactIndex = -1;
            if (!info.newContact) {
                contactIndex = indexOfContact(info.id);
            }
            addedIndex = -1;
            movedIndex = -1;
            if (contactIndex == -1) {
                ContactItem item = new ContactItem(info);
                contacts.add(0, item);
                missedCount += info.missedCount;
                info.event.release();
            } else {
                ContactItem item = (ContactItem) contacts.get(contactIndex);
                // Swaps the row's old missed count for the new one. Example: total 5, row had 2,
                // event reports 3, giving 6.
                missedCount = missedCount - item.missedCount + info.missedCount;
                item.updateFrom(info);
                if ( contactIndex != 0) {
                    contacts.remove(contactIndex);
                    contacts.add(0, item);
                }
                if (isCurrent) {
                    // false keeps the screen from being told of the removal here, because
                    // onMessagesChanged below reports the removal, the addition and the move
                    // together.
                    removedIndex = deleteLatestEvent(false);
                    addedIndex = slot.events.size();
                    // the typing indicator was the last entry: the new message takes its place
                    if (removedIndex == addedIndex) {
                        movedIndex = addedIndex;
                        addedIndex = -1;
                        removedIndex = -1;
                    }
                    slot.events.add(info.event);
                    slot.unreadCount++;
                } else {
                    info.event.release();
                }
            }
            removedSeen = false;
        }
        // Updated whenever the event's contact is open in its slot, even when the event itself was
        // released.
        if (slot.contactId == info.id)
            slot.encState = info.encState;
        if (!walkieTalkie) {
            CorrespondenceFragment mCorrespondence = CorrespondenceFragment.getInstance();
            if (mCorrespondence != null)
                mCorrespondence.refreshList();
        }
        if (isCurrent) {
            if (!walkieTalkie) {
                MessagesActivity mActivity = MessagesActivity.getInstance();
                if (mActivity != null) {
                    mActivity.setEncState(slot.encState);
                    mActivity.onMessagesChanged(removedIndex, addedIndex, movedIndex);
                }
            } else {
                WalkieTalkieActivity mWalkie = WalkieTalkieActivity.getInstance();
                if (mWalkie != null) {
                    showWalkieTalkie(mWalkie, alert, false, true);
                    mWalkie.setEncState(slot.encState, alert);
                    mWalkie.onMessageAdded(addedIndex, removedSeen, alert);
                    // Auto-play happens only for kind 2 events while the screen is in the
                    // foreground and neither recording nor playing.
                    if (mWalkie.isInForeground() && what == 2 && !mWalkie.isRecording() && !mWalkie.isPlaying()) {
                        mWalkie.playMessage(eventPtr);
                    }
                }
                postAlert(alert);
            }
        } else if (walkieTalkie) {
            showWalkieTalkie(app, alert, true, true);
        }
        if (!walkieTalkie) {
            notifyCountsChanged();

            // Only below API 26; from there sound is left to the notification channel.
            if (Build.VERSION.SDK_INT < 26) {
                playNotificationSound(mMissedCount);
            }
        }
    }

    private void playNotificationSound(int previousMissedCount) {
        PowerManager powMan = app.getPowerManager();
        // && binds tighter than ||, so the sound plays when a PowerManager reports the screen off,
        // or when the missed total changed during this event.
        if (powMan != null && !powMan.isScreenOn() || previousMissedCount != missedCount) {
            Uri alert2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(app, alert2);
            if (r != null)
                r.play();
        }
    }

    boolean deleteContact(int index) {
        ContactItem contactItem = (ContactItem)contacts.get(index);
        // The native call must succeed before anything is removed locally.
        if(!ece56(contactItem.contactId,false))
            return false;
        contacts.remove(index);
        if(contactItem.latestEvent != null)
            contactItem.latestEvent.release();
        missedCount -= contactItem.missedCount;
        // When the deleted contact is open, the messages screen is closed and slot 0 reset so it
        // no longer holds that contact.
        if(slots[0].contactId == contactItem.contactId) {
            Activity activity = MessagesActivity.getInstance();
            if(activity != null)
                activity.finish();
            resetSlot(0);
        }

        notifyCountsChanged();
        return true;
    }

    /**
     * Slot 0 only. Returns 0 when the open contact has no row. Otherwise it returns 2, or 6 when
     * the newest event was removed, with bit 4 added whenever the list row was removed or
     * refreshed.
     */
    int removeEvent(Context context, int position) {
        SlotState slot = slots[0];
        int insertIndex = 0;
        int contactIndex = indexOfContact(slot.contactId);
        if (contactIndex == -1)
            return 0;
        ContactItem item = (ContactItem) contacts.get(contactIndex);
        PhoneApplication.CallEventPtr event = (PhoneApplication.CallEventPtr) slot.events.get(position);
        // Type 7 events carry file data; the data is saved now and offered for deletion only after
        // the native calls and the release.
        PhoneApplication.CallEventInfo info = HistoryManager.a4b32(event.ptr);
        String data;
        if (info.type == 7)
            data = info.data;
        else
            data = null;
        int result;
        if (position == slot.events.size() - 1)
            result = 6;
        else
            result = 2;
        slot.events.remove(position);
        slot.unreadCount--;
        // The native call needs the pointer, so it runs before the event is released.
        PhoneApplication.MessageContactInfo contactInfo = bc5f0(slot.contactId, event.ptr);
        event.release();
        if (slot.events.isEmpty()) {
            // The last event is gone, so the contact leaves the list with its missed count.
            contacts.remove(contactIndex);
            missedCount -= item.missedCount;
            if (item.latestEvent != null)
                item.latestEvent.release();
            result |= 4;
        } else if (contactInfo != null) {
            long oldTime = item.getEventTime();
            item.updateFrom(contactInfo);
            long newTime = item.getEventTime();
            if (newTime != oldTime) {
                // keep the list ordered by the time of the latest event
                contacts.remove(contactIndex);
                // Example: remaining times [300, 200, 100] and a new time of 150 put the row at
                // index 2.
                while (insertIndex < contacts.size() && ((ContactItem) contacts.get(insertIndex)).getEventTime() > newTime)
                    insertIndex++;
                contacts.add(insertIndex, item);
            }
            result |= 4;
        }
        // The row keeps its own clone, so the native result's event is released here.
        if (contactInfo != null && contactInfo.event != null)
            contactInfo.event.release();
        if (data != null)
            HistoryFragment.confirmDeleteFile(context, app, data);
        return result;
    }

    /**
     * Removes the first request matching both ids and cancels its notification; returns false when
     * none matches.
     */
    boolean removeSmpRequest(int contactId, int slotid) {
        for (int i = 0; i < smpRequests.size(); ++i) {
            SmpState mState = (SmpState) smpRequests.get(i);
            if (mState.contactId == contactId && mState.sessionId == slotid) {
                smpRequests.remove(i);
                NotificationManager mNotification = (NotificationManager) app.getSystemService("notification");
                mNotification.cancel(mState.notificationId);
                return true;
            }
        }
        return false;
    }

    SmpState findSmpRequest(int contactId, int sessionId) {
        for (SmpState state : (ArrayList<SmpState>) smpRequests) {
            if (state.contactId == contactId && state.sessionId == sessionId)
                return state;
        }
        return null;
    }


    /**
     * Resolves a peer into a walkie-talkie alert, reusing the alert when one exists for the
     * resolved contact id, and opens it in slot 1. A new alert has no builder yet, so the caller
     * must build its notification.
     */
    private AlertState openAlertFor(Activity activity, int slot, String title, String overridePeer) {
        if(!ready) {
            return null;
        }
        int accountId = this.app.accountManager.getDefaultAccountId();
        if(accountId < 0) {
            this.app.showNoAccountError(activity, 1);
            return null;
        } else {
            PhoneApplication.CallTarget callTarget;
            // A non-zero slot is passed to the target as a peer id; otherwise the target is built
            // from the address string alone.
            if(slot != 0) {
                callTarget = new PhoneApplication.CallTarget(slot, overridePeer, accountId);
            } else {
                callTarget = new PhoneApplication.CallTarget(overridePeer, accountId);
            }

            if(slot == 0 && (title == null || title.isEmpty())) {
                title = overridePeer;
            }

            // results[0] is the resolved contact id, with 0 meaning failure, and results[1] is the
            // code handed to reportAllocError.
            int[] results = fe9a1(callTarget, 0, accountId);
            if(results[0] == 0) {
                this.app.reportAllocError(activity, results[1], 1);
                return null;
            } else {
                checkTargetAccount(callTarget);
                AlertState alert = this.findAlert(results[0]);
                if(alert == null) {
                    alert = new AlertState(results[0]);
                    alert.title = title;
                    if (overridePeer != null && !overridePeer.isEmpty()) {
                        alert.address = overridePeer;
                    } else {
                        alert.address = PhoneApplication.bcdaa(callTarget).formatAddress();
                    }
                    alert.targetType = slot;
                    alerts.add(alert);
                }

                this.switchWalkieAlert(alert);
                return alert;
            }
        }
    }

    void startWalkieTalkie(Activity activity, int targetType, String peerName, String peerAddr) {
        int alertCount = alerts.size();
        AlertState alert = openAlertFor(activity, targetType, peerName, peerAddr);
        if(alert == null) {
            return;
        }
        // The size comparison tells whether openAlertFor added a new alert. Only then is a new
        // notification built; an existing alert's builder is reposted instead.
        showWalkieTalkie(activity, alert, alertCount != alerts.size(), false);
    }

    /**
     * Publishes the missed total to the service and the main screen's badge, each only if its
     * instance exists.
     */
    private void notifyCountsChanged() {
        PhoneService service = PhoneService.instance;
        if(service != null) {
            service.setUnreadCount(missedCount);
        }

        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity != null) {
            mainActivity.setMessageBadge(missedCount);
        }

    }

    void onComposingChanged(PhoneApplication.IsComposingInfo isComposingInfo) {
        // Typing notices matter only for the conversation open in slot 0. The indicator is added
        // once at most, and removal is reported to the screen.
        if(isComposingInfo.id == slots[0].contactId) {
            if(isComposingInfo.isTyping) {
                if(findPendingMessageIndex() == -1) {
                    appendLatestEvent();
                }
            } else {
                deleteLatestEvent(true);
            }
        }
    }

    void ignoreNotice(String noticeMessage) {
    }

    void onContactInfoUpdated(int version, int channel) {
        // The result is either contact info or an OTR result. Contact info may match slot 0, slot
        // 1, or both.
        Object result = f8758(version, channel);
        if(result == null) {
            return;
        }

        SlotState slot;
        PhoneApplication.MessageContactInfo contactInfo;
        int eventIndex;
        if(result instanceof PhoneApplication.MessageContactInfo) {
            contactInfo = (PhoneApplication.MessageContactInfo)result;
            if(contactInfo.id == this.slots[0].contactId) {
                slot = this.slots[0];
                slot.encState = contactInfo.encState;
                MessagesActivity messagesActivity = MessagesActivity.getInstance();
                if(messagesActivity != null) {
                    eventIndex = slot.indexOfEvent(contactInfo.event);
                    // The screen is told about a specific event only when it is already in the
                    // slot and carries bit 0x8000; the encryption state is pushed in any case.
                    if(eventIndex != -1 && (contactInfo.event.getFlags() & 0x8000) != 0) {
                        messagesActivity.onMessageUpdated(eventIndex);
                    }

                    messagesActivity.setEncState(contactInfo.encState);
                }
            }

            if(contactInfo.id == this.slots[1].contactId) {
                slot = this.slots[1];
                slot.encState = contactInfo.encState;
                AlertState alert = this.findAlert(contactInfo.id);
                WalkieTalkieActivity walkieTalkie = WalkieTalkieActivity.getInstance();
                if(walkieTalkie != null) {
                    eventIndex = slot.indexOfEvent(contactInfo.event);
                    if(eventIndex != -1 && (contactInfo.event.getFlags() & 0x8000) != 0) {
                        // Bumps the count only after a secure flag is seen on an event already in
                        // the slot.
                        if (alert != null)
                            ++alert.secureCount;
                        walkieTalkie.onMessageUpdated(eventIndex, alert);
                    }

                    walkieTalkie.setEncState(contactInfo.encState, alert);
                }
            }

            // Only its pointer was compared with stored events, so this event is released without
            // being stored.
            contactInfo.event.release();
        }

        if(result instanceof PhoneApplication.OTRResultInfo) {
            onOtrResult((PhoneApplication.OTRResultInfo)result);
        }

    }


    /**
     * event 1 adds an OTR instance and 3 removes one; any other value is a change. A change to
     * status 0 or 3 also ends any SMP request and verification for that contact and session,
     * closing their screens.
     */
    void processOTRStatus(int event, int contactId, PhoneApplication.OTRInstance instance) {
        OTRStatusActivity otrStatusActivity;
        OTRQuestionActivity otrQuestionActivity;
        OTRVerifyActivity verifyActivity;
        if(event == 1) {
            otrStatusActivity = OTRStatusActivity.getInstance();
            if(otrStatusActivity != null && otrStatusActivity.getContactId() == contactId) {
                otrStatusActivity.onInstanceAdded(instance);
            }
            return;
        }
        else if(event == 3) {
            otrStatusActivity = OTRStatusActivity.getInstance();
            if(otrStatusActivity != null && otrStatusActivity.getContactId() == contactId) {
                otrStatusActivity.onInstanceRemoved(instance.value);
            }
            return;
        }
        else {
            otrStatusActivity = OTRStatusActivity.getInstance();
            if(otrStatusActivity != null && otrStatusActivity.getContactId() == contactId) {
                otrStatusActivity.onInstanceChanged(instance);
            }

            if(instance.status == 0 || instance.status == 3) {
                if(removeSmpRequest(contactId, instance.value)) {
                    otrQuestionActivity = OTRQuestionActivity.getInstance();
                    if(otrQuestionActivity != null && otrQuestionActivity.getContactId() == contactId && otrQuestionActivity.getSessionId() == instance.value) {
                        otrQuestionActivity.finish();
                    }
                }

                if(verification != null && verification.contactId == contactId && verification.sessionId == instance.value) {
                    cancelVerificationNotification(verification);
                    verification = null;
                    verifyActivity = OTRVerifyActivity.getInstance();
                    if(verifyActivity != null) {
                        verifyActivity.finish();
                    }
                }
            }
        }
    }

    void onOtrResult(PhoneApplication.OTRResultInfo result) {
        // Updates the list row, then each slot whose contact matches; a result may match the row
        // and both slots.
        int index = indexOfContact(result.id);
        if(index != -1) {
            ContactItem contact = this.getContact(index);
            contact.encState = result.encState;
            CorrespondenceFragment fragment = CorrespondenceFragment.getInstance();
            if(fragment != null) {
                fragment.updatePresence(index);
            }
        }

        if(this.slots[0].applyOtrResult(result)) {
            MessagesActivity mActivity = MessagesActivity.getInstance();
            if(mActivity != null) {
                mActivity.setEncState(result.encState);
            }
        }

        if(this.slots[1].applyOtrResult(result)) {
            WalkieTalkieActivity walkieActivity = WalkieTalkieActivity.getInstance();
            if(walkieActivity != null) {
                walkieActivity.setEncState(result.encState, this.findAlert(result.id));
            }
        }
    }

    void resetSlot(int slot) {
        SlotState slotState = slots[slot];
        // The native call receives the old contact id before it is zeroed. clearSlot then releases
        // the slot's events.
        dc32c(slotState.contactId);
        slotState.contactId = 0;
        clearSlot(slot);
        slotState.active = false;
        slotState.encState = 0;
        slotState.unreadCount = 0;
    }

    /**
     * Resolves a peer for the messages screen and stores it in slot 0. The slot is emptied first;
     * history is loaded only when the contact is already in the list.
     */
    boolean openCallTarget(Activity activity, int slot, String molecule, String overridePeer) {
        if(!ready) {
            return false;
        }
        int accountId = this.app.accountManager.getDefaultAccountId();
        if(accountId < 0) {
            this.app.showNoAccountError(activity, 1);
            return false;
        }

        SlotState slotState = this.slots[0];
        PhoneApplication.CallTarget callTarget;
        if(slot != 0) {
            callTarget = new PhoneApplication.CallTarget(slot, overridePeer, accountId);
        } else {
            callTarget = new PhoneApplication.CallTarget(overridePeer, accountId);
        }
        // For an address-only target an empty title falls back to the address.
        if(slot == 0 && (molecule == null || molecule.isEmpty())) {
            molecule = overridePeer;
        }

        int[] results = fe9a1(callTarget, 0, accountId);
        if(results[0] == 0) {
            this.app.reportAllocError(activity, results[1], 1);
        } else {
            this.checkTargetAccount(callTarget);
            ContactItem alertState = this.findContact(results[0]);
            // Old events are released before loading. A contact not yet in the list gets an empty
            // slot that still records the resolved id.
            this.clearSlot(0);
            if(alertState != null) {
                this.loadContactHistory(alertState);
            }

            slotState.displayName = molecule;
            slotState.target = callTarget;
            // The slot argument is kept as the peer id for appendLatestEvent.
            slotState.peerId = slot;
            slotState.contactId = results[0];
            return true;
        }

        return false;
    }

    boolean openEvent(Activity activity, PhoneApplication.CallEventPtr event) {
        // A zero pointer or a manager that is not yet ready is refused without calling native.
        if (ready && event.ptr != 0L) {
            int accountId = app.accountManager.getDefaultAccountId();
            if (accountId < 0) {
                app.showNoAccountError(activity, 1);
                return false;
            }
            SlotState slotState = slots[0];
            PhoneApplication.CallEventInfo info = event.getCallInfo();
            String displayName = info.address.formatName();
            PhoneApplication.CallTarget callTarget = new PhoneApplication.CallTarget(event, accountId);
            int[] results = fe9a1(callTarget, 0, accountId);
            if (results[0] == 0) {
                app.reportAllocError(activity, results[1], 1);
                return false;
            }
            checkTargetAccount(callTarget);
            ContactItem contact = findContact(results[0]);
            clearSlot(0);
            if (contact != null) {
                loadContactHistory(contact);
            }
            slotState.displayName = displayName;
            slotState.target = callTarget;
            slotState.peerId = info.contactId;
            slotState.contactId = results[0];
            return true;
        }
        return false;
    }

    int startSlotCall(Activity activity,int slot) {
        int accountId = app.accountManager.getDefaultAccountId();
        if (accountId < 0) {
            app.showNoAccountError(activity, 0);
            return 0;
        }
        SlotState slotState = slots[slot];
        if (slotState.contactId == 0) {
            return 0;
        }
        // Marked pending before the native call. The returned id, which may be 0, is handed to
        // onCallStarted and returned unchanged.
        app.setCallPending(true);
        int callId = ee537(slotState.contactId, accountId);
        app.onCallStarted(activity, callId);
        return callId;
    }


    /**
     * Like findAlert, but a found alert is also opened in slot 1.
     */
    AlertState openAlertById(int contactId) {

        AlertState target = null;
        for(int i=0;i<alerts.size();i++){
            AlertState temp = (AlertState)alerts.get(i);
            if(temp.contactId == contactId){
                target = temp;
                break;
            }
        }

        if (target == null) {
            return null;
        }
        switchWalkieAlert(target);
        return target;
    }

    public void processSMPEvent(int state, int contactId, int sessionId, String question, boolean answerFlag) {
        // state 1 is an incoming question. The SmpState for the pair is reused or created, reset
        // to state 0, and notified; the question screen is started only when none is open or it
        // already shows this pair.
        if (state == 1) {
            PhoneApplication.MessageContactAddress address = e77a1(contactId);
            if (address == null) {
                return;
            }

            SmpState smpState = findSmpRequest(contactId, sessionId);
            if (smpState == null) {
                smpState = new SmpState();
                smpState.contactId = contactId;
                smpState.sessionId = sessionId;
                smpState.notificationId = PhoneService.nextNotifyId();
                smpRequests.add(smpState);
            }

            smpState.question = question;
            smpState.state = 0;
            smpState.answerFlag = false;
            smpState.address = address;

            Resources res = app.getResources();
            NotificationManager notifyMan = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = OTRQuestionActivity.createIntent(app, contactId, sessionId);
            PhoneService.ChannelSpec channel = PhoneService.instance.smpChannel;
            Notification.Builder builder = PhoneService.instance.createBuilder(channel)
                    .setContentTitle(res.getString(R.string.smpRequestTitle))
                    .setContentText(address.address.formatAddress())
                    .setOngoing(true)
                    .setWhen(0)
                    .setContentIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), intent, PhoneService.immutableFlag));

            PhoneService.instance.applySmallIcon(builder, PhoneApplication.statusIcon);
            Notification notification = PhoneService.finishNotification(res, builder, channel.importance);
            notifyMan.notify(smpState.notificationId, notification);
            OTRQuestionActivity otrQuestionActivity = OTRQuestionActivity.getInstance();
            if ((otrQuestionActivity == null) || ((otrQuestionActivity.getContactId() == contactId) && (otrQuestionActivity.getSessionId() == sessionId)))
                app.startActivity(intent);
        } else {
            SmpState smpState;
            VerifyState verifyState;
            OTRQuestionActivity questionActivity;
            boolean needIn = false;
            // state 2 moves the local verification from 0 to 1. It is ignored for another pair or
            // any other state, and nothing is started when the verify screen is closed.
            if (state == 2) {
                verifyState = verification;
                if ((verifyState == null) || (verifyState.contactId != contactId) || (verifyState.sessionId != sessionId) || (verifyState.state != 0))
                    return;
                verifyState.state = 1;

                OTRVerifyActivity verifyActivity = OTRVerifyActivity.getInstance();
                if (verifyActivity != null) {
                    verifyActivity.updateState();
                    return;
                }
            } else if (state == 3) {
                // state 3 is a result. It records the answer flag on the matching SMP request,
                // then finishes the verification with confirmed set to answerFlag, unless that
                // verification has not started (-1) or has already finished (2).
                smpState = findSmpRequest(contactId, sessionId);
                if (smpState != null) {
                    smpState.state = 2;
                    smpState.answerFlag = answerFlag;
                    questionActivity = OTRQuestionActivity.getInstance();
                    if ((questionActivity == null) || ((questionActivity.getContactId() == contactId) && (questionActivity.getSessionId() == sessionId)))
                        app.startActivity(OTRQuestionActivity.createIntent(app, contactId, sessionId));
                }
                verifyState = verification;
                if ((verifyState == null) || (verifyState.contactId != contactId) || (verifyState.sessionId != sessionId))
                    return;
                if ((verifyState.state == -1) || (verifyState.state == 2))
                    return;

                if (answerFlag)
                    needIn = true;

                verifyState.state = 2;
                verifyState.confirmed = needIn;
                OTRVerifyActivity verifyActivity = OTRVerifyActivity.getInstance();
                if (verifyActivity != null) {
                    verifyActivity.updateState();
                    return;

                }

                // Reached only when no verify screen exists to update.
                Intent intent = OTRVerifyActivity.createIntent(app);
                intent.addFlags(0x50000000);
                app.startActivity(intent);

            }
        }
    }

    void clearMissedCount() {
        if(missedCount==0){
            return;
        }

        int count = missedCount;
        // Only the contact open in slot 0 is cleared, using the count that cc199 reports.
        ContactItem contact = this.findContact(this.slots[0].contactId);
        if(contact != null) {
            this.clearContactMissed(contact);
        }

        // The list is redrawn only when the total actually changed.
        if(missedCount != count) {
            CorrespondenceFragment fragment = CorrespondenceFragment.getInstance();
            if(fragment != null) {
                fragment.refreshList();
            }
        }

        notifyCountsChanged();
    }

    /**
     * Cancels the notifications but keeps the alerts and their ids, so a later post reuses the
     * same ids.
     */
    void cancelAllAlerts() {
        if(this.notificationManager == null) {
            this.notificationManager = (NotificationManager)this.app.getSystemService("notification");
        }

        for(int i = 0; i < alerts.size(); ++i) {
            AlertState alert = (AlertState)alerts.get(i);
            this.notificationManager.cancel(alert.notificationId);
        }

    }

    /**
     * Rebuilds each large icon and reposts, relying on every alert's builder having been built
     * already.
     */
    void refreshAlertIcons() {
        if(!alerts.isEmpty()) {
            if(notificationManager == null) {
                notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            Contacts.GetUserPicOptions options = new Contacts.GetUserPicOptions();
            options.circular = true;
            options.size = 64;

            for(int i = 0; i < alerts.size(); ++i) {
                AlertState alert = (AlertState)alerts.get(i);
                Drawable picture = app.contacts.getPicture(alert.targetType, false, options);
                alert.builder.setLargeIcon(TextCircleRenderer.drawableToBitmap(picture));
                alert.postNotification(notificationManager);
            }

        }
    }

    /**
     * The wake lock is released even when no timer was running.
     */
    void stopWalkieTimer() {
        if(walkieTimer != null) {
            walkieTimer.cancel();
            walkieTimer = null;
        }

        app.releaseWakeLock();
    }

    boolean consumeRefresh() {
        boolean needRefresh = listChanged;
        listChanged = false;
        return needRefresh;
    }

    boolean markSlotAnswered() {
        SlotState slot = slots[0];
        if (!prepareSlot(slot))
            return false;

        PhoneApplication.AccountInfo accountInfo = new PhoneApplication.AccountInfo(app.accountManager.getDefaultAccountId());
        // bb94e may update accountInfo, so the account state is refreshed after the call whatever
        // it returns.
        boolean success = bb94e(slot.contactId, accountInfo);
        refreshAccountState(accountInfo);
        return success;
    }

    boolean clearAlertHistory(AlertState alert) {
        // The native clear must succeed first. Both counts are then zeroed, and slot 1's events
        // are dropped if this alert is shown there.
        if (!ece56(alert.contactId, true))
            return false;
        alert.secureCount = 0;
        alert.pendingCount = 0;
        if (slots[1].contactId == alert.contactId)
            clearSlot(1);
        return true;
    }

    /**
     * Loads the next history page without clearing the slot. Returns 0 when nothing can be loaded,
     * otherwise the inserted count or -1 from loadHistory. Slot 0 needs a row whose hasPendingSend
     * is false, and slot 1 needs an alert.
     */
    int startSlotSession(int slot) {
        SlotState state = slots[slot];
        int contactId = state.contactId;
        if (contactId == 0) {
            return 0;
        }
        if (slot == 0) {
            ContactItem item = findContact(contactId);
            if (item != null && !item.hasPendingSend) {
                return loadContactHistory(item);
            }
            return 0;
        }
        AlertState alert = findAlert(contactId);
        if (alert == null) {
            return 0;
        }
        return loadHistory(1, contactId, null);
    }

    /**
     * Returns 5 when the contact cannot be resolved, otherwise whatever b6685 returns.
     */
    int deleteMessage(int slot) {
        SlotState slotState = this.slots[slot];
        if(!this.prepareSlot(slotState)) {
            return 5;
        } else {
            PhoneApplication.AccountInfo accountInfo = new PhoneApplication.AccountInfo(this.app.accountManager.getDefaultAccountId());
            int result = b6685(slotState.contactId, accountInfo);
            this.refreshAccountState(accountInfo);
            return result;
        }
    }

    /**
     * null is ignored, which lets callers pass the result of findAlert directly.
     */
    private void postAlert(AlertState alertState) {
        if (alertState == null){
            return;
        }

        if(notificationManager == null) {
            notificationManager = (NotificationManager)app.getSystemService("notification");
        }

        alertState.updateNotificationTime();
        alertState.postNotification(notificationManager);
    }

    /**
     * Linear search; returns the first row with the id, or null.
     */
    private ContactItem findContact(int contactid) {
        for (int i = 0; i < contacts.size(); ++i) {
            ContactItem item = (ContactItem)contacts.get(i);

            if( item.contactId == contactid) {
                return item;
            }
        }

        return null;
    }

    /**
     * Linear search; returns the first alert with the id, or null.
     */
    MessagingManager.AlertState findAlert(int alertId) {
        for(int i = 0; i < alerts.size(); ++i) {
            if(((MessagingManager.AlertState)alerts.get(i)).contactId == alertId) {
                return (MessagingManager.AlertState)alerts.get(i);
            }
        }

        return null;
    }

    private void clearSlot(int slot) {
        SlotState slotState = slots[slot];
        for (PhoneApplication.CallEventPtr event : (ArrayList<PhoneApplication.CallEventPtr>) slotState.events) {
            event.release();
        }

        slotState.events.clear();
        // The next history load of this slot starts again from the newest event.
        slotState.unreadCount = 0;
        if(slot == 0) {
            // The typing indicator was among the released events, so the flag must not stay set.
            walkieActive = false;
        }

    }
    /**
     * Resolves the slot's target, which may be null, together with its current contact id for the
     * default account, and stores the id returned. This returns false without changing the slot
     * when there is no account or resolution fails.
     */
    private boolean prepareSlot(MessagingManager.SlotState slotState) {
        int accountId = this.app.accountManager.getDefaultAccountId();
        if(accountId < 0) {
            return false;
        } else {
            int[] results = fe9a1(slotState.target, slotState.contactId, accountId);
            if(results[0] == 0) {
                return false;
            } else {
                if(slotState.target != null) {
                    checkTargetAccount(slotState.target);
                }

                slotState.contactId = results[0];
                return true;
            }
        }
    }
    /**
     * cc199 reports how many were cleared, and that amount is taken off the total while the row's
     * own count goes to 0.
     */
    private void clearContactMissed(MessagingManager.ContactItem contact) {
        int count = cc199(contact.contactId);
        missedCount -= count;
        contact.missedCount = 0;
        notifyCountsChanged();
    }
    private void refreshAccountState(PhoneApplication.AccountInfo accountInfo) {
        // The main screen refreshes only when selectAccount reports a change.
        if(this.app.accountManager.selectAccount(accountInfo.id)) {
            MainActivity.refreshAccounts();
        }

    }

    /**
     * Does nothing if the alert is already shown. Otherwise slot 1 is emptied, its first page
     * loaded, and the alert counts recomputed from the loaded events.
     */
    private void switchWalkieAlert(AlertState alert) {
        SlotState slot = slots[1];
        if(slot.contactId == alert.contactId) {
            return;
        }
        slot.displayName = alert.title;
        slot.target = null;
        slot.peerId = alert.targetType;
        slot.unreadCount = 0;
        clearSlot(1);
        loadHistory(1, alert.contactId, null);
        alert.countSlotEvents(slot);
    }

    private void checkTargetAccount(PhoneApplication.CallTarget callTarget) {
        if(this.app.accountManager.selectAccount(callTarget.usedAccountId)) {
            MainActivity.refreshAccounts();
        }

    }

    /**
     * Index 0 is left in place and does not mark the list changed.
     */
    private void moveContactToTop(int index, ContactItem item) {
        if (index != 0) {
            contacts.remove(index);
            contacts.add(0, item);
            listChanged = true;
        }
    }

    /**
     * For each data string, removes at most one slot 1 event, the newest whose data matches, and
     * takes its flag bits off the alert of slot 1's contact. Example: for ["x"], with two "x"
     * events, only the later one goes. Returns whether anything was removed.
     */
    private boolean removeSeenEvents(int contactId) {
        String[] eventData = d2d2e(contactId);
        if(eventData == null) {
            return false;
        }
        SlotState slot = slots[1];
        int remotePendingCount = 0;
        int remoteSecureCount = 0;
        boolean removed = false;
        for (String data : eventData) {
            for(int k = slot.events.size() - 1; k >= 0; --k) {
                PhoneApplication.MessageEventInfo messageEventInfo = ((PhoneApplication.CallEventPtr) slot.events.get(k)).getMessageInfo();
                if(data.equals(messageEventInfo.data)) {
                    if((messageEventInfo.flags & 0x40) != 0 ) {
                        ++remotePendingCount;
                    }

                    if((messageEventInfo.flags & 0x8000) != 0 ) {
                        ++remoteSecureCount;
                    }

                    ((PhoneApplication.CallEventPtr) slot.events.remove(k)).release();
                    removed = true;
                    break;
                }
            }
        }

        if(remotePendingCount+remoteSecureCount != 0) {
            AlertState alert = findAlert(slot.contactId);
            if( alert != null) {
                alert.pendingCount -= remotePendingCount;
                alert.secureCount -= remoteSecureCount;
            }
        }
        return removed;
    }

    /**
     * Returns the position of the first row with the id, or -1.
     */
    private int indexOfContact(int contactId) {
        int index = 0;
        for (ContactItem it : (ArrayList<ContactItem>) contacts) {
            if (it.contactId == contactId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Slot 0 only. It records on the row whether the load reached the end of the history.
     */
    private int loadContactHistory(ContactItem contact) {
        int count = loadHistory(0, contact.contactId, contact.latestEvent);
        contact.hasPendingSend = slots[0].endOfFile;
        return count;
    }

    private int loadHistory(int slotId, int contactId, PhoneApplication.CallEventPtr latestEvent) {
        // Slot 1 loads are passed to native as quiet and filtered below; slot 0 loads may add the
        // typing indicator.
        boolean isEncrypted = slotId == 1;
        SlotState slot = slots[slotId];
        slot.contactId = contactId;
        if(latestEvent != null) {
            PhoneApplication.MessageEventInfo info = latestEvent.getMessageInfo();
            // Peer id and name come from the row's latest event, so appendLatestEvent has a peer
            // to use.
            slot.peerId = info.contactId;
            slot.displayName = info.address.formatName();
        }
        slot.active = true;
        // Pages are at most 64 events, starting at the slot's current unreadCount offset.
        PhoneApplication.LoadMessagesResult loadresults = ea7b6(contactId, 64, slot.unreadCount, isEncrypted);
        int count = 0;
        boolean typing = false;
        if(loadresults != null) {
            if( loadresults.data != null) {
                int inserted = 0;
                for (PhoneApplication.CallEventPtr event : loadresults.data) {
                    if(event == null) {
                        continue;
                    }
                    if(isEncrypted) {
                        // the walkie-talkie screen skips type 4 and 5 entries unless their status is 2
                        PhoneApplication.MessageEventInfo info = event.getMessageInfo();
                        int status = HistoryManager.getSourceBits(event.getFlags());
                        int type = info.type;
                        if ((type == 4 || type == 5) && status != 2) {
                            continue;
                        }
                    }
                    // Inserting at an increasing index keeps the page in returned order, ahead of
                    // every event already in the slot.
                    slot.events.add(inserted, event);
                    inserted++;
                }
                count = inserted;
            }

            slot.endOfFile = loadresults.eof;
            slot.encState = loadresults.encState;
            typing = loadresults.isTyping;
            slot.unreadCount = loadresults.readCount;
            // -1 tells the caller nothing arrived yet while native is still loading, as distinct
            // from an empty history (0).
            if (count == 0 && loadresults.isLoading)
                return -1;
        }
        // Skipped for slot 1 and when an indicator is already present.
        if(!isEncrypted && typing && !walkieActive)
            appendLatestEvent();

        return count;
    }

    // index of the typing indicator in slot 0, or -1
    private int findPendingMessageIndex() {
        // No scan while the flag is false. Otherwise it skips trailing entries whose type is not
        // 4, stops at the first type-4 entry, and returns its index only if bit 0x4000000 is set.
        if (!walkieActive) {
            return -1;
        }
        SlotState slot = slots[0];
        int index = slot.events.size() - 1;
        while (index >= 0) {
            int state = ((PhoneApplication.CallEventPtr) slot.events.get(index)).getState();
            if (HistoryManager.getEventType(state) != 4) {
                index--;
                continue;
            }
            if ((state & 0x4000000) != 0) {
                return index;
            }
            break;
        }
        return -1;
    }

    /**
     * The parameter chooses whether the messages screen is told of the removal. The flag is
     * cleared even when no indicator was found, and the returned index is -1 in that case.
     */
    private int deleteLatestEvent(boolean boolParam) {
        int index = findPendingMessageIndex();
        if (index != -1) {
            SlotState slot = slots[0];
            ((PhoneApplication.CallEventPtr) slot.events.get(index)).release();
            slot.events.remove(index);
            if (boolParam) {
                MessagesActivity activity = MessagesActivity.getInstance();
                if (activity != null) {
                    activity.onMessageRemoved(index);
                }
            }
        }
        walkieActive = false;
        return index;
    }
    private void appendLatestEvent() {
        SlotState slot = slots[0];
        // The entry comes from e7ef2 for slot 0's peer id and goes at the end; the screen is told
        // its index.
        PhoneApplication.CallEventPtr event = e7ef2(slot.peerId);
        slot.events.add(event);
        walkieActive = true;
        MessagesActivity activity = MessagesActivity.getInstance();
        if (activity != null)
            activity.onMessageAdded(slot.events.size() - 1);
    }
}
