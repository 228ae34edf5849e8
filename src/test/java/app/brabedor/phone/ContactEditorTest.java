/*
 * Robolectric tests that drive the app's own contact screen and contact picker from start to
 * finish. Each test seeds the device's contacts provider, calls start(), and opens a screen
 * through the intent the app records. It then presses views or the save menu item and checks three
 * things: the provider rows, the stub engine's dialled target, and the next started activity.
 * View-tree helpers find field rows and edit boxes by their text, so a test needs only a few fixed
 * ids. After every UI action the main looper is idled, so that posted work runs before the
 * assertions.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sipnetic.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubs.engine.Engine;

/** The contact screen (the app's own editor): view and act on a field, add, edit, discard, picture; the picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest
{
    /**
     * Set by start(), so open() and any test that uses the main menu or dialpad must call start()
     * first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        TestApp.reset();
        // the user chose the app's own contact screen over the device's contacts app
        final Settings.AppSettingsUser user = Settings.add40();
        user.contactsIntEditor = true;
        // The flag is set on the object from add40 and passed to f479b before any test calls
        // start(), so the main activity and the screens it opens later see the app's editor as the
        // chosen one.
        Settings.f479b(user);
    }

    private void start() throws Exception
    {
        main = TestApp.startWithAccount();
        // Waits for the contact load that startup triggers. Contacts seeded before start() are
        // then present in TestApp.app().contacts when a test opens a contact or the picker.
        ContactsTest.waitForContacts();
    }

    private static String str(final int id)
    {
        return TestApp.app().getString(id);
    }

    /** Opens a stored contact the way the list's info button does. */
    private ActivityController<ContactActivity> open(final int contactId)
    {
        // Robolectric does not run the started activity; it only records the intent.
        // getNextStartedActivity takes that intent, and TestApp.launch builds the screen from it.
        // The controller is returned rather than the activity so that a test can recreate the
        // screen.
        ContactActivity.launchContactEditor(main, contactId, null, null, null);
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        return TestApp.launch(ContactActivity.class, next);
    }

    /** The field row (view mode) that shows this value. */
    private static ViewGroup fieldRow(final Activity a, final String value)
    {
        // A depth-first search for a TextView with id phoneData whose text equals the value
        // exactly. If none is found, the assertion fails with the value as its message.
        final View data = find(a.getWindow().getDecorView(), value, R.id.phoneData);
        assertNotNull(value, data);
        View v = data;
        // Climbs the parents from the data view until it reaches the ancestor with id
        // layContactField, which holds that field's action panel.
        while (v.getId() != R.id.layContactField)
            v = (View) v.getParent();
        return (ViewGroup) v;
    }

    private static View find(final View v, final String text, final int id)
    {
        // Pre-order and case-sensitive, so the first matching view in tree order wins.
        if (v instanceof TextView && v.getId() == id && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                final View found = find(((ViewGroup) v).getChildAt(i), text, id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The action button of a field row's panel (layCallBtn, layMessageBtn, layCallIntBtn, ...). */
    private static void act(final ViewGroup row, final int button)
    {
        // Each panel entry is a container; the click goes to its ivAction child. Idling the looper
        // lets the click's posted work, such as a dial or a started activity, run before the
        // caller checks its effects.
        row.findViewById(button).findViewById(R.id.ivAction).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The editable fields shown, in screen order. */
    private static ArrayList<EditText> edits(final Activity a)
    {
        final ArrayList<EditText> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(final View v, final ArrayList<EditText> out)
    {
        // Only shown views are collected, so the fields hidden in view mode are skipped.
        // Depth-first order gives the index the tests rely on: 0 is the name and 1 is the first
        // SIP address.
        if (v instanceof EditText && v.isShown())
            out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static EditText editWith(final Activity a, final String text)
    {
        // Returns the first shown field whose whole text matches, in screen order.
        for (EditText e : edits(a))
            if (text.equals(e.getText().toString()))
                return e;
        throw new AssertionError("no field with " + text);
    }

    private static void menuSave(final Activity a)
    {
        // The tests use this one item in both modes: in view mode it opens editing, and in edit
        // mode it confirms the save.
        Shadows.shadowOf(a).clickMenuItem(R.id.action_save_contact);
        ShadowLooper.idleMainLooper();
    }

    /** The values of the contact's data rows of this kind on the device. */
    private static ArrayList<String> rows(final int contactId, final String mime, final String column)
    {
        final ArrayList<String> out = new ArrayList<>();
        // The query filters on contact_id and mimetype together, so only this contact's rows of
        // one kind are read. Each row's column is read as a string.
        try (Cursor c = TestApp.app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
            "contact_id=? and mimetype=?", new String[] { String.valueOf(contactId), mime }, null))
        {
            // A contact with no rows of this kind gives an empty list; try-with-resources closes
            // the cursor.
            while (c.moveToNext())
                out.add(c.getString(c.getColumnIndex(column)));
        }
        return out;
    }

    @Test
    public void viewingAContactAndTappingCallOnItsSipAddressPlacesTheCall() throws Exception
    {
        // The contact is added before start(), so the initial contact load includes it.
        final int bob = ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        final ContactActivity contact = open(bob).get();
        // The toolbar title joins the first and last names with a space.
        assertEquals("Bob Brown", String.valueOf(
            ((com.google.android.material.appbar.CollapsingToolbarLayout) contact.findViewById(R.id.collapsingToolbar)).getTitle()));
        act(fieldRow(contact, "bob@sip.example.org"), R.id.layCallBtn);
        assertTrue(Engine.lastDialled, Engine.lastDialled.contains("bob@sip.example.org"));
        // Handing the call off also closes the contact screen.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void messageOnAFieldOpensTheConversation() throws Exception
    {
        final int bob = ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        final ContactActivity contact = open(bob).get();
        act(fieldRow(contact, "bob@sip.example.org"), R.id.layMessageBtn);
        final Intent next = Shadows.shadowOf(contact).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void phoneAndMailFieldsHandTheValueToTheDialerMessagingAndMailApps() throws Exception
    {
        final int pat = ContactsTest.addContact("Pat", "Phone", "pat@sip.example.org", "+15550100");
        final java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
        // Adds a home email row straight into the Data table under the id that addContact
        // returned. The contact then has a SIP address, a phone number and an email.
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.RAW_CONTACT_ID, (long) pat)
            .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
            .withValue(Email.ADDRESS, "pat@example.org").withValue(Email.TYPE, Email.TYPE_HOME).build());
        TestApp.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        start();
        // with only SIP contacts shown, a phone number is one for the device's dialer and SMS app
        TestApp.app().contacts.setShowAllContacts(false, false);

        // Each check opens a fresh screen because every action finishes the one before it.
        ContactActivity contact = open(pat).get();
        act(fieldRow(contact, "+15550100"), R.id.layCallIntBtn);
        Intent sent = Shadows.shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, sent.getAction());
        assertEquals("tel:+15550100", sent.getDataString());

        contact = open(pat).get();
        act(fieldRow(contact, "+15550100"), R.id.layMessageIntBtn);
        sent = Shadows.shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("sms:+15550100", sent.getDataString());

        contact = open(pat).get();
        final ViewGroup mail = fieldRow(contact, "pat@example.org");
        // The mail row is not checked through a panel button id. Instead, every ImageView child of
        // the row that has a click listener is clicked.
        for (int i = 0; i < mail.getChildCount(); i++)
            if (mail.getChildAt(i) instanceof ImageView && mail.getChildAt(i).hasOnClickListeners())
                mail.getChildAt(i).performClick();
        sent = Shadows.shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
        assertEquals("pat@example.org", sent.getData().getSchemeSpecificPart());
    }

    @Test
    public void addingAContactFromTheMainMenuStoresItOnTheDevice() throws Exception
    {
        start();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add_contact);
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // The main menu starts the editor with no contact, so its shown fields are empty. Index 0
        // is the name and index 1 is the SIP address.
        final ContactActivity editor = TestApp.launch(ContactActivity.class, next).get();
        final ArrayList<EditText> fields = edits(editor);
        fields.get(0).setText("Carl Cole");
        fields.get(1).setText("carl@sip.example.org");
        menuSave(editor);
        assertTrue(editor.isFinishing());
        // Waits again because the save changed the provider; with no contact seeded, the new one
        // is the only entry at index 0.
        ContactsTest.waitForContacts();
        final PhoneApplication.ContactData carl = (PhoneApplication.ContactData) TestApp.app().contacts.contacts.get(0);
        assertEquals("Carl Cole", carl.displayName);
        assertEquals(java.util.Collections.singletonList("carl@sip.example.org"),
            rows(carl.id, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS));
        // The confirmation appears on the main screen after the editor has closed.
        assertTrue(ContactsTest.shows(main, str(R.string.msgContactSaved)));
    }

    @Test
    public void addContactUnderTheDialpadOpensTheEditorWithTheTypedNumber() throws Exception
    {
        start();
        main.findViewById(R.id.butDialpad).performClick();
        ShadowLooper.idleMainLooper();
        final View root = main.findViewById(android.R.id.content);
        for (char c : "5550100".toCharArray())
        {
            // findViewWithTag compares with equals, and c boxes to a Character. The dialpad keys
            // must therefore carry Character tags for '5', '5', '5', '0', '1', '0', '0'.
            root.findViewWithTag(c).performClick();
            ShadowLooper.idleMainLooper();
        }
        main.findViewById(R.id.addContactBtn).performClick();
        ShadowLooper.idleMainLooper();
        final Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        final ContactActivity editor = TestApp.launch(ContactActivity.class, next).get();
        // The number typed on the dialpad is prefilled in one of the new contact's fields.
        assertNotNull(editWith(editor, "5550100"));
    }


    @Test
    public void aNewContactNeedsANameAndDiscardingLeavesNothing() throws Exception
    {
        start();
        // Contact id 0 opens the editor for a new contact, the same as the add-contact paths
        // above.
        ContactActivity.launchContactEditor(main, 0, null, null, null);
        final ContactActivity editor = TestApp.launch(ContactActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).get();
        edits(editor).get(1).setText("carl@sip.example.org");
        menuSave(editor);
        // A SIP address without a name is refused: the screen stays open and shows a message
        // dialog.
        assertFalse(editor.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.msgContactEmptyName),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // a name without a number: refused, asking for the number the list mode needs
        edits(editor).get(0).setText("Carl Cole");
        edits(editor).get(1).setText("");
        menuSave(editor);
        assertFalse(editor.isFinishing());
        // Which message is expected depends on the list mode. Showing all contacts asks for a
        // phone number; showing only SIP contacts asks for an internet call number.
        assertEquals(str(TestApp.app().contacts.isShowingAllContacts() ? R.string.msgContactNoPhoneNumbers
                : R.string.msgContactNoInternetCallNumbers),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Back with unsaved edits asks first. The negative button discards the edits and closes
        // the screen, and after another load the list is still empty.
        editor.onBackPressed();
        ShadowLooper.idleMainLooper();
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        ContactsTest.waitForContacts();
        assertTrue(TestApp.app().contacts.contacts.isEmpty());
    }

    @Test
    public void editingAContactSavesTheChangedFieldAndDiscardKeepsTheOld() throws Exception
    {
        final int bob = ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        final ContactActivity contact = open(bob).get();
        menuSave(contact); // the edit button
        editWith(contact, "bob@sip.example.org").setText("robert@sip.example.org");
        menuSave(contact); // OK
        // After OK the screen stays open, back in view mode. fieldRow finds the new value because
        // it searches only view-mode rows.
        assertFalse(contact.isFinishing());
        assertEquals(java.util.Collections.singletonList("robert@sip.example.org"),
            rows(bob, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS));
        assertNotNull(fieldRow(contact, "robert@sip.example.org"));

        menuSave(contact);
        editWith(contact, "robert@sip.example.org").setText("rob@sip.example.org");
        // Discarding through back and the negative button leaves the earlier saved address,
        // "robert", as the only SIP row.
        contact.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("robert@sip.example.org"),
            rows(bob, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS));
    }

    @Test
    public void aSaveTheProviderRefusesKeepsTheEditorAndItsEdits() throws Exception
    {
        final int bob = ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        final ContactActivity contact = open(bob).get();
        menuSave(contact); // the edit button
        editWith(contact, "bob@sip.example.org").setText("robert@sip.example.org");
        // the user took the app's right to change contacts away
        Shadows.shadowOf(TestApp.app()).denyPermissions(android.Manifest.permission.WRITE_CONTACTS);
        menuSave(contact); // OK
        // The refused write keeps the screen in edit mode, and the provider still holds the old
        // address.
        assertFalse(contact.isFinishing());
        assertEquals(java.util.Collections.singletonList("bob@sip.example.org"),
            rows(bob, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS));
        // still editing, the typed address still in its field
        assertNotNull(editWith(contact, "robert@sip.example.org"));
    }

    @Test
    public void anUnsavedEditSurvivesRecreation() throws Exception
    {
        final int bob = ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        final ActivityController<ContactActivity> c = open(bob);
        menuSave(c.get());
        editWith(c.get(), "bob@sip.example.org").setText("robert@sip.example.org");
        // recreate destroys the activity and builds a new one from its saved state, so c.get() now
        // returns the new instance. The typed address must survive that, because the final save
        // writes it.
        c.recreate();
        ShadowLooper.idleMainLooper();
        final ContactActivity again = c.get();
        assertNotNull(editWith(again, "robert@sip.example.org"));
        menuSave(again);
        assertEquals(java.util.Collections.singletonList("robert@sip.example.org"),
            rows(bob, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS));
    }

    @Test
    public void aPickedAndCroppedPictureIsSavedWithTheContact() throws Exception
    {
        final int bob = ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        final ContactActivity contact = open(bob).get();
        menuSave(contact);
        // Tapping the picture while editing starts a gallery pick for a result.
        contact.findViewById(R.id.image).performClick();
        ShadowLooper.idleMainLooper();
        final Intent pick = Shadows.shadowOf(contact).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // the gallery returns a 300x200 picture
        final File png = new File(contact.getCacheDir(), "gallery.png");
        final Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Fills the picture with one opaque colour. For PNG the quality of 100 has no effect,
        // since the format is lossless.
        source.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png))
        {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick is answered with a file URI, and the contact screen then starts the cropper for
        // a result.
        Shadows.shadowOf(contact).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ShadowLooper.idleMainLooper();

        // the cropper cuts the square and returns it
        final Intent cropIntent = Shadows.shadowOf(contact).getNextStartedActivityForResult().intent;
        final Activity crop = TestApp.start(cropIntent);
        // The OK button is matched by its text, ignoring case, so a label shown in capitals still
        // matches.
        final Button ok = (Button) findButton(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        ok.performClick();
        ShadowLooper.idleMainLooper();
        // Passes the cropper's result code and intent back to the contact screen, as the system
        // would when the cropper finishes.
        Shadows.shadowOf(contact).receiveResult(cropIntent, Shadows.shadowOf(crop).getResultCode(),
            Shadows.shadowOf(crop).getResultIntent());
        ShadowLooper.idleMainLooper();

        menuSave(contact);
        final ArrayList<String> photos = rows(bob, Photo.CONTENT_ITEM_TYPE, "_id");
        // Saving with a picture leaves exactly one photo data row for the contact.
        assertEquals(1, photos.size());
        try (Cursor c = contact.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
            "contact_id=? and mimetype=?", new String[] { String.valueOf(bob), Photo.CONTENT_ITEM_TYPE }, null))
        {
            assertTrue(c.moveToFirst());
            final byte[] thumb = c.getBlob(c.getColumnIndex(Photo.PHOTO));
            assertNotNull(thumb);
            final Bitmap b = android.graphics.BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            // The stored thumbnail must be square; the 300x200 source only passes if the crop cut
            // a square from it.
            assertEquals(b.getWidth(), b.getHeight());
        }
        // With preferHighres true, the stream gives the full-size photo rather than the thumbnail,
        // and that photo must be square too.
        try (java.io.InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(contact.getContentResolver(),
            android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob), true))
        {
            assertNotNull(in);
            final Bitmap big = android.graphics.BitmapFactory.decodeStream(in);
            assertEquals(big.getWidth(), big.getHeight());
        }
    }

    private static View findButton(final View v, final String text)
    {
        // Pre-order search that returns the first Button whose label matches, ignoring case.
        if (v instanceof Button && text.equalsIgnoreCase(((Button) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                final View found = findButton(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The picker's list laid out at 480 x 2000, as a device shows it. */
    private static void layout(final View list)
    {
        // Without a measure and layout pass, the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. EXACTLY fixes the size at 480 by 2000
        // whatever the content.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    @Test
    public void theNewMessagePickerOpensAConversationWithTheTappedContact() throws Exception
    {
        ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        // Action 1 opens the picker for a new message. Contacts are waited for after launch, so
        // the list has Bob's row before it is laid out.
        final Activity picker = TestApp.launch(SelectContactActivity.class, new Intent().putExtra("action", 1)).get();
        ContactsTest.waitForContacts();
        final androidx.recyclerview.widget.RecyclerView list = picker.findViewById(R.id.list);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.front).performClick();
        ShadowLooper.idleMainLooper();
        // Laid out again so that the change the tap made to the row takes effect before
        // btnAction's visibility is checked.
        layout(list);
        final View action = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAction);
        assertTrue(action.isShown());
        action.performClick();
        ShadowLooper.idleMainLooper();
        final Intent next = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        // Opening the conversation also closes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theTransferPickerCallsTheTappedContactAsTheConsultationCall() throws Exception
    {
        ContactsTest.addContact("Bob", "Brown", "bob@sip.example.org");
        start();
        // An incoming call from carol on the first account; its line tells the picker which call
        // is being transferred.
        final int carol = Engine.ringIn("carol", "example.org", "", Engine.accountIds()[0], false);
        ShadowLooper.idleMainLooper();
        final int line = Engine.findCall(carol).line;
        // Action 0 with a line opens the picker in transfer mode, where the row's action button
        // places a call.
        final Activity picker = TestApp.launch(SelectContactActivity.class,
            new Intent().putExtra("action", 0).putExtra("line", line)).get();
        final androidx.recyclerview.widget.RecyclerView list = picker.findViewById(R.id.list);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.front).performClick();
        ShadowLooper.idleMainLooper();
        layout(list);
        final Button call = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAction);
        assertEquals(str(R.string.actionMakeCall), call.getText().toString());
        call.performClick();
        ShadowLooper.idleMainLooper();
        // The picker dials the contact's SIP address with the sip: scheme added.
        assertEquals("sip:bob@sip.example.org", Engine.lastDialled);
        assertTrue(picker.isFinishing());
        int consultation = 0;
        // The consultation call is taken to be the call with the largest id, which must be the one
        // the picker just placed.
        for (PhoneApplication.SIPCall c : TestApp.app().getCalls())
            consultation = Math.max(consultation, c.id);
        // The new call's transferOf must equal carol's call id; that links the consultation call
        // to the call being transferred.
        assertEquals(carol, Engine.findCall(consultation).transferOf);
    }
}
