/*
 * Keeps the in-memory call and message history as one flat list for the history screen, with a
 * date header row placed before each run of events from the same calendar day. Pages of events
 * come from native methods and are appended at the bottom by loadMoreEvents, while createAndInsert
 * puts a newly created event at the top and tells the current HistoryFragment which rows appeared.
 * filterByContact builds a second list holding one contact's rows, loading further pages until
 * enough match. The static helpers pack and unpack the event code bit fields that describeEvent
 * and insertIntoCallLog read.
 */
package app.brabedor.phone;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.CallLog;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.Calendar;

public final class HistoryManager {
    private final PhoneApplication phoneApp;
    /**
     * Rows in display order: headers have kind 0 and a null eventPtr, event rows have kind 1; the
     * positions passed to onRangeInserted and removeEntry index this list.
     */
    ArrayList<HistoryEntry> entries = new ArrayList<>();
    /**
     * Holds the rows chosen by the last filterByContact call, with its own headers built for that
     * subset; event rows here are the same objects as in entries.
     */
    ArrayList<HistoryEntry> filteredEntries = new ArrayList<>();
    /**
     * Filter of the last filterByContact call; a contact id of 0 means matching falls back to user
     * and domain.
     */
    int contactId;
    PhoneApplication.SIPContactInfo contactInfo;
    /**
     * Cleared by the first ensureLoaded so the initial page is requested only once.
     */
    private boolean firstLoad = true;
    /**
     * Set once by notifyIfNeeded and never cleared; from then on loadMoreEvents passes true as the
     * second argument to cc5af.
     */
    private boolean notified;
    /**
     * Date key of the last row appended by addEvents, or -1 when none, so a page whose first event
     * falls on that day continues under the existing header. insertEvent leaves it alone because
     * it only touches the top of the list.
     */
    private int lastDateKey = -1;
    /**
     * Shared by insertEvent and filterByContact to split timestamps into day, month and year;
     * addEvents uses a Calendar of its own.
     */
    private final Calendar calendar = Calendar.getInstance();

    HistoryManager(PhoneApplication phoneApp)
    {
        this.phoneApp = phoneApp;
    }

    /**
     * One row of the list: kind 0 is a date header with no event, kind 1 an event row; dateKey
     * uses the packing shown in insertEvent.
     */
    static final class HistoryEntry {
        int kind, dateKey;
        PhoneApplication.CallEventPtr eventPtr;
    }

    /**
     * Maps a packed event code to {title string, icon drawable, icon color attribute}, or null for
     * registration events and for any type without a case, such as 3. Bit 0 picks the connected
     * variant over the failed one; for flags 0x05, type (0x05 >> 2) & 0x3F = 1 with bit 0 set
     * gives the incoming call entry.
     */
    static int[] describeEvent(int flags)
    {
        boolean connected = ((flags & 1) != 0);
        int titleId, iconId, iconColorId;
        switch (HistoryManager.getEventType(flags)) {
        case HistoryManager.EVENT_REG:
        default:
            return null;
        case HistoryManager.EVENT_CALL:
            if (connected) {
                titleId = R.string.histEventIncomingCall;
                iconId = R.drawable.ct_incoming;
                iconColorId = R.attr.colorHistoryItemInbound;
            } else {
                // Bit 1 separates a missed incoming call from one accepted elsewhere: flags 0x06
                // is type 1, bit 0 clear, bit 1 set, so it reads as accepted elsewhere.
                titleId = ((flags & 2) != 0) ? R.string.histEventAcceptedElsewhere : R.string.histEventIncomingMissedCall;
                iconId = R.drawable.ct_missed;
                iconColorId = R.attr.colorHistoryItemFailed;
            }
            break;
        case HistoryManager.EVENT_OUT_CALL:
            if (connected) {
                titleId = R.string.histEventOutgoingCall;
                iconId = R.drawable.ct_outgoing;
                iconColorId = R.attr.colorHistoryItemOutbound;
            } else {
                titleId = R.string.histEventUnansweredOutgoingCall;
                iconId = R.drawable.ct_unanswered;
                iconColorId = R.attr.colorHistoryItemFailed;
            }
            break;
        case HistoryManager.EVENT_TEXT:
            iconId = R.drawable.ct_audio;
            iconColorId = R.attr.colorHistoryItemInbound;
            // Direction 2 selects the audio message string; every other direction is shown as
            // text, with the same audio icon in both cases.
            titleId = (HistoryManager.getDirection(flags) == 2) ? R.string.histEventIncomingAudioMessage : R.string.histEventIncomingTextMessage;
            break;
        case HistoryManager.EVENT_OUT_TEXT:
            iconId = R.drawable.ct_audio;
            iconColorId = R.attr.colorHistoryItemOutbound;
            titleId = (HistoryManager.getDirection(flags) == 2) ? R.string.histEventOutgoingAudioMessage : R.string.histEventOutgoingTextMessage;
            break;
        case HistoryManager.EVENT_FILE_RX:
            if (connected) {
                titleId = R.string.histEventFileReceived;
                iconId = R.drawable.ct_download;
                iconColorId = R.attr.colorHistoryItemInbound;
            } else {
                titleId = R.string.histEventFailedFileRx;
                iconId = R.drawable.ct_failed_download;
                iconColorId = R.attr.colorHistoryItemFailed;
            }
            break;
        case HistoryManager.EVENT_FILE_TX:
            if (connected) {
                titleId = R.string.histEventFileSent;
                iconId = R.drawable.ct_upload;
                iconColorId = R.attr.colorHistoryItemOutbound;
            } else {
                titleId = R.string.histEventFailedFileTx;
                iconId = R.drawable.ct_failed_upload;
                iconColorId = R.attr.colorHistoryItemFailed;
            }
            break;
        }
        return new int[] { titleId, iconId, iconColorId };
    }

