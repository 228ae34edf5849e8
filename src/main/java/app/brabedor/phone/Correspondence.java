/*
 * Keeps the in-memory state behind text and walkie-talkie messaging: a cached list of
 * conversations, two contact slots, one notification per walkie-talkie contact, and the state of
 * OTR SMP verification. Native methods do the storage, sending and encryption work; the Java
 * methods call them, then patch the cached lists and the missed-message total, and push the
 * changes to whichever screens or controllers currently exist. Slot 0 feeds MessagesActivity and
 * slot 1 feeds WalkieTalkieActivity, and incoming events are routed between them by flag 0x20.
 * Events are native-backed pointers, so code that drops one from a cache calls release() on it.
 * Sending, typing, recording and starting OTR each call allocateSlot first, so a slot gets a
 * message contact id only when it is first needed.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;

import app.brabedor.utils.ThemeAttrs;

import com.sipnetic.app.R;

import java.util.ArrayList;

public final class Correspondence {
	
	/**
	 * Summary row for one message contact. It holds its own clone of the latest event, while the
	 * caller keeps ownership of info.event and releases that itself, as reloadConversations does.
	 */
	static final class Conversation {
		int contactId;
		PhoneApplication.CallEventPtr event;
		int missedCount;
		String summary;
		int encState;
		boolean eof;
		
		Conversation(PhoneApplication.MessageContactInfo info) {
			contactId = info.id;
			// event is still null at this point, so update releases nothing on the first call.
			update(info);
		}
		
		/**
		 * A conversation without an event reports time 0, so the time-ordered reinsertion in
		 * deleteEvent places it after every conversation that has a time.
		 */
		long lastEventTime() {
			return event != null ? event.getTime() : 0;
		}
		
		void update(PhoneApplication.MessageContactInfo info) {
			// The previous clone is released before it is replaced, so repeated updates do not
			// leak native events.
			if (event != null)
				event.release();
			event = info.event.clone();
			missedCount = info.missedCount;
			summary = info.summary;
			encState = info.encState;
		}
		
	}
	
	/**
	 * One walkie-talkie notification per message contact. builder is created in
	 * buildChatNotification and reused by updateWhen, post and refreshNotificationIcons, so those
	 * calls need the notification to have been built first.
	 */
	static final class ChatNotification {
		int contactId;
		int notificationId;
		Notification.Builder builder;
		String title;
		String text;
		long when;
		int type;
		int missedCount;
		int unreadCount;
		
		ChatNotification(int contactId) {
			this.contactId = contactId;
		}
		
		void updateWhen() {
			builder.setWhen(when);
			// setShowWhen exists only from API 17, and a when of 0 hides the timestamp.
			if (Build.VERSION.SDK_INT >= 17)
				builder.setShowWhen(when != 0);
		}
		
		/**
		 * Builder.getNotification is the form deprecated since API 16 in favour of build(), hence
		 * the suppression.
		 */
		@SuppressWarnings("deprecation")
		void post(NotificationManager nm) {
			nm.notify(notificationId, builder.getNotification());
		}
		
		/**
		 * Rebuilds both counters from the events loaded in the slot: flag 0x40 counts as missed
		 * and 0x8000 as unread. For example, events with flags 0x40, 0x8040 and 0 give missedCount
		 * 2 and unreadCount 1.
		 */
		void recount(ContactSlot slot) {
			missedCount = 0;
			unreadCount = 0;
			for (PhoneApplication.CallEventPtr evp : slot.events) {
				int flags = evp.getFlags();
				if ((flags & 0x40) != 0)
					++missedCount;
				if ((flags & 0x8000) != 0)
					++unreadCount;
			}
		}
		
		/**
		 * Takes back one event's share of the counters; resendMessage calls it before the old
		 * event is replaced.
		 */
		void adjustCounts(PhoneApplication.CallEventPtr evp) {
			int flags = evp.getFlags();
			if ((flags & 0x40) != 0)
				--missedCount;
			if ((flags & 0x8000) != 0)
				--unreadCount;
		}
		
		/**
		 * When the display name equals the address string (no separate name), the title falls back
		 * to the address's user part, unless that part is empty.
		 */
		void updateFrom(PhoneApplication.MessageContactInfo info) {
			PhoneApplication.CallEventInfo ei = info.event.getInfo();
			title = ei.address.getDisplayName();
			text = ei.address.toAddressString();
			if (title.equals(text)) {
				if (!ei.address.user.isEmpty())
					title = ei.address.user;
			}
		}
	}
	
	/**
	 * Pending SMP question from the remote side, keyed by contactId plus keyId. processSMPEvent
	 * sets state 0 when the question arrives and state 2 when the result arrives. notificationId
	 * is allocated once per request and reused on later questions.
	 */
	static final class SmpRequest {
		int contactId;
		int keyId;
		String question;
		int state;
		boolean answered;
		PhoneApplication.MessageContactAddress address;
		int notificationId;
	}
	
	/**
	 * The single verification started on this side. setupSmpState creates it with status -1,
	 * processSMPEvent moves status 0 to 1 on event 2 and sets status 2 on event 3, and a new setup
	 * is only allowed while status is -1 or 2.
	 */
	static final class VerifyState {
		int contactId;
		int keyId;
		int status;
		boolean trusted;
		String fingerprint;
		PhoneApplication.MessageContactAddress address;
		int notificationId;
	}
	
	/**
	 * The contact currently open in one screen. messageContactId 0 means nothing is bound.
	 * readCount is the offset passed to loadMessagesInt for the next page, and it grows as events
	 * are appended.
	 */
	static final class ContactSlot {
		int messageContactId;
		int contactId;
		String title;
		PhoneApplication.CallTarget target;
		boolean eof;
		final ArrayList<PhoneApplication.CallEventPtr> events = new ArrayList<PhoneApplication.CallEventPtr>();
		int encState = 0;
		int readCount;
		boolean loaded;
		
		/**
		 * Matches on the native pointer value rather than on wrapper identity, scanning from the
		 * newest end; returns -1 when absent.
		 */
		int findEventIndex(PhoneApplication.CallEventPtr ep) {
			for (int i = events.size() - 1; i >= 0; --i) {
				if (events.get(i).ptr == ep.ptr)
					return i;
			}
			return -1;
		}
		
		/**
		 * Returns whether the result belonged to this slot's contact, so the caller knows to push
		 * the new encryption state to the screen.
		 */
		boolean applyOtrResult(PhoneApplication.OTRResultInfo ri) {
			if (messageContactId != ri.id)
				return false;
			encState = ri.encState;
			return true;
		}
	}
	
	private final PhoneApplication app;
	/**
	 * Two fixed slots: index 0 for the message thread and index 1 for the walkie-talkie screen.
	 */
	private final ContactSlot[] slots;
	private ArrayList<Conversation> conversations;
	private final ArrayList<ChatNotification> chatNotifications;
	private NotificationManager notificationManager;
	/**
	 * Set by enableAndUpdateContacts; the open and chat entry points refuse to work until then.
	 */
	private boolean enabled;
	/**
	 * Set when conversation order changes, then read and reset by consumeDirtyFlag.
	 */
	private boolean dirty;
	/**
	 * Total missed messages over all conversations. It is kept by adding deltas and is recomputed
	 * from zero in reloadConversations.
	 */
	private int missedCount;
	/**
	 * True while a typing placeholder is expected among slot 0's events; findTypingItemIndex
	 * returns -1 immediately while it is false.
	 */
	private boolean typingActive;
	private final ArrayList<SmpRequest> smpRequests; 
	private VerifyState smpState;
	private CountDownTimer lockTimer;
	
	Correspondence(PhoneApplication app) {
		this.app = app;
		slots = new ContactSlot[2];
		for (int i = 0; i < slots.length; ++i)
			slots[i] = new ContactSlot();
		conversations = new ArrayList<Conversation>();
		chatNotifications = new ArrayList<ChatNotification>();
		smpRequests = new ArrayList<SmpRequest>();
	}
	
	private static native PhoneApplication.MessageContactInfo[] loadCorrespondenceInt();
	private static native PhoneApplication.LoadMessagesResult loadMessagesInt(int id, int count, int offset, boolean forward);
	static native PhoneApplication.MessageEventInfo getMessageEventInfo(long evPtr);
	private static native PhoneApplication.MessageContactInfo deleteEventInt(int cid, long evPtr);
	private static native PhoneApplication.MessageContactInfo resendMessageInt(int cid, long evPtr, PhoneApplication.AccountInfo aip);
	private static native PhoneApplication.MessageContactInfo sendMessageInt(int cid, String text, int type, int duration, PhoneApplication.AccountInfo aip, boolean oscilloscope);
	private static native boolean startTypingInt(int cid, PhoneApplication.AccountInfo aip);
	private static native boolean stopTypingInt(int cid, boolean oscilloscope);
	private static native int removeMissedMessagesInt(int cid);
	private static native boolean updateContactsInt();
    static native String linkify(String text);
    private static native boolean deleteMessageContactInt(int cid, boolean truncateOnly);
    private static native int makeCallInt(int contactId, int accountId);
    private native Object newIncomingMessageInt(int accountId, int mcId, PhoneApplication.SIPContactInfo csi, long time, int type, String mime, String text, int activeMessageCid);
    private static native Object onSendMessageResultInt(int mcId, int result);
    private static native PhoneApplication.CallEventPtr createIsTypingItemInt(int mcId);
    private static native PhoneApplication.MessageContactAddress getRemoteAddress(int contactId);
    private static native String getRemoteFingerprint(int contactId, int keyId);
    private static native int startOTR(int cid, PhoneApplication.AccountInfo aip);
    public static native boolean endOTR(int keyId, int id);
    public static native int[] allocMessageContact(PhoneApplication.CallTarget target, int cid, int accountId);
    private static native boolean closeMessageContact(int cid);
    public static native boolean startRecordInt(int cid, int sampleRate, int channelCount, int channelFormat, boolean oscilloscope);
    public static native PhoneApplication.AudioRecordResult stopRecord(boolean aborted);
    public static native short[] decodeAudio(long evPtr);
    public static native short[] getOscData(long evPtr, int dir);
    public static native int writeAudioData(short[] data);
    public static native PhoneApplication.OTRInstance[] getOTRStatusById(int contactId, boolean includeFingerprint);
    public static native boolean startSMP(int contactId, int keyId, String question, String answer);
    public static native boolean acceptSMP(int contactId, int keyId, String answer);
    public static native boolean abortSMP(int contactId, int keyId);
    public static native PhoneApplication.OTRResultInfo setOTRVerified(int contactId, int keyId);
    public static native long createDSAKey();
    public static native int[] getDSAKeysCount();
    public static native PhoneApplication.DSAKeyInfo[] getLocalDSAKeys();
    public static native PhoneApplication.DSAKeyInfo addLocalDSAKey(long tempDSAPtr);
    public static native void selectDSAKey(String fingerprint);
    public static native boolean removeLocalDSAKey(String fingerprint, String passwd);
    public static native PhoneApplication.DSAKeyInfo[] getRemoteDSAKeys();
    public static native boolean setRemoteDSAKeyTrust(String fingerprint, boolean trust);
    public static native boolean removeRemoteDSAKey(String fingerprint);
	public static native String[] getRemovedTransientFiles(int callId);

	/**
	 * The timer runs 45 s with 1 s ticks. Each tick takes the wake lock again and relaunches the
	 * walkie-talkie screen with the "locked" extra if no instance exists, so the launch is retried
	 * up to about 45 times. Any earlier timer is cancelled first so only one runs.
	 */
	private void startLockTimer(final int contactId) {
		if (lockTimer != null)
			lockTimer.cancel();
		lockTimer = new CountDownTimer(45000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				app.acquireWakeLock();
				if (WalkieTalkieActivity.getInstance() == null) {
					Log.v("Correspondence", "startActivity!");
					final Intent intent = createWalkieIntent(contactId);
					intent.putExtra("locked", true);
					app.startActivity(intent);
				}
			}

			@Override
			public void onFinish() {
				// Natural expiry releases the wake lock and clears the field; stopLockTimer covers
				// early cancellation.
				app.releaseWakeLock();
				lockTimer = null;
			}
		};
		lockTimer.start();
	}
	
	/**
	 * The wake lock is released even when no timer is running.
	 */
	void stopLockTimer() {
		final CountDownTimer timer = lockTimer;
		if (timer != null) {
			timer.cancel();
			lockTimer = null;
		}
		app.releaseWakeLock();
	}
	
	/**
	 * Each native event is released before the list is cleared. Clearing slot 0 also resets
	 * typingActive, because the typing placeholder lived in that list.
	 */
	private void clearSlotEvents(int index) {
		final ContactSlot slot = slots[index];
		for (PhoneApplication.CallEventPtr evp : slot.events)
			evp.release();
		slot.events.clear();
		if (index == 0)
			typingActive = false;
	}
	
	private int indexOfConversation(int contactId) {
		int index = 0;
		for (Conversation cv : conversations) {
			if (cv.contactId == contactId)
				return index;
			++index;
		}
		return -1;
	}
	
	/**
	 * The native call returns how many missed messages it cleared, and that number comes off the
	 * global total.
	 */
	private void clearMissedFor(Conversation cv) {
		missedCount -= removeMissedMessagesInt(cv.contactId);
		cv.missedCount = 0;
		notifyMissedCountChanged();
	}
	
	/**
	 * Returns the removed index, or -1 when there was none. check is false in onIncomingMessage,
	 * because that path reports the removal to the screen itself through its index arguments.
	 * typingActive is cleared in either case.
	 */
	private int removeTypingItem(boolean check) {
		int index = findTypingItemIndex();
		if (index != -1) {
			final ContactSlot slot = slots[0];
			slot.events.get(index).release();
			slot.events.remove(index);
			if (check) {
				final MessagesActivity pma = MessagesActivity.getInstance();
				if (pma != null)
					pma.onItemRemoved(index);
			}
		}
		typingActive = false;
		return index;
	}
	
	private Conversation findConversation(int id) {
		for (Conversation cv : conversations) {
			if (cv.contactId == id)
				return cv;
		}
		return null;
	}
	
	/**
	 * Binds or reuses a native message contact for the slot's target and current id, using the
	 * default account. result[0] is the contact id and 0 means failure, in which case the slot is
	 * left unchanged.
	 */
	private boolean allocateSlot(ContactSlot slot) {
		final int accountId = app.accounts.getDefaultAccountId();
		if (accountId < 0)
			return false;
		final int[] result = allocMessageContact(slot.target, slot.messageContactId, accountId);
		if (result[0] == 0)
			return false;
		// The main screen's account list is refreshed before the slot takes the new id, and only
		// when the target carries an account.
		if (slot.target != null)
			refreshMainIfTargetUsed(slot.target);
		slot.messageContactId = result[0];
		return true;
	}
	
	/**
	 * Loads one page of up to 64 events starting at readCount; slot 1 pages forward. Each page is
	 * inserted at the front in its own order, so page [a,b] loaded onto existing [c] gives
	 * [a,b,c]. Returns how many events were inserted, which can be fewer than the page size.
	 */
	private int loadSlot(int index, int id, PhoneApplication.CallEventPtr evp) {
		final boolean forward = (index == 1);
		final ContactSlot slot = slots[index];
		slot.messageContactId = id;
		// A null evp keeps the slot's current contact id and title; selectWalkieContact sets those
		// before calling with null.
		if (evp != null) {
			final PhoneApplication.MessageEventInfo mei = evp.getMessageInfo();
			slot.contactId = mei.contactId;
			slot.title = mei.address.getDisplayName();
		}
		slot.loaded = true;
		boolean isTyping = false;
		int count = 0;
		
		final PhoneApplication.LoadMessagesResult decoded = loadMessagesInt(id, 64, slot.readCount, forward);
		if (decoded != null) {
			int index2 = 0;
			if (decoded.data != null) {
				for (PhoneApplication.CallEventPtr evp2 : decoded.data) {
					if (evp2 == null)
						continue;
					if (forward) {
						final PhoneApplication.MessageEventInfo mei = evp2.getMessageInfo();
						final int flags = HistoryManager.readStateOf(evp2.getFlags());
						// In forward mode, events of type 4 or 5 are kept only when their read
						// state is 2.
						if (mei.type == 4 || mei.type == 5) {
							if (flags != 2)
								continue;
						}
					}
					slot.events.add(index2, evp2);
					++index2;
				}
			}
			count = index2;
			slot.eof = decoded.eof;
			slot.encState = decoded.encState;
			isTyping = decoded.isTyping;
			// readCount is replaced by the native count rather than incremented locally.
			slot.readCount = decoded.readCount;
		}
		
		// Only slot 0 shows a typing placeholder, and typingActive stops a second one being added.
		if (!forward) {
			if (isTyping && !typingActive)
				addTypingItem();
		}
		
		return count;
	}
	
	private int loadConversation(Conversation cv) {
		final int count = loadSlot(0, cv.contactId, cv.event);
		// eof is copied so reloadSlot stops paging once the conversation is fully loaded.
		cv.eof = slots[0].eof;
		return count;
	}
	
	/**
	 * Cancels the posted notification and returns {removed index, contact id to show next}: the
	 * item that slid into the removed position, otherwise the new last item, or 0 if the list is
	 * empty. null means the id was not found. For list [A,B,C], removing B gives {1, C} and
	 * removing C gives {2, B}.
	 */
	int[] removeChatNotification(int id) {
		for (int i = 0; i < chatNotifications.size(); ++i) {
			final ChatNotification wnt = chatNotifications.get(i);
			if (wnt.contactId == id) {
				notificationManager.cancel(wnt.notificationId);
				chatNotifications.remove(i);
				int newContactId = 0;
				if (!chatNotifications.isEmpty()) {
					if (i < chatNotifications.size())
						newContactId = chatNotifications.get(i).contactId;
					else
						newContactId = chatNotifications.get(chatNotifications.size() - 1).contactId;
				}
				final int[] result = new int[2];
				result[0] = i;
				result[1] = newContactId;
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Builds and posts a fresh notification for wnt. Both the content intent and the delete intent
	 * open the walkie-talkie screen, and the delete one carries action "remove". Returns the open
	 * intent so the caller can start the activity with the same extras.
	 */
	private Intent buildChatNotification(Context ctx, ChatNotification wnt) {
		if (notificationManager == null)
			notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		final Contacts.GetUserPicOptions gpo = new Contacts.GetUserPicOptions();
		gpo.rounded = true;
		gpo.size = 64;
		final Drawable dr = app.contacts.getUserPic(wnt.type, false, gpo);
		final Intent intentOpen = createWalkieIntent(wnt.contactId);
		final Intent intentRemove = createWalkieIntent(wnt.contactId);
		intentRemove.setAction("remove");
		final Resources res = app.getResources();
		wnt.builder = PhoneService.instance.createBuilder(PhoneService.instance.walkieTalkieChannel);
		wnt.builder.setContentTitle(wnt.title).setTicker(wnt.title).setContentText(res.getString(R.string.actionSwipeSendAudioMessage))
		.setSmallIcon(R.drawable.walkie_talkie)
		.setLargeIcon(toBitmap(dr))
		.setOngoing(false)
		.setContentIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), intentOpen, PhoneService.pendingIntentFlags))
		.setDeleteIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), intentRemove, PhoneService.pendingIntentFlags));
		// setColor exists only from API 21.
		if (Build.VERSION.SDK_INT >= 21)
			wnt.builder.setColor(app.getResources().getColor(ThemeAttrs.getResourceId(ctx, R.attr.colorButtonWalkieTalkieMessage)));
		// The id is allocated once and kept, so rebuilding replaces the earlier notification
		// instead of adding another.
		if (wnt.notificationId == 0)
			wnt.notificationId = PhoneService.nextNotificationId();
		wnt.updateWhen();
		wnt.post(notificationManager);
		return intentOpen;
	}
	
	/**
	 * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn into a new
	 * ARGB bitmap of its intrinsic size, or 1x1 when it reports no size, as a plain color drawable
	 * does with -1.
	 */
	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			final BitmapDrawable bmpd = (BitmapDrawable)drawable;
			if (bmpd.getBitmap() != null)
				return bmpd.getBitmap();
		}
		final Bitmap bitmap;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		else
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Reposts the existing builder with the current when value; nothing is rebuilt, so the title
	 * and icon stay as they were built.
	 */
	private void refreshNotification(ChatNotification wnt) {
		if (wnt == null)
			return;
		if (notificationManager == null)
			notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		wnt.updateWhen();
		wnt.post(notificationManager);
	}
	
	/**
	 * Reloads every avatar and reposts each notification, relying on every entry already having a
	 * builder.
	 */
	void refreshNotificationIcons() {
		if (chatNotifications.isEmpty())
			return;
		if (notificationManager == null)
			notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		final Contacts.GetUserPicOptions gpo = new Contacts.GetUserPicOptions();
		gpo.rounded = true;
		gpo.size = 64;
		for (int i = 0; i < chatNotifications.size(); ++i) {
			final ChatNotification wnt = chatNotifications.get(i);
			final Drawable dr = app.contacts.getUserPic(wnt.type, false, gpo);
			wnt.builder.setLargeIcon(toBitmap(dr));
			wnt.post(notificationManager);
		}
	}
	
	// Only the last meta item is checked for the "is typing" flag
	private int findTypingItemIndex() {
		// The backward scan stops at the first class-4 event from the end, whether or not that
		// event carries the typing bit 0x4000000.
		if (!typingActive)
			return -1;
		final ContactSlot slot = slots[0];
		for (int i = slot.events.size() - 1; i >= 0; --i) {
			final int type = slot.events.get(i).getTypeBits();
			if (HistoryManager.eventClassOf(type) == 4) {
				if ((type & 0x4000000) != 0)
					return i;
				break;
			}
		}
		return -1;
	}
	
	private void notifyMissedCountChanged() {
		if (PhoneService.instance != null)
			PhoneService.instance.setMissedCount(missedCount);
		final MainActivity pma = MainActivity.getInstance();
		if (pma != null)
			pma.setMissedCount(missedCount);
	}
	
	/**
	 * updateLastUsed returns true only when the last-used account changed, so the main screen is
	 * refreshed only then.
	 */
	private void refreshMainIfAccountUsed(PhoneApplication.AccountInfo ai) {
		if (app.accounts.updateLastUsed(ai.id))
			MainActivity.refreshAccounts();
	}
	
	private void refreshMainIfTargetUsed(PhoneApplication.CallTarget callTarget) {
		if (app.accounts.updateLastUsed(callTarget.usedAccountId))
			MainActivity.refreshAccounts();
	}
	
	/**
	 * dirty is set only when the order actually changes; index 0 is left as it is.
	 */
	private void moveConversationToFront(int index, Conversation cv) {
		if (index != 0) {
			conversations.remove(index);
			conversations.add(0, cv);
			dirty = true;
		}
	}
	
	/**
	 * The placeholder is created natively for the slot's contact and appended last, and the screen
	 * is told its index.
	 */
	private void addTypingItem() {
		final ContactSlot slot = slots[0];
		final PhoneApplication.CallEventPtr typingItem = createIsTypingItemInt(slot.contactId);
		slot.events.add(typingItem);
		typingActive = true;
		final MessagesActivity pma = MessagesActivity.getInstance();
		if (pma != null)
			pma.onTypingItemAdded(slot.events.size() - 1);
	}
	
	/**
	 * Native code lists the file names whose walkie-talkie events were dropped. Each name removes
	 * at most one slot-1 event with matching data, searched from the end, and the notification
	 * counters fall by the removed events' flags. For example, one removed event with flags 0x8040
	 * lowers missed and unread by 1 each. Returns whether any event was removed.
	 */
	private boolean applyTransientFileRemovals(int messageContactId) {
		final String[] removedFiles = getRemovedTransientFiles(messageContactId);
		if (removedFiles == null)
			return false;
		boolean removedEvents = false;
		int missedDecrement = 0;
		int newDecrement = 0;
		final ContactSlot slot = slots[1];
		for (String name : removedFiles) {
			for (int i = slot.events.size() - 1; i >= 0; --i) {
				final PhoneApplication.MessageEventInfo mei = slot.events.get(i).getMessageInfo();
				if (!name.equals(mei.data))
					continue;
				if ((mei.flags & 0x40) != 0)
					++missedDecrement;
				if ((mei.flags & 0x8000) != 0)
					++newDecrement;
				slot.events.remove(i);
				removedEvents = true;
				break;
			}
		}
		if (missedDecrement + newDecrement != 0) {
			final ChatNotification nt = findChatNotification(slot.messageContactId);
			if (nt != null) {
				nt.missedCount -= missedDecrement;
				nt.unreadCount -= newDecrement;
			}
		}
		return removedEvents;
	}
	
	/**
	 * Binds slot 0 first, so stopping works even if no message contact was allocated yet.
	 */
	boolean stopTyping(boolean oscilloscope) {
		final ContactSlot slot = slots[0];
		if (!allocateSlot(slot))
			return false;
		return stopTypingInt(slot.messageContactId, oscilloscope);
	}
	
	int getMissedCount() {
		return missedCount;
	}
	
	boolean consumeDirtyFlag() {
		boolean res = dirty;
		dirty = false;
		return res;
	}
	
	/**
	 * The notification's missed count drops by one only when the flags returned by modifyEventFlag
	 * still show 0x40; otherwise it returns false and nothing changes.
	 */
	boolean clearMissedFlag(ChatNotification nt, long evPtr) {
		int modifiedFlags = HistoryManager.modifyEventFlag(evPtr, 64, false);
		if ((modifiedFlags & 0x40) == 0)
			return false;
		if (nt != null)
			--nt.missedCount;
		return true;
	}
	
	/**
	 * Truncates the contact's history but keeps the notification. Both counters are zeroed, and
	 * slot 1 is emptied if it shows this contact.
	 */
	boolean clearChatHistory(ChatNotification wnt) {
		if (!deleteMessageContactInt(wnt.contactId, true))
			return false;
		wnt.unreadCount = 0;
		wnt.missedCount = 0;
		if (slots[1].messageContactId == wnt.contactId)
			clearSlotEvents(1);
		return true;
	}
	
	PhoneApplication.OTRInstance[] getSlotOtrStatus(int slotIndex) {
		final int mcId = slots[slotIndex].messageContactId;
		// Returns null while the slot has no message contact.
		if (mcId == 0)
			return null;
		return getOTRStatusById(mcId, false);
	}
	
	/**
	 * Refuses while a verification is in progress (status other than -1 or 2), and also fails when
	 * native code gives no address or fingerprint. On success it replaces any old state with a
	 * fresh status -1 and no notification.
	 */
	boolean setupSmpState(int contactId, int keyId) {
		if (smpState != null && smpState.status != -1 && smpState.status != 2)
			return false;
		final PhoneApplication.MessageContactAddress address = getRemoteAddress(contactId);
		if (address == null)
			return false;
		final String fingerprint = getRemoteFingerprint(contactId, keyId);
		if (fingerprint == null)
			return false;
		smpState = new VerifyState();
		smpState.status = -1;
		smpState.contactId = contactId;
		smpState.keyId = keyId;
		smpState.address = address;
		smpState.fingerprint = fingerprint;
		return true;
	}
	
	/**
	 * Resetting the id makes the next showSmpVerificationNotification allocate a new one.
	 */
	void cancelSmpNotification(VerifyState state) {
		if (state.notificationId != 0) {
			final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(state.notificationId);
			state.notificationId = 0;
		}
	}
	
	/**
	 * Reuses the state's notification id when it has one, so reposting replaces the earlier
	 * notification.
	 */
	void showSmpVerificationNotification(VerifyState state) {
		if (state.notificationId == 0)
			state.notificationId = PhoneService.nextNotificationId();
		final Resources res = app.getResources();
		final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent intent = OTRVerifyActivity.createIntent(app);
		final Notification.Builder builder = PhoneService.instance.createBuilder(PhoneService.instance.otrChannel);
		builder.setContentTitle(res.getString(R.string.smpVerificationTitle))
			.setContentText(state.address.address.toAddressString())
			.setOngoing(true)
			.setWhen(0)
			.setContentIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), intent, PhoneService.pendingIntentFlags));
		PhoneService.instance.applyNotifySettings(builder, PhoneApplication.notifySettings);
		final Notification noti = PhoneService.buildNotification(res, builder, PhoneService.instance.otrChannel.channelId);
		nm.notify(state.notificationId, noti);
	}
	
	Conversation getConversation(int index) {
		return conversations.get(index);
	}

	VerifyState getSmpState() {
		return smpState;
	}
	
	int getSlotContactId(int slotIndex) {
		return slots[slotIndex].messageContactId;
	}
	
	int getSlotEncState(int slotIndex) {
		return slots[slotIndex].encState;
	}
	
	String getSlotTitle(int slotIndex) {
		return slots[slotIndex].title;
	}
	
	ArrayList<PhoneApplication.CallEventPtr> getSlotEvents(int slotIndex) {
		return slots[slotIndex].events;
	}
	
	ArrayList<Conversation> getConversations() {
		return conversations;
	}
	
	ChatNotification getChatNotification(int index) {
		return chatNotifications.get(index);
	}
	
	SmpRequest findSmpRequest(int contactId, int keyId) {
		for (SmpRequest rq : smpRequests) {
			if (rq.contactId == contactId && rq.keyId == keyId)
				return rq;
		}
		return null;
	}
	
	ChatNotification findChatNotification(int contactId) {
		for (int i = 0; i < chatNotifications.size(); ++i) {
			if (chatNotifications.get(i).contactId == contactId)
				return chatNotifications.get(i);
		}
		return null;
	}
	
	int getChatNotificationCount() {
		return chatNotifications.size();
	}
	
	/**
	 * Finds the notification for contactId and loads it into slot 1. Returns null and leaves the
	 * slot untouched when no notification matches.
	 */
	ChatNotification selectChatNotification(int contactId) {
		ChatNotification wnt = null;
		for (int i = 0; i < chatNotifications.size(); ++i) {
			wnt = chatNotifications.get(i);
			if (wnt.contactId == contactId)
				break;
			wnt = null;
		}
		if (wnt == null)
			return null;
		selectWalkieContact(wnt);
		return wnt;
	}
	
	/**
	 * Returns early when slot 1 already shows this contact, so its loaded events are kept.
	 * Otherwise it resets the slot from the notification (the notification's type becomes
	 * slot.contactId), loads the first page from offset 0, and recomputes the counters from those
	 * events.
	 */
	private void selectWalkieContact(ChatNotification wnt) {
		final ContactSlot slot = slots[1];
		if (slot.messageContactId == wnt.contactId)
			return;
		slot.title = wnt.title;
		slot.target = null;
		slot.contactId = wnt.type;
		slot.readCount = 0;
		clearSlotEvents(1);
		loadSlot(1, wnt.contactId, null);
		wnt.recount(slot);
	}
	
	/**
	 * The native contact is closed before its id is zeroed. Paging and encryption state are reset,
	 * but title and target are kept.
	 */
	void closeSlot(int index) {
		final ContactSlot slot = slots[index];
		closeMessageContact(slot.messageContactId);
		slot.messageContactId = 0;
		clearSlotEvents(index);
		slot.loaded = false;
		slot.encState = 0;
		slot.readCount = 0;
	}
	
	/**
	 * Removes the first matching request and cancels its notification; returns false when there is
	 * no match.
	 */
	boolean dismissSmpRequest(int contactId, int keyId) {
		for (int i = 0; i < smpRequests.size(); ++i) {
			final SmpRequest rq = smpRequests.get(i);
			if (rq.contactId == contactId && rq.keyId == keyId) {
				smpRequests.remove(i);
				final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(rq.notificationId);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loads the next page for the slot. Returns 0 when the slot is unbound, when slot 0's
	 * conversation is missing or fully loaded, or when slot 1's notification is gone.
	 */
	int reloadSlot(int slotIndex) {
		final ContactSlot slot = slots[slotIndex];
		if (slot.messageContactId == 0)
			return 0;
		if (slotIndex == 0) {
			final Conversation cv = findConversation(slot.messageContactId);
			if (cv == null || cv.eof)
				return 0;
			return loadConversation(cv);
		}
		// slotIndex == 1
		if (findChatNotification(slot.messageContactId) == null)
			return 0;
		return loadSlot(1, slot.messageContactId, null);
	}
	
	/**
	 * Slot 0 is cleared before the range check, so an out-of-range index leaves it empty and
	 * returns 0. loadSlot sets the slot's message contact id.
	 */
	int openConversation(int index) {
		clearSlotEvents(0);
		int count = 0;
		if (index < conversations.size()) {
			final ContactSlot slot = slots[0];
			final Conversation cv = conversations.get(index);
			slot.target = null;
			count = loadConversation(cv);
		}
		return count;
	}
	
	/**
	 * Opens slot 0 for the contact of a history event. If a conversation already exists for the
	 * allocated contact, its first page is loaded. The fields are then set from the event,
	 * overriding the title and contact id that loadSlot took from the conversation.
	 */
	boolean openEventConversation(Activity activity, PhoneApplication.CallEventPtr evp) {
		if (!enabled || evp.ptr == 0)
			return false;
		final int accountId = app.accounts.getDefaultAccountId();
		if (accountId < 0) {
			app.reportNoAccount(activity, 1);
			return false;
		}
		final ContactSlot slot = slots[0];
		final PhoneApplication.CallEventInfo ei = evp.getInfo();
		final String title = ei.address.getDisplayName();
		final PhoneApplication.CallTarget callTarget = new PhoneApplication.CallTarget(evp, accountId);
		final int[] result = allocMessageContact(callTarget, 0, accountId);
		if (result[0] == 0) {
			app.reportAllocError(activity, result[1], 1);
			return false;
		}
		refreshMainIfTargetUsed(callTarget);
		final Conversation cv = findConversation(result[0]);
		if (cv != null) {
			clearSlotEvents(0);
			loadConversation(cv);
		}
		slot.title = title;
		slot.target = callTarget;
		slot.contactId = ei.contactId;
		slot.messageContactId = result[0];
		return true;
	}
	
	/**
	 * Type 0 builds a target from the plain string, and for that type an empty name falls back to
	 * the target as the title. The type value is stored as the slot's contactId.
	 */
	boolean openConversationTarget(Activity activity, int type, String name, String target) {
		if (!enabled)
			return false;
		final int accountId = app.accounts.getDefaultAccountId();
		if (accountId < 0) {
			app.reportNoAccount(activity, 1);
			return false;
		}
		final ContactSlot slot = slots[0];
		final PhoneApplication.CallTarget callTarget;
		if (type != 0)
			callTarget = new PhoneApplication.CallTarget(type, target, accountId);
		else
			callTarget = new PhoneApplication.CallTarget(target, accountId);
		final String title = type == 0 && (name == null || name.isEmpty()) ? target : name;
		final int[] result = allocMessageContact(callTarget, 0, accountId);
		if (result[0] == 0) {
			app.reportAllocError(activity, result[1], 1);
			return false;
		}
		refreshMainIfTargetUsed(callTarget);
		final Conversation cv = findConversation(result[0]);
		if (cv != null) {
			clearSlotEvents(0);
			loadConversation(cv);
		}
		slot.title = title;
		slot.target = callTarget;
		slot.contactId = type;
		slot.messageContactId = result[0];
		return true;
	}
	
	/**
	 * allocateSlot has already checked the default account, so ai carries a valid id here.
	 */
	boolean startTyping() {
		final ContactSlot slot = slots[0];
		if (!allocateSlot(slot))
			return false;
		final PhoneApplication.AccountInfo ai = new PhoneApplication.AccountInfo(app.accounts.getDefaultAccountId());
		final boolean result = startTypingInt(slot.messageContactId, ai);
		refreshMainIfAccountUsed(ai);
		return result;
	}
	
	/**
	 * Returns 5 when the slot cannot be bound; otherwise it returns the native status.
	 */
	int startOtr(int slotIndex) {
		final ContactSlot slot = slots[slotIndex];
		if (!allocateSlot(slot))
			return 5;
		final PhoneApplication.AccountInfo ai = new PhoneApplication.AccountInfo(app.accounts.getDefaultAccountId());
		final int status = startOTR(slot.messageContactId, ai);
		refreshMainIfAccountUsed(ai);
		return status;
	}
	
	void refreshMessagesIfActive(int contactId, int eventId) {
		final ContactSlot slot = slots[0];
		if (slot.messageContactId != contactId)
			return;
		final MessagesActivity pma = MessagesActivity.getInstance();
		if (pma != null)
			pma.refresh();
	}
	
	/**
	 * Does nothing while the total is 0. Missed messages are cleared for the conversation open in
	 * slot 0, and the chat list is refreshed only when the total actually changed.
	 */
	void refreshMissedCount() {
		final int savedCount = missedCount;
		if (savedCount == 0)
			return;
		final Conversation cv = findConversation(slots[0].messageContactId);
		if (cv != null)
			clearMissedFor(cv);
		if (missedCount != savedCount) {
			final ChatListController controller = ChatListController.getInstance();
			if (controller != null)
				controller.refresh();
		}
		notifyMissedCountChanged();
	}
	
	/**
	 * Native code returns a MessageContactInfo or an OTRResultInfo. For a contact info, each slot
	 * bound to that contact takes its encryption state, and the screen is told about the changed
	 * event only when the event has flag 0x8000. The event is released at the end because it was
	 * only used for lookup.
	 */
	void handleSendResult(int requestId, int status) {
		final Object result = onSendMessageResultInt(requestId, status);
		if (result == null)
			return;
		if (result instanceof PhoneApplication.MessageContactInfo) {
			final PhoneApplication.MessageContactInfo mci = (PhoneApplication.MessageContactInfo)result;
			if (mci.id == slots[0].messageContactId) {
				final ContactSlot slot = slots[0];
				slot.encState = mci.encState;
				final MessagesActivity pma = MessagesActivity.getInstance();
				if (pma != null) {
					final int index = slot.findEventIndex(mci.event);
					if (index != -1) {
						final int eventFlags = mci.event.getFlags();
						if ((eventFlags & 0x8000) != 0)
							pma.onItemChanged(index);
					}
					pma.setEncState(mci.encState);
				}
			}
			if (mci.id == slots[1].messageContactId) {
				final ChatNotification nt = findChatNotification(mci.id);
				final ContactSlot slot = slots[1];
				slot.encState = mci.encState;
				final WalkieTalkieActivity wta = WalkieTalkieActivity.getInstance();
				if (wta != null) {
					final int index = slot.findEventIndex(mci.event);
					if (index != -1) {
						final int eventFlags = mci.event.getFlags();
						if ((eventFlags & 0x8000) != 0) {
							++nt.unreadCount;
							wta.onEventChanged(index, nt);
						}
					}
					wta.setEncState(mci.encState, nt);
				}
			}
			mci.event.release();
		}
		if (result instanceof PhoneApplication.OTRResultInfo)
			onOtrResult((PhoneApplication.OTRResultInfo)result);
	}
	
	static void openMessages(Context ctx) {
		ctx.startActivity(new Intent(ctx, MessagesActivity.class));
	}
	
	/**
	 * Comparing the list size before and after shows whether a new notification was created, and
	 * that decides whether it still has to be built.
	 */
	void openChat(Activity activity, int type, String name, String target) {
		int prevSize = chatNotifications.size();
		final ChatNotification wnt = getOrCreateChatNotification(activity, type, name, target);
		if (wnt == null)
			return;
		openWalkieTalkie(activity, wnt, chatNotifications.size() != prevSize, false);
	}
	
	// Creates the notification item, if needed
	private ChatNotification getOrCreateChatNotification(Activity activity, int type, String name, String target) {
		// Besides creating the entry when needed, this selects it into slot 1 on both paths. When
		// no target string is given, the text falls back to bcdaa's address string.
		if (!enabled)
			return null;
		final int accountId = app.accounts.getDefaultAccountId();
		if (accountId < 0) {
			app.reportNoAccount(activity, 1);
			return null;
		}
		final PhoneApplication.CallTarget callTarget;
		if (type != 0)
			callTarget = new PhoneApplication.CallTarget(type, target, accountId);
		else
			callTarget = new PhoneApplication.CallTarget(target, accountId);
		if (type == 0 && (name == null || name.isEmpty()))
			name = target;
		final int[] result = allocMessageContact(callTarget, 0, accountId);
		if (result[0] == 0) {
			app.reportAllocError(activity, result[1], 1);
			return null;
		}
		refreshMainIfTargetUsed(callTarget);
		ChatNotification wnt = findChatNotification(result[0]);
		if (wnt == null) {
			wnt = new ChatNotification(result[0]);
			wnt.title = name;
			if (target != null && !target.isEmpty())
				wnt.text = target;
			else
				wnt.text = PhoneApplication.bcdaa(callTarget).toAddressString();
			wnt.type = type;
			chatNotifications.add(wnt);
		}
		selectWalkieContact(wnt);
		return wnt;
	}
	
	/**
	 * Builds the notification when it is new, otherwise reposts it. Returns false without
	 * launching while the walkie-talkie screen is active. With fromMe set, the intent is marked
	 * "locked" and the lock timer keeps relaunching the screen.
	 */
	private boolean openWalkieTalkie(Context ctx, ChatNotification wnt, boolean needCreate, boolean fromMe) {
		final Intent intent;
		if (needCreate)
			intent = buildChatNotification(ctx, wnt);
		else
			intent = createWalkieIntent(wnt.contactId);
		if (!needCreate)
			refreshNotification(wnt);
		final WalkieTalkieActivity wta = WalkieTalkieActivity.getInstance();
		if (wta != null) {
			if (needCreate)
				wta.onContactAdded();
			if (wta.isActive())
				return false;
		}
		if (fromMe) {
			intent.putExtra("locked", true);
			startLockTimer(wnt.contactId);
		}
		ctx.startActivity(intent);
		return true;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the intent is also started from the application
	 * context, outside an activity.
	 */
	private Intent createWalkieIntent(int contactId) {
		final Intent intent = new Intent(app, WalkieTalkieActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.putExtra("id", contactId);
		return intent;
	}
	
	/**
	 * Returns 0 without calling native code when there is no account or the slot is unbound. The
	 * call is marked pending before makeCallInt runs.
	 */
	int makeCall(Activity activity, int slotIndex) {
		final int accountId = app.accounts.getDefaultAccountId();
		if (accountId < 0) {
			app.reportNoAccount(activity, 0);
			return 0;
		}
		final ContactSlot slot = slots[slotIndex];
		if (slot.messageContactId == 0)
			return 0;
		app.setCallPending(true);
		final int status = makeCallInt(slot.messageContactId, accountId);
		app.reportCallResult(activity, status);
		return status;
	}
	
	/**
	 * The chat list is refreshed only when native code reports that the contacts changed.
	 */
	void enableAndUpdateContacts() {
		enabled = true;
		if (updateContactsInt()) {
			final ChatListController controller = ChatListController.getInstance();
			if (controller != null)
				controller.refresh();
		}
	}

	/**
	 * Slot 1 records with the oscilloscope flag set.
	 */
	boolean startRecord(int sampleRate, int channelCount, int channelFormat, int slotIndex) {
		final ContactSlot slot = slots[slotIndex];
		if (!allocateSlot(slot))
			return false;
		return startRecordInt(slot.messageContactId, sampleRate, channelCount, channelFormat, slotIndex == 1);
	}
	
	void reloadConversations() {
		// The missed total is reset before the loop, so reloading sums each conversation's
		// count from zero.
		conversations = new ArrayList<Conversation>();
		missedCount = 0;
		// Each decoded event is released once its Conversation has cloned it. Null entries are
		// logged and skipped, and the count is only pushed when native code returned an array.
		final PhoneApplication.MessageContactInfo[] decoded = loadCorrespondenceInt();
		if (decoded != null) {
			for (PhoneApplication.MessageContactInfo mci : decoded) {
				if (mci == null) {
					Log.e("Correspondence", "Found null element");
					continue;
				}
				final Conversation cv = new Conversation(mci);
				conversations.add(cv);
				missedCount += cv.missedCount;
				mci.event.release();
			}
			notifyMissedCountChanged();
		}
	}
	
	/**
	 * Updates the matching conversation row and each slot bound to that contact. A screen is
	 * notified only when its own data changed.
	 */
	void onOtrResult(PhoneApplication.OTRResultInfo result) {
		final int convIndex = indexOfConversation(result.id);
		if (convIndex != -1) {
			final Conversation cv = getConversation(convIndex);
			cv.encState = result.encState;
			final ChatListController controller = ChatListController.getInstance();
			if (controller != null)
				controller.onItemChanged(convIndex);
		}

		if (slots[0].applyOtrResult(result)) {
			final MessagesActivity pma = MessagesActivity.getInstance();
			if (pma != null)
				pma.setEncState(result.encState);
		}
		
		if (slots[1].applyOtrResult(result)) {
			final WalkieTalkieActivity pma = WalkieTalkieActivity.getInstance();
			if (pma != null)
				pma.setEncState(result.encState, findChatNotification(result.id));
		}
	}
	
	/**
	 * Native code returns a composing notice, an OTR result, or a MessageContactInfo; the first
	 * two are handed off and the method returns. Flag 0x20 routes the event to the walkie-talkie
	 * slot. unreadCount is a snapshot of the total taken before any change, for the sound check at
	 * the end.
	 */
	void onIncomingMessage(int accountId, int mcId, PhoneApplication.SIPContactInfo csi, long time, int type, String mime, String text) {
		final ContactSlot slot = slots[0];
		final Object result = newIncomingMessageInt(accountId, mcId, csi, time, type, mime, text, slot.messageContactId);
		if (result == null)
			return;
		if (result instanceof PhoneApplication.IsComposingInfo) {
			onIsComposing((PhoneApplication.IsComposingInfo)result);
			return;
		}
		if (result instanceof PhoneApplication.OTRResultInfo) {
			onOtrResult((PhoneApplication.OTRResultInfo)result);
			return;
		}
		final PhoneApplication.MessageContactInfo mci = (PhoneApplication.MessageContactInfo)result;
		final int eventClass = mci.event.getEventClass();
		final int unreadCount = missedCount;
		final PhoneApplication.CallEventPtr callEvent = mci.event;
		final long evPtr = callEvent.ptr;
		final int slotIndex = ((callEvent.getFlags() & 0x20) != 0) ? 1 : 0;
		final ContactSlot slot2 = slots[slotIndex];
		boolean currentContact = (slot2.messageContactId == mci.id);
		boolean updatedEvents = false;
		int removedEventIndex = -1;
		int replacedEventIndex = -1;
		int addedEventIndex = -1;
		ChatNotification nt = null;
		if (slotIndex == 0) {
			// A new contact skips the lookup and goes straight to a new conversation at the front.
			final int index = mci.newContact ? -1 : indexOfConversation(mci.id);
			if (index == -1) {
				final Conversation cv = new Conversation(mci);
				conversations.add(0, cv);
				missedCount += mci.missedCount;
				callEvent.release();
			} else {
				final Conversation cv = conversations.get(index);
				// Only the change is added to the total: a conversation that had 2 missed and now
				// reports 3 adds 1.
				missedCount += mci.missedCount - cv.missedCount;
				cv.update(mci);
				if (index != 0) {
					conversations.remove(index);
					conversations.add(0, cv);
				}
				if (currentContact) {
					// Passes false because the removal is reported to the screen through
					// removedEventIndex instead.
					final int typingIndex = removeTypingItem(false);
					addedEventIndex = slot2.events.size();
					// The typing item was the last one: the new event takes its place
					if (typingIndex == addedEventIndex) {
						replacedEventIndex = addedEventIndex;
						addedEventIndex = -1;
					} else
						removedEventIndex = typingIndex;
					slot2.events.add(callEvent);
					++slot2.readCount;
				} else
					callEvent.release();
			}
		} else {
			nt = mci.newContact ? null : findChatNotification(mci.id);
			// The walkie-talkie event is flagged with bit 64 as it arrives, and each arrival adds
			// one to the notification's missed count.
			HistoryManager.modifyEventFlag(evPtr, 64, true);
			final long time2 = mci.event.getMessageInfo().time;
			if (nt == null) {
				nt = new ChatNotification(mci.id);
				nt.type = mci.event.getContactId();
				nt.updateFrom(mci);
				nt.when = time2;
				chatNotifications.add(nt);
				mci.event.release();
				// A new notification has not been built yet, so currentContact is forced false and
				// the else branch below builds it through openWalkieTalkie.
				currentContact = false;
			} else {
				nt.updateFrom(mci);
				nt.when = time2;
				if (currentContact) {
					slot2.events.add(callEvent);
					++slot2.readCount;
					addedEventIndex = slot2.events.size() - 1;
				} else {
					mci.event.release();
				}
			}
			++nt.missedCount;
			updatedEvents = applyTransientFileRemovals(slot2.messageContactId);
		}
		// The encryption state is stored only when the slot is bound to this contact.
		if (slot2.messageContactId == mci.id)
			slot2.encState = mci.encState;
		if (slotIndex == 0) {
			final ChatListController controller = ChatListController.getInstance();
			if (controller != null)
				controller.refresh();
		}
		if (currentContact) {
			if (slotIndex == 0) {
				final MessagesActivity pma = MessagesActivity.getInstance();
				if (pma != null) {
					pma.setEncState(slot2.encState);
					pma.onIncomingMessage(removedEventIndex, addedEventIndex, replacedEventIndex);
				}
			} else if (slotIndex != 0) {
				final WalkieTalkieActivity pma = WalkieTalkieActivity.getInstance();
				if (pma != null) {
					openWalkieTalkie(pma, nt, false, true);
					pma.setEncState(slot2.encState, nt);
					pma.onEventAdded(addedEventIndex, updatedEvents, nt);
					// Auto-plays only while the screen is active, the event class is 2, and
					// nothing is being recorded or played.
					if (pma.isActive() && eventClass == 2) {
						if (!pma.isRecording() && !pma.isPlaying())
							pma.playMessage(evPtr);
					}
				}
				refreshNotification(nt);
			}
		} else {
			if (slotIndex != 0)
				openWalkieTalkie(app, nt, true, true);
		}
		if (slotIndex == 0) {
			notifyMissedCountChanged();
			// The sound is played here only below API 26.
			if (Build.VERSION.SDK_INT < 26)
				playNotificationSound(unreadCount);
		}
	}
	
	/**
	 * Plays the default notification sound when the screen is off or the total changed since the
	 * snapshot. A snapshot of 3 with a total now of 4 plays; a screen that is on with an unchanged
	 * total stays silent.
	 */
	private void playNotificationSound(int unreadCount) {
		final PowerManager pm = app.getPowerManager();
		if ((pm != null && !pm.isScreenOn()) || unreadCount != missedCount) {
			final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			final Ringtone r = RingtoneManager.getRingtone(app, notification);
			if (r != null)
				r.play();
		}
	}

	/**
	 * Ignores contacts other than slot 0's, and does not add a second typing item if one is
	 * already present.
	 */
	void onIsComposing(PhoneApplication.IsComposingInfo info) {
		if (info.id != slots[0].messageContactId)
			return;
		if (info.isTyping) {
			if (findTypingItemIndex() == -1)
				addTypingItem();
		} else
			removeTypingItem(true);
	}

	void handleStringEvent(String text) {
	}

	/**
	 * Native deletion runs first, and on failure nothing local changes. If the conversation is
	 * open, its screen is finished and slot 0 is closed.
	 */
	boolean deleteConversation(int index) {
		final Conversation cv = conversations.get(index);
		if (!deleteMessageContactInt(cv.contactId, false))
			return false;
		conversations.remove(index);
		if (cv.event != null)
			cv.event.release();
		missedCount -= cv.missedCount;
		if (slots[0].messageContactId == cv.contactId) {
			final Activity pma = MessagesActivity.getInstance();
			if (pma != null)
				pma.finish();
			closeSlot(0);
		}
		notifyMissedCountChanged();
		return true;
	}

	boolean sendMessage(String text, int type, int duration, int slotIndex) {
		final ContactSlot slot = slots[slotIndex];
		// Taken before allocateSlot: an unbound slot means the conversation list has no entry yet,
		// so a new one is added at the front.
		final boolean boundMessageContact = (slot.messageContactId != 0);
		if (!allocateSlot(slot))
			return false;
		final PhoneApplication.AccountInfo ai = new PhoneApplication.AccountInfo(app.accounts.getDefaultAccountId());
		final PhoneApplication.MessageContactInfo mci = sendMessageInt(slot.messageContactId, text, type, duration, ai, slotIndex == 1);
		if (mci == null)
			return false;
		boolean updatedEvents = false;
		if (slotIndex == 1) {
			updatedEvents = applyTransientFileRemovals(mci.id);
		} else {
			Conversation cv;
			if (mci.newContact || !boundMessageContact) {
				cv = new Conversation(mci);
				conversations.add(0, cv);
				dirty = true;
			} else {
				int index = indexOfConversation(slot.messageContactId);
				if (index >= 0) {
					cv = conversations.get(index);
					cv.update(mci);
					moveConversationToFront(index, cv);
				} else {
					cv = new Conversation(mci);
					conversations.add(0, cv);
					dirty = true;
				}
			}
		}
		// Extra events from the result are appended from the last array element to the first, then
		// the main event; readCount grows by all of them.
		if (mci.data != null) {
			for (int i = mci.data.length - 1; i >= 0; --i)
				slot.events.add(mci.data[i]);
			slot.readCount += mci.data.length;
		}
		slot.events.add(mci.event);
		++slot.readCount;
		final int index = slot.events.size() - 1;
		if (slotIndex == 1) {
			final ChatNotification wnt = findChatNotification(mci.id);
			if (wnt != null) {
				wnt.when = mci.event.getMessageInfo().time;
				refreshNotification(wnt);
			}
			final WalkieTalkieActivity wta = WalkieTalkieActivity.getInstance();
			if (wta != null)
				wta.onEventAdded(index, updatedEvents, wnt);
		} else {
			final ChatListController controller = ChatListController.getInstance();
			if (controller != null)
				controller.refresh();
			final MessagesActivity pma = MessagesActivity.getInstance();
			if (pma != null)
				pma.onMessageSent(index);
		}
		refreshMainIfAccountUsed(ai);
		return true;
	}

	/**
	 * Deletes one slot-0 event and returns a bit mask. Bit 2 is set whenever the conversation is
	 * found. Bit 4 is set when the removed event was the last one, when the conversation became
	 * empty, or when native code returned a new summary; for example, deleting the last of several
	 * events gives 6.
	 */
	int deleteEvent(Context ctx, int index) {
        ContactSlot slot = slots[0];
        int result = 0;
        int index2 = indexOfConversation(slot.messageContactId);
        if (index2 == -1)
            return result;
        Conversation cv = conversations.get(index2);
        PhoneApplication.CallEventPtr evp = slot.events.get(index);
		String outgoingChatId = null;
		PhoneApplication.CallEventInfo evi = HistoryManager.getCallEventInfo(evp.ptr);
		// For a type-7 event its data is kept before deletion so MessageNotifier can be told
		// afterwards.
		if (evi.type == 7)
			outgoingChatId = evi.data;
		if (index == slot.events.size() - 1)
			result |= 2 | 4;
		else
			result |= 2;
        slot.events.remove(index);
        --slot.readCount;
        int offset = 0;
        PhoneApplication.MessageContactInfo mci = deleteEventInt(slot.messageContactId, evp.ptr);
        evp.release();
        if (slot.events.isEmpty()) {
            conversations.remove(index2);
            if (cv.event != null)
                cv.event.release();
            result |= 4;
        } else if (mci != null) {
            long oldTime = cv.lastEventTime();
            cv.update(mci);
            long time = cv.lastEventTime();
            // The conversation is reinserted after every entry with a later time. With times
            // [90,80,50], the 90 entry updated to 60 ends at offset 1, giving [80,60,50].
            if (time != oldTime) {
                conversations.remove(index2);
                while (offset < conversations.size() && conversations.get(offset).lastEventTime() > time)
                    ++offset;
                conversations.add(offset, cv);
            }
            result |= 4;
        }
        if (mci != null && mci.event != null)
            mci.event.release();
		if (outgoingChatId != null)
        	MessageNotifier.onEventDeleted(ctx, app, outgoingChatId);
        return result;
	}

	/**
	 * Returns 5 on success and 0 when there is no account, the notification or conversation is
	 * missing, or the native resend fails. The old event is released and the new one is appended
	 * at the end of the slot, not put back at the same index.
	 */
	int resendMessage(int index, int slotIndex) {
		final PhoneApplication.AccountInfo ai = new PhoneApplication.AccountInfo(app.accounts.getDefaultAccountId());
		if (ai.id < 0)
			return 0;
        final ContactSlot slot = slots[slotIndex];
        final int contactId = slot.messageContactId;
        final Conversation cv;
        final ChatNotification nt;
        final int index2;
        if (slotIndex == 1) {
        	nt = findChatNotification(contactId);
        	if (nt == null)
        		return 0;
			cv = null;
        	index2 = -1;
		} else {
			nt = null;
			index2 = indexOfConversation(contactId);
			if (index2 == -1)
				return 0;
			cv = conversations.get(index2);
		}
        final PhoneApplication.CallEventPtr evp = slot.events.get(index);
        PhoneApplication.MessageContactInfo mci = resendMessageInt(slot.messageContactId, evp.ptr, ai);
        if (mci == null)
            return 0;
		if (slotIndex == 1) {
			nt.updateFrom(mci);
			// Runs before the old event is released, because it reads that event's flags.
			nt.adjustCounts(evp);
		} else
			cv.update(mci);
        evp.release();
        slot.events.remove(index);
        slot.events.add(mci.event);
        if (slotIndex != 1 && index2 > 0) {
            conversations.remove(index2);
            conversations.add(0, cv);
        }
        refreshMainIfAccountUsed(ai);
        return 5;
	}
	
	/**
	 * Cancels every posted chat notification but keeps the list entries.
	 */
	void cancelNotifications() {
		if (notificationManager == null)
			notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < chatNotifications.size(); ++i) {
			final Correspondence.ChatNotification wnt = chatNotifications.get(i);
			notificationManager.cancel(wnt.notificationId);
		}
	}
	
	/**
	 * Type 1 reports a modified instance and type 3 a used key, each only to the status screen
	 * showing that contact. For any other type with status 0 or 3, the pending question and the
	 * local verification for that key are torn down and their screens finished.
	 */
	void processOTRStatus(int type, int messageContactId, PhoneApplication.OTRInstance item) {
		OTRStatusActivity pma = OTRStatusActivity.getInstance();
		if (type == 1) {
			if (pma != null && pma.getContactId() == messageContactId)
				pma.onInstanceModified(item);
			return;
		}
		if (type == 3) {
			if (pma != null && pma.getContactId() == messageContactId)
				pma.onKeyUsed(item.value);
			return;
		}
		if (pma != null && pma.getContactId() == messageContactId)
			pma.onInstanceStatus(item);
		if (item.status == 0 || item.status == 3) {
			if (dismissSmpRequest(messageContactId, item.value)) {
				final OTRQuestionActivity qa = OTRQuestionActivity.getInstance();
				if (qa != null && qa.getContactId() == messageContactId && qa.getKeyId() == item.value)
					qa.finish();
			}
			if (smpState != null && smpState.contactId == messageContactId && smpState.keyId == item.value) {
				cancelSmpNotification(smpState);
				smpState = null;
				final Activity activity = OTRVerifyActivity.getInstance();
				if (activity != null)
					activity.finish();
			}
		}
	}
	
	/**
	 * Status 1 is a question from the remote side. An existing request is reused so it keeps its
	 * notification id, its fields are reset, an ongoing notification is posted, and the question
	 * screen is launched unless one is already showing a different key. Status 2 only moves the
	 * local verification from 0 to 1. Status 3 records the result on both the request and the
	 * local verification.
	 */
	public void processSMPEvent(int status, int messageContactId, int keyId, String question, boolean trusted) {
		if (status == 1) {
			final PhoneApplication.MessageContactAddress address = getRemoteAddress(messageContactId);
			if (address == null)
				return;
			SmpRequest rq = findSmpRequest(messageContactId, keyId);
			if (rq == null) {
				rq = new SmpRequest();
				rq.contactId = messageContactId;
				rq.keyId = keyId;
				rq.notificationId = PhoneService.nextNotificationId();
				smpRequests.add(rq);
			}
			rq.question = question;
			rq.state = 0;
			rq.answered = false;
			rq.address = address;

			final Resources res = app.getResources();
			final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
			final Intent intent = OTRQuestionActivity.createIntent(app, messageContactId, keyId);
			final Notification.Builder builder = PhoneService.instance.createBuilder(PhoneService.instance.otrChannel);
			builder.setContentTitle(res.getString(R.string.smpRequestTitle))
				.setContentText(address.address.toAddressString())
				.setOngoing(true)
				.setWhen(0)
				.setContentIntent(PendingIntent.getActivity(app, PhoneService.nextRequestCode(), intent, PhoneService.pendingIntentFlags));
			PhoneService.instance.applyNotifySettings(builder, PhoneApplication.notifySettings);
			final Notification noti = PhoneService.buildNotification(res, builder, PhoneService.instance.otrChannel.channelId);
			nm.notify(rq.notificationId, noti);

			final OTRQuestionActivity qa = OTRQuestionActivity.getInstance();
			if (qa == null || (qa.getContactId() == messageContactId && qa.getKeyId() == keyId))
				app.startActivity(intent);
			return;
		}

		if (status == 2) {
			if (smpState == null || smpState.contactId != messageContactId || smpState.keyId != keyId || smpState.status != 0)
				return;
			smpState.status = 1;
			final OTRVerifyActivity activity = OTRVerifyActivity.getInstance();
			if (activity != null)
				activity.updateState();
			return;
		}

		if (status == 3) {
			final SmpRequest rq = findSmpRequest(messageContactId, keyId);
			if (rq != null) {
				rq.state = 2;
				rq.answered = trusted;
				final OTRQuestionActivity qa = OTRQuestionActivity.getInstance();
				if (qa == null || (qa.getContactId() == messageContactId && qa.getKeyId() == keyId))
					app.startActivity(OTRQuestionActivity.createIntent(app, messageContactId, keyId));
			}
			if (smpState != null && smpState.contactId == messageContactId && smpState.keyId == keyId) {
				// The result is taken only while a verification is in progress; one still at -1 or
				// already at 2 ignores it.
				if (smpState.status != -1 && smpState.status != 2) {
					smpState.status = 2;
					smpState.trusted = trusted;
					final OTRVerifyActivity activity = OTRVerifyActivity.getInstance();
					if (activity != null)
						activity.updateState();
					else {
						final Intent intent = OTRVerifyActivity.createIntent(app);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
						app.startActivity(intent);
					}
				}
			}
		}
	}

}
