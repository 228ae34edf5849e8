/*
 * Serves the contacts authority from two in-memory maps, one of raw contacts and one of data rows,
 * each keyed by an increasing id, and keeps display photos as files under the cache directory.
 * Every read and write first checks the app's contacts permissions. Inserts and any update or
 * delete that changes rows notify observers of the authority URI, and inside applyBatch they
 * notify only once, at its end.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's contacts provider (ContactsContract, authority
 * "com.android.contacts"), which Robolectric lacks: an in-memory store of raw contacts and their
 * data rows with only the queries, batch operations and photo files the app uses. Each raw
 * contact is its own contact (contact_id = raw contact id). A test or the start registers it for
 * ContactsContract.AUTHORITY.
 *
 * Served: query/insert/update/delete on data, insert/delete on raw_contacts (selection
 * "col='v' and col=?" forms), the display photo of a raw contact (written through
 * raw_contacts/N/display_photo, read through display_photo/N and contacts/N/display_photo), the
 * thumbnail (contacts/N/photo) and photo_dimensions. As on a device, reading needs the app to
 * hold READ_CONTACTS and writing WRITE_CONTACTS (a SecurityException otherwise).
 */
public class ContactsProviderStub extends ContentProvider {
    private static final int DATA = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int RAW_DISPLAY_PHOTO = 3;
    private static final int DISPLAY_PHOTO = 4;
    private static final int CONTACT_DISPLAY_PHOTO = 5;
    private static final int CONTACT_PHOTO = 6;
    private static final int PHOTO_DIMENSIONS = 7;
    /**
     * These photo limits are fixed values given by photo_dimensions, while a device reports its
     * own.
     */
    private static final int THUMBNAIL_SIZE = 96;
    private static final int DISPLAY_SIZE = 720;

    private static final String[] DATA_COLUMNS = {
            "_id", "raw_contact_id", "contact_id", "mimetype", "is_primary", "is_super_primary",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
            "data10", "data11", "data12", "data13", "data14", "data15",
            "account_type", "account_name", "display_name", "display_name_alt", "photo_thumb_uri",
            "photo_id", "lookup", "custom_ringtone"};

    private static final Pattern TERM =
            Pattern.compile("\\s*([A-Za-z_0-9.]+)\\s*=\\s*(?:'([^']*)'|(\\?)|([^\\s']+))\\s*");

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final TreeMap<Long, Map<String, Object>> rawContacts = new TreeMap<>();
    private final TreeMap<Long, Map<String, Object>> dataRows = new TreeMap<>();
    private long nextRawId = 1;
    private long nextDataId = 1;
    private final ThreadLocal<Boolean> inBatch = ThreadLocal.withInitial(() -> false);
    private final ThreadLocal<Boolean> batchChanged = ThreadLocal.withInitial(() -> false);

