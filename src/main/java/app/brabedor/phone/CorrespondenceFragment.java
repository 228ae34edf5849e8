/*
 * Shows the conversation list, one row per contact held by messagingManager. Each row shows the
 * latest event's name, its summary or a file or audio label, a time, presence and encryption
 * icons, and a missed-count badge. onCreateView builds the RecyclerView, fast scroller and
 * adapter, then calls refreshList. The adapter reads every row by position straight from
 * messagingManager, so any change there needs a matching notify call here. A tap opens the
 * conversation and a long press opens an action menu. The app bar offset callback keeps the
 * new-message button and the list bottom margins in step with the collapsing bar.
 */
package app.brabedor.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brabedor.widgets.AutoVisibilityLayout;
import app.util.ThemeAttrResolver;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sipnetic.app.R;

import me.zhanghai.android.fastscroll.DefaultAnimationHelper;
import me.zhanghai.android.fastscroll.FastScroller;
import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import me.zhanghai.android.fastscroll.PopupTextProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CorrespondenceFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener
{
	/**
	 * Binds rows by position through messagingManager.getContact, and getItemCount is the
	 * manager's contact list size, so both read the same list at bind time. It also supplies the
	 * fast scroller's popup label.
	 */
	private class ConversationAdapter extends BaseListAdapter implements PopupTextProvider
	{
		/**
		 * The two pattern formats feed the fast-scroll popup, while dateFormat and timeFormat are
		 * chosen between for the row label. All four stay null until init runs.
		 */
		private SimpleDateFormat shortDateFormat;
		private SimpleDateFormat longDateFormat;
		private DateFormat dateFormat;
		private DateFormat timeFormat;

		@Override
		public void init(Resources resources, FastScroller dividerItemDecoration)
		{
			// super.init runs first with the resources and scroller. The formats come from
			// fragment string resources, so init must run while the fragment is attached, as
			// onCreateView does.
			super.init(resources, dividerItemDecoration);
			dateFormat = SimpleDateFormat.getDateInstance();
			timeFormat = SimpleDateFormat.getTimeInstance();
			longDateFormat = new SimpleDateFormat(getString(R.string.dateFormatLong));
			shortDateFormat = new SimpleDateFormat(getString(R.string.dateFormat));
		}

		/**
		 * Caches the row's views. Text sizes are read from the fragment only here, so a later size
		 * change reaches only holders built after applyFontSize re-sets the adapter.
		 */
		class ConversationViewHolder extends RecyclerView.ViewHolder
		{
			TextView contactText;
			TextView messageText;
			ImageView typeIcon;
			TextView timeText;
			ImageView statusIcon;
			ImageView encryptionIcon;
			ImageView contactIcon;
			TextView missCountText;

			ConversationViewHolder(View itemView)
			{
				super(itemView);

				contactText = (TextView) itemView.findViewById(R.id.contactText);
				contactText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryTextSize);

				messageText = (TextView) itemView.findViewById(R.id.messageText);
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryTextSize);

				timeText = (TextView) itemView.findViewById(R.id.timeLabel);
				timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryTextSize);

				typeIcon = (ImageView) itemView.findViewById(R.id.messageTypeIcon);

				statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);

				encryptionIcon = (ImageView) itemView.findViewById(R.id.encryptionStatusIcon);

				contactIcon = (ImageView) itemView.findViewById(R.id.contactIcon);

				missCountText = (TextView) itemView.findViewById(R.id.missCountText);

				// Handlers are installed once per holder and look up the adapter position when the
				// event fires, not the position bound earlier.
				itemView.setOnClickListener((view) -> onItemClick(view));

				itemView.setOnLongClickListener((View view) ->
				{
					return onItemLongClick(view);
				});
			}

			private void onItemClick(View view)
			{
				int position = getBindingAdapterPosition();

				// NO_POSITION means the holder has no live item, for example during a removal
				// animation; such clicks are ignored.
				if (position != RecyclerView.NO_POSITION)
					openConversation(position);
			}

			/**
			 * Handles the ids added in onItemLongClick: 1 asks for confirmation before deleting, 2
			 * calls, 4 opens the contact, 5 opens the conversation and 6 copies the number. Any
			 * other id does nothing, and every id is reported as handled.
			 */
			private boolean onMenuItemSelected(int position, PhoneApplication.CallEventInfo phoneEvent, MenuItem menuItem)
			{
				switch (menuItem.getItemId())
				{
					case 1:
						// Only the positive button deletes. The negative button has no listener,
						// so Cancel just closes the dialog.
						new AlertDialog.Builder(getActivity()).setMessage(R.string.msgConfirmDeleteConversation).setTitle(R.string.titleConfirm).setPositiveButton(R.string.btnOk, (dialog, which) -> confirmDelete(position, dialog, which)).setNegativeButton(R.string.btnCancel, null).show();
						break;
					case 2:
						startCall(position);
						break;
					case 4:
						showContactDetails(position);
						break;
					case 5:
						openConversation(position);
						break;
					case 6:
						String number = phoneEvent.address.user;

						// app.showMessage runs only when the number is non-empty and
						// copyToClipboard returns true.
						if (number != null && !number.isEmpty() && ThemeAttrResolver.copyToClipboard(requireContext(), null, phoneEvent.address.user))
							app.showMessage(getActivity(), R.string.msgNumberCopiedToClipboard, false);

						break;
				}

				return true;
			}

			/**
			 * The dialog arguments are not used; deletion goes through deleteConversation with the
			 * position captured when the menu was built.
			 */
			private void confirmDelete(int position, DialogInterface dialog, int which)
			{
				deleteConversation(position);
			}

			/**
			 * Returns true after showing the menu, so the long click is reported as
			 * consumed.
			 */
			private boolean onItemLongClick(View view)
			{
				int position = getBindingAdapterPosition();

				if (position == RecyclerView.NO_POSITION)
					return false;

				// The position is fixed here and passed into the menu listener, so the chosen
				// action applies to the row that was pressed.
				MessagingManager.ContactItem contact = messagingManager.getContact(position);
				PhoneApplication.CallEventInfo phoneEvent = contact.latestEvent.getCallInfo();
				PopupMenu popupMenu = new PopupMenu(getActivity(), itemView);
				Menu menu = popupMenu.getMenu();
				popupMenu.setOnMenuItemClickListener((MenuItem menuItem) ->
				{
					return onMenuItemSelected(position, phoneEvent, menuItem);
				});

				// Show messages, call and remove are always added. Show contact needs a non-zero
				// contact id, and copy needs a non-empty user part in the address.
				menu.add(Menu.NONE, 5, Menu.NONE, R.string.actionShowMessages);

				if (contact.latestEvent.getContactId() != 0)
					menu.add(Menu.NONE, 4, Menu.NONE, R.string.actionShowContact);

				menu.add(Menu.NONE, 2, Menu.NONE, R.string.actionMakeCall);

				String number = phoneEvent.address.user;

				if (number != null && !number.isEmpty())
					menu.add(Menu.NONE, 6, Menu.NONE, R.string.actionCopyNumberToClipboard);

				menu.add(Menu.NONE, 1, Menu.NONE, R.string.actionRemoveConversation);
				popupMenu.show();

				return true;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads)
		{
			// With no payloads the full bind runs. Otherwise each "updatePresence" payload redraws
			// only the status, lock and contact icons and leaves the text alone; other payload
			// values are ignored.
			if (payloads.isEmpty())
			{
				onBindViewHolder(holder, position);
				return;
			}

			for (Object payload: payloads)
			{
				if (payload.equals("updatePresence"))
				{
					ConversationViewHolder conversationHolder = (ConversationViewHolder) holder;
					MessagingManager.ContactItem contact = messagingManager.getContact(position);
					PhoneApplication.MessageEventInfo messageEvent = contact.latestEvent.getMessageInfo();
					bindContactIcon(conversationHolder, messageEvent, contact.encState);
				}
			}
		}

		/**
		 * Shows a status icon only for rows with a contact id, and a lock icon only when encState
		 * is non-zero. Each shown icon sets a bit in statusFlags (1 for status, 2 for lock), and
		 * the result goes to the picture loader as borderColor. Example: a contact with a status
		 * and encState 1 gives 3; no contact id and encState 0 gives 0, with both icons hidden.
		 */
		private void bindContactIcon(ConversationViewHolder holder, PhoneApplication.MessageEventInfo messageEvent, int encState)
		{
			PhoneApplication.LargeIconStyle contactIconStyle = null;
			int statusFlags = 0;

			if (messageEvent.contactId != 0)
			{
				int contactStatus = PhoneApplication.f7d8d(messageEvent.contactId);
				boolean visible = true;

				// Status 7 from f7d8d is drawn as status 6 with visible false; every other value
				// passes through with visible true.
				if (contactStatus == 7)
				{
					visible = false;
					contactStatus = 6;
				}

				contactIconStyle = PhoneApplication.getStatusIcon(contactStatus, visible);
			}

			// Visibility is set in both branches because holders are recycled and may still show
			// an earlier row's icon.
			if (contactIconStyle != null)
			{
				holder.statusIcon.setImageBitmap(app.createStatusIcon(requireContext(), contactIconStyle));
				holder.statusIcon.setVisibility(View.VISIBLE);
				statusFlags |= 1;
			}
			else
			{
				holder.statusIcon.setVisibility(View.GONE);
			}

			if (encState != 0)
			{
				Resources resources = getResources();
				// The lock bitmap uses two colours, the colorStatusOther theme colour and the
				// colour OTRStatusActivity picks for encState, and comes from the app's icon
				// cache.
				int color = resources.getColor(OTRStatusActivity.getStatusColor(requireContext(), encState));
				int colorEnc = resources.getColor(ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorStatusOther));
				Bitmap icon = app.getIconCache().getTwoColorIcon(R.drawable.small_status_lock, colorEnc, color);
				holder.encryptionIcon.setImageBitmap(icon);
				holder.encryptionIcon.setVisibility(View.VISIBLE);
				statusFlags |= 2;
			}
			else
			{
				holder.encryptionIcon.setVisibility(View.GONE);
			}

			// The picture is requested at size 64, border width 16 and circular; a contact id of 0
			// is passed to setPicture unchanged.
			Contacts.GetUserPicOptions getUserPicOptions = new Contacts.GetUserPicOptions();
			getUserPicOptions.size = 64;
			getUserPicOptions.borderWidth = 16;
			getUserPicOptions.circular = true;
			getUserPicOptions.borderColor = statusFlags;
			app.contacts.setPicture(holder.contactIcon, messageEvent.contactId, false, getUserPicOptions);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			ConversationViewHolder conversationHolder = (ConversationViewHolder) holder;
			MessagingManager.ContactItem contact = messagingManager.getContact(position);
			PhoneApplication.MessageEventInfo messageEvent = contact.latestEvent.getMessageInfo();
			// Types 7 and 6 count as file messages. A non-file event whose flags give source bits
			// 2 counts as audio. Only these two kinds show typeIcon, and every other row shows
			// contact.summary.
			boolean fileMessage = messageEvent.type == 7 || messageEvent.type == 6;
			boolean audioMessage = !fileMessage && HistoryManager.getSourceBits(messageEvent.flags) == 2;

			conversationHolder.contactText.setText(messageEvent.address.formatName());
			conversationHolder.typeIcon.setVisibility(fileMessage || audioMessage ? View.VISIBLE : View.GONE);

			// The tint starts as inbound. It becomes outbound for a successful upload or outgoing
			// audio, and failed for any failed transfer.
			int iconColorAttr = R.attr.colorHistoryItemInbound;

			if (fileMessage)
			{
				int iconId;
				// Success comes from the call view of the same event: a non-zero connTime counts
				// as completed.
				boolean success = contact.latestEvent.getCallInfo().connTime != 0;

				// Type 7 uses the download icons and type 6 the upload icons.
				if (messageEvent.type == 7)
				{
					if (success)
					{
						iconId = R.drawable.ct_download;
					}
					else
					{
						iconId = R.drawable.ct_failed_download;
						iconColorAttr = R.attr.colorHistoryItemFailed;
					}
				}
				else
				{
					if (success)
					{
						iconId = R.drawable.ct_upload;
						iconColorAttr = R.attr.colorHistoryItemOutbound;
					}
					else
					{
						iconId = R.drawable.ct_failed_upload;
						iconColorAttr = R.attr.colorHistoryItemFailed;
					}
				}

				Bitmap bitmap = app.getTintedIcon(iconId, ThemeAttrResolver.resolveAttrResourceId(requireContext(), iconColorAttr));
				conversationHolder.typeIcon.setImageBitmap(bitmap);

				conversationHolder.messageText.setText(ThemeAttrResolver.getFileNameFromPath(messageEvent.data));
			}
			else if (audioMessage)
			{
				int messageTextId;

				// Type 4 is labelled incoming audio, and any other audio type outgoing.
				if (messageEvent.type == 4)
				{
					messageTextId = R.string.histEventIncomingAudioMessage;
				}
				else
				{
					messageTextId = R.string.histEventOutgoingAudioMessage;
					iconColorAttr = R.attr.colorHistoryItemOutbound;
				}

				Bitmap bitmap = app.getTintedIcon(R.drawable.ct_audio, ThemeAttrResolver.resolveAttrResourceId(requireContext(), iconColorAttr));
				conversationHolder.typeIcon.setImageBitmap(bitmap);

				conversationHolder.messageText.setText(messageTextId);
			}
			else
			{
				conversationHolder.messageText.setText(contact.summary);
			}

			// The clone starts at the current time and zone and is then moved to the event time.
			// If day, month and year match today, only the time is shown, for example 09:15. An
			// event yesterday, or on the same date in another year, shows only the date.
			Calendar calendar = new GregorianCalendar();
			Calendar eventCalendar = (Calendar) calendar.clone();
			eventCalendar.setTimeInMillis(messageEvent.time);
			DateFormat dateFormat;

			if (calendar.get(Calendar.DAY_OF_MONTH) == eventCalendar.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH) == eventCalendar.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR))
				dateFormat = timeFormat;
			else
				dateFormat = this.dateFormat;

			String time = dateFormat.format(eventCalendar.getTime());
			conversationHolder.timeText.setText(time);

			bindContactIcon(conversationHolder, messageEvent, contact.encState);
			// The badge is hidden at zero, and its text is set only when it is shown.
			conversationHolder.missCountText.setVisibility(contact.missedCount == 0 ? View.GONE : View.VISIBLE);

			if (contact.missedCount != 0)
				conversationHolder.missCountText.setText(String.valueOf(contact.missedCount));
		}

		/**
		 * Fast-scroll label built from the latest event's call-info startTime with the short and
		 * long patterns from init, not from the message time shown in the row.
		 */
		@Override
		public CharSequence getPopupText(View view, int position)
		{
			MessagingManager.ContactItem contact = messagingManager.getContact(position);
			PhoneApplication.CallEventInfo callEventInfo = contact.latestEvent.getCallInfo();
			return ThemeAttrResolver.formatHistoryDate(getResources(), shortDateFormat, longDateFormat, new Date(callEventInfo.startTime));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.correspondence_item, parent, false);
			return new ConversationViewHolder(itemView);
		}

		@Override
		public int getItemCount()
		{
			return messagingManager.getContacts().size();
		}
	}

	private static CorrespondenceFragment instance;

	private PhoneApplication app;
	private MessagingManager messagingManager;
	private RecyclerView messageList;
	private AutoVisibilityLayout emptyLayout;
	/**
	 * Created once with the fragment and kept across view recreations. init and setAdapter run
	 * again in each onCreateView.
	 */
	private final ConversationAdapter adapter = new ConversationAdapter();
	private FloatingActionButton newMessageButton;
	/**
	 * Text sizes in dip, read by each ConversationViewHolder when it is constructed.
	 */
	private int primaryTextSize;
	private int secondaryTextSize;
	/**
	 * -1 means not yet applied, 0 empty and 1 non-empty. updateEmptyState changes visibility only
	 * when this value changes.
	 */
	private int emptyState = -1;

	private void showContactDetails(int position)
	{
		MessagingManager.ContactItem contactItem = messagingManager.getContact(position);
		PhoneApplication.CallEventPtr callEvent = contactItem.latestEvent;

		int contactId = callEvent.getContactId();

		// A row without a contact id opens nothing.
		if (contactId == 0)
			return;

		ContactActivity.launchContactEditor(getActivity(), contactId, null, null, null);
	}

	private void onNewMessageClick(View view)
	{
		// Opens contact selection with action 1 and request code 0.
		Intent intent = new Intent(getActivity(), SelectContactActivity.class);
		intent.putExtra("action", 1);
		startActivityForResult(intent, 0);
	}

	/**
	 * The manager entry is removed before notifyItemRemoved so the adapter count already matches
	 * when the list animates; when the delete fails nothing changes.
	 */
	private void deleteConversation(int position)
	{
		if (!messagingManager.deleteContact(position))
			return;
		adapter.notifyItemRemoved(position);
		// Runs after the removal so the empty placeholder appears when the last conversation goes.
		updateEmptyState();
	}

	private void updateListOffset(int offset)
	{
		// The same bottom offset goes to both the empty placeholder and the list, whichever one is
		// visible.
		ThemeAttrResolver.adjustBottomMargin(emptyLayout, offset, 0);
		ThemeAttrResolver.adjustBottomMargin(messageList, offset, 1);
	}

	private void startCall(int position)
	{
		int primaryAccountId = app.accountManager.getDefaultAccountId();

		// A negative default account id means none is set up, so an error is shown instead of
		// calling.
		if (primaryAccountId < 0)
		{
			app.showNoAccountError(getActivity(), 0);
			return;
		}

		PhoneApplication.CallEventPtr contactInfo = messagingManager.getContact(position).latestEvent;
		// The call targets the row's latest event on the default account.
		app.startCall(getActivity(), new PhoneApplication.CallTarget(contactInfo, primaryAccountId));
	}

	private void scrollListToTop()
	{
		messageList.scrollToPosition(0);
	}

	private void updateEmptyState()
	{
		// Comparing with emptyState skips repeated visibility changes when the list stays empty or
		// stays non-empty.
		int state = adapter.getItemCount() != 0 ? 1 : 0;

		if (state == emptyState)
			return;

		emptyState = state;
		View view;

		if (state != 0)
		{
			emptyLayout.setVisibility(View.GONE);
			view = messageList;
		}
		else
		{
			MainActivity instance = MainActivity.getInstance();
			// With no MainActivity instance, isTablet is false.
			boolean isTablet = instance != null && instance.isTabletLayout();
			ThemeAttrResolver.updateEmptyListImage(emptyLayout, requireContext(), R.drawable.empty_list_chat, isTablet);
			messageList.setVisibility(View.GONE);
			view = emptyLayout;
		}

		view.setVisibility(View.VISIBLE);
	}

	private void openConversation(int position)
	{
		// Marks the contact at this position in the manager, refreshes the list so the row
		// reflects it, then starts the messages activity.
		messagingManager.openContactAt(position);
		refreshList();
		MessagingManager.startMessagesActivity(getActivity());
	}

	static CorrespondenceFragment getInstance()
	{
		return instance;
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
	{
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
		// verticalOffset runs from 0 when expanded to minus the total scroll range when collapsed,
		// so this is the visible bar height plus its top margin. Example: range 168, offset -68
		// and margin 0 give 100; fully collapsed gives 0.
		int relativeOffset = appBarLayout.getTotalScrollRange() + verticalOffset + layoutParams.topMargin;

		if (newMessageButton != null)
		{
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)newMessageButton.getLayoutParams();
			// The button's bottom margin becomes that offset plus its own right margin.
			layoutParams2.bottomMargin = relativeOffset + layoutParams2.rightMargin;
			newMessageButton.setLayoutParams(layoutParams2);
		}

		// The list margin update is posted to run after this callback returns, not during it.
		emptyLayout.post(() -> { updateListOffset(relativeOffset); });
	}

	boolean refreshList()
	{
		// Always reapplies the empty state and rebinds every row. consumeRefresh decides whether
		// to jump back to the first row, and the scroll is posted so it runs after the data change
		// is processed. The method returns false in every case.
		updateEmptyState();
		adapter.notifyDataSetChanged();

		if (messagingManager.consumeRefresh())
			messageList.post(() -> { scrollListToTop(); });

		return false;
	}

	void updatePresence(int position)
	{
		// The payload makes onBindViewHolder redraw only that row's icons.
		adapter.notifyItemChanged(position, "updatePresence");
	}

	void applyFontSize()
	{
		Settings.AppSettingsUser appSettings = Settings.add40();
		int primaryTextSize = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, true);
		int secondaryTextSize = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, false);

		// Nothing happens when both sizes are unchanged. Otherwise the adapter is detached and
		// reattached, so holders built with the old sizes are replaced by new ones.
		if (this.primaryTextSize != primaryTextSize || this.secondaryTextSize != secondaryTextSize)
		{
			this.primaryTextSize = primaryTextSize;
			this.secondaryTextSize = secondaryTextSize;
			messageList.setAdapter(null);
			messageList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Static instance is set here and cleared in onDestroyView; getInstance returns null outside that
		// span.
		instance = this;
		((MainActivity) getActivity()).getAppBar().addOnOffsetChangedListener(this);
	}

	void refreshPresence(int contactId)
	{
		// Scans rows in order and notifies only the first whose latest event is non-null and has
		// this contact id.
		int itemCount = adapter.getItemCount();

		for (int i = 0; i < itemCount; i++)
		{
			PhoneApplication.CallEventPtr contactInfo = messagingManager.getContact(i).latestEvent;

			if (contactInfo != null && contactInfo.getContactId() == contactId)
			{
				adapter.notifyItemChanged(i, "updatePresence");
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns no view when there is no container.
		if (container == null)
			return null;

		View view = inflater.inflate(R.layout.correspondence_fragment, container, false);

		FragmentActivity context = getActivity();
		// app and messagingManager are set before the adapter is attached, because binding reads
		// both.
		app = (PhoneApplication) context.getApplication();

		Settings.AppSettingsUser appSettings = Settings.add40();
		primaryTextSize = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, true);
		secondaryTextSize = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, false);

		messagingManager = app.getMessagingManager();

		messageList = (RecyclerView) view.findViewById(R.id.list);
		messageList.setHasFixedSize(true);

		RecyclerView.RecycledViewPool recycledViewPool = messageList.getRecycledViewPool();
		// Lets the pool keep up to 100 recycled holders of view type 0.
		recycledViewPool.setMaxRecycledViews(0, 100);

		LinearLayoutManager layoutManager = new LinearLayoutManager(app.getBaseContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		messageList.setLayoutManager(layoutManager);

		FastScrollerBuilder touchHelper = new FastScrollerBuilder(messageList);

		// Hides the new-message button while the scroller is active and shows it again afterwards
		touchHelper.setAnimationHelper(new DefaultAnimationHelper(messageList)
		{
			@Override
			public void showPopup(View view)
			{
				super.showPopup(view);
				if (newMessageButton != null)
					newMessageButton.hide();
			}

			@Override
			public void hidePopup(View view)
			{
				super.hidePopup(view);
				if (newMessageButton != null)
					newMessageButton.show();
			}
		});

		// Builds an Md2-style scroller with listViewPadding at top and bottom, then hands it to
		// the adapter's init before the adapter is attached.
		FastScroller listDecoration = touchHelper.useMd2Style().build();
		int padding = getResources().getDimensionPixelSize(R.dimen.listViewPadding);
		listDecoration.setPadding(0, padding, 0, padding);
		adapter.init(getResources(), listDecoration);
		messageList.setAdapter(adapter);
		adapter.onAttached();

		emptyLayout = (AutoVisibilityLayout) view.findViewById(R.id.centerLayout);
		// Reset so the first refreshList always sets visibility on the freshly inflated views.
		emptyState = -1;

		newMessageButton = (FloatingActionButton) view.findViewById(R.id.butNewMessage);
		newMessageButton.setOnClickListener((View v) -> { onNewMessageClick(v); });

		// Saved state is discarded; refreshList rebuilds the rows from messagingManager.
		if (savedInstanceState != null)
			savedInstanceState.clear();

		refreshList();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		FragmentActivity context = getActivity();

		// getActivity can be null here, so the offset listener is removed only when an activity is
		// present.
		if (context != null)
			((MainActivity) context).getAppBar().removeOnOffsetChangedListener(this);

		instance = null;
		super.onDestroyView();
	}
}