    /**
     * Copies a finished call into the system call log; messages, file transfers and other event
     * types return without writing. The date is the start time, and the duration is whole seconds
     * from connect to end for connected calls.
     */
    void insertIntoCallLog(Context context, PhoneApplication.CallEventPtr info)
    {
        PhoneApplication.CallEventInfo inf = info.getCallInfo();
        int flags = inf.getEventCode();
        boolean connected = ((flags & 1) != 0);
        int callType;
        switch (HistoryManager.getEventType(flags)) {
        case HistoryManager.EVENT_CALL:
            // Incoming calls split on the connected bit, while outgoing calls are logged as
            // outgoing whether or not they connected.
            callType = (connected ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE);
            break;
        case HistoryManager.EVENT_OUT_CALL:
            callType = CallLog.Calls.OUTGOING_TYPE;
            break;
        default:
            return;
        }
        try {
            ContentValues vals = new ContentValues();
            vals.put(CallLog.Calls.NUMBER, inf.address.user);
            vals.put(CallLog.Calls.DATE, Long.valueOf(inf.startTime));
            // Integer division truncates: connTime 10000 and endTime 75500 give 65500 / 1000 = 65
            // seconds; unconnected calls get 0.
            vals.put(CallLog.Calls.DURATION, Long.valueOf(connected ? (inf.endTime - inf.connTime) / 1000 : 0));
            vals.put(CallLog.Calls.TYPE, Integer.valueOf(callType));
            vals.put(CallLog.Calls.NEW, Integer.valueOf(1));
            vals.put(CallLog.Calls.CACHED_NAME, inf.address.displayName);
            vals.put(CallLog.Calls.CACHED_NUMBER_TYPE, Integer.valueOf(0));
            vals.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
            // The account id and lookup URI are only written from API 21 on and only when the
            // event carries an account; the lookup URI also needs a non-zero contact id and a
            // non-null result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !inf.account.isEmpty()) {
                vals.put(CallLog.Calls.PHONE_ACCOUNT_ID, inf.account);
                String lookupUri = (inf.contactId != 0) ? phoneApp.contacts.getLookupUri(inf.contactId) : null;
                if (lookupUri != null)
                    vals.put(CallLog.Calls.CACHED_LOOKUP_URI, lookupUri);
            }
            // Any exception from building or inserting the row, such as a denied call log
            // permission, is swallowed, so that call is just missing from the system log.
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, vals);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Removes the event row at position and returns how many rows left the list: 1, or 2 when its
     * date header was left with no events. The position must hold an event row, since its event
     * pointer is dereferenced. With [H1, E1, H2, E2], removeEntry(3) drops E2, finds H2 just above
     * and the end of the list below, drops H2 too and returns 2.
     */
    int removeEntry(int position)
    {
        HistoryEntry entry = entries.get(position);
        PhoneApplication.CallEventPtr evt = entry.eventPtr;
        // The native call gets the raw pointer before release(), while the wrapper still holds it.
        b83b4(evt.ptr);
        evt.release();
        entries.remove(position);
        // No header directly above means earlier events of the same day remain, so the header
        // stays.
        if (position <= 0 || !isHeaderAt(position - 1)) {
            return 1;
        }
        // A following event row belongs to the same header, so it is only removed when it is last
        // in the list or followed by another header.
        if (position != entries.size() && !isHeaderAt(position)) {
            return 1;
        }
        int header = position - 1;
        // When the dropped header was the one addEvents is appending under, lastDateKey moves to
        // the new last row so the next page still gets a header where needed.
        boolean resetDate = lastDateKey == entries.get(header).dateKey;
        entries.remove(header);
        if (resetDate) {
            lastDateKey = (entries.isEmpty()) ? -1 : entries.get(entries.size() - 1).dateKey;
        }
        return 2;
    }

