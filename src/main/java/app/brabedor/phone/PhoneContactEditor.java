/*
 * Reads and writes one contact in the Android contacts provider, turning each Data row into a
 * ContactField whose type is an index into a fixed table of field templates. load queries all Data
 * rows of a contact and assigns them to templates by MIME type. save compares the edited fields
 * supplied by the listener with the loaded ones and builds a single batch of inserts, updates and
 * deletes, which it applies in one applyBatch call. Rows that are inserted are tracked as pending
 * entries so their new ids can be copied back from the batch results. Photos are stored in two
 * parts: a PNG thumbnail in the Photo data row inside the batch, and a full JPEG written
 * afterwards to the raw contact's display photo.
 */
package app.brabedor.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.util.Pair;

import app.brabedor.phone.Contact.ContactField;
import app.brabedor.phone.Contact.FieldTemplate;
import app.brabedor.phone.Contact.TypeEntry;

import com.sipnetic.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class PhoneContactEditor extends ContactEditorBase {
    /**
     * These MIME types decide which template a Data row belongs to: load compares each row's
     * MIMETYPE with them, and save writes them into inserted rows.
     */
    private static final String AVATAR_MIME = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
    private static final String NAME_MIME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String SIP_MIME = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;
    private static final String PHONE_MIME = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL_MIME = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String IM_MIME = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
    private static final String ADDR_MIME = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
    private static final String URL_MIME = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
    private static final String ORG_MIME = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
    private static final String NOTE_MIME = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
    /**
     * Private MIME type for a row whose presence stores the presence-subscription choice; load
     * reads a synthetic default value when no such row exists.
     */
    private static final String SUBSCRIBE_MIME = "vnd.brabedor.contact/subscribe";
    /**
     * Indexes into fieldSpecs that must match the order of the table built in the constructor; for
     * example FN_SIP is 5 because the SIP template is the sixth entry. The middle name is
     * FN_NAME_FIRST + 1, which is why no constant is declared for it.
     */
    static final int FN_AVATAR = 0;
    static final int FN_NAME = 1;
    private static final int FN_NAME_FIRST = 2;
    private static final int FN_NAME_LAST = 4;
    static final int FN_SIP = 5;
    static final int FN_PHONE = 6;
    static final int FN_IM = 8;
    static final int FN_SUBSCRIBE = 13;
    // type and label are kept in the protocol columns
    private static final int F_PROTOCOL = 2;
    // part of the structured name
    private static final int F_NAME = 0x20;
    // stored as presence of a record
    private static final int F_SUBSCRIBE = 0x80;
    private static final String TAG = "ContactEditorInt";
    /**
     * Template table indexed by ContactField.type; load, save, columnFor and getData all look
     * templates up by that index.
     */
    private final FieldTemplate[] fieldSpecs;
    private final ContentResolver resolver;
    private final PhoneApplication app;
    /**
     * Device accounts cached by findAccountName after the first successful lookup and reused for
     * the life of this editor.
     */
    private Account[] accounts;
    /**
     * Thumbnail edge in pixels; it stays 0 until the first save with a photo asks the provider for
     * it.
     */
    private int avatarSize;
    /**
     * Set once the account lookup throws, so later calls return null at once instead of retrying.
     */
    private boolean accountLookupFailed;

    /**
     * Builds the template table once; the resolver and listener are kept for all later loads and
     * saves.
     */
    PhoneContactEditor(PhoneApplication app, Listener listener) {
        this.app = app;
        this.listener = listener;
        resolver = app.getContentResolver();
        
        // Order matters here: the given, middle and family templates must follow the display name
        // directly and be followed by a template without F_NAME, because loadNameFields and
        // buildNameOps scan forward from FN_NAME_FIRST until the flag stops. The IM template
        // carries F_PROTOCOL so its type and label come from the IM protocol columns. makeChoice
        // reads the last constructor argument back as actionBits.
        fieldSpecs = new FieldTemplate[] {
            new FieldTemplate(0, R.string.contactDataAvatar,
                             0, 0, AVATAR_MIME, null, 0),
            new FieldTemplate(8, R.string.contactDataDisplayName,
                             R.drawable.contact, InputType.TYPE_CLASS_TEXT |
                             InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                             InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                             NAME_MIME, null, 0),
            new FieldTemplate(8 | F_NAME, R.string.contactDataNameGiven,
                             R.drawable.contact, InputType.TYPE_CLASS_TEXT |
                             InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                             InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                             NAME_MIME, null, 0),
            new FieldTemplate(8 | F_NAME, R.string.contactDataNameMiddle,
                             R.drawable.contact, InputType.TYPE_CLASS_TEXT |
                             InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                             InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                             NAME_MIME, null, 0),
            new FieldTemplate(8 | F_NAME, R.string.contactDataNameFamily,
                             R.drawable.contact, InputType.TYPE_CLASS_TEXT |
                             InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                             InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                             NAME_MIME, null, 0),
            
            new FieldTemplate(1, R.string.contactDataSipNumber, R.drawable.sip,
                             InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                             SIP_MIME, null, 15),
            
            new FieldTemplate(1, R.string.contactDataPhone, R.drawable.call, InputType.TYPE_CLASS_PHONE,
                             PHONE_MIME, Contact.phoneTypes,
                             48),
            new FieldTemplate(1, R.string.contactDataEmail, R.drawable.email, InputType.TYPE_CLASS_TEXT |
                             InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                             EMAIL_MIME, Contact.emailTypes,
                             64),
            new FieldTemplate(1 | F_PROTOCOL, R.string.contactDataIm, R.drawable.chat, InputType.TYPE_CLASS_TEXT,
                             IM_MIME, Contact.imProtocols,
                             256),
            new FieldTemplate(1, R.string.contactDataAddress, R.drawable.map, InputType.TYPE_CLASS_TEXT,
                             ADDR_MIME, Contact.basicEmailTypes,
                             512),
            new FieldTemplate(1, R.string.contactDataWeb, R.drawable.link,
                             InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, URL_MIME, null,
                             128),
            new FieldTemplate(0, R.string.contactDataCompany, R.drawable.organization, InputType.TYPE_CLASS_TEXT,
                             ORG_MIME, null, 0),
            new FieldTemplate(64, R.string.contactDataNote, R.drawable.notes, InputType.TYPE_CLASS_TEXT,
                             NOTE_MIME, null, 0),
            new FieldTemplate(8 | F_SUBSCRIBE, R.string.contactSubscribePresence, R.drawable.cog, 0,
                             SUBSCRIBE_MIME, null, 0),
        };
    }

    /**
     * Links a field whose row is being inserted to the position of its insert in the batch, so
     * save can read the new row id from result[resultIndex] after applyBatch. Several name fields
     * can share one resultIndex because buildNameOps writes all new name parts into a single
     * insert.
     */
    private static final class PendingField {
        ContactField field;
        int resultIndex;

        PendingField(ContactField field, int resultIndex) {
            this.field = field;
            this.resultIndex = resultIndex;
        }
    }

    @Override
    FieldTemplate[] getFieldTemplates() { return fieldSpecs; }

    /**
     * Returns FN_SIP, the first template after the name group.
     */
    @Override
    int getFirstOtherField() { return FN_SIP; }

    /**
     * Decodes the display photo directly into the view on the calling thread and always returns
     * null. If there is no photo, the stream cannot be opened, or decoding fails, the view is left
     * unchanged.
     */
    @Override
    Contacts.GetUserPicOptions loadPhoto(Contact c, ImageView view) {
        // May block for up to ten 100 ms pauses while the photo file id cannot be read yet.
        InputStream is = openPhotoStream(c);

        if (is == null)
            return null;
        try {
            // decodeStream returns null for data it cannot decode, and the check below then sets
            // nothing.
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            if (bm != null)
                view.setImageBitmap(bm);
        }
        catch (IOException ex) {}
        return null;
    }

    /**
     * No field of this editor reports a checked option; the method always returns false.
     */
    @Override
    boolean isOptionChecked(int fieldNo, Contact c) {
        return false;
    }

    /**
     * Writes the full-size photo to the raw contact's display photo directory. save calls this
     * only after the batch has run, because the raw id of a new contact is known only then. IO
     * failures are printed and otherwise ignored.
     */
    private void writeDisplayPhoto(Bitmap sourceBitmap, long rawContactId) {
        Uri photoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

        try {
            AssetFileDescriptor fd = resolver.openAssetFileDescriptor(photoUri, "rw");

            // If the provider returns no descriptor, the full photo is simply not written.
            if (fd == null)
                return;
            OutputStream os = fd.createOutputStream();

            // JPEG at quality 100; the thumbnail stored in the data row is PNG and is written
            // separately in save.
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
            fd.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    boolean load(Contact c) {
        // Loads every data row of the contact whose id is held in c.contactId. The first raw contact
        // id found goes into c.rawContactId, and that id is later used as RAW_CONTACT_ID for inserts.
        // Returns false only when the query yields no cursor or an id column cannot be parsed.
        Cursor items;
        String selection;
        boolean success;
        int recordDone = 0;

        // Matching on CONTACT_ID returns rows of every raw contact joined into this contact, so
        // fields from several accounts can appear. Only the first raw id seen becomes
        // c.rawContactId.
        selection = ContactsContract.Data.CONTACT_ID + "='" + c.contactId + "'";
        // Reset so that the first row's raw id is taken. groupIds is rebuilt from the name rows
        // below. c.fields is not cleared, so loaded fields are appended to whatever it already
        // holds.
        c.rawContactId = 0;
        c.groupIds.clear();
        items = null;
        success = true;
        try {
            items = resolver.query(
                    ContactsContract.Data.CONTENT_URI, null, selection, null, null);
            if (items == null)
                return false;
            if (items.getCount() <= 0)
                success = true;
            
            // The outer loop stops at the first row whose raw id or record id fails to parse,
            // because both failures clear success.
            for (; success && items.moveToNext();) {
                String mime, label, s;
                long id, recordId;
                boolean superPrimary = false;
                int typeId, idIndex;
                ContactField currentField;

                // ACCOUNT_TYPE is read from the Data view for each row and stored in the field's
                // extra; buildFieldOps copies it to the matching edited field.
                int accountTypeIndex = items.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                String accountType = readString(items, accountTypeIndex);

                int rawIdIndex = items.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                String rawId = readString(items, rawIdIndex);
                try {
                    id = Long.parseLong(rawId);
                }
                catch (NumberFormatException ex) {
                    success = false;
                    break;
                }
                if (c.rawContactId == 0)
                    c.rawContactId = id;

                int mimeIndex = items.getColumnIndex(ContactsContract.Data.MIMETYPE);
                mime = readString(items, mimeIndex);

                int superPrimaryIndex = items.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY);
                // A missing or non-numeric IS_SUPER_PRIMARY leaves superPrimary false; the flag is
                // passed to the field as 1 or 0.
                s = readString(items, superPrimaryIndex);
                try {
                    superPrimary = (Integer.parseInt(s) != 0);
                }
                catch (NumberFormatException ex) {}

                // Every template is tried, not only the first one that matches, so a
                // structured-name row matches the display name and all three name parts. One row
                // therefore yields four fields that share the same record id; a name row with id
                // 42 gives fields of types 1 to 4, each with dataId 42.
                for (int n = 0; n < fieldSpecs.length; ++n) {
                    String value;

                    FieldTemplate f = fieldSpecs[n];
                    if (!mime.equals(f.mimeType))
                        continue;
                    // missing data that is not a name part skips the rest of the row
                    if ((value = getData(items, n)) == null)
                        break;

                    // we use special _id column instead of normal DATA_ID to be able
                    // to use it with update and delete commands
                    idIndex = items.getColumnIndex(ContactsContract.Data._ID);
                    s = readString(items, idIndex);
                    try {
                        recordId = Long.parseLong(s);
                    }
                    catch (NumberFormatException ex) {
                        success = false;
                        break;
                    }

                    // For templates with a type list, the type comes from Im.PROTOCOL when
                    // F_PROTOCOL is set and from Phone.TYPE otherwise. Phone.TYPE is the shared
                    // DATA2 column, which the email and postal kinds also use for their type. A
                    // type that cannot be parsed stays 0.
                    if (f.options != null) {
                        String typeColumn = (f.flags & F_PROTOCOL) != 0 ?
                                ContactsContract.CommonDataKinds.Im.PROTOCOL :
                                ContactsContract.CommonDataKinds.Phone.TYPE;
                        int column = items.getColumnIndex(typeColumn);
                        s = readString(items, column);
                        typeId = 0;
                        try {
                            typeId = Integer.parseInt(s);
                        }
                        catch (NumberFormatException ex) {}

                        // The last entry of the options array is treated as the custom type. Only
                        // for that type is the free-text label read, from Im.CUSTOM_PROTOCOL or
                        // from the shared Phone.LABEL (DATA3) column.
                        if (typeId == f.options[f.options.length - 1].typeId) {
                            typeColumn = (f.flags & F_PROTOCOL) != 0 ?
                                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL :
                                    ContactsContract.CommonDataKinds.Phone.LABEL;
                            column = items.getColumnIndex(typeColumn);
                            label = readString(items, column);
                        }
                        else
                            label = null;
                    }
                    else {
                        // Templates without a type list get subtype -1 and no label.
                        typeId = -1;
                        label = null;
                    }
                    currentField = new ContactField(n, typeId, value, superPrimary ? 1 : 0, recordId);
                    currentField.label = label;
                    currentField.extra = accountType;
                    c.fields.add(currentField);
                    // Bit n records that at least one row was loaded for template n; with 14
                    // templates the bits fit in an int. The loop after the rows uses these bits to
                    // tell a stored subscription row from no row at all.
                    recordDone |= 1 << n;

                    // Only name rows add group ids; loadNameFields later rebuilds the same list
                    // from scratch.
                    if (n == FN_NAME || (f.flags & F_NAME) != 0)
                        c.addGroupId(recordId);
                }
            }
            // A subscription template with no stored row gets a synthetic field with value "1",
            // added only when some SIP field is non-empty. Its dataId of -1 means no row exists
            // yet. When an edited value that already has a row equals this default, buildFieldOps
            // deletes the row instead of updating it, so stored rows hold only choices that differ
            // from the default.
            for (int n = 0; n < fieldSpecs.length; ++n) {
                FieldTemplate f = fieldSpecs[n];
                if ((f.flags & F_SUBSCRIBE) != F_SUBSCRIBE || ((1 << n) & recordDone) != 0)
                    continue;
                if (!shouldSubscribePresence(c.fields, n))
                    continue;

                ContactField presence = new ContactField(n, -1, "1", 0, -1L);
                c.fields.add(presence);
            }
            return success;
        }
        catch (SecurityException ex) {
            // If the query is refused for lack of permission, the method returns the current
            // success flag and keeps any fields already read.
            return success;
        }
        finally {
            if (items != null)
                items.close();
        }
    }

    /**
     * Rereads only the structured-name rows and swaps them into c; other fields are left as they
     * are.
     */
    @Override
    void reloadNameFields(Contact c) {
        loadNameFields(c);
    }

    /**
     * Returns the name of the first device account whose type equals type, or null. Below API 23,
     * or after one failed lookup, it returns null at once. Otherwise the accounts are fetched once
     * and reused, so accounts added later are seen only by a new editor.
     */
    @Override
    String findAccountName(String type, Context context) {
        if (type == null)
            return null;
        if (Build.VERSION.SDK_INT < 23)
            return null;
        if (accountLookupFailed)
            return null;
        if (accounts == null) {
            try {
                AccountManager am = AccountManager.get(context);
                if (am == null)
                    return null;
                accounts = am.getAccounts();
            }
            catch (Exception ex) {
                accountLookupFailed = true;
                return null;
            }

            if (accounts == null)
                return null;
        }
        for (Account a : accounts) {
            if (a.type.equals(type))
                return a.name;
        }
        return null;
    }

    /**
     * c1 is the contact as loaded, and c receives the saved fields and ids. Returns -1 after
     * setting selection to a message resource when validation fails, 0 when the batch throws, and
     * 1 on success. Validation runs after the operations are built but before applyBatch, so a -1
     * result writes nothing, although c.fields may already hold the name fields.
     */
    @Override
    int save(Contact c1, Contact c) {
        boolean recycleAvatar;
        ContactField photoField, currentField;
        recycleAvatar = false;
        Bitmap photo;

        // Cleared first so that a successful save reports no message.
        selection = 0;
        c.contactId = c1.contactId;
        c.rawContactId = c1.rawContactId;
        // c shares c1's group id list object rather than a copy.
        c.groupIds = c1.groupIds;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ArrayList<PendingField> pending = new ArrayList<>();
        // A contact id of 0 means a new contact. The raw contact insert must be operation 0,
        // because every insert below back-references result 0 for RAW_CONTACT_ID when c1.rawContactId
        // is 0.
        if (c.contactId == 0) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI);
            // The new raw contact is inserted with account type and name both set to null.
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
            ops.add(builder.build());
        }

        // Name operations are added before any other data operation; the edited name fields are
        // returned and also copied into c.
        ArrayList<ContactField> nameFields = buildNameOps(c1, ops, pending, c1.fields);
        c.fields.addAll(nameFields);
        // A name whose parts are all empty strings fails validation, and so does an empty list of
        // name fields.
        if (isNameEmpty(nameFields)) {
            selection = R.string.msgContactEmptyName;
            return -1;
        }

        // update modified DB entries, list others for deletion
        boolean hasSip = false;
        boolean hasPhone = false;
        // Starts after the name templates; FN_SIP is the first non-name template.
        for (int n = FN_SIP; n < fieldSpecs.length; ++n) {
            // Each call appends that template's inserts, updates and deletes to ops. It returns
            // the edited fields, which now carry their row ids, or -1 for rows that are still to
            // be inserted.
            ArrayList<ContactField> fields = buildFieldOps(c1, ops, pending, n);
            c.fields.addAll(fields);
            if (!fields.isEmpty()) {
                switch (n) {
                    case FN_SIP:
                        hasSip = true;
                        // a SIP number also counts as a phone number
                    case FN_PHONE:
                        hasPhone = true;
                        break;
                }
            }
        }
        // The required kind depends on the contacts view. When all contacts are shown, any phone
        // or SIP number is enough; otherwise a SIP number is required. For example, a contact with
        // only a phone number passes in the first mode and fails with
        // msgContactNoInternetCallNumbers in the second.
        if (app.contacts.isShowingAllContacts()) {
            if (!hasPhone) {
                selection = R.string.msgContactNoPhoneNumbers;
                return -1;
            }
        }
        else {
            if (!hasSip) {
                selection = R.string.msgContactNoInternetCallNumbers;
                return -1;
            }
        }

        // When the listener gives no bitmap, the stored avatar field is carried over unchanged if
        // it has a row.
        Bitmap source = listener.getPhoto();
        photo = null;
        if (source != null) {
            // cropToSquare may return the source itself. recycleAvatar records whether a new
            // bitmap was made, so only that copy is recycled after the display photo is written
            // and the listener's bitmap is left alone.
            photo = ContactEditorBase.cropToSquare(source);
            // Queried once per editor and cached in avatarSize; the query falls back to 96.
            if (avatarSize == 0)
                avatarSize = queryThumbnailSize();
            Bitmap thumbnail = ContactEditorBase.createThumbnail(photo, avatarSize);
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            // The thumbnail is stored as PNG bytes in Photo.PHOTO and recycled at once, since only
            // its bytes are kept.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, s);
            byte[] bytes = s.toByteArray();
            thumbnail.recycle();
            photoField = c1.findFieldByType(FN_AVATAR);
            currentField = new ContactField(FN_AVATAR, 0, null, 0, -1L);
            // With no avatar field in c1, a new Photo row is inserted and marked super primary;
            // otherwise the existing row is updated by its _id with the new bytes.
            if (photoField == null) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                if (c1.rawContactId == 0)
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                else
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, c1.rawContactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, AVATAR_MIME);
                builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                // The pending entry is added before ops.add, so ops.size() is the index this
                // insert will take in the batch.
                pending.add(new PendingField(currentField, ops.size()));
                ops.add(builder.build());
            }
            else {
                currentField.dataId = photoField.dataId;
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                builder.withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(photoField.dataId) });
                builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                ops.add(builder.build());
                Log.v(TAG, "updating thumbnail: recordId=" + currentField.dataId);
            }
            c.fields.add(currentField);
            recycleAvatar = (photo != source);

            // The listener is notified once the thumbnail bytes are ready, before the batch is
            // applied.
            listener.onRefresh();
        }
        else {
            // Without a new photo, an avatar field that already has a row is copied into the
            // result so that the saved contact keeps it.
            photoField = c1.findFieldByType(FN_AVATAR);
            if (photoField != null && photoField.dataId != -1)
                c.fields.add(photoField);
        }

        try {
            // All operations run in one applyBatch call, and the results line up with ops by
            // index.
            final ContentProviderResult[] result = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // For a new contact, the raw contact id comes from result 0, which is the raw contact
            // insert. Both c1 and c receive it so that writeDisplayPhoto below can address the new
            // raw contact.
            if (c1.rawContactId == 0) {
                c1.rawContactId = c.rawContactId = ContentUris.parseId(result[0].uri);
                Log.v(TAG, "new contact id: " + c1.rawContactId);
            }
            // Rows inserted in the batch get their ids from the matching results. A result without
            // a URI is logged, and that field keeps dataId -1.
            for (PendingField pf : pending) {
                Uri uri = result[pf.resultIndex].uri;
                if (uri == null) {
                    Log.e(TAG, "ContentProviderResult URI is null");
                    continue;
                }
                pf.field.dataId = ContentUris.parseId(uri);
                Log.v(TAG, String.format("new record id: %d (field %d)", pf.field.dataId, pf.field.type));
            }
        }
        catch (Exception ex) {
            // Any exception from the batch returns 0 and skips writing the full photo.
            ex.printStackTrace();
            return 0;
        }

        // The full photo is written after the batch, once rawContactId is known even for a new
        // contact.
        if (photo != null) {
            writeDisplayPhoto(photo, c1.rawContactId);
            if (recycleAvatar)
                photo.recycle();
        }
        return 1;
    }

    @Override
    int getCropSize() { return 0; }

    /**
     * Builds the action choice for a field from its template's actionBits. IM fields with no
     * label, or with a non-SIP label, get their protocol name as choice.label. IM fields with a
     * SIP label, and phone fields while all contacts are shown, get id 15, the value the SIP
     * template passes as its last argument. For example, a phone field in the internet-call-only
     * view keeps the phone template's 48.
     */
    @Override
    ContactChoice makeChoice(Contact.ContactField field) {
        ContactChoice choice = new ContactChoice();
        choice.id = fieldSpecs[field.type].actionBits;
        if (field.type == PhoneContactEditor.FN_IM) {
            if (field.label == null || !PhoneApplication.isSipLabel(field.label)) {
                choice.label = imProtocolName(field.subtype);
                return choice;
            }
        }
        else if (field.type != PhoneContactEditor.FN_PHONE || !app.contacts.isShowingAllContacts())
            return choice;
        // same action as a SIP number
        choice.id = 15;
        return choice;
    }

    /**
     * Maps a built-in IM protocol id to a short lowercase name. Custom and unlisted protocols give
     * null, which makeChoice stores as the label.
     */
    private static String imProtocolName(int proto) {
        switch (proto) {
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
            return "aim";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
            return "gtalk";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
            return "icq";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
            return "jabber";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
            return "msn";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
            return "qq";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
            return "skype";
        case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
            return "yahoo";
        default:
            return null;
        }
    }

    /**
     * Picks the Data column that holds a template's value. The avatar uses PHOTO_FILE_ID and the
     * three name parts use their own columns. Every other template falls through to
     * StructuredName.DISPLAY_NAME, which is the generic DATA1 column. DATA1 is also where the
     * phone number, email address, SIP address, IM handle, postal address, website, company and
     * note keep their main value, so this one name serves them all.
     */
    private String columnFor(int fieldNo) {
        if (fieldNo == FN_AVATAR)
            return ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID;

        if ((fieldSpecs[fieldNo].flags & F_NAME) != 0) {
            switch (fieldNo) {
            case FN_NAME_FIRST:
                return ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
            case FN_NAME_FIRST + 1:
                return ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;
            case FN_NAME_LAST:
                return ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
            }
        }

        return ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;
    }

    /**
     * Returns null instead of throwing when the value cannot be read as a string, for example when
     * getColumnIndex returned -1 for a missing column, so callers only need a null check.
     */
    private static String readString(Cursor c, int columnIndex) {
        String result = null;
        try {
            result = c.getString(columnIndex);
        }
        catch (Exception e) {}
        return result;
    }

    /**
     * Reads a template's value from the current row. Name parts turn null into "", so a row with
     * only some parts filled still produces every part. For any other template a null is logged
     * and returned, and load then skips the rest of the row.
     */
    private String getData(Cursor c, int fieldNo) {
        FieldTemplate f = fieldSpecs[fieldNo];
        String result;

        int column = c.getColumnIndex(columnFor(fieldNo));
        result = readString(c, column);
        if (result != null)
            return result;
        if ((f.flags & F_NAME) != 0)
            return "";

        Log.e(TAG, "empty data of type " + fieldNo);
        return null;
    }

    /**
     * Fetches one column of the single Data row identified by field.dataId into field.value.
     * Returns false when the query gives no cursor or no matching row, or when the value is null;
     * in the null case field.value is left null.
     */
    private boolean loadFieldValue(ContactField field, String column) {
        int index;

        String selection = "_id=" + '\'' + field.dataId + '\'';
        final Cursor c =
                resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { column },
                               selection, null, null);
        if (c == null)
            return false;
        boolean result = c.moveToNext();
        if (result) {
            index = c.getColumnIndex(column);
            field.value = readString(c, index);
            if (field.value == null) {
                Log.e(TAG, "got null from DB");
                result = false;
            }
        }
        c.close();
        return result;
    }

    /**
     * Rebuilds the display-name and name-part fields from the contact's structured-name rows and
     * swaps them into c. It also replaces c's group ids with the ids of those rows. Nothing in c
     * changes if the query gives no cursor or a row id fails to parse. With no name rows at all,
     * the old name fields are removed and none are added.
     */
    private void loadNameFields(Contact c) {
        ArrayList<ContactField> fields = new ArrayList<ContactField>();
        ArrayList<Long> groupIds = new ArrayList<Long>();
        int typeId;
        String s, column;
        long id;
        boolean ok, superPrimary;

        ok = false;
        // first field index after the name parts
        int nameEnd;
        // With the table as built, the scan stops at FN_SIP, so nameEnd is 5 and the name fields
        // are types 1 to 4.
        for (nameEnd = FN_NAME_FIRST;
             (fieldSpecs[nameEnd].flags & F_NAME) != 0; ++nameEnd)
            ;

        String selection = ContactsContract.Data.CONTACT_ID + "='" + c.contactId + "' and "
                + ContactsContract.Data.MIMETYPE + "='" + fieldSpecs[FN_NAME].mimeType + "'";
        final Cursor items = resolver.query(ContactsContract.Data.CONTENT_URI, null, selection, null, null);
        if (items == null)
            return;

        if (items.getCount() <= 0)
            ok = true;
        else {
            ok = true;
            for (; items.moveToNext();) {
                int superPrimaryIndex = items.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY);
                s = readString(items, superPrimaryIndex);
                superPrimary = false;
                try {
                    superPrimary = (Integer.parseInt(s) != 0);
                }
                catch (NumberFormatException ex) {}

                int column_id = items.getColumnIndex(ContactsContract.Data._ID);
                String sids = readString(items, column_id);
                try {
                    id = Long.parseLong(sids);
                }
                catch (NumberFormatException ex) {
                    ok = false;
                    break;
                }

                // Each name row yields one field per type from FN_NAME to nameEnd - 1, all sharing
                // the row id, and that id is passed to Contact.addUniqueId for the group list.
                for (int n = FN_NAME; n < nameEnd; ++n) {
                    column = columnFor(n);
                    int cc = items.getColumnIndex(column);
                    s = readString(items, cc);
                    if (s == null)
                        s = "";
                    ContactField f = new ContactField(n, -1, s,
                                                      superPrimary ? 1 : 0, id);
                    f.label = null;
                    fields.add(f);
                    Contact.addUniqueId(groupIds, id);
                }
            }
        }

        items.close();
        if (!ok)
            return;

        // replace name field data
        for (Iterator<ContactField> it = c.fields.iterator(); it.hasNext();) {
            // Every old field with a type from FN_NAME to nameEnd - 1 is removed before the
            // reloaded ones are appended, so no name type appears twice.
            typeId = it.next().type;

            if (typeId >= FN_NAME && typeId < nameEnd)
                it.remove();
        }
        c.fields.addAll(fields);
        c.groupIds = groupIds;
    }

    /**
     * True when every field value is empty, and also for an empty list. Values must not be null,
     * since isEmpty is called on each of them.
     */
    private static boolean isNameEmpty(ArrayList<ContactField> entry) {
        boolean nonempty = false;
        for (ContactField field : entry) {
            if (!field.value.isEmpty()) {
                nonempty = true;
                break;
            }
        }
        return !nonempty;
    }

    /**
     * Compares one template's edited fields with the loaded fields of dbItem and appends
     * operations to ops. It adds an insert for each edited field whose dataId matches no loaded
     * row, and an update for a matched field that differs by isSameAs. It adds a delete for each
     * loaded row of this template that no edited field matched. Returns the edited fields;
     * inserted ones carry dataId -1 and a pending entry until save reads their ids.
     */
    private ArrayList<ContactField> buildFieldOps(
            Contact dbItem, ArrayList<ContentProviderOperation> ops,
            ArrayList<PendingField> pending, int n) {
        int flags, fieldNo;
        ContactField origin, field;
        String label, hint, valueColumn, labelColumn;
        ArrayList<ContactField> fields;
        ArrayList<ContactField> existing;

        fields = new ArrayList<>();
        existing = dbItem.fields;
        TypeEntry[] types = fieldSpecs[n].options;
        // The listener callback depends on the template: the subscription template goes through
        // onFieldsRemoved, other templates without types through onFieldsAdded, and typed ones
        // through onFieldsUpdated. After the call, fields is read as the edited list.
        if (types == null) {
            if ((fieldSpecs[n].flags & F_SUBSCRIBE) != 0)
                listener.onFieldsRemoved(fields, n);
            else
                listener.onFieldsAdded(fields, n, false);
        }
        else
            listener.onFieldsUpdated(fields, n, false);

        // mark those to be deleted, set IDs for present ones
        boolean dupIds[] = new boolean[existing.size()];
        // dupIds[i] true means loaded field i is kept, either because an edited field matched it
        // or because it belongs to another template or has no row. present[j] holds the index of
        // the loaded field matched by edited field j, or -1. For example, loaded phone rows 10 and
        // 11 at indexes 0 and 1, with edited ids 10 and -1, give present {0, -1}; index 1 stays
        // false, so row 11 is deleted.
        int present[] = new int[fields.size()];
        for (int i = 0; i < present.length; ++i)
            present[i] = -1;
        for (int i = 0; i < existing.size(); ++i) {
            origin = existing.get(i);
            if (origin.dataId != -1 && origin.type == n) {
                for (int j = 0; j < present.length; ++j) {
                    field = fields.get(j);
                    if (field.dataId != origin.dataId)
                        continue;

                    // The matched edited field takes over the account type that load stored for
                    // the row.
                    field.extra = origin.extra;
                    present[j] = i;
                    dupIds[i] = true;
                    break;
                }
            }
            else
                dupIds[i] = true;
        }

        fieldNo = n;
        FieldTemplate f0 = fieldSpecs[fieldNo];
        flags = f0.flags;
        // Phone.TYPE and Phone.LABEL are the shared DATA2 and DATA3 columns, so they also address
        // the email and postal types; the IM template uses its protocol columns instead.
        valueColumn = (flags & F_PROTOCOL) != 0 ? ContactsContract.CommonDataKinds.Im.PROTOCOL : ContactsContract.CommonDataKinds.Phone.TYPE;
        labelColumn = (flags & F_PROTOCOL) != 0 ? ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL : ContactsContract.CommonDataKinds.Phone.LABEL;
        hint = f0.mimeType;

        for (int i = 0; i < present.length; ++i) {
            ContactField tf = fields.get(i);
            int index = present[i];

            if (index == -1) {
                ContentProviderOperation.Builder bld = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (dbItem.rawContactId == 0)
                    bld.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                else
                    bld.withValue(ContactsContract.Data.RAW_CONTACT_ID, dbItem.rawContactId);
                bld.withValue(ContactsContract.Data.MIMETYPE, hint);
                // Bit 0 of the field's flags is written as IS_SUPER_PRIMARY.
                bld.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, tf.flags & 1);

                bld.withValue(columnFor(tf.type), tf.value);
                if (types != null) {
                    bld.withValue(valueColumn, tf.subtype);
                    label = tf.label;
                    if (label != null)
                        bld.withValue(labelColumn, label);
                }
                // Reset to -1 until save copies the new id from the batch result; ops.size() taken
                // before the add is this insert's index.
                tf.dataId = -1;
                pending.add(new PendingField(tf, ops.size()));
                ops.add(bld.build());
            }
            else {
                origin = existing.get(index);
                if (!tf.isSameAs(origin)) {
                    ContentProviderOperation.Builder bld =
                            ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).
                            withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(tf.dataId) }
                            );

                    boolean skip = false;
                    if ((flags & F_SUBSCRIBE) != 0) {
                        // a value equal to the default is stored by removing the record
                        boolean shouldSubscribe = shouldSubscribePresence(existing, n);
                        // For example, with a non-empty SIP field the default is "1": changing a
                        // stored "0" back to "1" deletes the row, while any other change updates
                        // it.
                        if (tf.value.equals(shouldSubscribe ? "1" : "0")) {
                            bld = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
                                withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(tf.dataId) });
                            skip = true;
                        }
                    }
                    else {
                        // Only templates without F_SUBSCRIBE write the super-primary flag on
                        // update.
                        bld.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, tf.flags & 1);
                    }

                    if (!skip) {
                        bld.withValue(columnFor(tf.type), tf.value);
                        if (types != null) {
                            bld.withValue(valueColumn, tf.subtype);
                            label = tf.label;
                            if (label != null)
                                bld.withValue(labelColumn, label);
                        }
                    }
                    ops.add(bld.build());
                }
            }
        }

        // delete absent data records
        for (int i = 0; i < dupIds.length; ++i)
            if (!dupIds[i])
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).
                        withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(existing.get(i).dataId) }
                        ).build());

        return fields;
    }

    /**
     * Builds the operations for the structured name. When the listener is not showing all fields,
     * only the display name template is edited; otherwise the given, middle and family parts are.
     * No name row is ever deleted here. Returns the edited name fields.
     */
    private ArrayList<ContactField> buildNameOps(
            Contact dbContact, ArrayList<ContentProviderOperation> ops,
            ArrayList<PendingField> pending, ArrayList<ContactField> nameData) {
        ArrayList<ContactField> fields = new ArrayList<ContactField>();
        int posInsert, fieldsOffset, fieldsEnd;
        long id;
        ContactField origin, field;

        if (!listener.isShowingAllFields()) {
            listener.onFieldsAdded(fields, FN_NAME, false);
            // fieldsOffset and fieldsEnd bound, inclusively, the template types that loaded fields
            // are compared against: 1 to 1 in the short form, and 2 to 4 in the full form, since
            // the scan stops at the SIP template.
            fieldsEnd = fieldsOffset = FN_NAME;
        }
        else {
            fieldsOffset = FN_NAME_FIRST;
            int n = fieldsOffset;
            for (; (fieldSpecs[n].flags & F_NAME) != 0; ++n)
                listener.onFieldsAdded(fields, n, true);
            fieldsEnd = n - 1;
        }
        // mark those to be deleted, set IDs for present ones
        int present[] = new int[fields.size()];
        for (int i = 0; i < present.length; ++i)
            present[i] = -1;
        boolean dataChange = false;
        // A loaded field matches an edited one only when both dataId and type are the same, and
        // dataChange is set when any matched value differs. Updates are all or nothing: one
        // changed part makes every matched part be written again.
        for (int i = 0; i < nameData.size(); ++i) {
            origin = nameData.get(i);
            if (origin.dataId == -1 || origin.type < fieldsOffset || origin.type > fieldsEnd)
                continue;
            for (int j = 0; j < present.length; ++j) {
                field = fields.get(j);
                if (field.dataId != origin.dataId || field.type != origin.type)
                    continue;
                if (!dataChange && !field.value.equals(origin.value))
                    dataChange = true;
                present[j] = i;
                break;
            }
        }

        String hint = fieldSpecs[FN_NAME].mimeType;
        ArrayList<Pair<Long, ContentProviderOperation.Builder>> updates = new ArrayList<>();

        // All unmatched edited fields go into a single insert, so new name parts form one
        // StructuredName row, whose IS_SUPER_PRIMARY comes from the first of them.
        ContentProviderOperation.Builder insert = null;
        for (int i = 0; i < fields.size(); ++i) {
            field = fields.get(i);

            int index = present[i];
            if (index == -1) {
                if (insert == null) {
                    insert = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if (dbContact.rawContactId == 0)
                        insert.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    else
                        insert.withValue(ContactsContract.Data.RAW_CONTACT_ID, dbContact.rawContactId);
                    insert.withValue(ContactsContract.Data.MIMETYPE, hint);
                    insert.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, field.flags & 1);
                }
                String column = columnFor(field.type);
                insert.withValue(column, field.value);
            }
            else if (dataChange) {
                // Updates are grouped by row id, one builder per row, so parts stored in the same
                // row become one update with several columns. For example, if given is changed and
                // family is not, both in row 42, the result is one update on _id 42 with both
                // values.
                ContentProviderOperation.Builder update = null;
                id = field.dataId;
                // p.first is a Long compared with the long id, so it is unboxed and compared by
                // value.
                for (Pair<Long, ContentProviderOperation.Builder> p : updates)
                    if (p.first == id) {
                        update = p.second;
                        break;
                    }
                if (update == null) {
                    update = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).
                            withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(id) }
                            );
                    updates.add(new Pair<>(Long.valueOf(id), update));
                }
                String column = columnFor(field.type);
                update.withValue(column, field.value);
            }
        }
        // The insert is added before the updates. Every field that went into it points at that one
        // batch index, so all of them receive the same new row id.
        if (insert != null) {
            posInsert = ops.size();
            ops.add(insert.build());

            for (int i = 0; i < present.length; ++i) {
                if (present[i] == -1) {
                    field = fields.get(i);
                    field.dataId = -1;
                    pending.add(new PendingField(field, posInsert));
                }
            }
        }
        for (Pair<Long, ContentProviderOperation.Builder> p : updates)
            ops.add(p.second.build());
        return fields;
    }

    /**
     * Opens the full-size display photo for the avatar field, using the photo file id held in the
     * field's value. Returns null when the contact has no avatar field, the id cannot be read, or
     * the provider gives no descriptor. loadPhoto closes the returned stream.
     */
    private InputStream openPhotoStream(Contact c) {
        AssetFileDescriptor fd;
        boolean ok;

        ContactField field = c.findFieldByType(FN_AVATAR);
        if (field == null)
            return null;
        // A null value means the file id has not been read yet. The lookup is retried up to 10
        // times with 100 ms pauses, which blocks the calling thread for up to about one second.
        if (field.value == null) {
            // retry until the photo file id can be read
            ok = false;
            for (int i = 0; i < 10; ++i) {
                ok = loadFieldValue(field, ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID);
                if (ok)
                    break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
            if (!ok)
                return null;
        }

        // The file id read from PHOTO_FILE_ID is appended to DisplayPhoto.CONTENT_URI to address
        // the stored image.
        long id = Long.parseLong(field.value);
        final Uri uri = ContentUris.withAppendedId(
                ContactsContract.DisplayPhoto.CONTENT_URI, id);

        try {
            fd = resolver.openAssetFileDescriptor(uri, "r");
            if (fd == null)
                return null;
            return fd.createInputStream();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Asks the provider for the largest thumbnail edge. It keeps 96 when the query is refused,
     * returns no rows, or the value cannot be read.
     */
    private int queryThumbnailSize() {
        int result = 96;
        String[] column = { ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM };
        Cursor c = null;
        try {
            c = resolver.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, column,
                    null, null, null);
        }
        catch (SecurityException ex) {}
        if (c == null || c.getCount() == 0) {
            if (c != null)
                c.close();
            return result;
        }
        try {
            c.moveToFirst();
            result = c.getInt(0);
        }
        catch (Exception e) {}

        c.close();
        return result;
    }

    /**
     * Gives the default subscription value: true only for FN_SUBSCRIBE, and only when some field
     * in the list is a SIP field with a non-empty value. SIP values must not be null. load uses it
     * for the synthetic field, and buildFieldOps uses it to decide when to delete the stored row.
     */
    private boolean shouldSubscribePresence(ArrayList<ContactField> fields, int fieldNo) {
        if (fieldNo != FN_SUBSCRIBE)
            return false;
        boolean shouldSubscribe = false;
        for (ContactField tf: fields) {
            if (tf.type == FN_SIP) {
                if (!tf.value.isEmpty()) {
                    shouldSubscribe = true;
                    break;
                }
            }
        }
        return shouldSubscribe;
    }
}
