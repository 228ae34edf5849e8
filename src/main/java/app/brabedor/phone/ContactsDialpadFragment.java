/*
 * Shows the contact list with a dialpad that can slide over it, and turns what is typed into
 * calls, messages or walkie-talkie sessions. Typed digits or text are kept in the number field.
 * Readers refresh it through readNumberText before acting on it, and setNumber writes it back to
 * the view and reruns the filter list of matching contacts. The mode field picks the main screen
 * (0) or a call or message picker (1, 2). It is read while the views are built, so setMode must
 * come before the view is created, and a saved state replaces it. The contact adapter is attached
 * in onContactsReady, whose row taps, swipes and popup menus end in callNumber, sendMessage or
 * sendWalkieTalkie.
 */
package app.brabedor.phone;

import app.util.ActionThrottle;
import app.util.PermissionUtils;
import app.util.ThemeAttrResolver;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brabedor.widgets.AutoVisibilityLayout;
import app.brabedor.widgets.SwipeTouchListener;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sipnetic.app.R;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import me.zhanghai.android.fastscroll.DefaultAnimationHelper;
import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import me.zhanghai.android.fastscroll.PopupTextProvider;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Besides the fragment lifecycle it has three roles. The app bar offset listener keeps the FAB and
 * list margins above the collapsing bar. The dialpad listener receives key, call, menu and
 * keyboard-switch events. The number selection listener receives choices made in the phone chooser
 * and select dialogs.
 */
public class ContactsDialpadFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, DialpadUtils.DialpadListener, PhoneNumberDialogs.NumberSelectListener {

    /**
     * When a callback is set, call and message requests for contacts and typed numbers go to it
     * instead of starting the call or messaging screen here. The dialpad menu's message action and
     * walkie-talkie sessions go to MessagingManager regardless.
     */
    public interface ContactCallbacks {
        void onMessageRequested(int contactId, String displayName, String number);
        void onCallRequested(PhoneApplication.CallTarget target);
    }

    /**
     * Holds the main-screen instance only: onActivityCreated sets it when mode is 0 and
     * onDestroyView clears it. It never points at a picker and is null while no main-screen view
     * exists.
     */
    private static ContactsDialpadFragment sInstance;

    private PhoneApplication app;

    private RecyclerView contactsList;
    private View centerLayout;
    private TextView numberText;
    private EditText numberEdit;
    private FloatingActionButton dialpadFab;
    private View dialpadLayout;
    private LinearLayout numLayout;
    private View numberLine;
    private ImageView backspaceButton;
    private ImageButton keypadSwitchButton;
    private ListView filterList;
    private Button addContactButton;
    private FilterResultAdapter filterAdapter;
    private Contacts.GetUserPicOptions picOptions;
    private DialpadUtils.DialpadLayout dialpad;
    // 0 = main screen, 1 = call picker, 2 = message picker
    private int mode = 0;
    /**
     * Dialpad visibility for the picker modes only; in mode 0 isDialpadShown asks the host's
     * dialer mode instead.
     */
    private boolean dialpadShown = false;
    /**
     * Chooses the adapter's source: searchResults while a non-empty search query is applied,
     * otherwise the app's full contact list.
     */
    private boolean searchActive;
    /**
     * True while the fast-scroll popup is shown; updateFabVisibility hides the FAB for that time.
     */
    private boolean listScrolling;
    /**
     * Set when setDialpadVisible starts a full show or hide, and cleared when that animation ends,
     * so onDialpadFabClick ignores taps in between. The row collapse and expand animations do not
     * set it.
     */
    private boolean animating;
    private boolean landscape;
    /**
     * Refreshed from PhoneApplication.bd2fd() in onContactsReady. When false, bindPresence asks
     * for picture id 0 for contacts without a photo.
     */
    private boolean permissionGranted;

    private ContactCallbacks callback = null;

    /**
     * Text sizes in dip taken from the settings font size index. They are applied only when a
     * contact or filter row is created, which is why applySettings rebuilds the rows when they
     * change.
     */
    private int detailFontSize;
    private int nameFontSize;

    /**
     * Receives list scroll deltas, the bottom of a row that just finished expanding, and a bottom
     * threshold derived from the app bar offset.
     */
    private final SwipeOverscrollController contactClickTracker = new SwipeOverscrollController();
    private final ContactListAdapter adapter = new ContactListAdapter();
    private SwipeTouchListener swipeHelper;
    /**
     * contactActionGate guards opening contact details and passes whether ContactActivity has no
     * current instance. callActionGate guards the call, message, walkie-talkie and file buttons
     * and passes false. A handler does nothing when its tryAcquire returns false.
     */
    private final ActionThrottle contactActionGate = new ActionThrottle();
    private final ActionThrottle callActionGate = new ActionThrottle();

    /**
     * Matches runs of combining diacritical marks; it is compiled on first use in normalizeText
     * and then shared by all instances.
     */
    private static Pattern combiningMarksPattern;
    /**
     * True means digits come from the dialpad into numberText; false means text comes from the
     * soft keyboard into numberEdit. onSwitchToKeyboard flips it, and it is saved with the
     * instance state.
     */
    private boolean numericInput = true;
    /**
     * Letters of the key being long-pressed, cycled into the last character by cyclePressedKey.
     * Null when no key is held, which stops the cycle.
     */
    private String longPressChars;
    private String number = "";
    /**
     * Index in longPressChars of the letter currently at the end of number.
     */
    private int patternIndex;
    private Runnable resetPatternRunnable;
    /**
     * Heights of the first four dialpad rows, captured the first time they collapse. Used to
     * restore them after shrinking or when the whole dialpad is shown again.
     */
    private int[] originalHeights = null;

    private final Handler handler = new Handler();
    /**
     * The list the filter adapter was built on. refreshFilter clears and refills this same
     * instance, then notifies the adapter.
     */
    private ArrayList filterResults;

    /**
     * Contacts matching the host's search query, one per contact in list order, filled by
     * updateSearch.
     */
    private final ArrayList searchResults = new ArrayList<>();
    /**
     * Matters only when the dialpad has non-ASCII key labels: true shows ASCII letters on the keys
     * and matches names against them. Long-pressing '#' toggles it, and it is saved with the
     * instance state.
     */
    private boolean forceAscii;
    /**
     * From feature bit 0x20000. When true, the selected entry goes into detailsText under the
     * name, otherwise into details2Text, and the action row is anchored below the matching view.
     */
    private boolean nameFirst;

    /**
     * True only in numeric mode after the digit rows were collapsed. In text mode it is false even
     * though updateKeypadMode may hide the rows.
     */
    private boolean isKeypadHidden() {
        return numericInput && dialpad.rows[0].getVisibility() != View.VISIBLE;
    }

    /**
     * Pulls the current text from whichever view is active; a missing view or null text gives an
     * empty string.
     */
    private void readNumberText() {
        CharSequence t = null;
        if (numericInput) {
            if (numberText != null)
                t = numberText.getText();
        } else {
            if (numberEdit != null)
                t = numberEdit.getText();
        }
        number = (t != null) ? t.toString() : "";
    }

    /**
     * Handles the dialpad popup menu. It returns false without acting when no number is typed,
     * when no default account exists (the error is shown with code 1), and for unknown items.
     */
    private boolean onDialpadMenuItem(MenuItem item) {
        readNumberText();
        if (number == null || number.isEmpty())
            return false;
        if (app.accountManager.getDefaultAccountId() < 0) {
            app.showNoAccountError(getActivity(), 1);
            return false;
        }
        MessagingManager mm = app.getMessagingManager();
        switch (item.getItemId()) {
            // The number is cleared and the messages screen opened only when openCallTarget
            // succeeds; on failure the typed number stays.
            case R.id.action_send_message:
                if (mm.openCallTarget(getActivity(), 0, null, number)) {
                    clearNumber();
                    MessagingManager.startMessagesActivity(getActivity());
                    hideDialpadAndKeyboard();
                }
                break;

            case R.id.action_send_file:
                break;

            case R.id.action_walkie_talkie: {
                // clearNumber empties the number field, so the walkie-talkie call uses this copy
                // taken before it.
                String nr = number;
                clearNumber();
                mm.startWalkieTalkie(getActivity(), 0, null, nr);
                hideDialpadAndKeyboard();
                break;
            }

            default:
                return false;
        }
        return true;
    }

    /**
     * itemPos -1 yields no contact, so buildCallTarget falls back to the typed number. Selection
     * -1 targets the contact's default, any other value one entry. Without a default account an
     * error is shown with code 0 and nothing starts.
     */
    private void callNumber(int itemPos, int selection) {
        int accountIdx = app.accountManager.getDefaultAccountId();
        if (accountIdx < 0) {
            app.showNoAccountError(getActivity(), 0);
            return;
        }
        PhoneApplication.CallTarget target = buildCallTarget(adapter.getContact(itemPos), selection, accountIdx);
        if (callback != null) {
            callback.onCallRequested(target);
        } else {
            app.startCall(getActivity(), target);
        }
    }

