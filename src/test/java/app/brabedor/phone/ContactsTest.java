/*
 * Tests the contacts tab of MainActivity against Robolectric's contacts provider. addContact
 * writes a raw contact and its data rows in one batch, and waitForContacts pumps the main looper
 * until the app's Contacts object reports its load complete. Rows are read from the fragment's
 * RecyclerView after a forced measure and layout, since view holders exist only for laid-out
 * positions. The tests tap, long-press, swipe, search or dial, then check the list, the stub's
 * Engine.lastDialled, started intents, dialogs, snackbar text and the provider's rows. Permission
 * cases deny permissions through the application shadow and deliver the answers by reflection.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import stubs.engine.Engine;

/** The contacts tab: the list from the device's contacts, search, filters, row actions, delete. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
    @Before
    public void setUp()
    {
        // Clears app state before each test, so contacts and settings from another test cannot
        // leak in.
        TestApp.reset();
    }

    /** A contact stored the way the device's contacts app stores one; returns its id. */
    static int addContact(final String given, final String family, final String sip, final String... phones) throws Exception
    {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact is inserted first with no account type or name; every data row below
        // refers back to it.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference(..., 0) fills RAW_CONTACT_ID from the result of the first
        // operation in the batch.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.GIVEN_NAME, given)
            .withValue(StructuredName.FAMILY_NAME, family).build());
        // The SIP address row is left out when sip is null, which makes a phone-only contact.
        if (sip != null)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
                .withValue(SipAddress.SIP_ADDRESS, sip).build());
        // Each extra phone number becomes its own data row, typed as mobile.
        for (String phone : phones)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        final ContentProviderResult[] r = TestApp.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // r[0] is the raw contact insert; its id is parsed from the returned URI and narrowed to
        // int.
        return (int) ContentUris.parseId(r[0].uri);
    }

    /** Lets the contacts load that the provider's change started run to its end on the main thread. */
    static void waitForContacts() throws InterruptedException
    {
        final Contacts contacts = TestApp.app().contacts;
        final long end = System.currentTimeMillis() + 10000;
        // The loop runs at least once and waits up to 10 s while a load is running or has not
        // completed. A timeout does not fail here; later asserts report it.
        do
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        while ((contacts.isLoading() || !contacts.isLoadComplete()) && System.currentTimeMillis() < end);
        // One more short sleep and idle, so results posted just as the load ended reach the list.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    private MainActivity main() throws Exception
    {
        final MainActivity main = TestApp.startWithAccount();
        waitForContacts();
        return main;
    }

    private static RecyclerView list()
    {
        final RecyclerView list = ContactsDialpadFragment.getInstance().getView().findViewById(R.id.list);
        // Measuring at exactly 480 by 2000 and laying out binds holders for every row that fits.
        // findViewHolderForAdapterPosition returns null for positions that were not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(final int position)
    {
        // list() is called each time, so a row is read from a fresh layout after the adapter
        // changes.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(final int position)
    {
        return ((TextView) row(position).findViewById(R.id.contactName)).getText().toString();
    }

    /** Text shown anywhere in the activity's window (a snackbar included). */
    static boolean shows(final android.app.Activity activity, final String text)
    {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(final View v, final String text)
    {
        // Only an exact, whole-text match counts. The tree is searched depth-first, and it stops
        // at the first hit.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (find(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void contactsTabListsTheProvidersContactsSortedWithSectionLetters() throws Exception
    {
        addContact("Zoe", "Young", "zoe@sip.example.org");
        addContact("Bob", "Brown", "bob@sip.example.org");
        main();
        final RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bob Brown", name(0));
        assertEquals("Zoe Young", name(1));
        // The adapter also feeds the fast-scroll popup; its text for a row is the section letter
        // of that contact's sort position.
        final me.zhanghai.android.fastscroll.PopupTextProvider popup =
            (me.zhanghai.android.fastscroll.PopupTextProvider) list.getAdapter();
        assertEquals("B", popup.getPopupText(row(0), 0).toString());
        assertEquals("Z", popup.getPopupText(row(1), 1).toString());

        // a contact added on the device is listed once its load finishes
        addContact("Carl", "Cole", "carl@sip.example.org");
        waitForContacts();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Carl Cole", name(1));
    }


    private static void click(final View v)
    {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String str(final int id)
    {
        return TestApp.app().getString(id);
    }

    @Test
    public void tappingARowExpandsItsActionsAndTappingAgainClosesThem() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        main();
        final View row = row(0);
        // Actions start GONE; a tap on the row's front view expands them.
        assertEquals(View.GONE, row.findViewById(R.id.layActions).getVisibility());
        click(row.findViewById(R.id.front));
        // The row is read again because the expand may rebind it to a different view.
        final View open = row(0);
        assertTrue(open.findViewById(R.id.layActions).isShown());
        assertTrue(open.findViewById(R.id.ivCall).isShown());
        assertTrue(open.findViewById(R.id.ivMessage).isShown());
        // The details can be split across two text views, so both are joined before searching for
        // the address.
        final String details = ((TextView) open.findViewById(R.id.contactDetails)).getText() + ""
            + ((TextView) open.findViewById(R.id.contactDetails2)).getText();
        assertTrue(details, details.contains("bob@sip.example.org"));

        // the expanded row's call icon places the call to the contact
        click(open.findViewById(R.id.ivCall));
        // Engine here is the test stub that records the last dialled target.
        assertNotNull(Engine.lastDialled);
        assertTrue(Engine.lastDialled, Engine.lastDialled.contains("bob@sip.example.org"));

        click(row(0).findViewById(R.id.front));
        assertEquals(View.GONE, row(0).findViewById(R.id.layActions).getVisibility());
    }

    private static PopupMenu longPress(final int position)
    {
        // A long press on the front view opens a PopupMenu; ShadowPopupMenu returns the one most
        // recently shown.
        row(position).findViewById(R.id.front).performLongClick();
        ShadowLooper.idleMainLooper();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(final PopupMenu menu, final int id)
    {
        // performIdentifierAction runs the item by its id, the same id that findItem uses below.
        menu.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressMenuOffersTheContactsActionsAndCalls() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        final MainActivity main = main();
        final PopupMenu menu = longPress(0);
        // The menu items have ids 1, 2, 5 and 6, and the tests choose them by these ids.
        assertEquals(str(R.string.actionMakeCall), menu.getMenu().findItem(1).getTitle().toString());
        assertEquals(str(R.string.actionSendMessage), menu.getMenu().findItem(2).getTitle().toString());
        assertEquals(str(R.string.actionShowContact), menu.getMenu().findItem(5).getTitle().toString());
        assertEquals(str(R.string.actionRemoveContact), menu.getMenu().findItem(6).getTitle().toString());
        choose(menu, 1);
        assertTrue(Engine.lastDialled, Engine.lastDialled.contains("bob@sip.example.org"));

        choose(longPress(0), 2);
        // The send-message item starts MessagesActivity.
        final android.content.Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aCallToAContactShowsTheContactsName() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        final MainActivity main = main();
        choose(longPress(0), 1);
        // TestApp.follow gives the activity the call started, whose header must show the contact's
        // display name.
        final android.app.Activity calls = TestApp.follow(main);
        assertEquals("Bob Brown", ((TextView) calls.findViewById(R.id.contactName)).getText().toString());
    }

    @Test
    public void withoutTapToExpandATapOpensTheContactInTheDevicesContactsApp() throws Exception
    {
        // Settings.add40 gives the user settings object; after listFastActions is turned off,
        // Settings.f479b is handed the changed object.
        final Settings.AppSettingsUser user = Settings.add40();
        user.listFastActions = false;
        Settings.f479b(user);
        final int bob = addContact("Bob", "Brown", "bob@sip.example.org");
        final MainActivity main = main();
        click(row(0).findViewById(R.id.front));
        assertEquals(View.GONE, row(0).findViewById(R.id.layActions).getVisibility());
        final android.content.Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, next.getAction());
        // The tap opens the device contact by the id addContact returned, instead of expanding
        // actions.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob), next.getData());
    }

    @Test
    public void deletingAContactRemovesItFromTheDeviceAndTheList() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        final int zoe = addContact("Zoe", "Young", "zoe@sip.example.org");
        final MainActivity main = main();
        // Position 1 holds the second contact by sort order, and item 6 is the remove action,
        // which asks for confirmation first.
        choose(longPress(1), 6);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForContacts();
        // Querying Data by contact_id finds no rows once the delete went through.
        try (Cursor c = main.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
            "contact_id=?", new String[] { String.valueOf(zoe) }, null))
        {
            assertEquals(0, c.getCount());
        }
        assertTrue(shows(main, str(R.string.msgContactRemoved)));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Bob Brown", name(0));

        // the device refuses the change: reported (once the first message is gone), and the contact stays
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // With WRITE_CONTACTS denied, the next delete fails; the contact stays listed and an error
        // message is shown.
        Shadows.shadowOf(TestApp.app()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        choose(longPress(0), 6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForContacts();
        // Idling 1 s of looper time lets the error message appear before it is searched for.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shows(main, str(R.string.msgContactRemoveError)));
        assertEquals("Bob Brown", name(0));
    }

    @Test
    public void withoutContactsAccessTheListOffersTheGrantButton() throws Exception
    {
        // READ_CONTACTS is denied before start, so the first load cannot read the provider.
        Shadows.shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        addContact("Bob", "Brown", "bob@sip.example.org");
        final MainActivity main = main();
        // the start's own permission question is answered first, as the user does
        final org.robolectric.shadows.ShadowActivity.PermissionsRequest start =
            Shadows.shadowOf(main).getLastRequestedPermission();
        // If the start asked for permissions, the request is answered with all-zero results, which
        // equal PackageManager.PERMISSION_GRANTED. The shadow still denies the permission, so the
        // empty view with the grant button remains.
        if (start != null)
            answer(main, start, new int[start.requestedPermissions.length]);
        final View empty = main.findViewById(R.id.emptyListLayout);
        assertTrue(empty.isShown());
        assertEquals(str(R.string.msgContactAccessDenied),
            ((TextView) empty.findViewById(R.id.emptyListLabel)).getText().toString());
        click(empty.findViewById(R.id.btnGrantPerm));
        final org.robolectric.shadows.ShadowActivity.PermissionsRequest asked =
            Shadows.shadowOf(main).getLastRequestedPermission();
        // The grant button's request must carry this request code and include READ_CONTACTS.
        assertEquals(2049, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));

        // granted: the contacts are read and listed
        Shadows.shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        answer(main, asked, new int[] { 0, 0, 0 });
        waitForContacts();
        assertEquals("Bob Brown", name(0));
        assertFalse(empty.isShown());
    }

    /** The user answers a permission question: the result reaches the activity through the system's path. */
    static void answer(final android.app.Activity activity, final org.robolectric.shadows.ShadowActivity.PermissionsRequest asked,
                       final int[] results) throws Exception
    {
        // The extras use the platform's key names for the permission names and results.
        // dispatchRequestPermissionsResult reads them when it passes the answer to the activity's
        // result callback.
        final android.content.Intent data = new android.content.Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The Activity method is not public, so it is reached through reflection with
        // setAccessible.
        final java.lang.reflect.Method m = android.app.Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult",
            int.class, android.content.Intent.class);
        m.setAccessible(true);
        m.invoke(activity, asked.requestCode, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchBarFiltersTheListByName() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        addContact("Zoe", "Young", "zoe@sip.example.org");
        final MainActivity main = main();
        // The search menu item shows the searchText field that the list filters on.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.searchText)).setText("you");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Zoe Young", name(0));

        ((EditText) main.findViewById(R.id.searchText)).setText("nobody");
        ShadowLooper.idleMainLooper();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(str(R.string.emptyViewContactSearch),
            ((TextView) main.findViewById(R.id.emptyListLabel)).getText().toString());
    }

    @Test
    public void dialpadLettersMatchContactsAndAnUnknownNumberOffersAddContact() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        addContact("Zoe", "Young", "zoe@sip.example.org");
        final MainActivity main = main();
        click(main.findViewById(R.id.butDialpad));
        final View root = main.findViewById(android.R.id.content);
        for (char c : "963".toCharArray()) // Z-O-E on the keys
            click(root.findViewWithTag(c));
        final android.widget.ListView hints = main.findViewById(R.id.filterContactList);
        assertTrue(hints.isShown());
        // Only one contact matches the three typed keys, so the hint list has a single entry.
        assertEquals(1, hints.getAdapter().getCount());
        assertEquals("Zoe Young", ((PhoneApplication.FilterContactsResult) hints.getAdapter().getItem(0)).contact.displayName);
        // The add-contact button stays hidden while a hint matches.
        assertFalse(main.findViewById(R.id.addContactBtn).isShown());

        // Four more keys give a number that no contact matches, so the hints hide and add-contact
        // shows.
        for (char c : "1111".toCharArray())
            click(root.findViewWithTag(c));
        assertFalse(hints.isShown());
        assertTrue(main.findViewById(R.id.addContactBtn).isShown());
    }

    @Test
    public void aDialpadHintWithSeveralNumbersAsksWhichOneToDial() throws Exception
    {
        // The contact has both a SIP address and a phone number, so choosing the hint must ask
        // which one to use.
        addContact("Bob", "Brown", "bob@sip.example.org", "+15550100");
        final MainActivity main = main();
        click(main.findViewById(R.id.butDialpad));
        final View root = main.findViewById(android.R.id.content);
        for (char c : "262".toCharArray()) // B-O-B on the keys
            click(root.findViewWithTag(c));
        final android.widget.ListView hints = main.findViewById(R.id.filterContactList);
        hints.performItemClick(hints.getAdapter().getView(0, null, hints), 0, 0);
        ShadowLooper.idleMainLooper();
        final AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findRowFor(chooser.getWindow().getDecorView(), "bob@sip.example.org"));
        // Tapping the phone row's textLay closes the chooser and puts that number into the dial
        // field.
        click(findRowFor(chooser.getWindow().getDecorView(), "+15550100").findViewById(R.id.textLay));
        assertFalse(chooser.isShowing());
        assertEquals("+15550100", ((TextView) main.findViewById(R.id.textNumber)).getText().toString());
    }

    /** Picks the main menu's "only SIP contacts" switch as a tap on it does. */
    private static void toggleOnlySip(final MainActivity main) throws Exception
    {
        final android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu runs first, so the menu item's state matches the current setting
        // when it is selected.
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_switch_only_sip_contacts));
        // The switch starts a reload of the contacts; waiting lets the list reflect it.
        waitForContacts();
    }

    @Test
    public void mainMenuSwitchesBetweenAllContactsAndOnlySipContacts() throws Exception
    {
        addContact("Bob", "Brown", "bob@sip.example.org");
        addContact("Pat", "Phone", null, "+15550100");
        final MainActivity main = main();
        // The starting filter is read rather than assumed. The phone-only contact has no SIP
        // address, so it is listed only when all contacts are shown.
        final boolean showAll = TestApp.app().contacts.isShowingAllContacts();
        assertEquals(showAll ? 2 : 1, list().getAdapter().getItemCount());
        toggleOnlySip(main);
        assertEquals(!showAll, TestApp.app().contacts.isShowingAllContacts());
        assertEquals(showAll ? 1 : 2, list().getAdapter().getItemCount());
        assertEquals("Bob Brown", name(0));
        toggleOnlySip(main);
        assertEquals(showAll ? 2 : 1, list().getAdapter().getItemCount());
    }

    @Test
    public void choosingADefaultNumberSavesItOnTheDevice() throws Exception
    {
        final int bob = addContact("Bob", "Brown", "bob@sip.example.org", "+15550100");
        final MainActivity main = main();
        // The phone number must be listed, so the filter is switched to all contacts if it is on
        // SIP only.
        if (!TestApp.app().contacts.isShowingAllContacts())
            toggleOnlySip(main);
        click(row(0).findViewById(R.id.front));
        final View row = row(0);
        // Whichever of the two detail views is visible holds the number the dialog opens from.
        final TextView details = row.findViewById(R.id.contactDetails).isShown()
            ? row.findViewById(R.id.contactDetails) : row.findViewById(R.id.contactDetails2);
        click(details);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final View phoneRow = findRowFor(dialog.getWindow().getDecorView(), "+15550100");
        click(phoneRow.findViewById(R.id.textLay));
        // "Select" uses the number this time only
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        final String once = ((TextView) row(0).findViewById(R.id.contactDetails)).getText() + ""
            + ((TextView) row(0).findViewById(R.id.contactDetails2)).getText();
        assertTrue(once, once.contains("+15550100"));
        // is_super_primary still 0 shows that Select did not change the default stored on the
        // device.
        try (Cursor c = main.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
            "contact_id=? and mimetype=?", new String[] { String.valueOf(bob), Phone.CONTENT_ITEM_TYPE }, null))
        {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndex("is_super_primary")));
        }

        // "Set as default" saves it
        click(details);
        final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        click(findRowFor(again.getWindow().getDecorView(), "+15550100").findViewById(R.id.textLay));
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = main.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
            "contact_id=? and mimetype=?", new String[] { String.valueOf(bob), Phone.CONTENT_ITEM_TYPE }, null))
        {
            assertTrue(c.moveToFirst());
            // After Set as default, the phone row's is_super_primary is 1.
            assertEquals(1, c.getInt(c.getColumnIndex("is_super_primary")));
        }
        assertTrue(shows(main, str(R.string.msgContactPrimaryPhoneChanged)));
        final String shown = ((TextView) row(0).findViewById(R.id.contactDetails)).getText() + ""
            + ((TextView) row(0).findViewById(R.id.contactDetails2)).getText();
        assertTrue(shown, shown.contains("+15550100"));
    }

    @Test
    public void swipingARowRightCallsAndLeftWritesOnlyWithListSwipeOn() throws Exception
    {
        // With listSwipe and walkieTalkie off, a right swipe must dial nothing.
        final Settings.AppSettingsUser user = Settings.add40();
        user.listSwipe = false;
        user.walkieTalkie = false;
        Settings.f479b(user);
        addContact("Bob", "Brown", "bob@sip.example.org");
        final MainActivity main = main();
        TestApp.swipe(list(), row(0), true);
        assertEquals(null, Engine.lastDialled);

        user.listSwipe = true;
        Settings.f479b(user);
        TestApp.swipe(list(), row(0), true);
        assertNotNull(Engine.lastDialled);
        assertTrue(Engine.lastDialled, Engine.lastDialled.contains("bob@sip.example.org"));

        // The loop empties the queue of started activities, so the next read sees only what the
        // left swipe starts.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null)
            ShadowLooper.idleMainLooper();
        TestApp.swipe(list(), row(0), false);
        final android.content.Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The row of the number dialog that shows this number. */
    private static View findRowFor(final View v, final String number)
    {
        if (v instanceof ViewGroup)
        {
            // A row is a ViewGroup with an Integer tag whose R.id.phone text equals the number.
            // findViewById also finds descendants, so the tag check rejects the outer views until
            // the row itself is reached.
            final View phone = v.findViewById(R.id.phone);
            if (v.getTag() instanceof Integer && phone instanceof TextView
                && number.equals(((TextView) phone).getText().toString()))
                return v;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                final View found = findRowFor(((ViewGroup) v).getChildAt(i), number);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}

