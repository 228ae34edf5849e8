/*
 * Shows the event history held by HistoryManager as a RecyclerView list in which rows of view type
 * 0 are date headers and the other rows each show one event with its name, state text, icons and
 * time. HistoryAdapter reads HistoryManager.entries directly, so each change to that list is
 * paired here with the matching adapter notification (onRangeInserted, onRemoved, refreshAdapter).
 * Those methods also rebind neighbouring rows, because a row's vertical margins depend on whether
 * a header or the list end is next to it. Taps, long-press menu items and swipes turn an adapter
 * position into an entry's event pointer and pass it to PhoneApplication, MessagingManager,
 * HistoryActivity or MainActivity. Scrolling to the last row pages in more events, app-bar offset
 * changes move the bottom margins, and a static FragmentRegistry tracks the live instance for
 * getCurrent.
 */
package app.brabedor.phone;

import app.util.ActionThrottle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brabedor.phone.PhoneApplication.CallEventInfo;
import app.brabedor.phone.PhoneApplication.CallEventPtr;
import app.brabedor.phone.PhoneApplication.MessageEventInfo;
import app.brabedor.widgets.AutoVisibilityLayout;
import app.brabedor.widgets.OverlayAttacher;
import app.brabedor.widgets.SwipeTouchListener;
import app.util.ThemeAttrResolver;

import com.google.android.material.appbar.AppBarLayout;
import com.sipnetic.app.R;

