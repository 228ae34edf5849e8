/*
 * Robolectric tests that drive the app's history screens end to end. A fake engine stands in for
 * the SIP stack: it rings calls in, ends them, delivers messages and holds the stored history
 * events in static lists. Each test starts the main activity with an account, opens the history
 * tab and acts on rows by long-press menus, swipes or the main menu. It then checks the adapter's
 * rows, the engine's stored events, started intents, notifications or call-log inserts. setUp
 * resets the shared static state before every test, and the events a test stores must be added
 * before start() so the list loads them.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import stubs.engine.Engine;

/** The history tab, one contact's history, the missed-call count and calls written into history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
    /**
     * Set by start(), so helpers that read it, such as historyList, need start() to have run
     * first.
     */
    private MainActivity main;

    @Before
    public void setUp()
    {
        // The engine's lists, contacts and conversations are static and outlive a test; without
        // this reset, events from one test would show up in the next one's counts.
        TestApp.reset();
    }

    /** The main screen, with the service the app started run as the system would. */
    private void start()
    {
        main = TestApp.startWithAccount();
        // Runs the service the app asked for, so events rung in afterwards reach its history.
        TestApp.runRequestedService();
    }

    private static int account()
    {
        // The first account the engine knows, which startWithAccount is expected to have created.
        return Engine.accountIds()[0];
    }

    /** A call from user@example.org rings in and the caller hangs up: a missed call. */
    private static void missedCall(String user)
    {
        // Each call waits on the main looper between steps so the app handles the ringing before
        // the hang-up arrives.
        final int id = Engine.ringIn(user, "example.org", "", account(), false);
        ShadowLooper.idleMainLooper();
        Engine.peerHangUp(id);
        ShadowLooper.idleMainLooper();
        // The call screen it opened is not followed.
        while (Shadows.shadowOf(TestApp.app()).getNextStartedActivity() != null)
            ShadowLooper.idleMainLooper();
    }

    /**
     * A height of 4000 is the default; scrollToEnd lays out at 800 instead so the list has to
     * scroll.
     */
    private static void layout(Activity activity)
    {
        layout(activity, 4000);
    }

    private static void layout(Activity activity, int height)
    {
        TestApp.layout(activity, height);
    }

    private RecyclerView historyList()
    {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        layout(main);
        // The history tab sits at index 1, and the list is found through the fragment now showing,
        // only after layout has created its view.
        return HistoryFragment.getCurrent().getView().findViewById(R.id.list);
    }


    /** Long-presses an event row and picks the menu item with this id. */
    private static void menu(RecyclerView list, int position, int itemId)
    {
        // Rows are counted from the adapter, so position 0 in these tests is a date header and the
        // first event is at 1.
        TestApp.row(list, position).findViewById(R.id.front).performLongClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserted first, because performIdentifierAction on an id not in the menu does nothing
        // and the test would fail later with a less clear error.
        assertNotNull(popup.getMenu().findItem(itemId));
        popup.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void historyTabListsCallsAndMessagesUnderDateHeaders()
    {
        start();
        // Placed 24 hours back so this call falls on the previous day and gets its own header.
        final long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        Engine.callEnded(90, true, true, "bob", "example.org", "Bob", 0, yesterday, yesterday + 5000, yesterday + 65000,
                String.valueOf(account()));
        missedCall("carol");
        Engine.messageArrives("dave", "example.org", "Dave", "Hello");
        ShadowLooper.idleMainLooper();

        final RecyclerView list = historyList();
        // Three events over two days give 5 rows: header, Dave's message, carol's missed call,
        // header, Bob's call; the message came after carol's call, so it is newer and listed
        // first.
        assertEquals(5, list.getAdapter().getItemCount());
        // A date header above each day's events, newest day first.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(0, list.getAdapter().getItemViewType(3));
        // The two headers must read differently, one per day.
        assertNotEquals(((TextView) TestApp.row(list, 0)).getText().toString(), ((TextView) TestApp.row(list, 3)).getText().toString());
        assertEquals("Dave", TestApp.text(TestApp.row(list, 1), R.id.historyLargeText));
        assertEquals(main.getString(R.string.histEventIncomingTextMessage), TestApp.text(TestApp.row(list, 1), R.id.historySmallText));
        assertEquals("sip:carol@example.org", TestApp.text(TestApp.row(list, 2), R.id.historyLargeText));
        assertEquals(main.getString(R.string.histEventIncomingMissedCall), TestApp.text(TestApp.row(list, 2), R.id.historySmallText));
        assertEquals("Bob", TestApp.text(TestApp.row(list, 4), R.id.historyLargeText));
        assertEquals(main.getString(R.string.histEventOutgoingCall), TestApp.text(TestApp.row(list, 4), R.id.historySmallText));
    }

    @Test
    public void longPressMenuShowsDetailsCallsBackMessagesAndCopies()
    {
        start();
        missedCall("bob");
        final RecyclerView list = historyList();

        // Picking this item must open a list dialog whose entries include the caller's address.
        menu(list, 1, 8);
        final Dialog details = ShadowDialog.getLatestDialog();
        final ListView items = ((AlertDialog) details).getListView();
        boolean addressShown = false;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            addressShown |= items.getAdapter().getItem(i).toString().contains("bob@example.org");
        assertTrue(addressShown);
        details.dismiss();

        menu(list, 1, 10);
        final ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets only the user part, without the domain.
        assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(list, 1, 2);
        assertEquals("sip:bob@example.org", Engine.lastDialled);

        menu(list, 1, 3);
        // Started activities are read in order until the messages screen; others started on the
        // way are skipped.
        Intent next;
        do
            next = Shadows.shadowOf(main).getNextStartedActivity();
        while (next != null && !MessagesActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        final MessagesActivity messages = (MessagesActivity) TestApp.start(next);
        assertEquals("sip:bob@example.org", messages.getSupportActionBar().getTitle().toString());
        // A conversation opened from a missed call has no messages yet.
        assertEquals(0, ((RecyclerView) messages.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void callViaCellIsOfferedOnlyForAPlainNumber()
    {
        start();
        missedCall("bob");
        // Rung in last, so this number is newest and sits at row 1, with bob at row 2.
        missedCall("+4930123");
        final RecyclerView list = historyList();

        TestApp.row(list, 2).findViewById(R.id.front).performLongClick();
        // For a SIP user such as bob the menu leaves this item out.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(9));

        menu(list, 1, 9);
        final Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4930123", dial.getDataString());
    }

    @Test
    public void removingAnEntryDropsItAndItsEmptyHeader()
    {
        start();
        missedCall("bob");
        missedCall("carol");
        final RecyclerView list = historyList();
        // One header plus two missed calls on the same day.
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 is carol, the newer call; only bob stays in the engine's store.
        menu(list, 1, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, Engine.histEvents.size());
        assertEquals("bob", Engine.histEvents.get(0).user);

        // Laid out again so the row at position 1 is rebound after the removal before it is
        // long-pressed.
        layout(main);
        menu(list, 1, 1);
        // Removing the day's last event also drops its header, leaving no rows at all.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Engine.histEvents.isEmpty());
    }

    @Test
    public void clearHistoryFromTheMainMenuEmptiesCallsAndMessages()
    {
        start();
        missedCall("bob");
        Engine.messageArrives("dave", "example.org", "Dave", "Hello");
        final RecyclerView list = historyList();

        Shadows.shadowOf(main).clickMenuItem(R.id.action_clear_history);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clearing happens only after the confirm dialog's positive button.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Engine.histEvents.isEmpty());
        // Messages are cleared too, not only call and message events in history.
        assertTrue(TestApp.app().getMessagingManager().getContacts().isEmpty());
    }

    @Test
    public void aMissedCallCountsUntilTheHistoryTabOpens()
    {
        start();
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        missedCall("bob");
        // A missed call posts a notification with id 2.
        assertNotNull(Shadows.shadowOf(notifications).getNotification(2));

        historyList();
        // Opening the tab brings the count read through bf174 back to 0 and cancels the
        // notification.
        assertEquals(0, HistoryManager.bf174());
        assertNull(Shadows.shadowOf(notifications).getNotification(2));
    }

    @Test
    public void aFinishedCallGoesToTheCallLogOnlyWhenAllowed()
    {
        start();
        final ShadowContentResolver resolver = Shadows.shadowOf(main.getContentResolver());
        missedCall("bob");
        // After one missed call the history manager's entries hold 2 elements.
        assertEquals(1, TestApp.app().getHistoryManager().entries.size() - 1);
        // Without the call-log permission nothing is written to the system call log.
        assertTrue(resolver.getInsertStatements().isEmpty());

        Shadows.shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        final int id = Engine.ringIn("carol", "example.org", "", account(), false);
        ShadowLooper.idleMainLooper();
        Engine.peerHangUp(id);
        ShadowLooper.idleMainLooper();
        assertEquals(1, resolver.getInsertStatements().size());
        final ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
        assertEquals("carol", insert.getContentValues().getAsString(CallLog.Calls.NUMBER));
        // A call rung in and hung up by the peer is logged as missed, with the user part as the
        // number.
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) insert.getContentValues().getAsInteger(CallLog.Calls.TYPE));
    }

    /** 70 calls stored before the start, to u0 ... u69 (the newest). */
    private static void store70Calls()
    {
        // All 70 times lie within the last 70 ms, so they share one day and one header; u0 is at
        // now - 70 and u69, the newest, at now - 1.
        final long now = System.currentTimeMillis();
        for (int i = 0; i < 70; i++)
        {
            final Engine.HistEvent e = new Engine.HistEvent();
            e.id = 1000 + i;
            e.type = 2;
            e.user = "u" + i;
            e.domain = "example.org";
            e.time = now - (70 - i);
            Engine.histEvents.add(e);
        }
    }

    /** Scrolls the history list to its end, where the next older page is paged in. */
    private void scrollToEnd(RecyclerView list)
    {
        // At a height of 800 the 65 rows don't fit, so scrolling moves toward the end.
        layout(main, 800);
        // Jumping close to the end first, then scrolling by 2000 pixels, lets the last row bind,
        // and that is where the next page loads.
        list.scrollToPosition(60);
        layout(main, 800);
        list.scrollBy(0, 2000);
        layout(main, 800);
    }

    @Test
    public void scrollingToTheEndPagesInOlderEvents()
    {
        // the newest 64 are paged in, the rest as the list scrolls
        store70Calls();
        start();
        final RecyclerView list = historyList();
        // 64 newest events plus their header give 65 rows.
        assertEquals(65, list.getAdapter().getItemCount());

        scrollToEnd(list);
        // After the older page loads, all 70 events and the one header give 71 rows.
        assertEquals(71, list.getAdapter().getItemCount());
    }

    @Test
    public void aMessageSentFromTheListDoesNotRepeatAnEventOfTheNextPage()
    {
        store70Calls();
        start();
        final RecyclerView list = historyList();
        // Opens messages with the newest contact, u69, and sends one message, which adds a new
        // event while the first page is shown.
        menu(list, 1, 3);
        final MessagesActivity messages = (MessagesActivity) TestApp.follow(main);
        ((android.widget.EditText) messages.findViewById(R.id.messageInput)).setText("Hello");
        messages.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();

        scrollToEnd(list);
        // The expected count is the same 71 as when no message was sent, so the page loaded by
        // scrolling must not bring a second copy of an event already listed.
        assertEquals(71, list.getAdapter().getItemCount());
    }

    @Test
    public void oneContactsHistoryListsItsEventsAndCallsBack()
    {
        start();
        missedCall("bob");
        missedCall("carol");
        missedCall("bob");
        final RecyclerView list = historyList();
        // Row 1 is bob's newest call; this item opens the history of that one contact.
        menu(list, 1, 7);

        final Activity shown = TestApp.follow(main);
        assertTrue(shown instanceof HistoryActivity);
        layout(shown);
        final RecyclerView events = shown.findViewById(R.id.list);
        // The contact screen shows 3 rows for bob, from a history that also holds carol's call.
        assertEquals(3, events.getAdapter().getItemCount());

        shown.findViewById(R.id.btnAction).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("sip:bob@example.org", Engine.lastDialled);
        // Calling back from the contact screen also closes it.
        assertTrue(shown.isFinishing());
    }

    @Test
    public void swipingARowRightCallsBackAndLeftRemovesIt()
    {
        start();
        missedCall("bob");
        missedCall("carol");
        final RecyclerView list = historyList();
        // Row 2 is bob, the older call; a swipe to the right dials that contact.
        TestApp.swipe(list, TestApp.row(list, 2), true);
        assertEquals("sip:bob@example.org", Engine.lastDialled);

        layout(main);
        // Row 1 is carol; a swipe to the left removes it from the list and from the engine's
        // store.
        TestApp.swipe(list, TestApp.row(list, 1), false);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, Engine.histEvents.size());
        assertEquals("bob", Engine.histEvents.get(0).user);
    }

    @Test
    public void fastScrollPopupShowsTheRowsDay()
    {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows today
        final java.util.Calendar day = java.util.Calendar.getInstance();
        // Noon keeps the day shifts below away from midnight.
        day.set(java.util.Calendar.HOUR_OF_DAY, 12);
        final long[] times = new long[3];
        day.add(java.util.Calendar.YEAR, -1);
        times[0] = day.getTimeInMillis();
        // The year is restored first so that the one-day step that follows is measured from today.
        day.add(java.util.Calendar.YEAR, 1);
        day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        times[1] = day.getTimeInMillis();
        times[2] = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
        {
            final Engine.HistEvent e = new Engine.HistEvent();
            e.id = 1000 + i;
            e.type = 2;
            e.user = "u" + i;
            e.domain = "example.org";
            e.time = times[i];
            Engine.histEvents.add(e);
        }
        start();
        final RecyclerView list = historyList();
        // Today, yesterday and a year ago each get their own header: 3 headers plus 3 events make
        // 6 rows.
        assertEquals(6, list.getAdapter().getItemCount());
        final me.zhanghai.android.fastscroll.PopupTextProvider popup =
            (me.zhanghai.android.fastscroll.PopupTextProvider) list.getAdapter();
        // Rows 1, 3 and 5 are the events of today, yesterday and a year ago; only the oldest shows
        // a date, in the long date format.
        assertEquals(main.getString(R.string.histToday), popup.getPopupText(TestApp.row(list, 1), 1).toString());
        assertEquals(main.getString(R.string.histYesterday), popup.getPopupText(TestApp.row(list, 3), 3).toString());
        assertEquals(new java.text.SimpleDateFormat(main.getString(R.string.dateFormatLong)).format(new java.util.Date(times[0])),
            popup.getPopupText(TestApp.row(list, 5), 5).toString());
    }
    @Test
    public void walkieTalkieFromTheMenuOpensItForTheEventsContact() throws Exception
    {
        // Walkie-talkie is turned on in the stored user settings before start so the menu offers
        // it.
        final Settings.AppSettingsUser user = Settings.add40();
        user.walkieTalkie = true;
        Settings.f479b(user);
        start();
        final android.content.ContentResolver resolver = TestApp.app().getContentResolver();
        final android.content.ContentValues sip = new android.content.ContentValues();
        // A raw contact is inserted first, and its id links the SIP address row added next.
        sip.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, android.content.ContentUris.parseId(
                resolver.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, new android.content.ContentValues())));
        sip.put(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
        sip.put(android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, "bob@example.org");
        resolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, sip);
        // Waits for the engine to receive the contact: at most 200 rounds of 20 ms, about 4
        // seconds, idling the main looper each round so posted work can run.
        for (int i = 0; i < 200 && Engine.contacts.length == 0; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        missedCall("bob");
        final RecyclerView list = historyList();

        menu(list, 1, 5);
        final Activity shown = TestApp.follow(main);
        assertTrue(shown instanceof WalkieTalkieActivity);
        final Engine.Conversation talk = Engine.conversations.values().iterator().next();
        assertEquals("bob", talk.user);
        // The walkie-talkie conversation must be tied to the contact found by bob's SIP address,
        // not only to the user name.
        assertEquals(Engine.contacts[0].id, talk.contactId);
    }

    @Test
    public void openingAReceivedFileShowsItInAViewer() throws Exception
    {
        final java.io.File file = new java.io.File(TestApp.app().getFilesDir(), "photo.jpg");
        // The three bytes only make the file exist; the viewer's type comes from its extension.
        java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // Without this mapping the jpg extension would give no MIME type for the viewer intent.
        Shadows.shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        final Engine.HistEvent e = new Engine.HistEvent();
        e.id = 1000;
        e.type = 7;
        e.user = "bob";
        e.domain = "example.org";
        e.time = e.connTime = System.currentTimeMillis();
        // The event's data holds the path of the received file.
        e.data = file.getPath();
        Engine.histEvents.add(e);
        start();
        final RecyclerView list = historyList();

        menu(list, 1, 6);
        Intent view;
        do
            view = Shadows.shadowOf(main).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()));
        assertNotNull(view);
        assertEquals("image/jpeg", view.getType());
    }
}
