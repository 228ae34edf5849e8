/*
 * Shows the call history of one contact, taken from the application's shared HistoryManager.
 * openHistory sets the contact filter on that manager and then starts the activity, and onCreate
 * reads the filtered list, so the filter must be set first. HistoryAdapter draws filteredEntries,
 * where kind 0 entries are date headers and other kinds are call events, and it feeds the date
 * popup of a fast scroller. In portrait the collapsing app bar reports its offset back here, and
 * that offset changes the list's bottom margin. A static count and instance track live activities
 * across onCreate and onDestroy.
 */
package app.brabedor.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

import me.zhanghai.android.fastscroll.DefaultAnimationHelper;
import me.zhanghai.android.fastscroll.FastScroller;
import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import me.zhanghai.android.fastscroll.PopupTextProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HistoryActivity
	extends AppCompatActivity
	implements AppBarLayout.OnOffsetChangedListener
{
	/**
	 * Incremented on every onCreate exit, including the early finish paths, so the decrement in
	 * onDestroy stays balanced. The instance is cleared only when the count drops back to zero.
	 */
	private static int instanceCount;
	/**
	 * Set at the end of a full onCreate and cleared in onDestroy once no activity is counted.
	 */
	static HistoryActivity instance;

	private final HistoryAdapter adapter = new HistoryAdapter();
	private HistoryManager historyManager;
	/**
	 * screenWidth becomes the app bar height. textSize is the font size from the settings, in dp,
	 * and it sizes the date headers.
	 */
	private int screenWidth, textSize;

	private AppBarLayout appBar;

	private RecyclerView list;
	private ImageView userpicView;
	private PhoneApplication app;
	private FloatingActionButton fab;

	/**
	 * Contact whose photo request was sent from onCreate; -1 when no request went out.
	 */
	private int requestedContactId = -1;

	/**
	 * Changes the list's bottom margin by y rather than scrolling its content.
	 */
	private void scrollListBy(int y)
	{
		ThemeAttrResolver.adjustBottomMargin(list, y, 1);
	}

	/**
	 * The scene transition uses the name "transitionView", which onCreate gives to the avatar
	 * view. With a null view the activity starts with no transition bundle.
	 */
	static void openHistory(FragmentActivity context, int contactId, PhoneApplication.SIPContactInfo contactInfo, View userpicView)
	{
		ActivityOptionsCompat sceneTransition = null;
		if(userpicView != null)
			sceneTransition = ActivityOptionsCompat.makeSceneTransitionAnimation(context, userpicView, "transitionView");

		((PhoneApplication) context.getApplication()).getHistoryManager().filterByContact(contactId, contactInfo);

		Intent intent = new Intent(context, HistoryActivity.class);
		ContextCompat.startActivity(context, intent, ((sceneTransition != null) ? sceneTransition.toBundle() : null));
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
	{
		// Remaining expanded height of the app bar. For example, a scroll range of 600 and an
		// offset of -200 give 400, and a fully collapsed bar gives 0.
		int y = appBarLayout.getTotalScrollRange() + verticalOffset;
		HistoryActivity handle = this;
		// Deferred to the list's message queue instead of changing the layout inside the offset
		// callback.
		list.post(() -> handle.scrollListBy(y));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	private void onCallClicked(View view)
	{
		// The call button dials the entry at index 1: index 0 is a date header followed by the
		// newest event. With no event there is nothing to call.
		if(historyManager.filteredEntries.size() < 2)
			return;
		HistoryManager.HistoryEntry ent = historyManager.filteredEntries.get(1);
		dialEvent(ent.eventPtr);
		// The history screen closes once a call has been started.
		finish();
	}

	private void dialEvent(PhoneApplication.CallEventPtr eventPtr)
	{
		// A negative id means there is no default account, so an error is shown and no call is
		// placed.
		int accountIndex = app.accountManager.getDefaultAccountId();
		if(accountIndex < 0)
		{
			app.showNoAccountError(this, 0);
			return;
		}
		app.startCall(this, new PhoneApplication.CallTarget(eventPtr, accountIndex));
	}

	private void setAvatarLoading(boolean loading)
	{
		findViewById(R.id.userpicShadow).setVisibility(loading ? View.VISIBLE : View.GONE);
		findViewById(R.id.progressRefreshAvatar).setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns quietly when there is no button (landscape never sets fab) or it has no
	 * FloatingActionButton behavior. The fast-scroll popup calls this with true when it appears
	 * and false when it goes away.
	 */
	private void setFabVisible(boolean visible)
	{
		FloatingActionButton button = fab;
		if(button == null)
			return;

		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) button.getLayoutParams();
		if(params == null)
			return;

		FloatingActionButton.Behavior behavior = (FloatingActionButton.Behavior) params.getBehavior();
		if(behavior == null)
			return;

		if(visible)
		{
			behavior.setAutoHideEnabled(false);
			button.hide();
		}
		else
		{
			behavior.setAutoHideEnabled(true);
			button.show();
		}
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// Any state other than 2 hands control to the startup flow. The count is still incremented
		// so that onDestroy's decrement balances it.
		int state = PhoneApplication.e0826();
		if(state != 2)
		{
			instanceCount++;
			finish();
			PhoneApplication.launchStartup(this);
			return;
		}

		app = (PhoneApplication) getApplication();
		historyManager = app.getHistoryManager();
		// Without contact info from openHistory there is no title or filter, so the activity
		// closes at once.
		if(historyManager.contactInfo == null)
		{
			instanceCount++;
			finish();
			return;
		}

		// Measured before setupAppBar, which uses the width as the app bar height.
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(size);
		screenWidth = size.x;

		textSize = ThemeAttrResolver.getSizeForIndex(Settings.add40().fontSize, false);

		// The theme must be set before setContentView so the inflated views pick it up.
		setTheme(app.getThemeResId());
		setContentView(R.layout.history);

		// Portrait gets the collapsing app bar and the call button. Landscape only colors the
		// system bars, so fab stays null there.
		int orientation = getResources().getConfiguration().orientation;
		if(orientation != Configuration.ORIENTATION_LANDSCAPE)
			setupAppBar();
		else
			ThemeAttrResolver.setSystemBarsColor(this);

		if(orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			fab = findViewById(R.id.btnAction);
			fab.show();
			fab.setOnClickListener(this::onCallClicked);
		}

		userpicView = findViewById(R.id.image);
		ViewCompat.setTransitionName(userpicView, "transitionView");

		// A photo request is allowed only when canRequestPhoto says so. If setPicture reports that
		// a request went out, a spinner shows and the contact id is remembered.
		Contacts.GetUserPicOptions options = new Contacts.GetUserPicOptions();
		if(PhoneApplication.canRequestPhoto())
		{
			options.maySendRequest = true;
			app.contacts.setPicture(userpicView, historyManager.contactId, true, options);
			if(options.requestSent)
			{
				requestedContactId = historyManager.contactId;
				setAvatarLoading(true);
			}
		}
		else
			app.contacts.setPicture(userpicView, historyManager.contactId, true, options);

		list = findViewById(R.id.list);
		list.setHasFixedSize(false);
		// Pool sizes are set per view type: type 0 (headers) keeps 30 and type 1 keeps 100. Any
		// other kind value uses the default pool size.
		list.getRecycledViewPool().setMaxRecycledViews(0, 30);
		list.getRecycledViewPool().setMaxRecycledViews(1, 100);

		LinearLayoutManager layoutManager = new LinearLayoutManager(app.getBaseContext());
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		list.setLayoutManager(layoutManager);

		FastScrollerBuilder decor = new FastScrollerBuilder(list);
		decor.setAnimationHelper(new DefaultAnimationHelper(list)
		{
			@Override
			public void showPopup(View view)
			{
				super.showPopup(view);
				setFabVisible(true);
			}

			@Override
			public void hidePopup(View view)
			{
				super.hidePopup(view);
				setFabVisible(false);
			}
		});

		FastScroller decorCfg = decor.useMd2Style().build();
		int padding = getResources().getDimensionPixelSize(R.dimen.listViewPadding);
		decorCfg.setPadding(0, padding, 0, padding);

		// Must run before setAdapter, because binding and height queries use the formats,
		// itemHeight and headerHeight built here.
		adapter.init(getResources(), decorCfg);

		list.setAdapter(adapter);
		adapter.onAttached();

		// Falls back to the formatted address when the contact has no display name.
		String title = historyManager.contactInfo.displayName;
		if(title == null || title.isEmpty())
			title = historyManager.contactInfo.format();

		// The layout may have no toolbar, in which case no action bar title or up button is set.
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null)
		{
			setSupportActionBar(toolbar);
			ActionBar bar = getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(title);
			toolbar.setNavigationOnClickListener(this::onNavigationClick);
		}

		instanceCount++;
		instance = this;
		android.util.Log.v("HistoryActivity", "onCreate: instanceCount=" + instanceCount);
	}

	private void setupAppBar()
	{
		appBar = findViewById(R.id.appBar);
		if(appBar == null)
			return;

		Resources res = getResources();

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();
		if(params != null)
		{
			// Using the screen width as the height makes the expanded header square.
			params.height = screenWidth;
			appBar.setLayoutParams(params);
		}

		final int api = Build.VERSION.SDK_INT;
		if(api >= 21)
		{
			// The theme's primary color is used for the navigation bar and for the collapsed
			// toolbar's status bar scrim.
			int statusBarColor;
			statusBarColor = res.getColor(
				ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorPrimary)
			);

			Window win = getWindow();
			win.setNavigationBarColor(statusBarColor);

			if(api >= 29)
			{
				// On API 29 and later the status bar is fully transparent with no contrast scrim,
				// so the header image shows through it.
				win.setStatusBarColor(0);
				win.setStatusBarContrastEnforced(false);
			}

			CollapsingToolbarLayout layout = findViewById(R.id.collapsingToolbar);
			if(layout != null)
				layout.setStatusBarScrimColor(statusBarColor);
		}

		appBar.addOnOffsetChangedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_activity_actions, menu);

		MenuItem actionItem = menu.findItem(R.id.action_contact);
		// The contact action appears for a known contact, or for an unknown number when contact
		// access is granted, so a new contact can be added.
		boolean c = (historyManager.contactId != 0);
		if(!c && PhoneApplication.hasContactAccess(0))
			c = true;
		actionItem.setVisible(c);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The instance is released only when the last counted activity is destroyed.
		if(--instanceCount == 0)
			instance = null;
		android.util.Log.v("HistoryActivity", "onDestroy: instanceCount=" + instanceCount);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b = false;

		final int id = item.getItemId();
		if(id == android.R.id.home)
		{
			onBackPressed();
			b = true;
		}
		else if(id == R.id.action_contact)
		{
			// A known contact opens its editor by id. Otherwise the editor starts empty, filled
			// with the display name and formatted address.
			if(historyManager.contactId != 0)
				ContactActivity.launchContactEditor(this, historyManager.contactId, null, null, userpicView);
			else
			{
				PhoneApplication.SIPContactInfo info = historyManager.contactInfo;
				ContactActivity.launchContactEditor(this, 0, info.displayName, info.format(), userpicView);
			}
			b = true;
		}

		return b;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem actionItem = menu.findItem(R.id.action_contact);
		// The icon shows a contact for a known contact and add-contact otherwise.
		actionItem.setIcon(
			historyManager.contactId != 0
			? R.drawable.contact
			: R.drawable.add_contact
		);
		return super.onPrepareOptionsMenu(menu);
	}

	private void onNavigationClick(View view)
	{
		onBackPressed();
	}

	private class HistoryAdapter
		extends BaseListAdapter
		implements PopupTextProvider
	{
		@Override
		public void init(Resources resources, FastScroller decorConfig)
		{
			// Fills the inherited item height and fast-scroller config used by the base adapter.
			itemHeight = resources.getDimensionPixelSize(R.dimen.listItemSmallHeight);
			config = decorConfig;

			defaultDateFormat = DateFormat.getDateInstance();
			defaultTimeFormat = DateFormat.getTimeInstance();

			// Short and long date patterns come from string resources and are passed to
			// formatHistoryDate for headers and popups.
			longDateFormat = new SimpleDateFormat(getString(R.string.dateFormatLong));
			shortDateFormat = new SimpleDateFormat(getString(R.string.dateFormat));

			// 4 dp converted to pixels for the header's side padding.
			headerPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4.0f,
				HistoryActivity.this.getResources().getDisplayMetrics()
			);
		}

		private SimpleDateFormat longDateFormat, shortDateFormat;
		private DateFormat defaultDateFormat, defaultTimeFormat;
		private int headerPadding;
		/**
		 * -1 means not yet computed. ensureHeaderHeight fills it on first use.
		 */
		private int headerHeight = -1;

		private void ensureHeaderHeight()
		{
			if(headerHeight != -1)
				return;

			float scale = HistoryActivity.this.getResources().getDisplayMetrics().density;
			int tSize = textSize;

			tSize += 4;

			// The text size plus 4, plus 12 dp of spacing, converted to pixels. For example,
			// textSize 14 at density 2 gives (18 + 12) * 2 = 60 px.
			headerHeight = (int) (scale * (tSize + 12));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			HistoryManager.HistoryEntry entry = historyManager.filteredEntries.get(position);

			String text;

			TextView textView;
			if(holder.getItemViewType() == 0)
			{
				textView = ((HeaderViewHolder) holder).titleView;
				// dateKey holds the month in the top byte, the day in the next byte and the year in the low 16 bits
				int dateKey = entry.dateKey;
				// The deprecated Date constructor takes the year as an offset from 1900, so the
				// low 16 bits minus 1900 go in first.
				Date date = new Date((dateKey & 0xFFFF) - 1900, dateKey >> 24, dateKey >> 16 & 0xFF);
				text = ThemeAttrResolver.formatHistoryDate(getResources(), shortDateFormat, longDateFormat, date);
			}
			else
			{
				ItemViewHolder itemHolder = (ItemViewHolder) holder;
				PhoneApplication.CallEventInfo info = entry.eventPtr.getCallInfo();
				// A null result shows "???" with no icon. Otherwise index 1 is the icon resource
				// and index 2 the color attribute to tint it with.
				int[] eventInfo = HistoryManager.describeEvent(info.getEventCode());
				if(eventInfo == null)
				{
					itemHolder.titleView.setText("???");
					itemHolder.iconView.setImageBitmap(null);
				}
				else
				{
					// Event types 7 and 6 show the file name taken from the data path. Every other
					// type shows the formatted address.
					if(info.type == 7 || info.type == 6)
					{
						itemHolder.titleView.setText(ThemeAttrResolver.getFileNameFromPath(info.data));
					}
					else
					{
						itemHolder.titleView.setText(info.address.format());
					}

					int iconResId = eventInfo[1];
					int iconColorId = eventInfo[2];
					Context iconContext = itemHolder.iconView.getContext();
					Bitmap bitmap = app.getTintedIcon(iconResId, ThemeAttrResolver.resolveAttrResourceId(iconContext, iconColorId));
					itemHolder.iconView.setImageBitmap(bitmap);
				}
				textView = itemHolder.timeView;
				// Item rows show only the start time; the date comes from the header above them.
				text = defaultTimeFormat.format(new Date(info.startTime));
			}
			textView.setText(text);
		}

		@Override
		public int getItemViewType(int position)
		{
			// The entry's kind is the view type, so 0 picks a header holder and anything else an
			// item holder.
			return historyManager.filteredEntries.get(position).kind;
		}

		@Override
		public int getItemHeight(int position)
		{
			// Headers report the computed headerHeight. Items use the base adapter's itemHeight.
			int kind = getItemViewType(position);
			if(kind == 0)
			{
				ensureHeaderHeight();
				return headerHeight;
			}
			return super.getItemHeight(position);
		}

		@Override
		public CharSequence getPopupText(View view, int position)
		{
			// Every entry carries a dateKey, so the popup shows the day for item rows as well as
			// headers.
			HistoryManager.HistoryEntry e = historyManager.filteredEntries.get(position);
			int dateKey = e.dateKey;
			Date date = new Date((dateKey & 0xFFFF) - 1900, dateKey >> 24, dateKey >> 16 & 0xFF);
			return ThemeAttrResolver.formatHistoryDate(getResources(), shortDateFormat, longDateFormat, date);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Headers are built in code, not inflated. The height and the textSize + 4 text size
			// match what ensureHeaderHeight measures.
			if(viewType == 0)
			{
				ensureHeaderHeight();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
				params.setMargins(0, 0, 0, 0);
				TextView textView = new TextView(parent.getContext());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 4);
				textView.setLayoutParams(params);
				textView.setPadding(headerPadding, 0, headerPadding, 0);
				textView.setGravity(Gravity.CENTER);
				int textColor = getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(HistoryActivity.this, R.attr.colorAccent));
				textView.setTextColor(textColor);
				int bgColor = getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(HistoryActivity.this, R.attr.colorHistoryItemSeparator));
				textView.setBackgroundColor(bgColor);
				return new HeaderViewHolder(textView);
			}

			LayoutInflater li = LayoutInflater.from(parent.getContext());
			View view = li.inflate(R.layout.history_item_short, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public int getItemCount()
		{
			return historyManager.filteredEntries.size();
		}

		class HeaderViewHolder
			extends RecyclerView.ViewHolder
		{
			TextView titleView;

			HeaderViewHolder(View headerItem)
			{
				super(headerItem);
				titleView = (TextView) headerItem;
			}
		}

		class ItemViewHolder
			extends RecyclerView.ViewHolder
		{
			TextView titleView, timeView;
			ImageView iconView;

			ItemViewHolder(View itemView)
			{
				super(itemView);
				titleView = itemView.findViewById(R.id.historySmallText);
				timeView = itemView.findViewById(R.id.historyTimeLabel);
				iconView = itemView.findViewById(R.id.callTypeIcon);

				// The listeners are bound once per holder and look up the current position when
				// clicked, so recycled holders stay correct.
				View.OnClickListener l1 = this::onItemClick;
				itemView.setOnClickListener(l1);

				View.OnLongClickListener l2 = this::onItemLongClick;
				itemView.setOnLongClickListener(l2);
			}

			private void onItemClick(View item)
			{
				int pos = this.getBindingAdapterPosition();
				PhoneApplication.CallEventPtr eventPtr = historyManager.filteredEntries.get(pos).eventPtr;
				// Entries without an event pointer open no dialog.
				if(eventPtr == null)
					return;

				HistoryFragment.showEventDialog(
					HistoryActivity.this, eventPtr, R.string.titleEventDetails,
					adapter.defaultDateFormat,
					adapter.defaultTimeFormat
				);
			}

			private boolean onItemLongClick(View item)
			{
				int pos = this.getBindingAdapterPosition();
				PhoneApplication.CallEventPtr eventPtr = historyManager.filteredEntries.get(pos).eventPtr;
				if(eventPtr == null)
					return true;

				PhoneApplication.CallEventInfo eventInfo = eventPtr.getCallInfo();
				// Only the address user part is offered for copying. An empty one consumes the
				// long click without showing a menu.
				String value = eventInfo.address.user;
				if(value == null || value.isEmpty())
					return true;

				PopupMenu popupMenu = new PopupMenu(item.getContext(), item);
				popupMenu.inflate(R.menu.clipboard);
				// Paste is dropped from the shared clipboard menu because only copying applies
				// here.
				popupMenu.getMenu().removeItem(R.id.action_clipboard_paste);
				popupMenu.setOnMenuItemClickListener(
					(MenuItem menuItem) -> onCopyMenuItem(value, menuItem)
				);
				popupMenu.show();

				return true;
			}

			private boolean onCopyMenuItem(String value, MenuItem menuItem)
			{
				if(menuItem.getItemId() == R.id.action_clipboard_copy)
				{
					// The confirmation message appears only when the copy succeeds, but the copy
					// item counts as handled either way.
					if(ThemeAttrResolver.copyToClipboard(HistoryActivity.this, null, value))
						app.showMessage(HistoryActivity.this, R.string.msgNumberCopiedToClipboard, false);
					return true;
				}
				return false;
			}
		}
	}
}