import me.zhanghai.android.fastscroll.FastScroller;
import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import me.zhanghai.android.fastscroll.PopupTextProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener
{
    private PhoneApplication                 app;
    private View                             centerLayout;
    private RecyclerView                     list;
    /**
     * Last state applied by updateEmptyView: 1 when the list has rows, 0 when it is empty, and -1
     * to force the next call to set the views no matter what was applied before.
     */
    private int                              emptyState = -1;
    private HistoryManager                   historyManager;
    /**
     * Set once loadMoreEvents returns zero new entries, and from then on the scroll listener stops
     * asking for more pages.
     */
    private boolean                          allItemsLoaded;
    /**
     * Text sizes in dp taken from the font-size setting. They are applied only when a view holder
     * is built, so changing them needs fresh holders (see applyFontSize).
     */
    private int                              largeTextSize;
    private int                              smallTextSize;
    private final HistoryAdapter             adapter = new HistoryAdapter();

    /**
     * Receives the scroll deltas, the app-bar threshold and the bottom of an expanded row after
     * its animation, and reacts to them as it sees fit.
     */
    private final SwipeOverscrollController  stickyHeader = new SwipeOverscrollController();

    /**
     * Shared by the row tap, the avatar and the info button, so repeated opening of contact
     * details from any of them goes through one throttle.
     */
    private final ActionThrottle detailGuard = new ActionThrottle();
    /**
     * Shared by the call, message, walkie-talkie and file buttons in the expanded action row.
     */
    private final ActionThrottle actionGuard = new ActionThrottle();

    /**
     * Static, so getCurrent can find the instance registered in onCreate and attached in
     * onCreateView until onDestroy unregisters it.
     */
    private static final FragmentRegistry    registry = new FragmentRegistry("HistoryFragment");

    /**
     * Rebinds every row without changing any counts. It fits changes to entry contents, not to the
     * number of entries.
     */
    final void notifyItemsChanged()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * The result is cast to this class, so only instances of it may be registered under this name.
     */
    static HistoryFragment getCurrent()
    {
        return (HistoryFragment) registry.get();
    }

    /**
     * Static nested class, so the dialog's button callback keeps only the application and the path
     * and holds no reference to a fragment.
     */
    private static final class DeleteFileListener implements DialogInterface.OnClickListener
    {
        private final PhoneApplication application;

        private final String path;

        DeleteFileListener(PhoneApplication app, String path)
        {
            this.application = app;
            this.path = path;
        }

        /**
         * The dialog's button index is ignored because the listener is set only on the positive
         * button.
         */
        @Override
        public void onClick(final DialogInterface dlg, final int which)
        {
            application.removeFile(path);
        }
    }

    /**
     * The history is cleared only from the OK button; Cancel just closes the dialog.
     */
    final void confirmClearHistory()
    {
        new AlertDialog.Builder(requireActivity())
            .setMessage
            (
                R.string.msgConfirmClearHistory
            )
            .setTitle
            (
                R.string.titleConfirm
            )
            .setPositiveButton(R.string.btnOk, (dlg, what) -> onClearConfirmed(dlg, what))
            .setNegativeButton(R.string.btnCancel, null)
            .show();
    }

    /**
     * Static so it can be called with any Context. A null, empty or missing path shows no dialog,
     * so nothing is asked about a file that is not there.
     */
    static void confirmDeleteFile(Context context, PhoneApplication app, String path)
    {
        if (!fileExists(path))
            return;

        new AlertDialog.Builder(context)
            .setMessage
            (
                R.string.msgAskDeleteFile
            )
            .setTitle
            (
                R.string.titleQuestion
            )
            .setPositiveButton
            (
                R.string.btnYes,
                new DeleteFileListener(app, path)
            )
            .setNegativeButton
            (
                R.string.btnNo, null
            )
            .show();
    }

    /**
     * Call after HistoryManager has already put count entries into its list at position, because
     * the neighbour checks below read the updated list.
     */
    final void onRangeInserted(final int position,
                                    final int count)
    {
        int selectedIndex = -1,
            headerIndex = -1;

        // An insert at or before the expanded row would shift it by count. The selection is
        // dropped, and the row at its new index is rebound so it draws collapsed.
        if (position <= adapter.selectedPosition)
        {
            selectedIndex = adapter.selectedPosition + count;

            adapter.selectedPosition = -1;
        }
        // Works out the one existing row whose margins change. If the row above the insert is a
        // header, the row now after the range used to sit right below that header and loses its
        // top margin, unless it is a header or the range reaches the end. Otherwise, when a header
        // or the end follows the range, the row above used to end its group and loses its bottom
        // margin.
        if (position > 0)
        {
            headerIndex = position + count;

            // Example: headers at 0 and 5, and three rows inserted at 5. Row 4 is not a header,
            // index 8 is the shifted header, so row 4 is rebound.
            if (historyManager.isHeaderAt(position - 1))
            {
               if (headerIndex >= historyManager.entries.size() ||
                   historyManager.isHeaderAt(headerIndex))
                   headerIndex = -1;
            }
            else
                if (headerIndex >= historyManager.entries.size() ||
                    historyManager.isHeaderAt(headerIndex))
                    headerIndex = position - 1;
                else
                    headerIndex = -1;
        }
        // The insert notification must come first, so the indexes used in the later change
        // notifications already refer to the new layout.
        adapter.notifyItemRangeInserted(position, count);

        if (selectedIndex != -1) adapter.notifyItemChanged(selectedIndex);
        // The second notification is skipped when both indexes are the same row, so it is not
        // rebound twice.
        if (headerIndex != -1 && headerIndex != selectedIndex) adapter.notifyItemChanged(headerIndex);

        updateEmptyView();
    }

    /**
     * Clears the manager's list first, then resets header sizing and rebinds everything, since the
     * number of rows changes.
     */
    private void onClearConfirmed(DialogInterface dlg, int what)
    {
        historyManager.clearHistory();

        refreshAdapter();
    }

    /**
     * The event argument is not used; every row is rebound.
     */
    final void onEventUpdated(CallEventPtr event)
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * The empty view is updated before the rebind, and the header height is reset so the next bind
     * measures it again from the current small text size.
     */
    final void refreshAdapter()
    {
        updateEmptyView();

        adapter.headerHeight = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-applies the font-size setting and reloads the list. When either text size differs or the
     * manager reports its list was cleared, every row is rebuilt.
     */
    final void applyFontSize()
    {
        // A true result means the manager's list was rebuilt, so the stored empty state cannot be
        // trusted and is reset.
        boolean listCleared = historyManager.ensureLoaded();

        if (listCleared) emptyState = -1;

        Settings.AppSettingsUser settings = Settings.add40();

        int largeSize = ThemeAttrResolver.getSizeForIndex(settings.fontSize, true),
            smallSize = ThemeAttrResolver.getSizeForIndex(settings.fontSize, false);

        if (largeTextSize != largeSize ||
            smallTextSize != smallSize ||
            listCleared)
        {
            largeTextSize = largeSize;
            smallTextSize = smallSize;

            // Detaching and reattaching the adapter throws away all current and recycled view
            // holders, so new ItemViewHolders are built and pick up the new text sizes in their
            // constructor.
            list.setAdapter(null);
            list.setAdapter(adapter);

            adapter.headerHeight = -1;

            refreshAdapter();
        }
    }

    /**
     * Adapter over HistoryManager's entries. Besides binding rows, it supplies row heights that
     * include the group margins, and the date text for the fast-scroll popup.
     */
    private class HistoryAdapter extends BaseListAdapter implements PopupTextProvider
    {
        /**
         * Formats are built in init, using the fragment's resources; binding a row before init
         * would hit null formats.
         */
        private DateFormat timeFormat;

        private SimpleDateFormat longDateFormat,
                                 shortDateFormat;

        private DateFormat systemDateFormat;
        private int itemPadding;
        /**
         * Header row height in pixels; -1 means not yet measured, and ensureHeaderHeight fills it
         * in on demand.
         */
        private int headerHeight = -1;

        /**
         * The header view is a plain TextView built in onCreateViewHolder, so the item view itself
         * is the text.
         */
        final class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            TextView                headerText;

            HeaderViewHolder(View itemView)
            {
                super(itemView);

                headerText = (TextView) itemView;
            }
        }

        /**
         * Holds the views of one event row and wires all of its click handlers once; each handler
         * looks up its position only when it runs.
         */
        final class ItemViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout          outerLayout;
            TextView                largeText,
                                    smallText,
                                    timeLabel;
            ImageView               historyIcon;

            LinearLayout            actionsLayout;
            View                    walkieTalkieButton,
                                    fileButton;
            ImageView               callTypeIcon;
            /**
             * Whether this holder was last bound at the selected position; the item animator reads
             * it to record the expanded height.
             */
            boolean                 selected;

            ItemViewHolder(final View itemView)
            {
                super(itemView);

                outerLayout = itemView.findViewById(R.id.outerLayout);

                RelativeLayout contentLayout = outerLayout.findViewById(R.id.front);

                largeText = contentLayout.findViewById(R.id.historyLargeText);
                // Text sizes are set here and not in bind, which is why applyFontSize must
                // recreate holders for a size change to show.
                largeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeTextSize);

                smallText = contentLayout.findViewById(R.id.historySmallText);
                smallText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);

                timeLabel = contentLayout.findViewById(R.id.historyTimeLabel);
                timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);

                historyIcon = contentLayout.findViewById(R.id.historyIcon);
                historyIcon.setOnClickListener
                (
                    v -> onIconClick(v)
                );

                callTypeIcon = contentLayout.findViewById(R.id.callTypeIcon);

                actionsLayout = outerLayout.findViewById(R.id.layActions);

                RelativeLayout.LayoutParams actionsParams =
                    (RelativeLayout.LayoutParams) actionsLayout.getLayoutParams();

                // Places the action row under the front content, so expanding a row adds height
                // below it.
                actionsParams.addRule(RelativeLayout.BELOW, R.id.front);

                walkieTalkieButton = actionsLayout.findViewById(R.id.layWalkieTalkieBtn);
                fileButton = actionsLayout.findViewById(R.id.layFileBtn);

                contentLayout.setOnClickListener
                (
                    v -> onItemClick(v)
                );

                contentLayout.setOnLongClickListener
                (
                    v -> onItemLongClick(contentLayout, v)
                );

                View button = actionsLayout.findViewById(R.id.ivCall);

                button.setOnClickListener
                (
                    v -> onCallClick(v)
                );

                button = actionsLayout.findViewById(R.id.ivMessage);

                button.setOnClickListener
                (
                    v -> onMessageClick(v)
                );

                button = actionsLayout.findViewById(R.id.ivFile);

                button.setOnClickListener
                (
                    v -> onFileClick(v)
                );

                button = walkieTalkieButton.findViewById(R.id.ivWalkieTalkie);

                button.setOnClickListener
                (
                    v -> onWalkieTalkieClick(v)
                );

                button = actionsLayout.findViewById(R.id.ivInfo);

                button.setOnClickListener
                (
                    v -> onInfoClick(v)
                );
            }

            /**
             * Positions of -1 come from holders no longer bound to the adapter, for example during
             * a removal animation, and are ignored.
             */
            private void onItemClick(final View v)
            {
                int position = getBindingAdapterPosition();

                if (position == -1)
                    return;

                // When bit 8 of the feature flags is set, a tap toggles that row's inline action
                // row; when it is clear, the tap opens contact details.
                if ((app.getFeatureFlags() & 8) != 0)
                {
                    // Tapping the row that is already selected collapses it and stops. Tapping
                    // another row collapses the old one and expands the tapped one, so at most one
                    // row is expanded.
                    boolean itemDeselected = position == adapter.selectedPosition;

                    if (adapter.selectedPosition != -1)
                    {
                        int prevPosition = adapter.selectedPosition;

                        adapter.selectedPosition = -1;

                        adapter.notifyItemChanged(prevPosition);

                        if (itemDeselected) return;
                    }

                    adapter.selectedPosition = position;

                    adapter.notifyItemChanged(position);
                }
                else
                {
                    // Checked before the position lookup, so a throttled tap does nothing.
                    if (!detailGuard.tryAcquire(HistoryActivity.instance == null))
                        return;

                    openContactDetails(position, historyIcon);
                }
            }

            /**
             * Rows without an event pointer are ignored here before details are opened.
             */
            private void onIconClick(final View v)
            {
                if (!detailGuard.tryAcquire(HistoryActivity.instance == null))
                    return;

                int position = getBindingAdapterPosition();

                if (position == -1)
                    return;

                // Both the avatar and the menu open details for the same row, so the avatar view
                // is passed as the sender.
                CallEventPtr eventPtr = historyManager.entries.get(position).eventPtr;

                if (eventPtr == null)
                    return;

                openContactDetails(position, historyIcon);
            }

            /**
             * Each of the four action buttons takes actionGuard first and only then reads the
             * position, so a throttled tap never reaches the entry.
             */
            private void onCallClick(final View v)
            {
                if (actionGuard.tryAcquire(false))
                {
                    int position = getBindingAdapterPosition();

                    if (position != -1)
                        makeCall(position);
                }
            }

            private void onMessageClick(final View v)
            {
                if (actionGuard.tryAcquire(false))
                {
                    int position = getBindingAdapterPosition();

                    if (position != -1)
                        sendMessage(position);
                }
            }

            private void onWalkieTalkieClick(final View v)
            {
                if (actionGuard.tryAcquire(false))
                {
                    int position = getBindingAdapterPosition();

                    if (position != -1)
                        startWalkieTalkie(position);
                }
            }

            private void onInfoClick(final View v)
            {
                if (!detailGuard.tryAcquire(HistoryActivity.instance == null))
                    return;

                int position = getBindingAdapterPosition();

                if (position != -1)
                    openContactDetails(position, historyIcon);
            }

            private void onFileClick(final View v)
            {
                if (actionGuard.tryAcquire(false))
                {
                    int position = getBindingAdapterPosition();

                    if (position != -1)
                        attachFile(position);
                }
            }

            /**
             * Builds a popup menu for the row. The position and call info are captured now, and
             * onMenuItemClick uses them when an item is chosen. Returning false for unbound rows
             * or rows without an event leaves the long press unhandled.
             */
            private boolean onItemLongClick(RelativeLayout contentLayout, final View view)
            {
                int position = getBindingAdapterPosition();

                if (position == -1)
                    return false;

                final HistoryManager.HistoryEntry entry =
                    historyManager.entries.get(position);

                if (entry.eventPtr == null)
                    return false;

                final CallEventInfo event = entry.eventPtr.getCallInfo();

                // The menu is anchored to the front content view, not the whole row, so it opens
                // by the visible part even when actions are shown.
                PopupMenu pmnu = new PopupMenu(requireActivity(), contentLayout);
                Menu menu = pmnu.getMenu();

                pmnu.setOnMenuItemClickListener
                (
                    menuItem -> onMenuItemClick(position, event, menuItem)
                );

                // Each numeric item id here maps to a case in onMenuItemClick; changing one means
                // changing the other.
                menu.add(Menu.NONE, 8, 0, R.string.actionShowDetails);
                menu.add(Menu.NONE, 7, 0, R.string.actionContactHistory);
                menu.add(Menu.NONE, 2, 0, R.string.actionMakeCall);
                menu.add(Menu.NONE, 3, 0, R.string.actionSendMessage);

                // Walkie-talkie needs bit 0x20 of the feature flags and a nonzero contact id, the
                // same test used for the inline walkie-talkie button in onBindViewHolder.
                if ((app.getFeatureFlags() & 0x20) != 0 &&
                    event.contactId != 0)
                    menu.add(Menu.NONE, 5, 0, R.string.actionWalkieTalkie);

                // Open file is offered only for type 7 events with a nonzero connTime whose data
                // path is a readable file.
                if (event.type == 7 &&
                    event.connTime != 0 &&
                    fileReadable(event.data))
                    menu.add(Menu.NONE, 6, 0, R.string.actionOpenFile);

                String number = event.address.user;

                if (number != null &&
                    !number.isEmpty())
                    menu.add(Menu.NONE, 10, 0, R.string.actionCopyNumberToClipboard);

                // Offered only when the address user part is digits with an optional leading '+',
                // as getCallableNumber decides.
                if (getCallableNumber(event) != null)
                    menu.add(Menu.NONE, 9, 0, R.string.actionCallViaCell);

                menu.add(Menu.NONE, 1, 0, R.string.actionRemoveEntry);

                pmnu.show();

                return true;
            }

            /**
             * Always returns true, so the popup treats every click as handled, including ids with
             * no case.
             */
            private boolean onMenuItemClick(int position, CallEventInfo event, final MenuItem mnuItem)
            {
                switch (mnuItem.getItemId())
                {
                    case 8:
                        showDetails(position);

                        break;

                    case 7:
                        openContactDetails(position, historyIcon);

                        break;

                    case 2:
                        makeCall(position);

                        break;

                    case 3:
                        sendMessage(position);

                        break;

                    case 6:
                        openFile(position);

                        break;

                    case 4:
                        attachFile(position);

                        break;

                    case 9:
                        callViaCell(position);

                        break;

                    case 10:
                    {
                        // The number is checked again because it is read from the captured event,
                        // and the message is shown only if the copy reports success.
                        String number = event.address.user;

                        if (number != null &&
                            !number.isEmpty())
                            if (ThemeAttrResolver.copyToClipboard(requireContext(), null, event.address.user))
                                app.showMessage(requireActivity(), R.string.msgNumberCopiedToClipboard, false);

                        break;
                    }

                    case 1:
                        onRemoved(position);

                        break;

                    case 5:
                        startWalkieTalkie(position);

                        break;
                }

                return true;
            }
        }

        /**
         * Header rows use the computed header height. Event rows add the top and bottom margins
         * that onBindViewHolder will apply, so the value matches the laid-out size.
         */
        @Override
        public int getItemHeight(final int position)
        {
            if (getItemViewType(position) == 0)
            {
                ensureHeaderHeight();

                return headerHeight;
            }

            // Example: a base height of 120 px for the first row after a header that is also last
            // in its group, with itemPadding 8, gives 120 + 8 + 8 = 136.
            int height = super.getItemHeight(position);

            computeMargins(margins, position);

            return height + margins[0] + margins[1];
        }

        /**
         * The entry kind is used directly as the view type; 0 gives a header holder and any other
         * value an item holder.
         */
        @Override
        public int getItemViewType(final int position)
        {
            return historyManager.getEntry(position).kind;
        }

        @Override
        public boolean isDraggable()
        {
            return false;
        }

        @Override
        public boolean isItemDraggable(final int position)
        {
            return false;
        }

        /**
         * Must run before the adapter binds rows, since it creates the date and time formats and
         * the item padding.
         */
        @Override
        public void init(final Resources res, final FastScroller decoration)
        {
            super.init(res, decoration);

            systemDateFormat =
                DateFormat.getDateInstance();

            timeFormat =
                DateFormat.getTimeInstance();

            // The two SimpleDateFormat patterns come from string resources and are handed to
            // formatHistoryDate for header and popup text.
            longDateFormat =
                new SimpleDateFormat(getString(R.string.dateFormatLong));

            shortDateFormat =
                new SimpleDateFormat(getString(R.string.dateFormat));

            // Four dp turned into pixels with the screen density; at density 2 this is 8 px, used
            // as group margin and header side padding.
            itemPadding =
                (int) TypedValue.applyDimension
                (
                    TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()
                );
        }

        /**
         * Header height is the header text size (small size plus 4) plus 12, scaled by density.
         * Example: small size 14 at density 2 gives (14 + 4 + 12) * 2 = 60 px.
         */
        private void ensureHeaderHeight()
        {
            if (headerHeight != -1)
                return;

            float metrics = getResources().getDisplayMetrics().density;

            headerHeight =
                (int)((smallTextSize + 4 + 12) * metrics);
        }

        /**
         * Gives the fast scroller's popup the formatted date of whatever entry is at the thumb's
         * position, header or event row.
         */
        @Override
        public CharSequence getPopupText(View sender, final int position)
        {
            HistoryManager.HistoryEntry entry = historyManager.getEntry(position);

            int dateKey = entry.dateKey;

            // Rebuilds a Date from the packed key as in onBindViewHolder; the Date constructor
            // takes the year minus 1900 and the month index as stored.
            return ThemeAttrResolver.formatHistoryDate
            (
                getResources(),
                shortDateFormat,
                longDateFormat,
                new Date((0xffff & dateKey) - 1900, dateKey >> 24, dateKey >> 16 & 0xff)
            );
        }

        /**
         * Type 0 builds a fixed-height TextView header in code; every other type inflates the
         * event row layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type)
        {
            // The header height must be known here because it is used as the fixed LayoutParams
            // height.
            if (type == 0)
            {
                ensureHeaderHeight();

                LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams
                    (
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        headerHeight
                    );

                lp.setMargins(0, 0, 0, 0);

                TextView text = new TextView(parent.getContext());

                // Header text is 4 dp larger than the small text, the same 4 added in
                // ensureHeaderHeight.
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize + 4);
                text.setLayoutParams(lp);
                text.setPadding(itemPadding, 0, itemPadding, 0);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorAccent)));
                text.setBackgroundColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorHistoryItemSeparator)));

                return new HeaderViewHolder(text);
            }

            LayoutInflater inflater =
                LayoutInflater.from(parent.getContext());

            View view = inflater.inflate
            (
                R.layout.history_item,
                parent,
                false
            );

            ItemViewHolder holder = new ItemViewHolder(view);

            // The file button is hidden when each holder is created and is not shown again in
            // bind.
            holder.fileButton.setVisibility(View.GONE);

            return holder;
        }

        /**
         * Scratch array reused by getItemHeight and onBindViewHolder: index 0 is the top margin,
         * index 1 the bottom margin.
         */
        private final int margins[] = new int[2];

        /**
         * Gives a row a top margin when it is first or follows a header, and a bottom margin when
         * it is last or comes before a header. Example for [header, A, B, header, C]: A gets top
         * only, B bottom only, C both.
         */
        private void computeMargins(int[] result, int position)
        {
            if (position == 0 ||
                historyManager.isHeaderAt(position - 1))
                result[0] = itemPadding;
            else
                result[0] = 0;

            // The size minus one test also catches the last row, so the bottom margin is added
            // without reading past the list.
            if (position >= historyManager.entries.size() - 1 ||
                historyManager.isHeaderAt(position + 1))
                result[1] = itemPadding;
            else
                result[1] = 0;
        }

        /**
         * Headers get only their date text. Event rows get name, state text, type icon, time,
         * avatar, action-row visibility and the group margins.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            HistoryManager.HistoryEntry entry =
                historyManager.getEntry(position);

            if (holder.getItemViewType() == 0)
            {
                // date key: year in the low 16 bits, day in bits 16..23, month in the top byte
                int dateKey = entry.dateKey;
                Date date = new Date((0xffff & dateKey) - 1900, dateKey >> 24, dateKey >> 16 & 0xff);

                ((HeaderViewHolder) holder).headerText.setText
                (
                    ThemeAttrResolver.formatHistoryDate(getResources(), shortDateFormat, longDateFormat, date)
                );

                return;
            }

            ItemViewHolder vh = (ItemViewHolder) holder;

            // Recorded on the holder so the item animator can tell the expanded row once its
            // animation ends.
            vh.selected = position == selectedPosition;

            CallEventPtr eventPtr =
                entry.eventPtr;

            // Event rows are expected to carry a non-null event pointer; only the handlers and
            // swipe checks test for null.
            CallEventInfo event = eventPtr.getCallInfo();
            String contactName = event.address.displayName;

            // When the display name is null or empty, the formatted address is shown instead.
            if (contactName == null ||
                contactName.isEmpty())
                contactName = event.address.formatName();

            vh.largeText.setText(contactName);

            // describeEvent returns a triple: index 0 is a string resource, index 1 an icon, index
            // 2 a theme attribute for the icon tint. A null result shows "???" and clears the
            // icon.
            int[] callData =
                HistoryManager.describeEvent(event.getEventCode());

            if (callData == null)
            {
                vh.smallText.setText("???");
                vh.callTypeIcon.setImageBitmap(null);
            }
            else
            {
                String callStateText;

                // Types 7 and 6 show the file name taken from the event's data path instead of the
                // state string.
                if (event.type == 7 ||
                    event.type == 6)
                {
                    callStateText = ThemeAttrResolver.getFileNameFromPath(event.data);
                }
                else
                    callStateText = app.getString(callData[0]);

                vh.smallText.setText(callStateText);
                vh.callTypeIcon.setImageBitmap
                (
                    app.getTintedIcon
                    (
                        callData[1],
                        ThemeAttrResolver.resolveAttrResourceId(requireContext(), callData[2])
                    )
                );
            }

            vh.timeLabel.setText(timeFormat.format(new Date(event.startTime)));

            app.contacts.setSmallPicture
            (
                vh.historyIcon,
                event.contactId,
                0
            );

            // The action row shows only when bit 8 of the feature flags is set and this is the
            // selected row, so recycled holders always get their visibility reset.
            boolean actionsVisible = (app.getFeatureFlags() & 8) != 0 &&
                                         position == selectedPosition;

            vh.actionsLayout.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);

            if (actionsVisible)
            {
                // The walkie-talkie button's visibility is updated only while the action row is
                // visible, since it is hidden with the row otherwise.
                vh.walkieTalkieButton.setVisibility
                (
                    (app.getFeatureFlags() & 0x20) != 0 && event.contactId != 0
                        ? View.VISIBLE : View.GONE
                );
            }

            // Layout params may be missing on a fresh view, so full-width, wrap-content params are
            // created before the margins are set.
            ViewGroup.MarginLayoutParams lp =
                (RecyclerView.LayoutParams) vh.outerLayout.getLayoutParams();

            if (lp == null)
                lp = new RecyclerView.LayoutParams
                (
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                );

            computeMargins
            (
                margins,
                position
            );

            // Only vertical margins are set; they add the space above and below each group of rows
            // that sits between headers.
            lp.setMargins(0, margins[0], 0, margins[1]);

            vh.outerLayout.setLayoutParams(lp);
        }

        /**
         * Collapses the expanded row, if any, and rebinds it so its action row is hidden.
         */
        public void collapseSelection()
        {
            if (selectedPosition != -1)
            {
                int prevPosition = selectedPosition;

                selectedPosition = -1;

                notifyItemChanged(prevPosition);
            }
        }

        /**
         * The count is the manager's entry list size, headers included, so it must match whatever
         * the last notification reported.
         */
        @Override
        public int getItemCount()
        {
            return historyManager.entries.size();
        }
    }

    /**
     * Removes the entry at position and notifies the adapter. HistoryManager may remove more than
     * one row, and the count it returns decides which notifications are sent.
     */
    final void onRemoved(final int position)
    {
        CallEventPtr eventPtr = historyManager.entries.get(position).eventPtr;

        if (eventPtr == null)
            return;

        final CallEventInfo event = eventPtr.getCallInfo();

        // removeEntry returns how many rows went; for more than one, the removed range ends at
        // position and starts countRemoved - 1 rows earlier.
        int countRemoved = historyManager.removeEntry(position);

        // Keeps the selection pointing at the same row: an equal index is cleared and a later
        // index moves up by the number of removed rows.
        if (adapter.selectedPosition == position)
            adapter.selectedPosition = -1;
        else
            if (adapter.selectedPosition > position)
                adapter.selectedPosition -= countRemoved;

        if (countRemoved == 1)
        {
            adapter.notifyItemRemoved(position);

            // After a single removal, the rows now at position - 1 and position have become
            // neighbours. If exactly one of them is a header, the non-header one needs new
            // margins.
            if (position > 0)
                if (position < adapter.getItemCount())
                {
                    int typeAbove = historyManager.getEntry(position - 1).kind,
                        typeAt = historyManager.getEntry(position).kind;

                    // Example: removing the only row between a header at 3 and a header at 5
                    // leaves headers at 3 and 4; their kinds are equal, so nothing more is
                    // rebound.
                    if (typeAbove != typeAt)
                    {
                        if (typeAbove != 0)
                            adapter.notifyItemChanged(position - 1);
                        else
                            adapter.notifyItemChanged(position);
                    }
                }
                else
                    adapter.notifyItemChanged(position - 1);
        }
        else
        {
            // Example: countRemoved 2 at position 6 removes rows 5 and 6; row 4, now followed by
            // whatever came after them, is rebound.
            int headerIndex = position - countRemoved + 1;

            adapter.notifyItemRangeRemoved(headerIndex, countRemoved);

            if (headerIndex > 0)
                adapter.notifyItemChanged(headerIndex - 1);
        }
        // Type 7 entries keep a file path in data, so the user is asked whether to delete the file
        // too; confirmDeleteFile skips the dialog if it is not there.
        if (event.type == 7)
            confirmDeleteFile(requireActivity(), app, event.data);

        updateEmptyView();
    }

    /**
     * Null or empty paths are treated as missing without touching the file system.
     */
    private static boolean fileExists(String path)
    {
        if (path == null ||
            path.isEmpty())
            return false;

        return new File(path).exists();
    }

    private static boolean fileReadable(String path)
    {
        if (path == null ||
            path.isEmpty())
            return false;

        return new File(path).canRead();
    }

    /**
     * Sends the event's contact id and display name to the messaging manager; rows without an
     * event are ignored.
     */
    private void startWalkieTalkie(final int position)
    {
        final CallEventPtr event = historyManager.entries.get(position).eventPtr;

        if (event == null)
            return;

        CallEventInfo callInfo = event.getCallInfo();

        app.getMessagingManager().startWalkieTalkie
        (
            requireActivity(),
            callInfo.contactId,
            callInfo.address.displayName,
            null
        );
    }

    /**
     * Opens the file of a type 7 or type 6 event with a viewer; it ends quietly for other types or
     * rows without an event.
     */
    private void openFile(final int position)
    {
        final CallEventPtr eventPtr = historyManager.entries.get(position).eventPtr;

        if (eventPtr == null)
            return;

        MessageEventInfo msgInfo = eventPtr.getMessageInfo();

        if (msgInfo.type != 7 &&
            msgInfo.type != 6)
            return;

        final FragmentActivity activity = requireActivity();

        // An error message is shown when openFileWithViewer returns false.
        if (!ThemeAttrResolver.openFileWithViewer(msgInfo.data, msgInfo.fileURI, null, activity))
            app.showMessage
            (
                requireActivity(),
                R.string.msgUnknownFileType,
                true
            );
    }

    private void attachFile(final int position)
    {
    }

    /**
     * Uses the adapter's system date and time formats, so init must have run first.
     */
    private void showDetails(final int position)
    {
        CallEventPtr eventPtr = historyManager.entries.get(position).eventPtr;

        if (eventPtr == null)
            return;

        showEventDialog(requireContext(), eventPtr, R.string.titleEventDetails, adapter.systemDateFormat, adapter.timeFormat);
    }

    /**
     * Static so other screens can show the same dialog. Each labelled field with a value becomes
     * one line of an item list, with the label in the theme's contrast colour.
     */
    static void showEventDialog(Context cxt, CallEventPtr ptr, int titleResId, DateFormat shortDate, DateFormat shortTime)
    {
        CallEventInfo evt = ptr.getCallInfo();

        // The values array has one slot per label and slot 7 is written, so the historyEvent array
        // must have at least eight entries.
        String[] labels = cxt.getResources().getStringArray(R.array.historyEvent);
        String[] values = new String[labels.length];

        int[] data = HistoryManager.describeEvent(evt.getEventCode());

        if (data != null)
            values[0] = cxt.getString(data[0]);

        if (evt.contactId != 0)
            values[1] = evt.address.displayName;

        values[2] = evt.address.toFullString();

        Date date = new Date(evt.startTime);
        String itemTime = shortDate.format(date) + " " + shortTime.format(date);

        values[3] = itemTime;

        // Durations are whole seconds. Example: 65000 ms between start and end gives 65; any gap
        // under one second gives 0 and no duration lines at all.
        if (evt.endTime > evt.startTime)
        {
            int seconds = (int)((evt.endTime - evt.startTime) / 1000);

            if (seconds != 0)
            {
                values[4] = ThemeAttrResolver.formatDuration(seconds);

                // The connected time is shown only for types 1 and 2, and only when connTime lies
                // within the start and end; it is measured from connection to end.
                if (evt.connTime >= evt.startTime &&
                    evt.connTime <= evt.endTime)
                {
                    if (evt.type == 1 ||
                        evt.type == 2)
                    {
                        seconds = (int)((evt.endTime - evt.connTime) / 1000);
                        values[5] = ThemeAttrResolver.formatDuration(seconds);
                    }
                }
            }
        }

        values[7] = null;

        final String account = evt.account;

        if (account != null &&
            !account.isEmpty())
            values[7] = evt.account;

        // Counts the filled slots first so the span array can be sized exactly, then fills it in
        // slot order.
        int infoLines = 0;

        for (int i = 0; i < values.length; ++i)
            if (values[i] != null)
                ++infoLines;

        SpannableString[] attribs = new SpannableString[infoLines];
        int k = 0;

        Resources resources = cxt.getResources();

        int a = resources.getColor
        (
            ThemeAttrResolver.resolveAttrResourceId(cxt, R.attr.colorContrastPrimary)
        );

        for (int i = 0; i < values.length; ++i)
            if (values[i] != null)
            {
                attribs[k] = new SpannableString(labels[i] + '\n' + values[i]);
                // Only the label before the newline is coloured; the value keeps the dialog's
                // default text colour.
                attribs[k].setSpan(new ForegroundColorSpan(a), 0, labels[i].length(), 0);
                ++k;
            }

        AlertDialog.Builder bld = new AlertDialog.Builder(cxt);

        bld.setTitle(titleResId).setItems(attribs, null)
           .setPositiveButton(R.string.btnOk, null)
           .create().show();
    }

    /**
     * The sender image is passed to HistoryActivity.openHistory along with the event's contact id
     * and address.
     */
    private void openContactDetails(int position, ImageView sender)
    {
        CallEventPtr eventPtr = historyManager.entries.get(position).eventPtr;

        if (eventPtr == null)
            return;

        CallEventInfo event = eventPtr.getCallInfo();

        HistoryActivity.openHistory(requireActivity(), event.contactId, event.address, sender);
    }

  /**
   * Returns the address user part only if it is one or more digits with at most a leading '+'.
   * Example: "+123" is returned, while "1+2", "12-3" and "+" give null.
   */
  static private String getCallableNumber(CallEventInfo event)
    {
        String number = event.address.user;

        if (number == null ||
            number.isEmpty())
            return null;

        boolean hasDigit = false;

        for (int i = 0; i < number.length(); ++i)
        {
            char c = number.charAt(i);

            // A '+' anywhere but index 0 makes the number unusable.
            if (c == '+')
            {
                if (i != 0)
                    return null;
            }
            else
                if (c >= '0' && c <= '9')
                    hasDigit = true;
                else
                    return null;
        }
        // The digit flag rules out a value that is only "+".
        return hasDigit
            ? number
            : null;
    }

    /**
     * Dialling goes through MainActivity.dialNumber; in any other host activity, or without a
     * callable number, nothing happens.
     */
    private void callViaCell(final int position)
    {
        HistoryManager.HistoryEntry historyEntry = historyManager.entries.get(position);

        if (historyEntry.eventPtr == null)
            return;

        CallEventInfo callInfo = historyEntry.eventPtr.getCallInfo();

        String calleeNumber = getCallableNumber(callInfo);

        if (calleeNumber == null)
            return;

        FragmentActivity activity = requireActivity();

        if (!(activity instanceof MainActivity))
            return;

        ((MainActivity) activity).dialNumber(calleeNumber);
    }

    /**
     * Calls through the default account. A negative account id means there is none, and the
     * no-account error is shown instead.
     */
    private void makeCall(final int position)
    {
        HistoryManager.HistoryEntry entry;
        int                  ifChosen;

        entry = historyManager.entries.get(position);

        if (entry.eventPtr == null)
            return;

        ifChosen = app.accountManager.getDefaultAccountId();

        if (ifChosen < 0)
        {
            app.showNoAccountError(requireActivity(), 0);

            return;
        }
        app.startCall(requireActivity(), new PhoneApplication.CallTarget(entry.eventPtr, ifChosen));
    }

    /**
     * The messages screen is opened only if the messaging manager accepted the event.
     */
    private void sendMessage(final int position)
    {
        HistoryManager.HistoryEntry entry =
            historyManager.entries.get(position);

        if (entry.eventPtr == null)
            return;

        if (app.getMessagingManager().openEvent(requireActivity(), entry.eventPtr))
            MessagingManager.startMessagesActivity(requireActivity());
    }

    /**
     * Toggles between the list and the empty-state layout, touching the views only when the empty
     * state has changed since the last call.
     */
    private void updateEmptyView()
    {
        int count = adapter.getItemCount();
        // Only zero versus nonzero matters, so adding rows to a non-empty list does no work here.
        int newState = count != 0 ? 1 : 0;

        if (newState == emptyState)
            return;

        emptyState = newState;

        AutoVisibilityLayout emptyListLayout =
            centerLayout.findViewById(R.id.emptyListLayout);

        TextView label =
            emptyListLayout.findViewById(R.id.emptyListLabel);

        if (newState != 0)
        {
            label.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.GONE);

            centerLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
        else
        {
            // The empty image may depend on whether MainActivity reports a tablet layout; if there
            // is no MainActivity instance, false is used.
            MainActivity activity = MainActivity.getInstance();

            ThemeAttrResolver.updateEmptyListImage
            (
                emptyListLayout,
                requireContext(),
                R.drawable.empty_list_calls,
                activity != null && activity.isTabletLayout()
            );

            list.setVisibility(View.GONE);
            label.setText(R.string.emptyViewHistory);

            label.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.VISIBLE);

            centerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pages in more events and shows the new rows. The old size is read before loading because the
     * new rows are appended at that index.
     */
    private void loadMoreIfNeeded()
    {
        int currentCount = historyManager.entries.size(),
            addedCount = historyManager.loadMoreEvents();

        // While a reload is pending the new rows are not announced and allItemsLoaded stays
        // unchanged, so a later scroll can try again.
        if (historyManager.isReloadPending())
            return;

        // A page with no new events marks the end of history, which disables further paging from
        // the scroll listener.
        allItemsLoaded = addedCount == 0;

        if (!allItemsLoaded)
        {
            onRangeInserted(currentCount, addedCount);

            showLoadedToast(addedCount);
        }
    }

    /**
     * The plural resource gets the count twice: once to pick the plural form and once as the
     * format argument.
     */
    private void showLoadedToast(int addedCount)
    {
        OverlayAttacher.OverlayBuilder builder =
            OverlayAttacher.builder(requireActivity());

        builder.setMessage
        (
            getResources().getQuantityString
            (
                R.plurals.itemsLoaded,
                addedCount,
                addedCount
            )
        );
        builder.show();
    }

    /**
     * AppBarLayout passes 0 when fully expanded and down to minus its total scroll range when
     * collapsed, so the value below shrinks as the bar collapses.
     */
    @Override
    public void onOffsetChanged
    (
        AppBarLayout appBarLayout,
        int offset
    )
    {
        CoordinatorLayout.LayoutParams abLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        // Example: a scroll range of 168, offset -40 and top margin 0 give 128; at full collapse
        // it is just the top margin.
        int scrollOffset = appBarLayout.getTotalScrollRange() + offset + abLayoutParams.topMargin;

        stickyHeader.setBottomThreshold(scrollOffset);

        // The margin changes are posted to the view's message queue, so the layout is adjusted
        // after this callback returns.
        centerLayout.post(() -> applyScrollOffset(scrollOffset));
    }

    /**
     * The empty-state layout and the list both get the same bottom margin; only the orientation
     * argument given to adjustBottomMargin differs.
     */
    private void applyScrollOffset(int offset)
    {
        ThemeAttrResolver.adjustBottomMargin(centerLayout, offset, LinearLayout.HORIZONTAL);
        ThemeAttrResolver.adjustBottomMargin(list, offset, LinearLayout.VERTICAL);
    }

    /**
     * Registering in onCreate keeps the instance visible to getCurrent across view recreation
     * until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        registry.register(this);
    }

    /**
     * Builds the list, the fast scroller, the swipe, scroll and animation handlers. The text sizes
     * are read before any holder can be created.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                                  final ViewGroup          container,
                                  final Bundle             savedInstanceState)
    {
        // Without a container no view is built, and none of the setup below runs.
        if (container == null)
            return null;

        FragmentActivity activity = requireActivity();

        app = (PhoneApplication) activity.getApplication();

        Settings.AppSettingsUser settings = Settings.add40();

        largeTextSize = ThemeAttrResolver.getSizeForIndex(settings.fontSize, true);
        smallTextSize = ThemeAttrResolver.getSizeForIndex(settings.fontSize, false);

        View view = inflater.inflate(R.layout.history_fragment, container, false);

        (historyManager = app.getHistoryManager()).ensureLoaded();

        list = view.findViewById(R.id.list);
        list.setHasFixedSize(false);

        // Header rows (type 0) and event rows (type 1) get separate recycle pool limits, so a long
        // list keeps many row holders ready.
        list.getRecycledViewPool().setMaxRecycledViews(0, 30);
        list.getRecycledViewPool().setMaxRecycledViews(1, 100);

        LinearLayoutManager lm =
            new LinearLayoutManager(app.getBaseContext());

        lm.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutManager(lm);

        FastScroller touchHelper =
            new FastScrollerBuilder(list)
                .useMd2Style()
                .build();

        int p = getResources().getDimensionPixelSize(R.dimen.listViewPadding);

        touchHelper.setPadding(0, p, 0, p);

        // init must come before setAdapter, since binding uses the formats and padding it creates.
        adapter.init
        (
            getResources(),
            touchHelper
        );

        list.setAdapter(adapter);
        adapter.onAttached();

        centerLayout = view.findViewById(R.id.centerLayout);

        // A new view hierarchy has not had its empty state applied yet, so the stored state is
        // reset to force updateEmptyView to set it.
        emptyState = -1;
        updateEmptyView();

        // Swipe gestures move the front view over the back one: a left swipe removes the entry and
        // a right swipe calls.
        SwipeTouchListener swipeTouchListener = new SwipeTouchListener
        (
            list, R.id.front, R.id.back,
            new SwipeTouchListener.SwipeActionCallback()
            {
                @Override
                public boolean canSwipe(final int position)
                {
                    // Swiping is available only when bit 0x10 of the feature flags is set, and
                    // never on the expanded row or on rows without an event.
                    if ((app.getFeatureFlags() & 0x10) == 0)
                        return false;

                    if (adapter.getExpandedPosition() == position)
                        return false;

                    HistoryManager.HistoryEntry entry =
                        historyManager.getEntry(position);

                    return entry.eventPtr != null;
                }

                @Override
                public void onSwipeLeftProgress
                (
                    RecyclerView list,
                    final View listItem
                )
                {
                    SwipeActionBinder.showLeftAction
                    (
                        listItem,
                        getResources().getColor
                        (
                            ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorButtonRemoveEntry)
                        ),
                        R.string.actionSwipeRemoveEntry,
                        0
                    );
                }

                @Override
                public void onSwipeRightProgress
                (
                    RecyclerView list,
                    final View listItem
                )
                {
                    SwipeActionBinder.showRightAction
                    (
                        listItem,
                        getResources().getColor
                        (
                            ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorButtonMakeCall)
                        ),
                        R.string.actionSwipeMakeCall,
                        0
                    );
                }

                @Override
                public void onSwipeCancelled() {}

                @Override
                public void onSwipeLeftConfirmed
                (
                    RecyclerView list,
                    int[] positions
                )
                {
                    // The selection is collapsed before removal, so the removal's index
                    // bookkeeping only sees a collapsed list.
                    adapter.collapseSelection();

                    onRemoved(positions[0]);
                }

                @Override
                public void onSwipeRightConfirmed
                (
                    RecyclerView list,
                    int[] positions
                )
                {
                    int position = positions[0];

                    // The swiped position is checked against the current size because the list may
                    // have shrunk since the swipe began.
                    if (position < historyManager.entries.size())
                        makeCall(position);
                }
            }
        );

        list.addOnItemTouchListener(swipeTouchListener);

        // Scrolling down with the last row visible asks for another page, and every scroll delta
        // is also passed on to stickyHeader.
        list.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            private void loadMore()
            {
                loadMoreIfNeeded();
            }

            @Override
            public void onScrolled(final RecyclerView list,
                                   final int dX, final int dY)
            {
                if (!allItemsLoaded)
                    if (dY > 0)
                    {
                        LinearLayoutManager manager =
                            (LinearLayoutManager) list.getLayoutManager();

                        // Loading is posted instead of run inline because RecyclerView does not
                        // allow adapter change notifications from inside a scroll callback.
                        if (manager.findLastVisibleItemPosition() ==
                            adapter.getItemCount() - 1)
                            HistoryFragment.this.list.post(this::loadMore);
                    }

                stickyHeader.consumeScroll(requireActivity(), dY);
            }
        });

        // When the expanded row finishes animating, its real height is recorded if it is still
        // selected, and stickyHeader gets its bottom edge to handle overscroll.
        list.setItemAnimator(new DefaultItemAnimator()
        {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder item)
            {
                int position = item.getBindingAdapterPosition();

                if (position == -1)
                    return;

                // Only the row the base adapter reports as expanded is handled; other animations
                // end here.
                if (position != adapter.getExpandedPosition())
                    return;

                if (!(item instanceof HistoryAdapter.ItemViewHolder))
                    return;

                HistoryAdapter.ItemViewHolder holder = (HistoryAdapter.ItemViewHolder) item;

                // The height is recorded only when the holder was bound as selected, so the height
                // of a collapsing row is not stored.
                if (holder.selected)
                    adapter.setExpandedHeight(holder.itemView.getHeight());

                stickyHeader.handleOverscroll(requireActivity(), HistoryFragment.this.list, position, item.itemView.getBottom());
            }
        });

        // Attached last, after the list, adapter and listeners exist, so the registry sees a fully
        // built view.
        registry.attach(this);

        return view;
    }

    /**
     * The host activity is cast to MainActivity without a check, so this fragment must live in
     * MainActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);

        FragmentActivity activity = requireActivity();

        ((MainActivity) activity).getAppBar().addOnOffsetChangedListener(this);
    }

    /**
     * Any expanded row is collapsed both when the fragment resumes and when it pauses, so the
     * action row never stays open across a pause.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        adapter.collapseSelection();
    }

    @Override
    public void onPause()
    {
        adapter.collapseSelection();

        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        FragmentActivity activity = getActivity();

        // getActivity may already be null here, so the app-bar listener added in onActivityCreated
        // is removed only when the activity is present.
        if (activity != null)
            ((MainActivity) activity).getAppBar().removeOnOffsetChangedListener(this);

        super.onDestroyView();
    }

    /**
     * Unregisters before the superclass teardown, so getCurrent stops returning this instance.
     */
    @Override
    public void onDestroy()
    {
        registry.unregister(this);

        super.onDestroy();
    }
}