    /**
     * Rebuilds filteredEntries from the rows that match the contact, adding a header whenever the
     * date changes between matches. The first pass scans what is already loaded; each later pass
     * loads one more page and scans only the new rows, since startIndex carries over. contactInfo
     * must be non-null unless every event matches by contact id.
     */
    void filterByContact(int contactId, PhoneApplication.SIPContactInfo contactInfo)
    {
        this.contactId = contactId;
        this.contactInfo = contactInfo;
        filteredEntries.clear();
        int itemsBefore = entries.size();
        // Starts at -1 so the first loop test cannot stop on it before any page has been loaded.
        int loaded = -1;
        int lastFilteredDate = -1;
        int startIndex = 0;
        boolean firstPass = true;
        // keep loading pages until enough matching entries are collected or nothing more is loaded
        do {
            if (!firstPass) {
                loaded = loadMoreEvents();
            }
            firstPass = false;
            for (; startIndex < entries.size(); startIndex++) {
                HistoryEntry entry = entries.get(startIndex);
                PhoneApplication.CallEventPtr evt = entry.eventPtr;
                if (evt != null) {
                    PhoneApplication.CallEventInfo info = evt.getCallInfo();
                    // A non-zero contact id matching the event's is enough; otherwise the user
                    // must match exactly and the domain ignoring case.
                    if ((this.contactId != 0 && this.contactId == info.contactId) ||
                            (this.contactInfo.user.equals(info.address.user) && this.contactInfo.domain.equalsIgnoreCase(info.address.domain))) {
                        calendar.setTimeInMillis(info.startTime);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int month = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        // Packs the day into bits 16 to 23, the zero-based month from bit 24 up
                        // and the year into the low 16 bits, so timestamps on the same local day
                        // give equal keys; day 5 and month index 2 give 0x50000 and 0x2000000.
                        int dateKey = (day << 16) | year | (month << 24);
                        if (lastFilteredDate != dateKey) {
                            HistoryEntry header = new HistoryEntry();
                            header.kind = 0;
                            header.dateKey = dateKey;
                            filteredEntries.add(header);
                            lastFilteredDate = dateKey;
                        }
                        filteredEntries.add(entry);
                    }
                }
            }
        } while (filteredEntries.size() < PAGE_SIZE && loaded != 0);
        // Pages loaded during filtering also grew the main list, so the visible history adapter is
        // refreshed.
        if (entries.size() != itemsBefore) {
            HistoryFragment fragment = HistoryFragment.getCurrent();
            if (fragment != null) {
                fragment.refreshAdapter();
            }
        }
    }

    /**
     * Runs its body at most once for the life of this object, and the current fragment is told to
     * redraw only when e5a50 returns true.
     */
    void notifyIfNeeded()
    {
        if (!notified) {
            // Set before the native call, so later pages use the true argument even when e5a50
            // returns false.
            notified = true;
            if (e5a50()) {
                HistoryFragment fragment = HistoryFragment.getCurrent();
                if (fragment != null)
                    fragment.notifyItemsChanged();
            }
        }
    }

    /**
     * Does nothing on an empty list. Otherwise cf2bc runs first, then every held event pointer is
     * released and both lists are emptied; lastDateKey goes back to -1 so the next appended page
     * starts with a header. firstLoad is not reset, so ensureLoaded will not load again.
     */
    void clearHistory()
    {
        if (!entries.isEmpty()) {
            cf2bc();
            releaseAll();
            lastDateKey = -1;
            // The messages went with the history, so the conversation list is read again.
            phoneApp.messagingManager.reloadContacts();
            CorrespondenceFragment fragment = CorrespondenceFragment.getInstance();
            if (fragment != null)
                fragment.refreshList();
        }
    }

