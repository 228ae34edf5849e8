/*
 * Shows and drives the conversation held in MessagingManager slot 0. The adapter reads slot 0's
 * event list at every call, so the on... methods only have to tell the RecyclerView which rows
 * changed, and getInstance exposes the live screen for them. The input box reports the change
 * between empty and non-empty through setTyping, sending goes through sendTextMessage, and a long
 * press on a bubble opens copy, resend and delete. onCreate refuses to run without an opened slot,
 * and finishing the registered instance resets slot 0, so the screen and the slot open and close
 * together.
 */
package app.brabedor.phone;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ThemeAttrResolver;

import com.sipnetic.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One conversation: the events of MessagingManager slot 0 (the conversation opened last), an input
 * line that sends a text and tells the peer we are typing, the delivery state of what we sent,
 * the peer's typing row, and per-message delete, resend and copy.
 */
public final class MessagesActivity extends AppCompatActivity
{
	/**
	 * Set at the end of a successful onCreate and cleared in onDestroy only by the same instance,
	 * so destroying an older screen does not clear a newer one.
	 */
	private static MessagesActivity instance;

	private PhoneApplication app;
	private MessagingManager messagingManager;
	private RecyclerView list;
	private LinearLayoutManager layoutManager;
	private EditText input;
	private ImageView lockIcon;
	private final MessageAdapter adapter = new MessageAdapter();
	private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * True between onResume and onPause; onMessagesChanged uses it to decide whether an arrival
	 * counts as read.
	 */
	private boolean resumed;
	/**
	 * Last typing state passed on to MessagingManager, so each change of the input between empty
	 * and non-empty is reported once, not on every keystroke.
	 */
	private boolean typingSent;
	/**
	 * Blocks a nested loadOlder while one is inserting rows.
	 */
	private boolean loadingOlder;

	static MessagesActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unless PhoneApplication.e0826() returns 2 the screen closes at once and the startup flow
		// is launched instead; messagingManager then stays null, which the null checks in
		// getItemCount, setTyping and onDestroy cover.
		if (PhoneApplication.e0826() != 2) {
			finish();
			PhoneApplication.launchStartup(this);
			return;
		}
		app = (PhoneApplication) getApplication();
		messagingManager = app.getMessagingManager();
		// The screen shows whatever slot 0 holds; without an opened conversation there is nothing.
		if (messagingManager.getSlotId(0) == 0) {
			finish();
			return;
		}
		setContentView(R.layout.messages);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(messagingManager.getSlotName(0));
		toolbar.setNavigationOnClickListener(v -> finish());

