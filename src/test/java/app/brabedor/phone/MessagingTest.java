/*
 * Tests the messages tab, a single conversation screen and the walkie-talkie screen by feeding
 * incoming texts, typing reports, delivery reports and audio clips through Engine and then idling
 * the main looper. The assertions check both the RecyclerView rows and the engine's own
 * conversation records. Helpers open the messages tab, open a conversation from its row, find a
 * conversation by user, and long-press a message bubble to pick from its popup menu. The screens
 * under test are reached with TestApp.follow, which returns the activity that the given one
 * started. Layout is forced before rows are read.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sipnetic.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import stubs.engine.Engine;

/** The messages tab, one conversation, incoming messages and the walkie-talkie. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest
{
    private MainActivity main;

    @After
    public void tearDown()
    {
        // Clears the microphone source one test installs, so a later test does not read audio from
        // it.
        ShadowAudioRecord.clearSource();
    }

    @Before
    public void setUp()
    {
        TestApp.reset();
        main = TestApp.startWithAccount();
        // Every test here runs whatever service the app asked to start before any message traffic
        // begins.
        TestApp.runRequestedService();
    }

    private static void arrives(String user, String text)
    {
        // The display name is the user with its first letter upper-cased, so "dave" becomes
        // "Dave". An empty user makes charAt(0) throw. The idle lets the app handle the message
        // before the caller asserts.
        Engine.messageArrives(user, "example.org", Character.toUpperCase(user.charAt(0)) + user.substring(1), text);
        ShadowLooper.idleMainLooper();
    }

    private static void layout(Activity activity)
    {
        // Layout is needed before TestApp.row reads rows, because a RecyclerView binds its row
        // views only while it is laid out.
        TestApp.layout(activity, 2000);
    }

    private RecyclerView conversations()
    {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        layout(main);
        // Tab 2 is the messages tab. The list is taken from the CorrespondenceFragment instance's
        // view after layout, so its rows are bound.
        return CorrespondenceFragment.getInstance().getView().findViewById(R.id.list);
    }


    /** Opens the conversation at this row of the messages tab. */
    private MessagesActivity open(int position)
    {
        // The click on a conversation row is expected to start a MessagesActivity. That activity
        // is laid out before it is returned, so its message rows can be read at once.
        TestApp.row(conversations(), position).performClick();
        final Activity shown = TestApp.follow(main);
        assertTrue(shown instanceof MessagesActivity);
        layout(shown);
        return (MessagesActivity) shown;
    }

    private static Engine.Conversation conversation(String user)
    {
        // This is a linear scan that returns the first conversation whose user matches, or null if
        // there is none. Callers that read fields from the result rely on the conversation still
        // existing.
        for (Engine.Conversation c : Engine.conversations.values())
            if (c.user.equals(user))
                return c;
        return null;
    }

    /** Long-presses the message bubble at this row and picks the menu item with this id. */
    private static void messageMenu(RecyclerView list, int position, int itemId)
    {
        TestApp.row(list, position).findViewById(R.id.messageBubble).performLongClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is checked before it is performed, so a missing menu entry fails here with a
        // clear assertion instead of as an error in the next line.
        assertNotNull(popup.getMenu().findItem(itemId));
        popup.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void messagesTabListsConversationsWithLastTextAndUnreadCount()
    {
        // Three messages from two users give two rows. dave is on top because his message arrived
        // last, showing "Again" and 2 unread, and erin shows 1 unread.
        arrives("dave", "Hi");
        arrives("erin", "Yo");
        arrives("dave", "Again");

        final RecyclerView list = conversations();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dave", TestApp.text(TestApp.row(list, 0), R.id.contactText));
        assertEquals("Again", TestApp.text(TestApp.row(list, 0), R.id.messageText));
        assertEquals("2", TestApp.text(TestApp.row(list, 0), R.id.missCountText));
        assertEquals("Erin", TestApp.text(TestApp.row(list, 1), R.id.contactText));
        assertEquals("1", TestApp.text(TestApp.row(list, 1), R.id.missCountText));
    }

    @Test
    public void openingAConversationShowsItsMessagesAndClearsTheUnread()
    {
        arrives("dave", "Hi");
        arrives("dave", "Again");

        final MessagesActivity messages = open(0);
        final RecyclerView list = messages.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hi", TestApp.text(TestApp.row(list, 0), R.id.messageText));
        assertEquals("Again", TestApp.text(TestApp.row(list, 1), R.id.messageText));
        // Opening the conversation is expected to clear the unread count in both places: the app's
        // missed total and the engine's record for dave.
        assertEquals(0, TestApp.app().getMessagingManager().getMissedTotal());
        assertEquals(0, conversation("dave").missed);
    }

    @Test
    public void deletingAConversationFromTheTabRemovesIt()
    {
        arrives("dave", "Hi");
        arrives("erin", "Yo");
        final RecyclerView list = conversations();

        // erin arrived last, so she is at row 0 and dave at row 1. Menu item 1, once confirmed, is
        // expected to delete dave's conversation only, which the null and non-null lookups check.
        TestApp.row(list, 1).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(conversation("dave"));
        assertNotNull(conversation("erin"));
    }

    @Test
    public void sendingATextShowsItsDeliveryState()
    {
        arrives("dave", "Hi");
        // With autoDeliver off, a sent message stays in its sending state until messageDelivered
        // is called by hand, so both the sending and the delivered status can be seen.
        Engine.autoDeliver = false;
        final MessagesActivity messages = open(0);
        final RecyclerView list = messages.findViewById(R.id.list);

        ((EditText) messages.findViewById(R.id.messageInput)).setText("Hello Dave");
        messages.findViewById(R.id.btnSend).performClick();
        layout(messages);
        assertEquals(2, list.getAdapter().getItemCount());
        // Index 0 holds the incoming "Hi", so the sent text is event 1 and its row is row 1. The
        // status line only has to end with the state text, so whatever comes before it is ignored.
        final Engine.HistEvent sent = conversation("dave").events.get(1);
        assertEquals(5, sent.type);
        assertEquals("Hello Dave", sent.data);
        assertEquals("Hello Dave", TestApp.text(TestApp.row(list, 1), R.id.messageText));
        assertTrue(TestApp.text(TestApp.row(list, 1), R.id.messageStatus).endsWith(messages.getString(R.string.msgStatusSending)));

        Engine.messageDelivered(sent.id, true);
        layout(messages);
        assertTrue(TestApp.text(TestApp.row(list, 1), R.id.messageStatus).endsWith(messages.getString(R.string.msgStatusDelivered)));
    }

    @Test
    public void typingIsShownBothWays()
    {
        arrives("dave", "Hi");
        final MessagesActivity messages = open(0);
        final RecyclerView list = messages.findViewById(R.id.list);

        ((EditText) messages.findViewById(R.id.messageInput)).setText("Hel");
        // The typing flag is read without idling, so both changes to the input are expected to
        // reach the engine synchronously.
        assertTrue(conversation("dave").selfTyping);
        ((EditText) messages.findViewById(R.id.messageInput)).setText("");
        assertFalse(conversation("dave").selfTyping);

        // A peer typing report adds one extra row of view type 1 after the message, giving a count
        // of 2. The report that ends it removes that row again.
        Engine.peerTyping("dave", "example.org", true);
        layout(messages);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(1));
        Engine.peerTyping("dave", "example.org", false);
        layout(messages);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedMessageIsResentAndAMessageDeleted()
    {
        arrives("dave", "Hi");
        // autoDeliver is off so the delivery report can be failed by hand. It is turned back on
        // before the resend, so the resent message is delivered at once.
        Engine.autoDeliver = false;
        final MessagesActivity messages = open(0);
        final RecyclerView list = messages.findViewById(R.id.list);
        ((EditText) messages.findViewById(R.id.messageInput)).setText("Lost");
        messages.findViewById(R.id.btnSend).performClick();
        Engine.messageDelivered(conversation("dave").events.get(1).id, false);
        layout(messages);
        assertTrue(TestApp.text(TestApp.row(list, 1), R.id.messageStatus).endsWith(messages.getString(R.string.msgStatusFailed)));

        Engine.autoDeliver = true;
        messageMenu(list, 1, 2);
        layout(messages);
        // After resending from row 1 with item 2 there are still 2 events and event 1 is "Lost",
        // so the resend reuses the failed entry instead of adding one.
        assertEquals(2, conversation("dave").events.size());
        assertEquals("Lost", conversation("dave").events.get(1).data);
        assertTrue(TestApp.text(TestApp.row(list, 1), R.id.messageStatus).endsWith(messages.getString(R.string.msgStatusDelivered)));

        // Item 3 on row 0 deletes the incoming "Hi", which leaves "Lost" as the only row and the
        // only event.
        messageMenu(list, 0, 3);
        layout(messages);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, conversation("dave").events.size());
        assertEquals("Lost", TestApp.text(TestApp.row(list, 0), R.id.messageText));
    }

    @Test
    public void aMessageArrivingInTheOpenConversationIsShownAsRead()
    {
        arrives("dave", "Hi");
        final MessagesActivity messages = open(0);
        arrives("dave", "Are you there?");
        layout(messages);

        final RecyclerView list = messages.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Are you there?", TestApp.text(TestApp.row(list, 1), R.id.messageText));
        // A message that arrives while its conversation is open is added to the list and not
        // counted as missed.
        assertEquals(0, TestApp.app().getMessagingManager().getMissedTotal());
    }

    @Test
    public void aMessageArrivingMovesItsConversationUpBadgesAndNotifies()
    {
        arrives("dave", "Hi");
        arrives("erin", "Yo");
        final RecyclerView list = conversations();
        final TabLayout.Tab tab = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2);
        // The tab icon object is kept so a new icon object can be detected after the next message
        // arrives.
        final Drawable badge = tab.getIcon();

        arrives("dave", "Again");
        layout(main);
        assertEquals("Dave", TestApp.text(TestApp.row(list, 0), R.id.contactText));
        assertEquals("Again", TestApp.text(TestApp.row(list, 0), R.id.messageText));
        assertNotSame(badge, tab.getIcon());
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three messages in total have arrived (Hi, Yo, Again), so the notification posted under
        // id 3 is expected to carry the plural text for 3.
        final Notification unread = Shadows.shadowOf(notifications).getNotification(3);
        assertNotNull(unread);
        assertEquals(main.getResources().getQuantityString(R.plurals.notifTextNewMessages, 3, 3),
                unread.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anEmptyTextIsNotSentAndOnlyAFailedMessageCanBeResent()
    {
        arrives("dave", "Hi");
        final MessagesActivity messages = open(0);
        final RecyclerView list = messages.findViewById(R.id.list);
        ((EditText) messages.findViewById(R.id.messageInput)).setText("   ");
        // Text made of spaces must not be sent; dave's record keeps only the incoming message.
        messages.findViewById(R.id.btnSend).performClick();
        assertEquals(1, conversation("dave").events.size());

        ((EditText) messages.findViewById(R.id.messageInput)).setText("Sent");
        messages.findViewById(R.id.btnSend).performClick();
        layout(messages);
        // Neither the message just sent nor the incoming one offers menu item 2, which only a
        // failed message is expected to have.
        TestApp.row(list, 1).findViewById(R.id.messageBubble).performLongClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2));
        TestApp.row(list, 0).findViewById(R.id.messageBubble).performLongClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2));
    }

    @Test
    public void deletingTheLastMessageClosesTheConversation()
    {
        arrives("dave", "Hi");
        final MessagesActivity messages = open(0);
        // Deleting the only message with item 3 is expected to finish the screen and empty the
        // tab. dave's conversation record remains, but with no events, so conversation("dave") is
        // not null here.
        messageMenu(messages.findViewById(R.id.list), 0, 3);

        assertTrue(messages.isFinishing());
        assertEquals(0, conversations().getAdapter().getItemCount());
        assertTrue(conversation("dave").events.isEmpty());
    }

    @Test
    public void deletingTheOpenConversationClosesItsScreen()
    {
        arrives("dave", "Hi");
        final MessagesActivity messages = open(0);
        final RecyclerView list = conversations();

        // The conversation is deleted from the tab while its screen is open. Confirming the dialog
        // is expected to finish that screen as well.
        TestApp.row(list, 0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(messages.isFinishing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aMessageForAnotherConversationStaysUnreadWhileOneIsOpen()
    {
        arrives("dave", "Hi");
        final MessagesActivity messages = open(0);
        arrives("erin", "Yo");
        layout(messages);

        // erin's message does not show in dave's open list, and it counts as missed: 1 in the app
        // total and 1 on her record.
        assertEquals(1, ((RecyclerView) messages.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(1, TestApp.app().getMessagingManager().getMissedTotal());
        assertEquals(1, conversation("erin").missed);
    }

    @Test
    public void holdingToTalkWithoutMicrophoneAccessAsksForItAndSendsNothing()
    {
        // An incoming clip opens the walkie-talkie screen. RECORD_AUDIO is not granted in this
        // test, so pressing and releasing the talk button must not start recording, must request a
        // permission, and must add no event beside the clip.
        Engine.clipArrives("dave", "example.org", "Dave", new short[4800]);
        final WalkieTalkieActivity walkie = (WalkieTalkieActivity) TestApp.follow(main);
        layout(walkie);
        final View talk = walkie.findViewById(R.id.talkButton);
        touch(talk, MotionEvent.ACTION_DOWN, talk.getWidth() / 2f, talk.getHeight() / 2f);
        ShadowLooper.idleMainLooper();
        touch(talk, MotionEvent.ACTION_UP, talk.getWidth() / 2f, talk.getHeight() / 2f);
        ShadowLooper.idleMainLooper();

        assertFalse(walkie.isRecording());
        assertNotNull(Shadows.shadowOf(walkie).getLastRequestedPermission());
        assertEquals(1, conversation("dave").events.size());
    }

    private static void touch(View view, int action, float x, float y)
    {
        final long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0. The event is recycled
        // after dispatch because obtain takes it from a shared pool.
        final MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void walkieTalkieShowsAnIncomingClipAndSendsWhatIsHeld() throws Exception
    {
        // RECORD_AUDIO is granted so that holding the button can record.
        Shadows.shadowOf(TestApp.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone gives a tone in real time (48 kHz).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking)
            {
                try
                {
                    // At 48 samples per millisecond, a read of 4800 samples sleeps 100 ms.
                    // Math.max keeps the sleep at least 1 ms for reads under 48 samples. An
                    // interrupt returns 0 samples read.
                    Thread.sleep(Math.max(1, size / 48));
                }
                catch (InterruptedException e)
                {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    audioData[offset + i] = (short) (i % 48 < 24 ? 8000 : -8000);
                return size;
            }
        });
        Engine.clipArrives("dave", "example.org", "Dave", new short[4800]);
        final Activity shown = TestApp.follow(main);
        assertTrue(shown instanceof WalkieTalkieActivity);
        final WalkieTalkieActivity walkie = (WalkieTalkieActivity) shown;
        layout(walkie);
        final RecyclerView clips = walkie.findViewById(R.id.list);
        assertEquals(1, clips.getAdapter().getItemCount());
        assertEquals("Dave", ((TextView) walkie.findViewById(R.id.walkieTitle)).getText().toString());

        // A second clip while the screen is shown plays at once.
        Engine.clipArrives("dave", "example.org", "Dave", new short[4800]);
        // The second clip arrives while the screen is shown, so it is expected to be listed and
        // playing at once.
        ShadowLooper.idleMainLooper();
        assertEquals(2, clips.getAdapter().getItemCount());
        assertTrue(walkie.isPlaying());

        // Hold to talk, release over the button: the clip goes out.
        final View talk = walkie.findViewById(R.id.talkButton);
        final float x = talk.getWidth() / 2f, y = talk.getHeight() / 2f;
        touch(talk, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(walkie.isRecording());
        // A real sleep is needed because the audio source above delivers samples in real time
        // while the button is held.
        Thread.sleep(200);
        touch(talk, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
        // The two incoming clips are events 0 and 1, so the clip sent by releasing over the button
        // is event 2. Besides type 5 it must have flag bit 0x20 set and must hold recorded audio.
        final Engine.HistEvent sent = conversation("dave").events.get(2);
        assertEquals(5, sent.type);
        assertTrue((sent.flags & 0x20) != 0);
        assertTrue(sent.audio.length > 0 && sent.audio[0] == 8000);
        assertEquals(3, clips.getAdapter().getItemCount());

        // Slide off the button and let go: nothing is sent.
        touch(talk, MotionEvent.ACTION_DOWN, x, y);
        Thread.sleep(100);
        // The finger moves to x = 1 before lifting. The release is expected to stop the recording
        // without sending, so the event count stays 3.
        touch(talk, MotionEvent.ACTION_MOVE, 1, y);
        touch(talk, MotionEvent.ACTION_UP, 1, y);
        ShadowLooper.idleMainLooper();
        assertFalse(walkie.isRecording());
        assertEquals(3, conversation("dave").events.size());
    }
}