    boolean isHeaderAt(int position)
    {
        // Valid only for 0 <= position < entries.size(); ArrayList throws otherwise.
        return (entries.get(position).kind == 0);
    }

    HistoryEntry getEntry(int position)
    {
        return entries.get(position);
    }

    /**
     * Loads the first page on its first call and returns true then; every later call returns false
     * without loading.
     */
    boolean ensureLoaded()
    {
        if (firstLoad) {
            loadMoreEvents();
            firstLoad = false;
            return true;
        }
        return false;
    }

    /** Whether the engine is still reloading history, so paging has to wait. */
    boolean isReloadPending()
    {
        return a6365();
    }

    /**
     * Requests up to PAGE_SIZE events and returns the number of rows appended, headers included,
     * so a full page of 64 events spread over 3 days adds 67 rows; 0 means nothing came back.
     */
    int loadMoreEvents()
    {
        boolean notifyAll = notified;
        return addEvents(cc5af(PAGE_SIZE, notifyAll));
    }

    /**
     * Creates an event through d7eee and lists it at the top unless its flags carry
     * EVENT_FLAG_DELETED. The pointer is returned either way, and null only when creation failed.
     */
    PhoneApplication.CallEventPtr createAndInsert(int numType, int flags)
    {
        PhoneApplication.CallEventPtr result = d7eee(numType, flags);
        if (result == null)
            return null;
        if ((result.getFlags() & EVENT_FLAG_DELETED) == 0) {
            insertEvent(result);
        }
        return result;
    }

    /**
     * Puts a new event directly under the top header, reusing that header when it has the same
     * date key. The range given to onRangeInserted is (1, 1) for a reused header and (0, 2) when a
     * header was added as well.
     */
    private void insertEvent(PhoneApplication.CallEventPtr eventPtr)
    {
        calendar.setTimeInMillis(eventPtr.getTimestamp());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int dateKey = (day << 16) | year | (month << 24);
        int startPos, count;
        if (!entries.isEmpty() && entries.get(0).dateKey == dateKey) {
            startPos = 1;
            count = 1;
        } else {
            startPos = 0;
            count = 2;
            HistoryEntry header = new HistoryEntry();
            header.kind = 0;
            header.dateKey = dateKey;
            entries.add(0, header);
        }
        HistoryEntry entry = new HistoryEntry();
        entry.kind = 1;
        entry.dateKey = dateKey;
        entry.eventPtr = eventPtr;
        // Index 1 is right in both cases: just under the reused header, or under the header
        // inserted at 0.
        entries.add(1, entry);
        HistoryFragment fragment = HistoryFragment.getCurrent();
        if (fragment != null) {
            fragment.onRangeInserted(startPos, count);
        }
    }