		lockIcon = findViewById(R.id.encryptionStatusIcon);
		list = findViewById(R.id.list);
		layoutManager = new LinearLayoutManager(this);
		// Rows fill from the bottom, so a short conversation sits next to the input line and the
		// newest message is at the foot.
		layoutManager.setStackFromEnd(true);
		list.setLayoutManager(layoutManager);
		list.setAdapter(adapter);
		// The listener reacts only to upward scrolls (dy < 0) that show row 0, and posts loadOlder
		// so it runs after the scroll callback has returned instead of changing the adapter inside
		// it.
		list.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy)
			{
				// Older messages are paged in when the top of the list is reached.
				if (dy < 0 && layoutManager.findFirstVisibleItemPosition() == 0)
					view.post(MessagesActivity.this::loadOlder);
			}
		});

		input = findViewById(R.id.messageInput);
		input.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Only the empty/non-empty state is passed; setTyping drops repeats of the same
				// value.
				setTyping(s.length() != 0);
			}
		});
		findViewById(R.id.btnSend).setOnClickListener(v -> sendMessage());

		// The lock icon starts from the slot's current state; later changes arrive through
		// setEncState.
		setEncState(messagingManager.getSlotEncState(0));
		// instance is published only after the views exist, so callbacks that go through
		// getInstance() find list and adapter ready.
		instance = this;
		// Jumps to the last row; with no rows max(0, -1) gives position 0.
		list.scrollToPosition(Math.max(0, adapter.getItemCount() - 1));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		// What is on the screen counts as read.
		messagingManager.clearMissedCount();
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		// The peer is told typing stopped whenever the screen goes away, even with text still in
		// the box.
		setTyping(false);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Only the instance still registered clears instance and the slot, and isFinishing() keeps
		// a recreation, such as after a rotation, from closing the conversation.
		if (instance == this) {
			instance = null;
			// Leaving the conversation closes it, so the next one starts from an empty slot.
			if (isFinishing() && messagingManager != null)
				messagingManager.resetSlot(0);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.messages_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Call and secure-session actions both act on slot 0, the conversation shown.
		if (id == R.id.action_call) {
			messagingManager.startSlotCall(this, 0);
			return true;
		}
		if (id == R.id.action_secure) {
			startOtr(this, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the encrypted session of a slot (status 5: no peer to start it with), then shows it;
	 * on the engine's refusal the user is offered OTR when unpaid, else told it is off.
	 */
	static void startOtr(AppCompatActivity activity, int slot)
	{
		// Static and taking the activity and slot, so WalkieTalkieActivity uses the same routine
		// for slot 1.
		PhoneApplication app = (PhoneApplication) activity.getApplication();
		int status = app.getMessagingManager().deleteMessage(slot);
		if (status == 0)
			OTRStatusActivity.launch(activity, slot);
		else if (status != 5 && !app.hasFeature(1))
			new AlertDialog.Builder(activity).setTitle(R.string.titleSecureMessaging).setMessage(R.string.noFeatureOTR)
				.setPositiveButton(R.string.btnYes, (dlg, button) -> app.requestFeature(1, activity))
				.setNegativeButton(R.string.btnNo, null).show();
		else if (status != 5)
			app.showMessage(activity, R.string.msgOtrNotEnabled, false);
	}

	/** Reloads every row, e.g. after an encrypted session of this conversation ended. */
	void refresh()
	{
		adapter.notifyDataSetChanged();
	}

	/** 0 none, 1 or 5 not verified, 2 verified, 6 verification failed. */
	void setEncState(int encState)
	{
		// lockIcon is null until onCreate reaches its findViewById, so an earlier call is ignored.
		if (lockIcon != null)
			showEncState(lockIcon, encState);
	}

	/** The lock icon in the colour of the encryption state; hidden for none (0). */
	static void showEncState(ImageView lockIcon, int encState)
	{
		if (encState == 0) {
			lockIcon.setVisibility(View.GONE);
			return;
		}
		android.content.Context ctx = lockIcon.getContext();
		// mutate() gives this drawable its own state, so the tint does not spill onto other users
		// of the same lock resource.
		android.graphics.drawable.Drawable lock = ctx.getResources().getDrawable(R.drawable.small_status_lock, ctx.getTheme()).mutate();
		// getStatusColor yields a colour resource id, resolved here against the current theme.
		lock.setTint(ctx.getResources().getColor(OTRStatusActivity.getStatusColor(ctx, encState), ctx.getTheme()));
		lockIcon.setImageDrawable(lock);
		lockIcon.setVisibility(View.VISIBLE);
	}

	/** Our message was appended at index. */
	void onMessageSent(int index)
	{
		adapter.notifyItemInserted(index);
		// Scrolling to the new row keeps the latest sent message in view.
		list.scrollToPosition(index);
	}

	/** The peer's typing row was appended at index. */
	void onMessageAdded(int index)
	{
		adapter.notifyItemInserted(index);
		list.scrollToPosition(index);
	}

	/** The peer's typing row at index went away. */
	void onMessageRemoved(int index)
	{
		// No scroll here: the typing row going away should not move the view.
		adapter.notifyItemRemoved(index);
	}

	/** The delivery state of the message at index changed. */
	void onMessageUpdated(int index)
	{
		adapter.notifyItemChanged(index);
	}

	/**
	 * A message arrived: the row at removed went away, one was appended at added, or the row at
	 * moved now holds the message; -1 means none.
	 */
	void onMessagesChanged(int removed, int added, int moved)
	{
		// RecyclerView applies the notifications in sequence, so added and moved are read against
		// the list after the removed row is gone.
		if (removed != -1)
			adapter.notifyItemRemoved(removed);
		if (added != -1) {
			adapter.notifyItemInserted(added);
			list.scrollToPosition(added);
		}
		if (moved != -1) {
			adapter.notifyItemChanged(moved);
			list.scrollToPosition(moved);
		}
		// An arrival while the screen is in front is seen at once, so the missed count is cleared
		// again; in the background it stays.
		if (resumed)
			messagingManager.clearMissedCount();
	}

	private void loadOlder()
	{
		if (loadingOlder)
			return;
		loadingOlder = true;
		// startSlotSession(0) returns how many older events it put at the front of the slot's
		// list; they are announced as a range starting at 0, and 0 or less means nothing more to
		// show.
		int count = messagingManager.startSlotSession(0);
		if (count > 0)
			adapter.notifyItemRangeInserted(0, count);
		loadingOlder = false;
	}

	private void setTyping(boolean typing)
	{
		// Repeats are dropped, and nothing is sent when onCreate ended before messagingManager was
		// set.
		if (typing == typingSent || messagingManager == null)
			return;
		typingSent = typing;
		if (typing)
			messagingManager.markSlotAnswered();
		else
			messagingManager.setSlotFlag(false);
	}

	private void sendMessage()
	{
		// Leading and trailing blanks are trimmed, and a message of only blanks is not sent.
		String text = input.getText().toString().trim();
		if (text.isEmpty())
			return;
		// A false return is reported as having no account to send from, and the text stays in the
		// box for another try.
		if (messagingManager.sendTextMessage(text, 0, 0, 0)) {
			// typingSent is cleared before the box is emptied, so the afterTextChanged fired by
			// setText("") finds typing already false and sends no separate stop.
			typingSent = false;
			input.setText("");
		}
		else
			app.showNoAccountError(this, 1);
	}

	private PhoneApplication.CallEventPtr eventAt(int position)
	{
		// The slot list is indexed directly by adapter position, so rows and events stay in step
		// only while each change is notified.
		return (PhoneApplication.CallEventPtr) messagingManager.getSlotEvents(0).get(position);
	}

	private static boolean isTypingRow(PhoneApplication.CallEventPtr event)
	{
		// Bit 0x4000000 of the event state marks the peer's typing row, which gets its own layout
		// and no menu.
		return (event.getState() & 0x4000000) != 0;
	}

	private boolean onRowLongClick(View view, int position)
	{
		// A holder being removed reports NO_POSITION; the press is then not consumed.
		if (position == RecyclerView.NO_POSITION)
			return false;
		PhoneApplication.CallEventPtr event = eventAt(position);
		if (isTypingRow(event))
			return false;
		PhoneApplication.MessageEventInfo info = event.getMessageInfo();
		PopupMenu menu = new PopupMenu(this, view);
		menu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.actionCopyText);
		// Resend appears only for a type 5 message whose 0x8000 flag is set and whose state bit 0
		// is clear, the same combination statusText shows as failed.
		if (info.type == 5 && (info.flags & 0x8000) != 0 && (event.getState() & 1) == 0)
			menu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.actionResendMessage);
		menu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.actionDeleteMessage);
		// info and position are captured at the press, so the chosen action applies to the row
		// that was pressed.
		menu.setOnMenuItemClickListener(item -> onRowMenu(item.getItemId(), position, info));
		menu.show();
		return true;
	}

	private boolean onRowMenu(int id, int position, PhoneApplication.MessageEventInfo info)
	{
		switch (id) {
		case 1:
			// The confirmation is shown only when the clipboard accepted the text.
			if (ThemeAttrResolver.copyToClipboard(this, null, info.data))
				app.showMessage(this, R.string.msgTextCopiedToClipboard, false);
			return true;
		case 2:
			// The resent message moves to the end of the conversation.
			if (messagingManager.updateSlotEvent(position, 0) == 5)
				adapter.notifyDataSetChanged();
			return true;
		case 3:
			// Bit 2 of the result means the row was removed from this list and bit 4 that the
			// correspondence list needs a refresh; each bit is checked on its own.
			int result = messagingManager.removeEvent(this, position);
			if ((result & 2) != 0)
				adapter.notifyItemRemoved(position);
			if ((result & 4) != 0) {
				// The correspondence list is refreshed only if its fragment is live.
				CorrespondenceFragment fragment = CorrespondenceFragment.getInstance();
				if (fragment != null)
					fragment.refreshList();
			}
			// The last message of the conversation is gone, and with it the conversation.
			if (messagingManager.getSlotEvents(0).isEmpty())
				finish();
			return true;
		}
		return false;
	}

	private String describe(PhoneApplication.CallEventPtr event, PhoneApplication.MessageEventInfo info)
	{
		// Types 6 and 7 carry a file path in data, shown as its file name; source bits 2 shows the
		// audio label; any other message shows data as text.
		if (info.type == 6 || info.type == 7)
			return ThemeAttrResolver.getFileNameFromPath(info.data);
		if (HistoryManager.getSourceBits(info.flags) == 2)
			return getString(R.string.msgAudioMessage);
		return info.data;
	}

	private String statusText(PhoneApplication.CallEventPtr event, PhoneApplication.MessageEventInfo info)
	{
		Date date = new Date(info.time);
		// Date and time, both in short style, joined by a space.
		String time = dateFormat.format(date) + " " + timeFormat.format(date);
		// Only types 5 and 6, the outgoing ones, add a delivery state: flag 0x8000 clear reads as
		// sending; with it set, state bit 0 reads as delivered and its absence as failed, e.g.
		// flags 0x8000 and state 0 give the time, " · " and the failed text.
		if (info.type != 5 && info.type != 6)
			return time;
		int state;
		if ((info.flags & 0x8000) == 0)
			state = R.string.msgStatusSending;
		else
			state = (event.getState() & 1) != 0 ? R.string.msgStatusDelivered : R.string.msgStatusFailed;
		return time + " · " + getString(state);
	}

	private final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public int getItemCount()
		{
			// Zero when onCreate ended early; otherwise the size of slot 0's event list at this
			// call.
			return messagingManager == null ? 0 : messagingManager.getSlotEvents(0).size();
		}

		@Override
		public int getItemViewType(int position)
		{
			// View type 1 is the typing row, 0 an ordinary message bubble.
			return isTypingRow(eventAt(position)) ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == 1)
				return new RecyclerView.ViewHolder(inflater.inflate(R.layout.message_typing_item, parent, false)) {};
			return new MessageHolder(inflater.inflate(R.layout.message_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			if (!(holder instanceof MessageHolder))
				return;
			MessageHolder vh = (MessageHolder) holder;
			PhoneApplication.CallEventPtr event = eventAt(position);
			PhoneApplication.MessageEventInfo info = event.getMessageInfo();
			// Types 5 and 6 are ours and sit at the end side in the outgoing bubble; all other
			// types sit at the start side.
			boolean outgoing = info.type == 5 || info.type == 6;
			vh.row.setGravity(outgoing ? Gravity.END : Gravity.START);
			vh.bubble.setBackgroundResource(outgoing ? R.drawable.message_bubble_out : R.drawable.message_bubble_in);
			vh.text.setText(describe(event, info));
			vh.status.setText(statusText(event, info));
		}
	}

	private final class MessageHolder extends RecyclerView.ViewHolder
	{
		final LinearLayout row;
		final View bubble;
		final TextView text;
		final TextView status;

		MessageHolder(View itemView)
		{
			super(itemView);
			row = (LinearLayout) itemView;
			bubble = itemView.findViewById(R.id.messageBubble);
			text = itemView.findViewById(R.id.messageText);
			status = itemView.findViewById(R.id.messageStatus);
			// The position is asked for at press time, since the holder is reused for other rows.
			bubble.setOnLongClickListener(v -> onRowLongClick(v, getBindingAdapterPosition()));
		}
	}
}