    /**
     * Rebuilds the dialpad suggestions from number; empty input just clears them, and the list is
     * hidden when nothing matches. In mode 0 the add-contact button shows only when a number is
     * typed, nothing matched and contacts may be written (PhoneApplication.bd2fd() or
     * WRITE_CONTACTS granted).
     */
    private void refreshFilter() {
        filterResults.clear();
        if (!number.isEmpty()) {
            PhoneApplication.FilterContactsResult[] result = filterContacts(number);
            if (result != null && result.length != 0)
                filterResults.addAll(Arrays.asList(result));
        }
        filterAdapter.notifyDataSetChanged();
        filterList.setVisibility(filterResults.isEmpty() ? View.GONE : View.VISIBLE);

        if (mode == 0) {
            // Any exception here, such as requireContext throwing while detached, leaves the
            // button as it was.
            try {
                int permState = 1;
                if (!PhoneApplication.bd2fd() &&
                    !PermissionUtils.hasPermission((ContextWrapper) requireContext(), Manifest.permission.WRITE_CONTACTS))
                {
                    permState = 0;
                }
                addContactButton.setVisibility(
                    (permState != 0 && !number.isEmpty() && filterResults.isEmpty()) ? View.VISIBLE : View.GONE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns a target for the typed number when no contact is given, or for the contact's default
     * when selectedItem is -1, or for one entry's data. An entry past the end, or of a type
     * Contacts.isShownType rejects, yields null.
     */
    private PhoneApplication.CallTarget buildCallTarget(PhoneApplication.ContactData contact, int selectedItem, int accountIdx) {
        if (contact == null)
            return new PhoneApplication.CallTarget(number, accountIdx);
        if (selectedItem == -1)
            return new PhoneApplication.CallTarget(contact.id, accountIdx);
        String phone = getPhoneNumber(contact, selectedItem);
        if (phone != null)
            return new PhoneApplication.CallTarget(contact.id, phone, accountIdx);
        return null;
    }

    /**
     * Does nothing while detached. The window token of numberEdit is used whichever input mode is
     * active.
     */
    private void hideKeyboard() {
        AppCompatActivity ctx = (AppCompatActivity) getActivity();
        if (ctx == null)
            return;
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(numberEdit.getWindowToken(), 0);
    }

    /**
     * Copy puts the shown text on the clipboard and confirms only on success. Paste replaces the
     * whole number with the clipboard text rather than inserting it.
     */
    private boolean onClipboardMenuItem(CharSequence text, String clipboardText, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clipboard_copy:
                if (ThemeAttrResolver.copyToClipboard(requireContext(), null, text.toString())) {
                    app.showMessage(getActivity(), R.string.msgNumberCopiedToClipboard, false);
                }
                return true;

            case R.id.action_clipboard_paste:
                setNumber(clipboardText);
                updateBackspaceVisibility();
                return true;
        }
        return false;
    }

    /**
     * The FAB shows only when there is no host or the host is in normal mode, and the fast-scroll
     * popup is not up.
     */
    private void updateFabVisibility() {
        ActivityHost host = getActivityHost();
        boolean canShow = host == null || host.isNormalMode();
        if (canShow && !listScrolling)
            dialpadFab.show();
        else
            dialpadFab.hide();
    }

    private void setListVisible(boolean vis) {
        contactsList.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialpad and keyboard are hidden even when no number is typed. With a number, the editor
     * opens with contact id 0 and the number prefilled.
     */
    private void openContactEditor() {
        hideDialpadAndKeyboard();
        readNumberText();
        if (number == null || number.isEmpty())
            return;
        ContactActivity.launchContactEditor(getActivity(), 0, null, number, null);
    }

    /**
     * Called after layout from onOffsetChanged, so the centre area, list and dialpad all sit above
     * the app bar's current offset.
     */
    private void layoutFabs(int bottomMargin) {
        ThemeAttrResolver.adjustBottomMargin(centerLayout, bottomMargin, 0);
        ThemeAttrResolver.adjustBottomMargin(contactsList, bottomMargin, 1);
        ThemeAttrResolver.adjustBottomMargin(dialpadLayout, bottomMargin, 0);
    }

    private void onWalkieTalkieAction(int position, int selection) {
    }

    /**
     * selectedItem indexes contact.contacts. An index past the end, or an entry whose type
     * Contacts.isShownType rejects, returns null.
     */
    private String getPhoneNumber(PhoneApplication.ContactData contact, int selectedItem) {
        if (selectedItem >= contact.contacts.length)
            return null;
        PhoneApplication.ContactDataEntry entry = contact.contacts[selectedItem];
        return Contacts.isShownType(entry.type) ? entry.data : null;
    }

    /**
     * Keypad-letter matching is tried only in numeric input, passed as the numbersOnly argument of
     * collectMatches.
     */
    private PhoneApplication.FilterContactsResult[] filterContacts(String needle) {
        ArrayList<PhoneApplication.FilterContactsResult> results = new ArrayList<>();
        collectMatches(results, needle, numericInput);
        return results.toArray(new PhoneApplication.FilterContactsResult[0]);
    }

    /**
     * With no contact (itemPos -1 or out of range), the typed number is sent with id 0 and a null
     * name. With a contact and selection -1, the phone is passed as null.
     */
    private void sendMessage(int itemPos, int selection) {
        PhoneApplication.ContactData contact = adapter.getContact(itemPos);
        String contactName = null;
        String phone;
        int contactId = 0;
        if (contact != null) {
            contactName = contact.displayName;
            contactId = contact.id;
            phone = (selection != -1) ? getPhoneNumber(contact, selection) : null;
        } else {
            phone = number;
        }
        if (callback != null)
            callback.onMessageRequested(contactId, contactName, phone);
        else {
            MessagingManager mm = app.getMessagingManager();
            if (mm.openCallTarget(getActivity(), contactId, contactName, phone))
                MessagingManager.startMessagesActivity(getActivity());
        }
    }

    /**
     * Uppercases after lowering, so both case mappings apply. With value true it also applies NFKD
     * and removes combining marks. Example: "José" becomes "JOSÉ", NFKD splits É into E and a
     * combining acute, and the pattern drops the accent, giving "JOSE". The result can differ in
     * length from the input, which collectMatches and highlightMatch account for.
     */
    private static String normalizeText(String input, boolean value) {
        input = input.toLowerCase().toUpperCase();
        if (!value)
            return input;
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKD);
        if (combiningMarksPattern == null)
            combiningMarksPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return combiningMarksPattern.matcher(normalized).replaceAll("");
    }

    private void clearNumber() {
        setNumber(null);
        updateBackspaceVisibility();
    }

    /**
     * Offers copy of the row's phone line only, since the clipboard is not checked for paste here.
     * The press is always consumed.
     */
    private boolean onFilterLongClick(AdapterView<?> av, View view, int position, long id) {
        TextView phoneView = (TextView) view.findViewById(R.id.contactPhone);
        if (phoneView != null)
            showClipboardMenu(phoneView, false);
        return true;
    }

    /**
     * Needs a contact. With a selection, the entry must have a shown number or nothing starts;
     * selection -1 passes a null phone.
     */
    private void sendWalkieTalkie(int position, int selection) {
        PhoneApplication.ContactData contact = adapter.getContact(position);
        if (contact == null)
            return;
        MessagingManager mm = app.getMessagingManager();
        String phone = null;
        if (selection != -1) {
            phone = getPhoneNumber(contact, selection);
            if (phone == null)
                return;
        }
        mm.startWalkieTalkie(getActivity(), contact.id, contact.displayName, phone);
    }

    /**
     * Single writer for number: null becomes empty, then the visible view and the suggestions are
     * refreshed to match.
     */
    private void setNumber(String text) {
        number = text == null ? "" : text;
        updateNumberView();
        refreshFilter();
    }

    /**
     * Serves either searchResults or the full contact list, depending on searchActive.
     * selectedPosition, the expanded position and init come from BaseListAdapter. As a
     * PopupTextProvider it supplies the fast-scroll bubble letter.
     */
    private class ContactListAdapter extends BaseListAdapter
            implements PopupTextProvider {
        /**
         * Entry index picked in the select dialog without making it default; -1 means use the
         * contact's own primaryIndex. It is reset whenever the selection changes, so it applies to
         * the expanded row only.
         */
        private int primaryIndexOverride = -1;

        @Override
        public int getItemCount() {
            return getContacts().size();
        }

        /**
         * Returns null for negative or out-of-range positions, which covers
         * RecyclerView.NO_POSITION and the -1 used for the typed number.
         */
        PhoneApplication.ContactData getContact(int pos) {
            if (pos < 0)
                return null;
            ArrayList list = getContacts();
            if (pos >= list.size())
                return null;
            return (PhoneApplication.ContactData) list.get(pos);
        }

        private ArrayList getContacts() {
            return searchActive ? searchResults : ContactsDialpadFragment.this.app.contacts.contacts;
        }

        /**
         * Collapses the expanded row, if any, and drops the primary override.
         */
        void clearSelection() {
            primaryIndexOverride = -1;
            int prevPos = selectedPosition;
            if (prevPos != -1) {
                selectedPosition = -1;
                notifyItemChanged(prevPos);
            }
        }

        public void setPrimaryOverride(int newPrimaryIndex) {
            primaryIndexOverride = newPrimaryIndex;
        }

        /**
         * Expands only the selected row, and never on the main screen without feature bit 8. An
         * expanded row shows its primary entry as the data, " • " and the entry's label string.
         * That text is accent-coloured and clickable only when the contact has several SIP
         * entries. Collapsed rows show the fallback text under the name.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactViewHolder cvh = (ContactViewHolder) holder;
            PhoneApplication.ContactData contact = getContact(position);
            // Without the expandable-list feature the main screen never expands items
            boolean preExp = (mode == 0 && (app.getFeatureFlags() & 8) == 0);
            boolean selected = (position == selectedPosition) && !preExp;
            cvh.nameText.setText(contact.formatName(getResources()));
            // A temporary choice from the select dialog wins over the stored primary index.
            int primaryIndex = primaryIndexOverride != -1 ? primaryIndexOverride : contact.primaryIndex;
            String details = null;
            // An out-of-range primary index leaves details null, so the selected row shows empty
            // details.
            if (selected && contact.contacts != null && primaryIndex >= 0 && primaryIndex < contact.contacts.length) {
                PhoneApplication.ContactDataEntry entry = contact.contacts[primaryIndex];
                int labelId = Contacts.labelFor(entry.type, entry.dbType, entry.dbSubType);
                details = contact.contacts[primaryIndex].data + " \u2022 " + getString(labelId);
                boolean multiSip = Contacts.hasMultipleSip(contact);
                if (nameFirst) {
                    cvh.detailsText.setClickable(multiSip);
                    cvh.detailsText.setTextColor(!multiSip ? cvh.secondaryColor : cvh.accentColor);
                } else {
                    cvh.details2Text.setClickable(multiSip);
                    cvh.details2Text.setTextColor(!multiSip ? cvh.secondaryColor : cvh.accentColor);
                }
            } else {
                if (nameFirst) {
                    cvh.detailsText.setClickable(false);
                    cvh.detailsText.setTextColor(cvh.secondaryColor);
                }
            }

            cvh.detailsText.setText(selected ? details : contact.getFallbackText());
            if (!nameFirst)
                cvh.details2Text.setText(details);

            bindPresence(cvh, contact);

            // detailsText shows only in the name-first layout; details2Text shows only on the
            // expanded row in the other layout.
            cvh.detailsText.setVisibility(nameFirst ? View.VISIBLE : View.GONE);
            cvh.details2Text.setVisibility((!nameFirst && selected) ? View.VISIBLE : View.GONE);
            // The main screen uses the full action row; the pickers use a single call or message
            // button.
            View actLayout = (mode == 0) ? cvh.actionsLayout
                    : cvh.singleActionLayout;
            actLayout.setVisibility(selected ? View.VISIBLE : View.GONE);
            // The walkie-talkie button follows feature bit 0x20 each time the row is expanded.
            if (mode == 0 && selected) {
                cvh.walkieButton.setVisibility(
                        (app.getFeatureFlags() & 0x20) != 0
                                ? View.VISIBLE : View.GONE);
            }
            // Read by the item animator to decide whether to record this row's expanded height.
            cvh.showActions = selected;
        }

        @Override
        public CharSequence getPopupText(View listItemView, int pos) {
            PhoneApplication.ContactData contact = getContact(pos);
            if (contact == null) return "";
            return (!contact.displayName.isEmpty() && contact.displayName.charAt(0) >= 'A')
                    ? contact.displayName.substring(0, 1).toUpperCase()
                    : "#";
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.contacts_item, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payloadObj : payloads) {
                    if (payloadObj.equals("updatePresence")) {
                        ContactViewHolder cvh = (ContactViewHolder) holder;
                        PhoneApplication.ContactData contact = getContact(position);
                        if (contact == null) continue;
                        bindPresence(cvh, contact);
                    }
                }
            }
        }

        /**
         * PhoneApplication.f7d8d gives a status kind for the contact; kind 7 is drawn as 6 in the
         * reduced style. When a status icon exists it is shown and flags 16 go to setSmallPicture,
         * otherwise flags 0.
         */
        private void bindPresence(ContactViewHolder cvh, PhoneApplication.ContactData contact) {
            int contactId = contact.id;
            if (!contact.hasPhoto && !permissionGranted)
                contactId = 0;
            boolean fullStyle = true;
            int kind = PhoneApplication.f7d8d(contact.id);
            if (kind == 7) {
                kind = 6;
                fullStyle = false;
            }
            int flags = 0;
            PhoneApplication.LargeIconStyle kindIcon = PhoneApplication.getStatusIcon(kind, fullStyle);
            if (kindIcon != null) {
                cvh.statusIcon.setImageBitmap(app.createStatusIcon(requireContext(), kindIcon));
                cvh.statusIcon.setVisibility(View.VISIBLE);
                flags = 16;
            } else {
                cvh.statusIcon.setVisibility(View.GONE);
            }
            app.contacts.setSmallPicture(cvh.contactIcon, contactId, flags);
        }

        /**
         * Listeners are wired once per holder. Each reads getBindingAdapterPosition at click time,
         * so a recycled holder acts on the row it shows now, and a holder being removed
         * (NO_POSITION) does nothing.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout frontLayout;
            TextView nameText; // of contact
            TextView detailsText; // of contact
            TextView details2Text; // of contact
            ImageView contactIcon;
            ImageView statusIcon;
            LinearLayout actionsLayout;
            LinearLayout singleActionLayout;
            View walkieButton;
            View fileButton;
            boolean showActions;
            private final int accentColor;
            private final int secondaryColor;

            ContactViewHolder(View view) {
                super(view);
                frontLayout = view.findViewById(R.id.front);
                nameText = frontLayout.findViewById(R.id.contactName);
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameFontSize);
                detailsText = frontLayout.findViewById(R.id.contactDetails);
                detailsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, detailFontSize);
                details2Text = view.findViewById(R.id.contactDetails2);
                // Colours are resolved from theme attributes once per holder and reused in every
                // bind.
                accentColor = getResources().getColor(
                        ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorAccent));
                secondaryColor = getResources().getColor(
                        ThemeAttrResolver.resolveAttrResourceId(requireContext(), R.attr.colorTextSecondary));
                detailsText.setOnClickListener(this::onNameClick);
                details2Text.setOnClickListener(this::onNameClick);

                statusIcon = frontLayout.findViewById(R.id.statusIcon);
                contactIcon = frontLayout.findViewById(R.id.contactIcon);
                // Tapping the picture opens the contact only on the main screen.
                if (mode == 0)
                    contactIcon.setOnClickListener(this::onIconClick);
                View.OnClickListener callListener = this::onCallClick;
                View.OnClickListener smsListener = this::onSmsClick;

                if (mode == 0) {
                    actionsLayout = view.findViewById(R.id.layActions);
                    RelativeLayout.LayoutParams alp = (RelativeLayout.LayoutParams) actionsLayout
                            .getLayoutParams();
                    // Anchored below the front row or below details2Text to follow the nameFirst
                    // layout. applySettings rebuilds holders so this rule matches a changed
                    // setting.
                    alp.addRule(RelativeLayout.BELOW, nameFirst ? R.id.front : R.id.contactDetails2);
                    walkieButton = actionsLayout.findViewById(R.id.layWalkieTalkieBtn);
                    fileButton = actionsLayout.findViewById(R.id.layFileBtn);
                    fileButton.setVisibility(View.GONE);
                } else {
                    // Pickers get a single button: the call picker (1) a call icon and label, the
                    // message picker (2) a message icon and label, each wired to the matching
                    // handler.
                    boolean isCall = mode == 1;
                    singleActionLayout = view.findViewById(R.id.laySingleAction);
                    RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) singleActionLayout
                            .getLayoutParams();
                    slp.addRule(RelativeLayout.BELOW, nameFirst ? R.id.front : R.id.contactDetails2);
                    ImageButton actionIcon = singleActionLayout.findViewById(R.id.btnActionImg);
                    actionIcon.setImageResource(isCall ? R.drawable.call : R.drawable.message);
                    actionIcon.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(view.getContext(), R.attr.colorControlHighlight));
                    actionIcon.setOnClickListener(isCall ? callListener : smsListener);
                    Button actionBtn = singleActionLayout.findViewById(R.id.btnAction);
                    actionBtn.setText(isCall ? R.string.actionMakeCall : R.string.actionShortMessage);
                    actionBtn.setOnClickListener(isCall ? callListener : smsListener);
                }

                frontLayout.setOnClickListener(this::onItemClick);
                frontLayout.setOnLongClickListener(this::onItemLongClick);

                if (mode == 0) {
                    actionsLayout.findViewById(R.id.ivCall).setOnClickListener(callListener);
                    actionsLayout.findViewById(R.id.ivMessage).setOnClickListener(smsListener);
                    walkieButton.findViewById(R.id.ivWalkieTalkie).setOnClickListener(this::onWalkieClick);
                    fileButton.findViewById(R.id.ivFile).setOnClickListener(this::onFileClick);
                    actionsLayout.findViewById(R.id.ivInfo).setOnClickListener(this::onInfoClick);
                }
            }

            private void onFileClick(View view) {
                if (!callActionGate.tryAcquire(false))
                    return;
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;

                onWalkieTalkieAction(position, primaryIndexOverride);
            }

            /**
             * On the main screen without feature bit 8, a tap opens the contact instead of
             * expanding. Otherwise it toggles: with row 3 expanded, tapping 3 collapses it and
             * stops, while tapping 5 collapses 3 and expands 5.
             */
            private void onItemClick(View view) {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                if (mode == 0 &&
                    (app.getFeatureFlags() & 8) == 0)
                {
                    if (!contactActionGate.tryAcquire(null == ContactActivity.currentInstance))
                        return;
                    openContactDetail(position, contactIcon);
                    return;
                }
                boolean isSelected = position == selectedPosition;
                // A new selection starts from the contact's stored primary entry.
                primaryIndexOverride = -1;
                if (selectedPosition != -1) {
                    int prevPos = selectedPosition;
                    selectedPosition = -1;
                    notifyItemChanged(prevPos);
                    if (isSelected)
                        return;
                }
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
            }

            /**
             * Each action handler first passes its gate, then drops the click if the holder is no
             * longer bound. The entry used is the adapter's current primary override.
             */
            private void onSmsClick(View view) {
                if (!callActionGate.tryAcquire(false))
                    return;
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                sendMessage(position, primaryIndexOverride);
            }

            private void onWalkieClick(View view) {
                if (!callActionGate.tryAcquire(false))
                    return;
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                sendWalkieTalkie(position, primaryIndexOverride);
            }

            private void onInfoClick(View view) {
                if (!contactActionGate.tryAcquire(null == ContactActivity.currentInstance))
                    return;
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;

                openContactDetail(position, contactIcon);
            }

            private void onCallClick(View view) {
                if (!callActionGate.tryAcquire(false))
                    return;
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                callNumber(position, primaryIndexOverride);
            }

            private void onIconClick(View view) {
                if (!contactActionGate.tryAcquire(null == ContactActivity.currentInstance))
                    return;
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                openContactDetail(position, contactIcon);
            }

            /**
             * Item ids 1 to 6 are the ones onItemLongClick adds; unknown ids return false.
             */
            private boolean onContextItemSelected(int position, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1:
                        callNumber(position, primaryIndexOverride);
                        break;

                    case 2:
                        sendMessage(position, primaryIndexOverride);
                        break;

                    case 3:
                        onWalkieTalkieAction(position, primaryIndexOverride);
                        break;

                    case 4:
                        sendWalkieTalkie(position, primaryIndexOverride);
                        break;

                    case 5:
                        openContactDetail(position, contactIcon);
                        break;

                    case 6:
                        confirmDeleteContact(position);
                        break;

                    default:
                        return false;
                }
                return true;
            }

            /**
             * Opens the select dialog only when the tapped row is the expanded one.
             */
            private void onNameClick(View view) {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                if (position == selectedPosition)
                    showContactInfo();
            }

            /**
             * Builds the popup per mode: call unless in the message picker, and message unless in
             * the call picker. The main screen adds walkie-talkie (feature bit 0x20), show
             * contact, and remove when PhoneApplication.d4dac allows it for this id. The position
             * is captured now and used when an item is chosen.
             */
            private boolean onItemLongClick(View view) {
                int position = getBindingAdapterPosition();
                PhoneApplication.ContactData contact = getContact(position);
                if (contact == null)
                    return false;
                int id = contact.id;

                PopupMenu menu = new PopupMenu(getActivity(), frontLayout);
                Menu menuItems = menu.getMenu();
                menu.setOnMenuItemClickListener((item) -> onContextItemSelected(position, item));
                if (mode != 2)
                    menuItems.add(0, 1, 0, R.string.actionMakeCall);
                if (mode != 1)
                    menuItems.add(0, 2, 0, R.string.actionSendMessage);

                if (mode == 0) {
                    int featureFlags = app.getFeatureFlags();
                    if ((featureFlags & 0x20) != 0)
                        menuItems.add(0, 4, 0, R.string.actionWalkieTalkie);

                    menuItems.add(0, 5, 0, R.string.actionShowContact);

                    if (PhoneApplication.d4dac(id))
                        menuItems.add(0, 6, 0, R.string.actionRemoveContact);
                }

                menu.show();
                return false;
            }
        }
    }

    /**
     * Attaches the adapter only now, after loading completed, and refreshes permissionGranted
     * first so the first binds use it. The empty view and suggestions are updated because both
     * depend on the loaded list.
     */
    void onContactsReady() {
        permissionGranted = PhoneApplication.bd2fd();
        centerLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
        contactsList.setAdapter(adapter);
        adapter.onAttached();
        updateEmptyView();
        refreshFilter();
    }

    /**
     * Rows are reused through convertView. Font sizes are set only when a row is inflated, which
     * is why applySettings reattaches this adapter.
     */
    public class FilterResultAdapter extends ArrayAdapter {
        FilterResultAdapter(Context context, int resource, ArrayList objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                itemView = inflater.inflate(R.layout.contact_hint_item, parent, false);
                TextView ctNameText = itemView.findViewById(R.id.contactName);
                TextView ctPhoneText = itemView.findViewById(R.id.contactPhone);
                ctNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameFontSize);
                ctPhoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, detailFontSize);
            }
            PhoneApplication.FilterContactsResult item = (PhoneApplication.FilterContactsResult) filterResults.get(position);
            bindFilterRow(itemView, item);
            return itemView;
        }

        /**
         * The first line shows the display name, highlighted only for a name match at index 0. A
         * name match at another index puts that part on the second line, and a number match puts
         * that number there, both highlighted. Without either, the second line shows the fallback
         * text.
         */
        private void bindFilterRow(View view, PhoneApplication.FilterContactsResult item) {
            Drawable pic = app.contacts.getPicture(item.contact.id, false, picOptions);
            ImageView ctImage = view.findViewById(R.id.imgAvatar);
            ctImage.setImageDrawable(pic);

            int colorAccent = getResources().getColor(
                    ThemeAttrResolver.resolveAttrResourceId(getContext(), R.attr.colorAccent));
            TextView ctNameText = view.findViewById(R.id.contactName);
            // flags: 1 = name match, 2 = number match, 4 = SIP entry, 8 = normalized input
            if (item.contact.hasDisplayName()) {
                if ((item.flags & 1) == 0 || item.index != 0)
                    ctNameText.setText(item.contact.displayName);
                else
                    highlightMatch(
                            ctNameText,
                            item.contact.displayName,
                            item.match,
                            colorAccent, (item.flags & 8) != 0);
            } else {
                ctNameText.setText(R.string.emptyName);
            }

            String text = null;
            TextView ctPhoneText = view.findViewById(R.id.contactPhone);
            if ((item.flags & 1) != 0 && item.index != 0)
                text = PhoneApplication.FilterContactsResult.getMatchAt(item.contact, item.index);
            else
                if ((item.flags & 2) != 0)
                    text = item.contact.getNumberAt(item.index);
            if (text != null)
                highlightMatch(ctPhoneText, text, item.match, colorAccent, (item.flags & 8) != 0);
            else
                ctPhoneText.setText(item.contact.getFallbackText());
        }

        /**
         * Highlights the first occurrence of match, which was built from normalized text. The
         * search therefore runs on a normalized copy, and when normalized the span is mapped back
         * through per-character lengths. A null match or no occurrence shows the plain text.
         */
        private void highlightMatch(TextView textView, String text, String match, int color, boolean normalized) {
            if (match == null) {
                textView.setText(text);
                return;
            }

            String nrm = normalizeText(text, normalized);
            int pos = nrm.indexOf(match);
            if (pos == -1) {
                textView.setText(text);
                return;
            }

            int matchLen = match.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            int fstart = pos;
            int fend = pos + matchLen;
            int textLen = text.length();
            if (normalized) {
                // Map the match position in the normalized text back to the original characters
                int[] ormLengths = new int[textLen];
                for (int i = 0; i < textLen; i++)
                    ormLengths[i] = normalizeText(Character.toString(text.charAt(i)), true).length();

                // Example: "Straße" normalizes to "STRASSE", with per-character lengths
                // 1,1,1,1,2,1. For match "SE" at 5, the running sum jumps from 4 to 6, past 5, so
                // i steps back to 4 ('ß') with spareLen 1.
                int i = 0;
                int nrmLen = 0;
                int spareLen = 0;
                fstart = 0;
                while (i < textLen) {
                    if (nrmLen < pos) {
                        nrmLen += ormLengths[i];
                        i++;
                        continue;
                    }
                    if (nrmLen > pos) {
                        i--;
                        spareLen = nrmLen - pos;
                    }
                    fstart = i;
                    break;
                }
                // slen counts the normalized characters already covered from fstart. Continuing
                // the example, 'ß' covers 2-1=1 and 'e' makes 2, so fend is 6 and "ße" is
                // coloured.
                int slen = ormLengths[fstart] - spareLen;
                fend = fstart + 1;
                while (fend <= textLen && slen < matchLen) {
                    if (fend < textLen)
                        slen += ormLengths[fend];
                    fend++;
                }
            }
            // The clamps keep the span inside the original text when the mapping runs past its
            // end.
            if (fstart >= textLen)
                fstart = textLen - 1;
            if (fend > textLen)
                fend = textLen;
            ssb.setSpan(new ForegroundColorSpan(color), fstart, fend, 0);
            textView.setText(ssb);
        }
    }

    /**
     * Returns no view without a container. Builds every view, the dialpad and the swipe helper,
     * and restores or reapplies the dialpad and search state. It then attaches the adapter if
     * contacts are already loaded, or shows the spinner while they load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;

        View rv = inflater.inflate(R.layout.contacts_fragment, container, false);
        Activity activity = getActivity();

        app = (PhoneApplication) activity.getApplication();
        int featureFlags = app.getFeatureFlags();
        nameFirst = (featureFlags & 0x20000) != 0;
        Settings.AppSettingsUser appSettings = Settings.add40();
        nameFontSize = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, true);
        detailFontSize = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, false);

        contactsList = rv.findViewById(R.id.list);
        contactsList.setHasFixedSize(false);
        // Keeps up to 100 spare holders of view type 0 for the long contact list.
        contactsList.getRecycledViewPool().setMaxRecycledViews(0, 100);

        LinearLayoutManager layoutManager = new LinearLayoutManager(app.getBaseContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactsList.setLayoutManager(layoutManager);
        contactsList.setNestedScrollingEnabled(true);

        FastScrollerBuilder touchHelper = new FastScrollerBuilder(contactsList);
        // The final local copy shadows the field so the anonymous classes below can capture it.
        final RecyclerView contactsList = this.contactsList;
        // The fast-scroll popup marks the list as scrolling, which hides the FAB until the popup
        // goes away.
        touchHelper.setAnimationHelper(new DefaultAnimationHelper(contactsList) {
            @Override
            public void showPopup(View view) {
                super.showPopup(view);
                listScrolling = true;
                updateFabVisibility();
            }

            @Override
            public void hidePopup(View view) {
                super.hidePopup(view);
                listScrolling = false;
                updateFabVisibility();
            }
        });
        adapter.init(getResources(), touchHelper.useMd2Style().build());
        contactsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                contactClickTracker.consumeScroll(getActivity(), dy);
            }
        });
        // Outside search, when the expanded row's change animation ends, its height is recorded if
        // it shows actions, and its bottom goes to the click tracker.
        contactsList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {
                if (isSearchShown(getActivity()))
                    return;
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                if (pos != adapter.getExpandedPosition())
                    return;
                ContactListAdapter.ContactViewHolder cvh =
                        (ContactListAdapter.ContactViewHolder) viewHolder;
                if (cvh.showActions)
                    adapter.setExpandedHeight(cvh.itemView.getHeight());
                contactClickTracker.handleOverscroll(getActivity(), contactsList, pos,
                        viewHolder.itemView.getBottom());
            }
        });

        centerLayout = rv.findViewById(R.id.centerLayout);
        picOptions = new Contacts.GetUserPicOptions();
        picOptions.circular = true;
        picOptions.size = 48;

        dialpadFab = rv.findViewById(R.id.butDialpad);
        dialpadFab.setOnClickListener(this::onDialpadFabClick);
        dialpadLayout = rv.findViewById(R.id.dialpadLay);
        numberText = rv.findViewById(R.id.textNumber);
        numberText.setOnClickListener(this::onNumberClick);
        numberText.setOnLongClickListener(this::onNumberLongClick);
        numberEdit = rv.findViewById(R.id.editNumber);

        // Orientation decides which way the dialpad slides, and whether dragging the suggestions
        // collapses the keypad.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        numLayout = rv.findViewById(R.id.numLay);

        // The main screen and the pickers pass different flag sets to buildDialpad; only the
        // message picker sets the extra flag.
        int dialpadFlags = mode == 0 ? 7 : 5;
        int dialpadExFlags = (mode == 2) ? 1 : 0;
        dialpad = DialpadUtils.buildDialpad(getActivity(), rv, this, dialpadFlags, dialpadExFlags, 0);
        numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dialpad.keySize);
        numberEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dialpad.keySize);

        keypadSwitchButton = rv.findViewById(R.id.btnKeypadSwitch);
        backspaceButton = rv.findViewById(R.id.btnBackspace);
        backspaceButton.setImageDrawable(ThemeAttrResolver.getTintedDrawable(requireContext(), R.drawable.large_backspace, R.attr.colorContrastPrimary));
        backspaceButton.setContentDescription(getString(R.string.actionBackspace));
        backspaceButton.setOnClickListener(this::onBackspaceClick);
        backspaceButton.setOnLongClickListener(this::onBackspaceLongClick);
        numberLine = rv.findViewById(R.id.numberLine);
        // On the main screen in landscape, the number and bottom rows are lifted by the call
        // banner's height when the host shows the banner.
        if (mode == 0 &&
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
            activity instanceof ActivityHost)
        {
            boolean callBanner = ((ActivityHost) activity).isCallBarVisible();
            int bannerHeight = callBanner ? getResources().getDimensionPixelSize(R.dimen.mainCallActiveMessageHeight) : 0;
            applyBottomMargin(rv, bannerHeight);
        }

        addContactButton = rv.findViewById(R.id.addContactBtn);
        // The add-contact button is wired only on the main screen, the only mode in which
        // refreshFilter shows it.
        if (mode == 0) {
            addContactButton.setOnClickListener(this::onAddContactClick);
        }

        // Posted 800 ms after a multi-letter long press to step the last letter;
        // onDialpadReleaseBtn removes it.
        resetPatternRunnable = this::cyclePressedKey;

        filterList = rv.findViewById(R.id.filterContactList);
        filterResults = new ArrayList();
        filterAdapter = new FilterResultAdapter(requireContext(), R.layout.contact_hint_item, filterResults);
        filterList.setAdapter(filterAdapter);
        filterList.setOnItemClickListener(this::onFilterItemClick);
        filterList.setOnItemLongClickListener(this::onFilterLongClick);
        filterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Dragging the suggestions with a number typed frees room: in numeric mode in
                // portrait it collapses the keypad rows, in text mode it hides the soft keyboard.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL &&
                   !number.isEmpty())
                {
                    if (numericInput) {
                        if (!landscape && !isKeypadHidden())
                            setDialpadVisible(false, true, true);
                    } else {
                        hideKeyboard();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Numeric mode updates number through setNumber, so only keyboard edits are read
                // here.
                if (numericInput)
                    return;
                number = s.toString();
                refreshFilter();
            }
        });

        app = (PhoneApplication) activity.getApplication();
        if (mode == 0) {
            // Swiping exists only on the main screen. Progress callbacks choose and paint the
            // action for the row being swiped and store it in leftAction or rightAction, and the
            // confirm callbacks run the stored action.
            swipeHelper = new SwipeTouchListener(contactsList, R.id.front, R.id.back, new SwipeTouchListener.SwipeActionCallback() {
                // 1 = call, 2 = message, 3 = walkie-talkie message
                private int leftAction = 0;
                private int rightAction = 0;

                // Needs feature bit 0x10, and the expanded row cannot be swiped.
                @Override
                public boolean canSwipe(int position) {
                    return (app.getFeatureFlags() & 0x10) != 0 &&
                        adapter.getExpandedPosition() != position;
                }

                @Override
                public void onSwipeLeftProgress(RecyclerView parent, View back) {
                    int pos = swipeHelper.getSwipedPosition();
                    if (pos < 0)
                        return;
                    PhoneApplication.ContactData contact = adapter.getContact(pos);
                    int colorRes;
                    int descriptionRes;
                    int icon;
                    // A left swipe sends a walkie-talkie message when feature bit 0x40 is set,
                    // walkie-talkie is available and f7d8d for the contact is not 7; otherwise it
                    // sends a text message.
                    if ((app.getFeatureFlags() & 0x40) != 0 &&
                            app.isWalkieAvailable() && PhoneApplication.f7d8d(contact.id) != 7)
                    {
                        leftAction = 3;
                        colorRes = R.attr.colorButtonWalkieTalkieMessage;
                        descriptionRes = R.string.actionSwipeSendAudioMessage;
                        icon = R.drawable.large_walkie_talkie;
                    } else {
                        leftAction = 2;
                        colorRes = R.attr.colorButtonSendMessage;
                        descriptionRes = R.string.actionSwipeSendMessage;
                        icon = R.drawable.large_message;
                    }
                    int color = getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(requireContext(), colorRes));
                    SwipeActionBinder.showLeftAction(back, color, descriptionRes, icon);
                }

                @Override
                public void onSwipeLeftConfirmed(RecyclerView parent, int[] positions) {
                    performAction(leftAction, positions[0]);
                }

                @Override
                public void onSwipeRightProgress(RecyclerView parent, View back) {
                    int pos = swipeHelper.getSwipedPosition();
                    if (pos < 0)
                        return;
                    PhoneApplication.ContactData contact = adapter.getContact(pos);
                    int colorRes;
                    int descriptionRes;
                    int icon;
                    // A right swipe sends a walkie-talkie message when feature bit 0x20 is set and
                    // either walkie-talkie is unavailable or f7d8d for the contact is 7; otherwise
                    // it calls.
                    if ((app.getFeatureFlags() & 0x20) != 0 &&
                            (!app.isWalkieAvailable() || PhoneApplication.f7d8d(contact.id) == 7))
                    {
                        rightAction = 3;
                        colorRes = R.attr.colorButtonWalkieTalkieMessage;
                        descriptionRes = R.string.actionSwipeSendAudioMessage;
                        icon = R.drawable.large_walkie_talkie;
                    } else {
                        rightAction = 1;
                        colorRes = R.attr.colorButtonMakeCall;
                        descriptionRes = R.string.actionSwipeMakeCall;
                        icon = R.drawable.large_call;
                    }
                    int color = getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(requireContext(), colorRes));
                    SwipeActionBinder.showRightAction(back, color, descriptionRes, icon);
                }

                @Override
                public void onSwipeRightConfirmed(RecyclerView parent, int[] positions) {
                    performAction(rightAction, positions[0]);
                }

                @Override
                public void onSwipeCancelled() {
                }

                // Codes are 1 call, 2 message and 3 walkie-talkie, each using the adapter's
                // current primary override. Code 0, the value before any progress, does nothing.
                private void performAction(int code, int position) {
                    switch (code) {
                        case 1:
                            callNumber(position, adapter.primaryIndexOverride);
                            break;

                        case 2:
                            sendMessage(position, adapter.primaryIndexOverride);
                            break;

                        case 3:
                            sendWalkieTalkie(position, adapter.primaryIndexOverride);
                            break;
                    }
                }
            });
            contactsList.addOnItemTouchListener(swipeHelper);
        }

        // Search starts off; a restored search is reapplied below once contacts are loaded.
        searchActive = false;
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            if (activity instanceof ActivityHost) {
                ActivityHost frag = (ActivityHost) activity;
                if (frag.isSearchMode() && app.contacts.isLoadComplete()) {
                    setSearchText(frag.getSearchQuery());
                }
            }
        } else {
            // Without saved state the fields usually hold their defaults. If this instance still
            // holds a number or forced ASCII labels from an earlier view, they are pushed into the
            // new views.
            if (!number.isEmpty() || (dialpad.hasNonAsciiLabels && forceAscii))
                applyDialpadState(isDialpadShown(activity));
        }
        if (app.contacts.isLoadComplete()) {
            onContactsReady();
        } else {
            if (app.contacts.isLoading())
                showLoading();
        }
        return rv;
    }

    /**
     * Hides the list and empty view and shows the spinner, which onContactsReady hides again.
     */
    void showLoading() {
        setListVisible(false);
        centerLayout.findViewById(R.id.emptyListLayout).setVisibility(View.GONE);
        centerLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main screen only. It reads nameFirst and both font sizes, and when any changed
     * it reattaches each visible adapter so new holders and rows get the new sizes and anchor
     * rules. A hidden list keeps its old rows.
     */
    void applySettings() {
        if (mode != 0)
            return;
        boolean first = (app.getFeatureFlags() & 0x20000) != 0;
        Settings.AppSettingsUser appSettings = Settings.add40();
        int p = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, true);
        int d = ThemeAttrResolver.getSizeForIndex(appSettings.fontSize, false);
        if (first == nameFirst && p == nameFontSize && d == detailFontSize)
            return;
        nameFirst = first;
        nameFontSize = p;
        detailFontSize = d;
        if (contactsList.getVisibility() == View.VISIBLE) {
            contactsList.setAdapter(null);
            contactsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        if (filterList.getVisibility() == View.VISIBLE) {
            filterList.setAdapter(null);
            filterList.setAdapter(filterAdapter);
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the bottom margin of the number row and the bottom dial row, whose parent must be a
     * RelativeLayout; missing views are skipped.
     */
    void applyBottomMargin(View rv, int bottomMargin) {
        int[] ids = new int[] { R.id.numLay, R.id.bottomDialLay };
        for (int i = 0; i < 2; i++) {
            LinearLayout view = rv.findViewById(ids[i]);
            if (view != null) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
                p.setMargins(0, 0, 0, bottomMargin);
            }
        }
        rv.requestLayout();
    }

    private void onBackspaceClick(View view) {
        deleteLastDigit();
    }

    /**
     * Restores number, input mode, mode and ASCII labels, then reapplies the dialpad with the
     * saved visibility. The fragment's own dialpadShown is restored only for pickers, since mode 0
     * keeps that state in the host.
     */
    private void restoreState(Bundle saved) {
        if (saved != null) {
            number = saved.getString("number");
            numericInput = saved.getBoolean("numericInput");
            boolean dialpadShown = saved.getBoolean("dialpadShown");
            mode = saved.getInt("mode");
            if (mode != 0)
                this.dialpadShown = dialpadShown;
            forceAscii = saved.getBoolean("forceASCII");
            applyDialpadState(dialpadShown);
            ActivityHost host = getActivityHost();
            // A saved search is restarted on the host only when the fragment's own dialpad flag is
            // false.
            if (!this.dialpadShown && host != null && saved.getBoolean("searchShown")) {
                String text = saved.getString("searchText");
                host.startSearch(text);
            }
        }
    }

    /**
     * Runs 800 ms after a multi-letter long press. If the last character is still the current
     * letter, it is replaced by the next one, wrapping around, and the step is scheduled again.
     * Example with letters "ABC": 'A' becomes 'B', then 'C', then 'A', until the key is released;
     * typing anything else stops it.
     */
    private void cyclePressedKey() {
        readNumberText();
        if (longPressChars == null || number.isEmpty() ||
            number.charAt(number.length() - 1) != longPressChars.charAt(patternIndex))
            return;
        patternIndex++;
        if (longPressChars.length() <= patternIndex)
            patternIndex = 0;
        number = number.substring(0, number.length() - 1) + longPressChars.charAt(patternIndex);
        setNumber(number);
        handler.removeCallbacks(resetPatternRunnable);
        handler.postDelayed(resetPatternRunnable, 800);
    }

    /**
     * Toggles the dialpad with animation, ignoring taps while a show or hide animation runs.
     */
    private void onDialpadFabClick(View view) {
        if (animating)
            return;
        Activity activity = getActivity();
        boolean showDialpad = !isDialpadShown(activity);
        if (activity != null)
            setDialpadVisible(showDialpad, false, true);
    }

    private boolean onNumberLongClick(View view) {
        showClipboardMenu((TextView) view, true);
        return true;
    }

    private boolean onBackspaceLongClick(View view) {
        onBackspaceHold();
        return true;
    }

    private void onAddContactClick(View view) {
        openContactEditor();
    }

    /**
     * For contacts without several SIP entries, a name match or a number of a shown type fills the
     * number directly, using the matched number or, for a name match, the fallback text. A number
     * match of another type (flags & 6 equal to 2), or a contact with several SIP entries, opens
     * the phone chooser with this fragment as listener.
     */
    private void onFilterItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhoneApplication.FilterContactsResult entry = (PhoneApplication.FilterContactsResult) filterResults.get(position);
        if (!Contacts.hasMultipleSip(entry.contact)) {
            int entryType = entry.flags & 6;
            if (entryType != 2) {
                String match = null;
                if ((entry.flags & 2) != 0)
                    match = entry.contact.getNumberAt(entry.index);
                setNumber(match != null ? match : entry.contact.getFallbackText());
                return;
            }
        }
        PhoneNumberDialogs.buildPhoneChooser(entry.contact, requireContext(), this);
    }

    /**
     * Shows the dialpad without animation when asked and applies forced ASCII labels. It then
     * pushes number into the views and rebuilds the suggestions, the backspace button and the
     * keypad rows.
     */
    private void applyDialpadState(boolean showDialpad) {
        if (showDialpad)
            setDialpadVisible(true, false, false);
        if (dialpad.hasNonAsciiLabels && forceAscii)
            DialpadUtils.setKeyLabels(getActivity(), dialpad, true);
        setNumber(number);
        updateBackspaceVisibility();
        updateKeypadMode();
    }

    private void onNumberClick(View view) {
        showKeypadIfNeeded();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(numberEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private ActivityHost getActivityHost() {
        Activity activity = getActivity();
        if (activity instanceof ActivityHost)
            return (ActivityHost) activity;
        return null;
    }

    private void onPermissionClick(View view) {
        requestPermissions();
    }

    /**
     * In text mode the cursor is placed after the last character.
     */
    private void updateNumberView() {
        if (numericInput)
            numberText.setText(number);
        else {
            numberEdit.setText(number);
            numberEdit.setSelection(number.length());
        }
    }

    /**
     * Matches input from inputPos against one letter set per key, numberParts[numberPos], and each
     * input character must be in its key's set. It returns the matched characters once the input
     * or the key sets run out, or null. Example: sets "MNO" and "ABC" with "ROBIN" from index 1
     * match 'O' then 'B', giving "OB".
     */
    private String matchSequence(String input, int inputPos, String[] numberParts, int numberPos) {
        String part = numberParts[numberPos];
        for (int pos = 0; pos < part.length(); pos++) {
            if (input.charAt(inputPos) != part.charAt(pos))
                continue;
            if (inputPos != input.length() - 1 && numberPos != numberParts.length - 1) {
                String sub = matchSequence(input, inputPos + 1, numberParts, numberPos + 1);
                if (sub != null)
                    return part.charAt(pos) + sub;
            } else {
                return Character.toString(part.charAt(pos));
            }
        }
        return null;
    }

    private void openContactDetail(int position, ImageView imageView) {
        PhoneApplication.ContactData contact = adapter.getContact(position);
        if (contact != null)
            ContactActivity.launchContactEditor(getActivity(), contact.id, null, null, imageView);
    }

    /**
     * Acts on the adapter's expanded position; onNameClick calls it only for the selected row.
     */
    private void showContactInfo() {
        PhoneApplication.ContactData contact = adapter.getContact(adapter.getExpandedPosition());
        if (contact != null)
            PhoneNumberDialogs.buildSelectDialog(contact, requireContext(), this);
    }

    /**
     * Tries each start that leaves at least as many characters as there are keys, so the key sets
     * run out before the input, and returns the first match. For "ROBIN" and two keys the starts
     * are 0 to 3.
     */
    private String matchKeyPattern(String input, String[] numberParts) {
        if (numberParts == null)
            return null;
        for (int pos = 0; pos < input.length() - numberParts.length + 1; pos++) {
            String match = matchSequence(input, pos, numberParts, 0);
            if (match != null)
                return match;
        }
        return null;
    }

    /**
     * Scales the alpha and height of every row but the last by the animated fraction; at 0.5 a 120
     * px row is 60 px tall and half transparent.
     */
    private void animateKeypadShrink(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        for (int i = 0; i < dialpad.rows.length - 1; i++) {
            dialpad.rows[i].setAlpha(fraction);
            ViewGroup.LayoutParams lp = dialpad.rows[i].getLayoutParams();
            lp.height = (int) (originalHeights[i] * fraction);
            dialpad.rows[i].setLayoutParams(lp);
        }
    }

    /**
     * Numeric mode shows the four digit rows and the fifth row, and hides the text-mode bottom
     * row. Text mode swaps the bottom row in for row 4 and hides the digit rows, except in
     * landscape when there is no bottom row.
     */
    private void updateKeypadMode() {
        if (numericInput) {
            numberEdit.setVisibility(View.GONE);
            numberText.setVisibility(View.VISIBLE);
            if (keypadSwitchButton != null) {
                keypadSwitchButton.setImageResource(dialpad.largeKeys ?
                        R.drawable.large_keyboard : R.drawable.keyboard);
                keypadSwitchButton.setContentDescription(getString(R.string.actionKeyboardText));
            }
            for (int i = 0; i < 4; i++)
                dialpad.rows[i].setVisibility(View.VISIBLE);
            if (dialpad.bottomRow != null) {
                dialpad.bottomRow.setVisibility(View.GONE);
                dialpad.rows[4].setVisibility(View.VISIBLE);
            }
        } else {
            if (dialpad.bottomRow != null) {
                dialpad.bottomRow.setVisibility(View.VISIBLE);
                dialpad.rows[4].setVisibility(View.GONE);
            }
            if (dialpad.bottomRow != null || !landscape) {
                for (int i = 0; i < 4; i++)
                    dialpad.rows[i].setVisibility(View.GONE);
            }
            numberText.setVisibility(View.GONE);
            numberEdit.setVisibility(View.VISIBLE);
            String text = numberEdit.getText().toString();
            numberEdit.setSelection(text.length());
            if (keypadSwitchButton != null) {
                keypadSwitchButton.setImageResource(dialpad.largeKeys ?
                        R.drawable.large_numpad : R.drawable.numpad);
                keypadSwitchButton.setContentDescription(getString(R.string.actionKeyboardNumeric));
            }
        }
    }

    /**
     * Uses name and number matching only, without keypad letters, so each contact appears at most
     * once, in list order.
     */
    private void updateSearch(String text) {
        ArrayList<PhoneApplication.FilterContactsResult> result = new ArrayList<>();
        collectMatches(result, text, false);
        searchResults.clear();
        for (int i = 0; i < result.size(); i++) {
            PhoneApplication.FilterContactsResult entry = result.get(i);
            searchResults.add(entry.contact);
        }
    }

    /**
     * In landscape the list returns at once and the number area slides out to the right. In
     * portrait it slides down while the dialpad fades out and the list fades in, and the list
     * returns as that fade starts. Both clear animating when the slide ends.
     */
    private void hideDialpad() {
        if (landscape)
            showDialpadChrome();
        Animation an;
        if (landscape)
            an = new TranslateAnimation(0, numLayout.getWidth(), 0, 0);
        else
            an = new TranslateAnimation(0, 0, 0, numLayout.getHeight());
        an.setInterpolator(new FastOutSlowInInterpolator());
        an.setDuration(500);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (landscape)
                    dialpadLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                numLayout.setVisibility(View.GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        numLayout.startAnimation(an);
        if (!landscape) {
            an = new AlphaAnimation(1.0f, 0.0f);
            an.setInterpolator(new FastOutSlowInInterpolator());
            an.setDuration(500);
            an.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dialpadLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            dialpadLayout.startAnimation(an);
            an = new AlphaAnimation(0.0f, 1.0f);
            an.setInterpolator(new FastOutSlowInInterpolator());
            an.setDuration(500);
            an.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    showDialpadChrome();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            contactsList.startAnimation(an);
        }
    }

    /**
     * The id is read before the dialog opens, so the deletion acts on that contact even if the
     * list changes meanwhile.
     */
    private void confirmDeleteContact(int position) {
        PhoneApplication.ContactData contact = adapter.getContact(position);
        if (contact == null)
            return;
        int id = contact.id;
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.msgConfirmDeleteContact)
                .setTitle(R.string.titleConfirm)
                .setPositiveButton(R.string.btnOk, (dialog, which) -> deleteContact(id, dialog, which))
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }

    /**
     * Backspace shows only in numeric mode with a number typed; the number line hides only in
     * numeric mode with no number.
     */
    private void updateBackspaceVisibility() {
        readNumberText();
        boolean empty = number.isEmpty();
        backspaceButton.setVisibility(!empty && numericInput ? View.VISIBLE : View.GONE);
        numberLine.setVisibility((empty && numericInput) ? View.GONE : View.VISIBLE);
    }

    /**
     * Posted when the dialpad had no size yet, so the slide distance is measured after layout.
     */
    private void animateDialpadLater() {
        animateDialpad(true);
    }

    /**
     * Collects at most one result per contact, trying in order: name parts up to index 5, then
     * entry data, then, for dialable numeric input, name parts and entry data matched by keypad
     * letters. Names use mark-stripped keys unless stripping changes the needle's length, as when
     * NFKD expands a character. Entry data always uses the plain uppercase key.
     */
    private void collectMatches(ArrayList<PhoneApplication.FilterContactsResult> result, String needle,
                                boolean numbersOnly) {
        // Keypad-letter matching applies only to numeric input that DialpadUtils accepts as
        // dialable.
        boolean keyMatch = numbersOnly && DialpadUtils.isDialable(needle);
        boolean normalized = true;
        String key1 = normalizeText(needle, true);
        String key2 = normalizeText(needle, false);
        // Example: "jé" gives "JE" and "JÉ", which have equal lengths, so names are compared
        // without accents and results carry flag 8.
        if (key1.length() != key2.length())
            normalized = false;
        String key = normalized ? key1 : key2;
        String[] keyPattern = null;
        if (keyMatch)
            keyPattern = DialpadUtils.getLabelsForNumber(getActivity(), dialpad, needle, true, forceAscii);
        ArrayList<PhoneApplication.ContactData> list = app.contacts.contacts;
        for (PhoneApplication.ContactData contact : list) {
            boolean matches = false;
            for (int i = 0; i < 6; i++) {
                String text = PhoneApplication.FilterContactsResult.getMatchAt(contact, i);
                if (text == null)
                    continue;
                matches = normalizeText(text, normalized).contains(key);
                if (!matches)
                    continue;
                PhoneApplication.FilterContactsResult entry = new PhoneApplication.FilterContactsResult();
                entry.contact = contact;
                entry.flags = 1;
                if (normalized)
                    entry.flags |= 8;
                entry.index = i;
                entry.match = key;
                result.add(entry);
                if (matches)
                    break;
            }
            if (matches)
                continue;
            for (int i = 0; i < contact.contacts.length; i++) {
                PhoneApplication.ContactDataEntry v = contact.contacts[i];
                if (v.data == null)
                    continue;
                matches = normalizeText(v.data, false).contains(key2);
                if (!matches)
                    continue;
                PhoneApplication.FilterContactsResult entry = new PhoneApplication.FilterContactsResult();
                entry.contact = contact;
                entry.flags = 2;
                // Flag 4 marks entries of a shown type, which onFilterItemClick fills into the
                // number directly.
                if (Contacts.isShownType(v.type))
                    entry.flags |= 4;
                entry.index = i;
                entry.match = key2;
                result.add(entry);
                break;
            }
            if (matches || keyPattern == null)
                continue;
            // With non-ASCII key labels, names are mark-stripped only when ASCII labels are
            // forced, so they are compared against the letters the keys show.
            if (dialpad.hasNonAsciiLabels)
                normalized &= forceAscii;
            for (int i = 0; i < 6; i++) {
                String namePart = PhoneApplication.FilterContactsResult.getMatchAt(contact, i);
                if (namePart == null)
                    continue;
                namePart = matchKeyPattern(
                        normalizeText(namePart, normalized),
                        keyPattern);
                matches = namePart != null;
                if (!matches)
                    continue;
                PhoneApplication.FilterContactsResult entry = new PhoneApplication.FilterContactsResult();
                entry.contact = contact;
                entry.flags = 1;
                if (normalized)
                    entry.flags |= 8;
                entry.index = i;
                entry.match = namePart;
                result.add(entry);
                break;
            }
            if (matches)
                continue;
            for (int i = 0; i < contact.contacts.length; i++) {
                PhoneApplication.ContactDataEntry v = contact.contacts[i];
                if (v.data == null)
                    continue;
                String phonePart = matchKeyPattern(normalizeText(v.data, false), keyPattern);
                matches = phonePart != null;
                if (!matches)
                    continue;
                PhoneApplication.FilterContactsResult entry = new PhoneApplication.FilterContactsResult();
                entry.contact = contact;
                // Keypad matches on entry data carry flag 2 without flag 4, so tapping them opens
                // the phone chooser.
                entry.flags = 2;
                entry.index = i;
                entry.match = phonePart;
                result.add(entry);
                break;
            }
        }
    }

    /**
     * Only brings back collapsed digit rows; it does nothing in text mode or when the rows are
     * shown.
     */
    private void showKeypadIfNeeded() {
        if (!numericInput || !isKeypadHidden())
            return;
        setDialpadVisible(true, true, true);
    }

    /**
     * Pickers use request code 2049. The main screen needs MainActivity and uses its pending
     * request code, and skips the request when that code is 0.
     */
    private void requestPermissions() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        int requestCode;
        if (mode != 0) {
            requestCode = 2049;
        } else {
            if (!(activity instanceof MainActivity))
                return;
            requestCode = ((MainActivity) activity).takePendingRequest();
            if (requestCode == 0)
                return;
        }
        PermissionUtils.requestPermissions(activity, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, requestCode);
    }

    /**
     * Copy appears when the view has text, and paste when checkClipboard is set and the clipboard
     * has text; with neither, no menu is shown.
     */
    private void showClipboardMenu(TextView view, boolean checkClipboard) {
        PopupMenu contactMenu = new PopupMenu(getActivity(), view);
        contactMenu.inflate(R.menu.clipboard);

        CharSequence text = view.getText();
        String clipboardText = ThemeAttrResolver.getClipboardText(requireContext());

        boolean noText = text == null || text.length() == 0;
        boolean noClipboard = clipboardText == null || !checkClipboard;

        if (noText && noClipboard)
            return;
        if (noText)
            contactMenu.getMenu().removeItem(R.id.action_clipboard_copy);
        if (noClipboard)
            contactMenu.getMenu().removeItem(R.id.action_clipboard_paste);
        contactMenu.setOnMenuItemClickListener((item) -> onClipboardMenuItem(text, clipboardText, item));
        contactMenu.show();
    }

    /**
     * When PhoneApplication.bd2fd() is true, removal goes through a588e and only failure is
     * reported. Otherwise the contacts provider is used and both outcomes are reported.
     */
    private void deleteContact(int id, DialogInterface dialogInterface, int which) {
        if (PhoneApplication.bd2fd()) {
            if (!PhoneApplication.a588e(id)) {
                app.showMessage(getActivity(), R.string.msgContactRemoveError, true);
            }
        } else {
            if (Contacts.deleteContact(getActivity().getContentResolver(), id))
                app.showMessage(getActivity(), R.string.msgContactRemoved, false);
            else
                app.showMessage(getActivity(), R.string.msgContactRemoveError, false);
        }
    }

    /**
     * Makes every row but the last visible and grows its alpha and height from 0 toward the
     * captured heights.
     */
    private void animateKeypadShow(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        for (int i = 0; i < dialpad.rows.length - 1; i++) {
            dialpad.rows[i].setVisibility(View.VISIBLE);
            dialpad.rows[i].setAlpha(fraction);
            ViewGroup.LayoutParams lp = dialpad.rows[i].getLayoutParams();
            lp.height = (int) (originalHeights[i] * fraction);
            dialpad.rows[i].setLayoutParams(lp);
        }
    }

    /**
     * With show set, the number and dialpad areas slide in from their own size over 300 ms. With
     * show false they are placed with offset 0 over 1 ms, so they appear without motion and the
     * end callback still clears animating.
     */
    private void animateDialpad(boolean show) {
        dialpadLayout.setVisibility(View.VISIBLE);
        numLayout.setVisibility(View.VISIBLE);
        int duration = 1;
        int offset = landscape ? dialpadLayout.getWidth() : dialpadLayout.getHeight();
        if (show)
            duration = 300;
        else
            offset = 0;
        Animation an;
        if (landscape)
            an = new TranslateAnimation(offset, 0, 0, 0);
        else
            an = new TranslateAnimation(0, 0, offset, 0);
        an.setInterpolator(new FastOutSlowInInterpolator());
        an.setDuration(duration);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        numLayout.startAnimation(an);
        if (!landscape) {
            // In portrait both views share one animation, so they move together and its listener
            // clears animating once.
            dialpadLayout.startAnimation(an);
        } else {
            // In landscape the number area slides in sideways while the dialpad rises by its own
            // height; in text mode the bottom row follows it.
            int animPos = show ? dialpadLayout.getHeight() : offset;
            an = new TranslateAnimation(0, 0, animPos, 0);
            an.setInterpolator(new FastOutSlowInInterpolator());
            an.setDuration(duration);
            dialpadLayout.startAnimation(an);
            if (dialpad.bottomRow != null) {
                dialpad.bottomRow.setVisibility(numericInput ? View.GONE : View.VISIBLE);
                if (!numericInput)
                    dialpad.bottomRow.startAnimation(an);
            }
        }
    }

    /**
     * Undoes the dialpad's takeover of the screen: pickers clear their own flag and the main
     * screen turns off the host's dialer mode. On the main screen without a host it returns before
     * restoring the views.
     */
    private void showDialpadChrome() {
        if (mode != 0) {
            this.dialpadShown = false;
        } else {
            ActivityHost host = getActivityHost();
            if (host == null)
                return;
            host.setDialerMode(false);
        }
        dialpadFab.setVisibility(View.VISIBLE);
        setListVisible(true);
        centerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the FAB for an animated show; otherwise recomputes it from the host mode and
     * scrolling.
     */
    public void setDialpadVisibleStub(boolean show, boolean anim) {
        if (show && anim)
            dialpadFab.hide();
        else
            updateFabVisibility();
    }

    /**
     * Pickers answer from their own flag and the main screen from the host's dialer mode; the main
     * screen without a host counts as hidden.
     */
    boolean isDialpadShown(Activity activity) {
        if (mode != 0)
            return dialpadShown;
        if (activity instanceof ActivityHost) {
            ActivityHost frag = (ActivityHost) activity;
            return frag.isDialerMode();
        }
        return false;
    }

    void hideDialpadAndKeyboard() {
        setDialpadVisible(false, false, false);
        hideKeyboard();
    }

    /**
     * Keys carry their character in the view tag, and other tags are ignored. A short press
     * appends the character. A long press on '1' starts voicemail, and on '#' with non-ASCII
     * labels it toggles ASCII labels and reruns the filter. On other keys a long press appends the
     * key's first letter and, when the key has several, starts cycling them.
     */
    @Override
    public void onKeyPress(View view, boolean longPress) {
        readNumberText();
        String newNumber = number;
        Object certainPart = view.getTag();
        if (certainPart instanceof Character) {
            char ch = (Character) certainPart;
            if (longPress && ch == '1') {
                app.callVoicemail(getActivity(), true);
                return;
            } else if (longPress) {
                // '#' toggles between localized and ASCII key letters
                if (dialpad.hasNonAsciiLabels && ch == '#') {
                    forceAscii = !forceAscii;
                    DialpadUtils.setKeyLabels(getActivity(), dialpad, forceAscii);
                    refreshFilter();
                    return;
                }
                String chars = DialpadUtils.getKeyLabel(getActivity(), dialpad, ch, true, forceAscii);
                if (chars == null || chars.isEmpty())
                    return;
                longPressChars = chars;
                patternIndex = 0;
                ch = chars.charAt(0);
                handler.removeCallbacks(resetPatternRunnable);
                if (longPressChars.length() > 1)
                    handler.postDelayed(resetPatternRunnable, 800);
            }
            setNumber(newNumber + ch);
            updateBackspaceVisibility();
        }
    }

    /**
     * With an empty current list the list is hidden. A failed load shows the access message and a
     * grant button; otherwise the picture and text distinguish no contacts from no search results.
     * With rows, the list shows only while the dialpad is hidden.
     */
    void updateEmptyView() {
        AutoVisibilityLayout emptyLayout = centerLayout.findViewById(R.id.emptyListLayout);
        if (adapter.getContacts().isEmpty()) {
            setListVisible(false);
            TextView emptyText = emptyLayout.findViewById(R.id.emptyListLabel);
            View grantView = emptyLayout.findViewById(R.id.btnGrantPerm);
            ((AutoVisibilityLayout.VisibilityLayoutParams) grantView.getLayoutParams())
                    .setAlwaysVisible(true);
            if (app.contacts.isLoadFailed()) {
                ((ImageView) emptyLayout.findViewById(R.id.emptyListImage)).setImageDrawable(null);
                emptyText.setText(R.string.msgContactAccessDenied);
                grantView.setVisibility(View.VISIBLE);
                grantView.setOnClickListener(this::onPermissionClick);
            } else {
                boolean empty = app.contacts.contacts.isEmpty();
                MainActivity mainActivity = MainActivity.getInstance();
                boolean tabletLayout = mainActivity != null && mainActivity.isTabletLayout();
                ThemeAttrResolver.updateEmptyListImage(
                        emptyLayout,
                        requireContext(),
                        empty ? R.drawable.empty_list_contacts : R.drawable.empty_list_search,
                        tabletLayout);
                emptyText.setText(empty ? R.string.emptyViewContacts : R.string.emptyViewContactSearch);
                grantView.setVisibility(View.GONE);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            Activity activity = getActivity();
            if (activity == null)
                return;
            setListVisible(!isDialpadShown(activity));
        }
    }

    /**
     * Releasing a key ends letter cycling, keeping the letter reached.
     */
    @Override
    public void onDialpadReleaseBtn(View view) {
        handler.removeCallbacks(resetPatternRunnable);
        longPressChars = null;
    }

    /**
     * Without grouping by type, only the first row with this id gets a presence-only rebind; with
     * grouping, the whole list is rebound.
     */
    void refreshPresence(int contactId) {
        if (!app.contacts.isGroupByType()) {
            ArrayList<PhoneApplication.ContactData> list = adapter.getContacts();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                PhoneApplication.ContactData contact = list.get(i);
                if (contact.id != contactId)
                    continue;
                adapter.notifyItemChanged(i, "updatePresence");
                break;
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNumberPicked(String number) {
        setNumber(number);
    }

    /**
     * With makeDefault false, only the adapter's temporary override is set. With makeDefault true,
     * the new primary entry is stored through c3273 and f423f when PhoneApplication.bd2fd() is
     * true, or through app.contacts otherwise, and failure is reported. The expanded row is
     * rebound only when something changed.
     */
    @Override
    public void onPrimarySet(int primaryIndex, boolean makeDefault) {
        int position = adapter.getExpandedPosition();
        PhoneApplication.ContactData contact = adapter.getContact(position);
        if (contact == null)
            return;
        boolean changed = !makeDefault;
        if (makeDefault) {
            if (PhoneApplication.bd2fd()) {
                PhoneApplication.ContactDataExt ext = PhoneApplication.c3273(contact.id);
                if (ext != null) {
                    ext.primaryIndex = primaryIndex;
                    changed = PhoneApplication.f423f(ext, null, null, null, ext.id < 20000);
                }
                if (changed)
                    contact.primaryIndex = primaryIndex;
                else
                    app.showMessage(getActivity(), R.string.msgContactPrimaryPhoneChangeError, true);
            } else {
                // setPrimaryIndex takes a position in the full list, which differs from the
                // adapter position while search results are shown.
                changed = app.contacts.setPrimaryIndex(app.contacts.contacts.indexOf(contact), primaryIndex);
                if (changed)
                    app.showMessage(getActivity(), R.string.msgContactPrimaryPhoneChanged, false);
                else
                    app.showMessage(getActivity(), R.string.msgContactPrimaryPhoneChangeError, true);
            }
        } else {
            adapter.setPrimaryOverride(primaryIndex);
        }
        if (changed)
            adapter.notifyItemChanged(position);
    }

    /**
     * Acts on the typed number: the message picker sends a message and the other modes call. The
     * number is cleared and the dialpad hidden afterwards, whether or not the action started.
     */
    @Override
    public void onCall() {
        readNumberText();
        if (number.isEmpty())
            return;
        if (mode == 2) {
            sendMessage(-1, -1);
        } else {
            callNumber(-1, -1);
        }
        clearNumber();
        hideDialpadAndKeyboard();
    }

    @Override
    public void onHideKeypad() {
    }

    /**
     * Removes one character. Emptying the number hides the backspace button, number line and add
     * button at once, and a collapsed keypad comes back.
     */
    public void deleteLastDigit() {
        readNumberText();
        if (number.isEmpty())
            return;
        number = number.substring(0, number.length() - 1);
        if (number.isEmpty()) {
            backspaceButton.setVisibility(View.GONE);
            numberLine.setVisibility(View.GONE);
            addContactButton.setVisibility(View.GONE);
        }
        setNumber(number);
        if (numericInput && isKeypadHidden())
            showKeypadIfNeeded();
    }

    /**
     * A long press on backspace clears the whole number and brings back a collapsed keypad.
     */
    public void onBackspaceHold() {
        setNumber(null);
        if (numericInput && isKeypadHidden())
            showKeypadIfNeeded();
        backspaceButton.setVisibility(View.GONE);
        numberLine.setVisibility(View.GONE);
        addContactButton.setVisibility(View.GONE);
    }

    /**
     * Pickers close the dialpad instead. The main screen shows the actions menu, without
     * walkie-talkie unless feature bit 0x20 is set.
     */
    @Override
    public void onDialpadMenu(View view) {
        if (mode != 0) {
            setDialpadVisible(false, false, true);
        } else {
            PopupMenu menu = new PopupMenu(getActivity(), view);
            menu.inflate(R.menu.dialpad_actions);
            int featureFlags = app.getFeatureFlags();
            if ((featureFlags & 0x20) == 0)
                menu.getMenu().removeItem(R.id.action_walkie_talkie);
            menu.setOnMenuItemClickListener((item) -> onDialpadMenuItem(item));
            menu.show();
        }
    }

    /**
     * The list bottom margin is the app bar's total scroll range plus its offset (0 when expanded,
     * down to minus the range) plus its top margin. Example: range 168, offset -56 and top margin
     * 0 give 112. The FAB adds its own right margin to match its side gap, and the other margins
     * are set after layout.
     */
    @Override
    public void onOffsetChanged(AppBarLayout abLayout, int offset) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) abLayout.getLayoutParams();
        int listBottomMargin = abLayout.getTotalScrollRange() + offset + lp.topMargin;
        contactClickTracker.setBottomThreshold(listBottomMargin);
        if (dialpadFab != null) {
            RelativeLayout.LayoutParams flp = (RelativeLayout.LayoutParams) dialpadFab.getLayoutParams();
            flp.bottomMargin = listBottomMargin + flp.rightMargin;
            dialpadFab.setLayoutParams(flp);
        }
        centerLayout.post(() -> layoutFabs(listBottomMargin));
    }

    /**
     * Selection is cleared on both pause and resume, so no row stays expanded across a return.
     */
    @Override
    public void onPause() {
        adapter.clearSelection();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.clearSelection();
    }

    /**
     * The search is saved only when the dialpad is hidden. isSearchShown is true only for an
     * ActivityHost, which the cast below relies on.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        readNumberText();
        outState.putString("number", number);
        outState.putBoolean("numericInput", numericInput);
        Activity activity = getActivity();
        boolean dialpadShown = isDialpadShown(activity);
        boolean searchShown = !dialpadShown && isSearchShown(activity);
        outState.putBoolean("dialpadShown", dialpadShown);
        outState.putInt("mode", mode);
        outState.putBoolean("forceASCII", forceAscii);
        outState.putBoolean("searchShown", searchShown);
        if (searchShown) {
            ActivityHost host = (ActivityHost) activity;
            String text = host.getSearchQuery();
            outState.putString("searchText", text);
        }
    }

    boolean isSearchShown(Activity activity) {
        if (activity instanceof ActivityHost) {
            ActivityHost frag = (ActivityHost) activity;
            return frag.isSearchMode();
        }
        return false;
    }

    /**
     * Must be set before the view is created, since onCreateView and the row holders read it.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCallback(ContactCallbacks callback) {
        this.callback = callback;
    }

    /**
     * Only the main-screen instance is published through getInstance and registered with the host.
     * onDestroyView undoes both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mode == 0) {
            sInstance = this;
            ActivityHost host = getActivityHost();
            if (host != null)
                host.getAppBar().addOnOffsetChangedListener(this);
        }
    }

    /**
     * Undoes the main-screen registration made in onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        if (mode == 0) {
            ActivityHost host = getActivityHost();
            if (host != null)
                host.getAppBar().removeOnOffsetChangedListener(this);
            sInstance = null;
        }
        super.onDestroyView();
    }

    static ContactsDialpadFragment getInstance() {
        return sInstance;
    }

    /**
     * The text is read from the outgoing view before the flip and written into the new one, so the
     * number carries over between dialpad and keyboard.
     */
    @Override
    public void onSwitchToKeyboard() {
        readNumberText();
        numericInput = !numericInput;
        updateNumberView();
        updateBackspaceVisibility();
        updateKeypadMode();
        refreshFilter();
        if (numericInput)
            hideKeyboard();
        else {
            numberEdit.setFocusableInTouchMode(true);
            numberEdit.requestFocus();
            showKeyboard();
        }
    }

    /**
     * In numeric mode with reveal set, hiding with a number typed only collapses the digit rows
     * (300 ms), and showing while they are collapsed only expands them (200 ms); both return
     * early. Other calls show or hide the whole dialpad and then settle the keyboard.
     */
    void setDialpadVisible(boolean show, boolean reveal, boolean anim) {
        if (numericInput && reveal) {
            boolean hidden = isKeypadHidden();
            readNumberText();
            // Collapse the digit rows while a number is being typed
            if (!show && !hidden && !number.isEmpty()) {
                // Heights are captured once, before the first collapse changes them.
                if (originalHeights == null) {
                    originalHeights = new int[4];
                    for (int i = 0; i < 4; i++)
                        originalHeights[i] = dialpad.rows[i].getHeight();
                }
                ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
                animator.addUpdateListener(this::animateKeypadShrink);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewGroup.LayoutParams lp = numLayout.getLayoutParams();
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        numLayout.setLayoutParams(lp);
                        for (int i = 0; i < dialpad.rows.length - 1; i++) {
                            dialpad.rows[i].setVisibility(View.GONE);
                            dialpad.rows[i].setAlpha(1f);
                            lp = dialpad.rows[i].getLayoutParams();
                            lp.height = originalHeights[i];
                            dialpad.rows[i].setLayoutParams(lp);
                        }
                    }
                });
                animator.setInterpolator(new FastOutSlowInInterpolator());
                animator.setDuration(300);
                animator.start();
                return;
            }
            if (show && hidden) {
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.addUpdateListener(this::animateKeypadShow);
                animator.setInterpolator(new FastOutSlowInInterpolator());
                animator.setDuration(200);
                animator.start();
                return;
            }
        }

        animating = true;
        if (show) {
            if (mode == 0) {
                ActivityHost host = getActivityHost();
                if (host != null)
                    host.setDialerMode(true);
            } else {
                dialpadShown = true;
            }
            // A collapsed keypad is restored at once when the whole dialpad is shown.
            if (isKeypadHidden()) {
                for (int i = 0; i < dialpad.rows.length - 1; i++) {
                    dialpad.rows[i].setVisibility(View.VISIBLE);
                    dialpad.rows[i].setAlpha(1f);
                    ViewGroup.LayoutParams lp = dialpad.rows[i].getLayoutParams();
                    lp.height = originalHeights[i];
                    dialpad.rows[i].setLayoutParams(lp);
                }
            }
            dialpadFab.setVisibility(View.GONE);
            setListVisible(false);
            centerLayout.setVisibility(View.GONE);
            // A dialpad not yet laid out has zero size, so it is kept invisible and the slide is
            // posted until after layout.
            if (anim && (dialpadLayout.getWidth() == 0 || dialpadLayout.getHeight() == 0)) {
                dialpadLayout.setVisibility(View.INVISIBLE);
                numLayout.setVisibility(View.INVISIBLE);
                numLayout.post(this::animateDialpadLater);
            } else {
                animateDialpad(anim);
            }
        } else {
            hideDialpad();
            if (dialpad.bottomRow != null) {
                dialpad.bottomRow.setVisibility(View.GONE);
            }
        }
        // When showing in text mode, focus and the keyboard go to numberEdit; every other case
        // hides the keyboard.
        if (!numericInput && show) {
            if (numberEdit != null) {
                numberEdit.requestFocus();
                showKeyboard();
                return;
            }
        }
        hideKeyboard();
    }

    /**
     * Applies the host's query, updates the empty view, and rebinds the list when its source
     * changed.
     */
    public void setSearchQuery(String text) {
        boolean filter = setSearchText(text);
        updateEmptyView();
        if (filter)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns false only when the text is empty and no search was active, so nothing needs
     * rebinding. Otherwise it switches the source list and clears the selection.
     */
    private boolean setSearchText(String text) {
        boolean filter;
        if (text.isEmpty()) {
            if (!searchActive)
                return false;
            searchActive = false;
            filter = true;
        } else {
            updateSearch(text);
            searchActive = true;
            filter = true;
        }
        adapter.selectedPosition = -1;
        return filter;
    }

}