    /**
     * Appends one page of events, adding a header each time the date key differs from lastDateKey;
     * null arrays add nothing and null elements are skipped. Returns rows added, so an empty or
     * null page gives 0.
     */
    private int addEvents(PhoneApplication.CallEventPtr[] inserts)
    {
        if (inserts == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        int itemsBefore = entries.size();
        for (PhoneApplication.CallEventPtr insert : inserts) {
            if (insert == null) {
                continue;
            }
            cal.setTimeInMillis(insert.getTimestamp());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            int dateKey = (day << 16) | year | (month << 24);
            // Comparing with lastDateKey rather than the previous row in this page lets a page
            // that starts on the same day as the list's last row add no repeat header.
            if (dateKey != lastDateKey) {
                HistoryEntry dateHeader = new HistoryEntry();
                dateHeader.kind = 0;
                dateHeader.dateKey = dateKey;
                entries.add(dateHeader);
                lastDateKey = dateKey;
            }
            HistoryEntry entry = new HistoryEntry();
            entry.kind = 1;
            entry.dateKey = dateKey;
            entry.eventPtr = insert;
            entries.add(entry);
        }
        return entries.size() - itemsBefore;
    }

    /**
     * Releases the pointer of each event row in both lists before emptying them; headers carry no
     * pointer and are skipped.
     */
    private void releaseAll()
    {
        for (HistoryEntry e : entries) {
            if (e.eventPtr != null)
                e.eventPtr.release();
        }
        entries.clear();
        for (HistoryEntry e : filteredEntries) {
            if (e.eventPtr != null)
                e.eventPtr.release();
        }
        filteredEntries.clear();
    }

    /**
     * Native methods; removeEntry shows the long parameter in use, passing a CallEventPtr's ptr
     * field to b83b4.
     */
    static native PhoneApplication.CallEventInfo a4b32(long eventPtr);
    static native int a5757(long eventPtr);
    static native boolean a6365();
    static native int a914f(long eventPtr);
    static native void b20a8(long eventPtr);
    static native void b83b4(long eventPtr);
    static native int bcdab(long eventPtr);
    static native int bf174();
    static native int c52e1(long eventPtr);
    private static native PhoneApplication.CallEventPtr[] cc5af(int limit, boolean advance);
    private static native void cf2bc();
    static native void cf3a9(long eventPtr);
    static native int d22d7();
    static native void d49dd(long eventPtr, boolean set);
    static native String d79b1(long eventPtr);
    private static native PhoneApplication.CallEventPtr d7eee(int numType, int flags);
    static native int e10b0(long eventPtr);
    private static native boolean e5a50();
    static native void f1a14(long eventPtr);
    static native void f1b86(long eventPtr);
    static native long f9a00(long eventPtr);
    static native int fbbc3(long eventPtr);
    static native int ff9f0(long eventPtr, int flags, boolean set);
    static native void fffc1();

    private static native void nativeClassInit();
    /**
     * Runs once when the class is initialized, before any of its static methods run.
     */
    static
    {
        nativeClassInit();
    }

    /**
     * Reads bits 8 and 9: flags 0x200 gives 2, which describeEvent shows as an audio message.
     */
    public static int getDirection(int flags)
    {
        return (flags >> 8) & 0x03;
    }

    /**
     * Reads the six bits 2 to 7, leaving bits 0 and 1 for the flags describeEvent tests: 0x09
     * gives type 2.
     */
    public static int getEventType(int flags)
    {
        return (flags >> 2) & 0x3F;
    }

    /**
     * Input flag that packFlags turns into bit 0x02 of the packed code.
     */
    private static final int EVENT_MARK_ANSWERED = 0x10;
    
    /**
     * Bits 20 and 21 of the input flags, which packFlags moves to bits 8 and 9.
     */
    private static final int SOURCE_BASE = 20;

    private static final int EVENT_PEER_PRIVATE = 0x02;

    /**
     * Type codes as returned by getEventType; 3 has no name and describeEvent returns null for it.
     */
    private static final int EVENT_REG = 0;
    private static final int EVENT_CALL = 1;
    private static final int EVENT_OUT_CALL = 2;
    private static final int EVENT_TEXT = 4;
    private static final int EVENT_OUT_TEXT = 5;

    private static final int EVENT_FILE_TX = 6;
    private static final int EVENT_FILE_RX = 7;

    /**
     * Checked against getFlags() in createAndInsert; events with this bit are created but not
     * listed.
     */
    private static final int EVENT_FLAG_DELETED = 0x20;

    /**
     * Both the page size asked of cc5af and the row count filterByContact aims for.
     */
    private static final int PAGE_SIZE = 64;

    /**
     * Example: flags 0x100000 gives (0x100000 >> 20) & 3 = 1.
     */
    public static int getSourceBits(int flags)
    {
        return (flags >> SOURCE_BASE) & 0x03;
    }

    /**
     * Builds a packed event code: type in bits 2 to 7, isOutgoing in bit 0, the answered mark in
     * bit 1, the input source bits in 8 and 9, and the two peer bits copied unchanged.
     * packFlags(2, false, 0x100000) gives 0x08 | 0x100 = 0x108, which getEventType reads as 2 and
     * getDirection as 1. A type above 63 would spill into bits 8 and up.
     */
    public static int packFlags(int type, boolean isOutgoing, int flags)
    {
        int result = type << 2;
        if (isOutgoing)
            result |= 0x01;
        if ((flags & EVENT_MARK_ANSWERED) != 0)
            result |= EVENT_PEER_PRIVATE;
        result |= getSourceBits(flags) << 8;
        // The peer bits keep their positions at bits 26 and 27, clear of every other field packed
        // here.
        result |= (flags & (EVENT_PEER_CLEAR_TEXT | EVENT_PEER_AVAILABLE));
        return result;
    }

    private static final int EVENT_PEER_AVAILABLE = 0x04000000;
    private static final int EVENT_PEER_CLEAR_TEXT = 0x08000000;
}