    @Override
    public boolean onCreate() {
        String a = ContactsContract.AUTHORITY;
        matcher.addURI(a, "data", DATA);
        matcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(a, "raw_contacts/#/display_photo", RAW_DISPLAY_PHOTO);
        matcher.addURI(a, "display_photo/#", DISPLAY_PHOTO);
        matcher.addURI(a, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        matcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(a, "photo_dimensions", PHOTO_DIMENSIONS);
        // Registered after the app started: observers learn that the address book is there now.
        if (getContext() != null)
            changed();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, whereas the device's provider returns the MIME type of each
        // URI it serves.
        return null;
    }

    /** Like the device's provider, reading needs READ_CONTACTS and writing WRITE_CONTACTS. */
    private void enforce(boolean write) {
        String permission = write ? android.Manifest.permission.WRITE_CONTACTS : android.Manifest.permission.READ_CONTACTS;
        if (getContext().checkCallingOrSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: requires " + permission);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        enforce(false);
        switch (matcher.match(uri)) {
            case DATA: {
                String[] columns = projection != null ? projection : DATA_COLUMNS;
                MatrixCursor cursor = new MatrixCursor(columns);
                ArrayList<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : dataRows.values()) {
                    Map<String, Object> full = joined(row);
                    if (matches(full, selection, selectionArgs))
                        rows.add(full);
                }
                // Only the sort order "contact_id" is applied; any other order leaves the rows in
                // data id order, while the device's provider applies any SQL ORDER BY.
                if ("contact_id".equals(sortOrder))
                    rows.sort((x, y) -> Long.compare((Long) x.get("contact_id"), (Long) y.get("contact_id")));
                for (Map<String, Object> row : rows) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++)
                        values[i] = row.get(columns[i]);
                    cursor.addRow(values);
                }
                return cursor;
            }
            case CONTACT_PHOTO: {
                MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Photo.PHOTO});
                Map<String, Object> photo = findRow(Long.parseLong(uri.getPathSegments().get(1)), Photo.CONTENT_ITEM_TYPE);
                if (photo != null && photo.get(Photo.PHOTO) != null) {
                    Object[] values = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < values.length; i++)
                        values[i] = photo.get(cursor.getColumnName(i));
                    cursor.addRow(values);
                }
                return cursor;
            }
            case PHOTO_DIMENSIONS: {
                String[] columns = projection != null ? projection : new String[]{
                        ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM, ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM};
                MatrixCursor cursor = new MatrixCursor(columns);
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM.equals(columns[i]) ? THUMBNAIL_SIZE : DISPLAY_SIZE;
                cursor.addRow(values);
                return cursor;
            }
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(true);
        Uri result;
        synchronized (this) {
            switch (matcher.match(uri)) {
                case RAW_CONTACTS: {
                    long id = nextRawId++;
                    Map<String, Object> raw = new LinkedHashMap<>();
                    // Only these three columns are kept, so any other value given for a new raw
                    // contact is dropped, unlike on a device.
                    raw.put("account_type", values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    raw.put("account_name", values.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
                    raw.put("custom_ringtone", values.getAsString(ContactsContract.RawContacts.CUSTOM_RINGTONE));
                    rawContacts.put(id, raw);
                    result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
                    break;
                }
                case DATA: {
                    Long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                    if (rawId == null || !rawContacts.containsKey(rawId))
                        throw new IllegalArgumentException("no raw contact " + rawId);
                    long id = nextDataId++;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("_id", id);
                    row.put("raw_contact_id", rawId);
                    row.put("is_primary", 0);
                    row.put("is_super_primary", 0);
                    put(row, values);
                    fillDisplayName(row, values);
                    dataRows.put(id, row);
                    result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                    break;
                }
                default:
                    throw new IllegalArgumentException("insert not served: " + uri);
            }
        }
        changed();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(true);
        int count = 0;
        synchronized (this) {
            if (matcher.match(uri) != DATA)
                throw new IllegalArgumentException("update not served: " + uri);
            for (Map<String, Object> row : dataRows.values()) {
                if (!matches(joined(row), selection, selectionArgs))
                    continue;
                put(row, values);
                fillDisplayName(row, values);
                count++;
            }
        }
        if (count != 0)
            changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(true);
        int count = 0;
        synchronized (this) {
            switch (matcher.match(uri)) {
                case DATA:
                    for (Iterator<Map<String, Object>> it = dataRows.values().iterator(); it.hasNext(); ) {
                        if (matches(joined(it.next()), selection, selectionArgs)) {
                            it.remove();
                            count++;
                        }
                    }
                    break;
                case RAW_CONTACTS:
                    for (Iterator<Map.Entry<Long, Map<String, Object>>> it = rawContacts.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Long, Map<String, Object>> e = it.next();
                        Map<String, Object> raw = new LinkedHashMap<>(e.getValue());
                        raw.put("_id", e.getKey());
                        raw.put("contact_id", e.getKey());
                        if (!matches(raw, selection, selectionArgs))
                            continue;
                        // The raw contact, its data rows and its photo file are removed at once.
                        // For a raw contact of a sync account deleted by an app, the device's
                        // provider only marks it deleted until its sync adapter removes it.
                        it.remove();
                        dataRows.values().removeIf(row -> e.getKey().equals(row.get("raw_contact_id")));
                        photoFile(e.getKey()).delete();
                        count++;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("delete not served: " + uri);
            }
        }
        if (count != 0)
            changed();
        return count;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        enforce(mode.contains("w"));
        long id;
        File file;
        synchronized (this) {
            switch (matcher.match(uri)) {
                case RAW_DISPLAY_PHOTO: {
                    id = Long.parseLong(uri.getPathSegments().get(1));
                    if (!rawContacts.containsKey(id))
                        throw new FileNotFoundException(uri.toString());
                    file = photoFile(id);
                    if (!mode.contains("w"))
                        break;
                    file.getParentFile().mkdirs();
                    // The photo row of the raw contact names the display photo by its file id.
                    Map<String, Object> photo = findRow(id, Photo.CONTENT_ITEM_TYPE);
                    if (photo == null) {
                        photo = new LinkedHashMap<>();
                        long dataId = nextDataId++;
                        photo.put("_id", dataId);
                        photo.put("raw_contact_id", id);
                        photo.put("mimetype", Photo.CONTENT_ITEM_TYPE);
                        photo.put("is_primary", 1);
                        photo.put("is_super_primary", 1);
                        dataRows.put(dataId, photo);
                    }
                    // Only the file id is set. The device's provider also stores a thumbnail in
                    // the row's PHOTO column, which stays empty here, so after this write
                    // contacts/N/photo returns no row and photo_thumb_uri is not set.
                    photo.put(Photo.PHOTO_FILE_ID, id);
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
                }
                case DISPLAY_PHOTO:
                case CONTACT_DISPLAY_PHOTO:
                    file = photoFile(Long.parseLong(uri.getPathSegments().get(1)));
                    break;
                default:
                    throw new FileNotFoundException(uri.toString());
            }
        }
        if (!file.exists() || file.length() == 0)
            throw new FileNotFoundException(uri.toString());
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private File photoFile(long rawId) {
        return new File(new File(getContext().getCacheDir(), "contacts-photos"), rawId + ".jpg");
    }

    /** Announces a change, once per batch as the real provider does. */
    private void changed() {
        if (inBatch.get())
            batchChanged.set(true);
        else
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        inBatch.set(true);
        batchChanged.set(false);
        try {
            return super.applyBatch(operations);
        } finally {
            inBatch.set(false);
            if (batchChanged.get())
                getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        }
    }

    private static void put(Map<String, Object> row, ContentValues values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            if (v instanceof Boolean)
                v = ((Boolean) v) ? 1 : 0;
            row.put(key, v);
        }
    }

    /**
     * As the device's provider does, a name row written with name parts but no display name gets
     * its display name (data1) made from the parts.
     */
    private static void fillDisplayName(Map<String, Object> row, ContentValues values) {
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(row.get("mimetype"))
                || text(values.get(StructuredName.DISPLAY_NAME), null) != null)
            return;
        String parts = join(join(text(row.get(StructuredName.GIVEN_NAME), null),
                text(row.get(StructuredName.MIDDLE_NAME), null)), text(row.get(StructuredName.FAMILY_NAME), null));
        if (parts != null)
            row.put(StructuredName.DISPLAY_NAME, parts);
    }

    private Map<String, Object> findRow(long rawId, String mime) {
        for (Map<String, Object> row : dataRows.values())
            if (Long.valueOf(rawId).equals(row.get("raw_contact_id")) && mime.equals(row.get("mimetype")))
                return row;
        return null;
    }

    /** A data row with the columns of its raw contact and contact added. */
    private Map<String, Object> joined(Map<String, Object> row) {
        Map<String, Object> full = new LinkedHashMap<>(row);
        long rawId = (Long) row.get("raw_contact_id");
        Map<String, Object> raw = rawContacts.get(rawId);
        // contact_id is the raw contact id and lookup is a fixed "stub" pattern, since nothing is
        // aggregated; on a device, several raw contacts can join one contact that has its own id.
        full.put("contact_id", rawId);
        full.put("lookup", "stub" + rawId);
        if (raw != null) {
            full.put("account_type", raw.get("account_type"));
            full.put("account_name", raw.get("account_name"));
            full.put("custom_ringtone", raw.get("custom_ringtone"));
        }
        String given = null, middle = null, family = null, display = null, fallback = null;
        Map<String, Object> photo = null;
        for (Map<String, Object> r : dataRows.values()) {
            if (!Long.valueOf(rawId).equals(r.get("raw_contact_id")))
                continue;
            Object mime = r.get("mimetype");
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                display = text(r.get(StructuredName.DISPLAY_NAME), display);
                given = text(r.get(StructuredName.GIVEN_NAME), given);
                middle = text(r.get(StructuredName.MIDDLE_NAME), middle);
                family = text(r.get(StructuredName.FAMILY_NAME), family);
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                photo = r;
            } else if (fallback == null && (Phone.CONTENT_ITEM_TYPE.equals(mime) || SipAddress.CONTENT_ITEM_TYPE.equals(mime)
                    || Email.CONTENT_ITEM_TYPE.equals(mime))) {
                fallback = text(r.get("data1"), null);
            }
        }
        String parts = join(join(given, middle), family);
        if (display == null)
            display = parts != null ? parts : fallback;
        String alt = family != null ? (given != null ? family + ", " + given : family) : display;
        full.put("display_name", display);
        full.put("display_name_alt", alt);
        if (photo != null && photo.get(Photo.PHOTO) != null) {
            full.put("photo_id", photo.get("_id"));
            full.put("photo_thumb_uri", Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawId),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString());
        }
        return full;
    }

    private static String text(Object value, String current) {
        if (value == null)
            return current;
        String s = value.toString();
        return s.isEmpty() ? current : s;
    }

    private static String join(String a, String b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return a + " " + b;
    }

    /** Selections of the form "col='v' and col=? and col=5"; null matches every row. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty())
            return true;
        int arg = 0;
        for (String term : selection.split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            // A term other than column = value joined by "and" throws here, whereas the device's
            // provider accepts any SQL selection.
            if (!m.matches())
                throw new IllegalArgumentException("selection not served: " + selection);
            String expected;
            if (m.group(2) != null)
                expected = m.group(2);
            else if (m.group(3) != null)
                expected = args[arg++];
            else
                expected = m.group(4);
            Object value = row.get(m.group(1));
            if (value == null || !value.toString().equals(expected))
                return false;
        }
        return true;
    }
}
