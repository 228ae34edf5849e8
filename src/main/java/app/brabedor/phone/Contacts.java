/*
 * Loads the device's contacts into a sorted in-memory list and builds contact photos, caching the
 * results. When PhoneApplication.bd2fd() is false, a ContactLoader runs queryContacts on a
 * background LoadThread. That query reads ContactsContract.Data rows ordered by contact_id, and a
 * ContactBuilder merges each contact's rows into entries and picks a primary one. The finished
 * LoadResult is posted as EVENT_CONTACTS, and setLoadedContacts sorts it and replaces the list.
 * Otherwise reload fills the list at once from PhoneApplication.a46e0(). getPicture decodes,
 * resizes, rounds and cuts photos per GetUserPicOptions, and keeps them in drawableCache under
 * keys built by cacheKey.
 */
package app.brabedor.phone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public final class Contacts {
    /**
     * Each row maps a Data MIME type to an internal type, a base rank, a dbType, flags, a label
     * and an optional subtype table. Bit 1 of flags makes readRow take the subtype from
     * data5/data6 instead of data2/data3. Only ranks above zero can win pickPrimary unaided: SIP
     * has 3, phone has 1 and the rest have 0.
     */
    private static final ContactKind[] kinds = {
            new ContactKind(4, 3, 0, 0, R.string.contactDataSipNumber, "vnd.android.cursor.item/sip_address", null),
            new ContactKind(2, 1, 2, 0, R.string.contactDataPhone, "vnd.android.cursor.item/phone_v2", Contact.phoneTypes),
            new ContactKind(1, 0, 3, 0, R.string.contactDataEmail, "vnd.android.cursor.item/email_v2", Contact.emailTypes),
            new ContactKind(100, 0, 1, 1, R.string.contactDataIm, "vnd.android.cursor.item/im", Contact.imProtocols),
            new ContactKind(100, 0, 4, 0, R.string.contactDataAddress, "vnd.android.cursor.item/postal-address_v2", Contact.basicEmailTypes),
            new ContactKind(100, 0, 5, 0, R.string.contactDataWeb, "vnd.android.cursor.item/website", null),
            new ContactKind(100, 0, 6, 0, R.string.contactDataCompany, "vnd.android.cursor.item/organization", null),
            new ContactKind(100, 0, 7, 0, R.string.contactDataNote, "vnd.android.cursor.item/note", null)};

    /**
     * Holds PhoneApplication.ContactData objects in comparator order; replaced as a whole by
     * reload or setLoadedContacts.
     */
    ArrayList contacts;
    /**
     * When false, queryContacts passes ignoreSipFiltering=true to buildContact, so contacts
     * without a shown SIP entry are left out.
     */
    private boolean displayByName = true;
    private boolean useAltName;
    private boolean groupByType;
    private final PhoneApplication app;
    private final float density;
    /**
     * Maps cacheKey strings to drawables; it is emptied on every reload, on every
     * setLoadedContacts and by clearPictures.
     */
    private final HashMap drawableCache;
    // Cache marker for contacts known to have no photo
    private final Drawable blankDrawable;
    /**
     * Set after the first synchronous reload, so only later reloads post EVENT_CONTACTS.
     */
    private boolean loaded;
    private Comparator comparator;
    /**
     * Stays null when bd2fd() is true; every loader-dependent method checks for that.
     */
    private ContactLoader loader;
    private boolean loadFailed;
    /**
     * The three placeholders are static, so every Contacts instance shares them; each is built on
     * first use and dropped by clearPictures.
     */
    private static Drawable selfPlaceholder;
    private static Drawable largePlaceholder;
    private static Drawable smallPlaceholder;

    Contacts(ContentResolver resolver, PhoneApplication app) {
        this.app = app;
        blankDrawable = new ColorDrawable();
        drawableCache = new HashMap();
        contacts = new ArrayList();
        if (!PhoneApplication.bd2fd()) loader = new ContactLoader(resolver, app.getResources());
        // Used to turn positive option sizes and border widths from dp into pixels.
        density = app.getResources().getDisplayMetrics().density;
    }

    /**
     * Collects the weighted entries of one contact between reset calls; subscribeFlag -1 means no
     * subscribe row was seen.
     */
    private static final class ContactBuilder {
        int subscribeFlag;
        ArrayList entries;

        ContactBuilder() {
            subscribeFlag = -1;
            entries = new ArrayList();
        }

        void reset() {
            subscribeFlag = -1;
            entries.clear();
        }

        private static final class PrimaryCandidate {
            boolean hasSip;
            int index;
            int type;
        }

        /**
         * Scans the shown entries and keeps the first one with the strictly highest rank. A
         * subscribed SIP entry gets subscribeMask ORed in, and any other subscribed entry gets
         * preferredMask. For example, a super-primary SIP entry of rank 3 with mask 256 scores
         * 259. bestRank starts at 0, so an unsubscribed entry of rank 0 is never picked, and index
         * stays -1 if nothing scores.
         */
        PrimaryCandidate pickPrimary(int subscribeMask, int preferredMask) {
            int bestRank = 0;
            int bestIndex = -1;
            int bestType = 0;
            boolean hasSip = false;
            int idx = -1;
            for (WeightedEntry e : (ArrayList<WeightedEntry>) entries) {
                idx++;
                if (isShownType(e.entry.type)) {
                    int rank = e.rank;
                    int type = e.entry.type;
                    if (type == 4) {
                        hasSip = true;
                        if (e.subscribed) rank |= subscribeMask;
                    } else if (e.subscribed) {
                        rank |= preferredMask;
                    }
                    if (rank > bestRank) {
                        bestRank = rank;
                        bestIndex = idx;
                        bestType = type;
                    }
                }
            }
            PrimaryCandidate result = new PrimaryCandidate();
            result.hasSip = hasSip;
            result.index = bestIndex;
            result.type = bestType;
            return result;
        }

        boolean buildContact(PhoneApplication.ContactData contact, boolean ignoreSipFiltering) {
            if (contact == null || entries.isEmpty()) return false;
            // In the first pass any super-primary entry gets the 256 bonus.
            PrimaryCandidate candidate = pickPrimary(256, 256);
            // A contact with no scoring shown entry is dropped; when filtering, it also needs at
            // least one shown SIP entry.
            if (candidate.index == -1 || (ignoreSipFiltering && !candidate.hasSip)) return false;
            // When filtering, a second pass gives the bonus only to SIP entries, so SIP wins.
            // Example: a super-primary phone scores 1|256=257 and beats an unsubscribed SIP at 3.
            // In the second pass the phone scores 1, so the SIP entry wins.
            if (ignoreSipFiltering && candidate.type != 4) {
                PrimaryCandidate alt = pickPrimary(256, 0);
                if (alt.index != -1) candidate = alt;
            }
            // Every entry is copied, including types isShownType hides, so primaryIndex indexes
            // this full array.
            contact.contacts = new PhoneApplication.ContactDataEntry[entries.size()];
            int i = 0;
            while (i < entries.size()) {
                contact.contacts[i] = ((WeightedEntry) (entries.get(i))).entry;
                i++;
            }
            contact.primaryIndex = candidate.index;
            // A subscribe row overrides the default, which is true only when a shown SIP entry
            // exists.
            if (subscribeFlag != -1) {
                contact.subscribe = subscribeFlag != 0;
            } else {
                contact.subscribe = candidate.hasSip;
            }
            return true;
        }
    }

    /**
     * Requests are versioned: requestLoad bumps requestVersion, and LoadThread loops until
     * loadedVersion matches it. queryContacts compares the two after each row, so a newer request
     * stops an outdated pass early.
     */
    private class ContactLoader {
        private final ContentResolver resolver;
        private final Resources resources;
        private boolean loading;
        private long requestVersion;
        private long loadedVersion;
        private boolean finished;

        ContactLoader(ContentResolver resolver, Resources resources) {
            this.resolver = resolver;
            this.resources = resources;
        }

        private void queryContacts(ArrayList list) {
            list.clear();
            // The column order fixes the indexes used below. 0 is contact_id, 1 the name, 2 the
            // photo thumb, 3 _id, 4 data1, 5 data2, 6 data3, 7 data5, 8 data6, 9 lookup, 10
            // mimetype, 11 is_super_primary and 12 custom_ringtone. Sorting by contact_id keeps
            // each contact's rows together, which the grouping below relies on.
            String[] projection = new String[]{"contact_id", useAltName ? "display_name_alt" : "display_name", "photo_thumb_uri", "_id", "data1", "data2", "data3", "data5", "data6", "lookup", "mimetype", "is_super_primary", "custom_ringtone"};
            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null, "contact_id");
            if (cursor == null) return;
            int[] columnIndexes = new int[13];
            for (int i = 0; i < 13; i++) {
                columnIndexes[i] = cursor.getColumnIndex(projection[i]);
            }
            ContactBuilder builder = new ContactBuilder();
            // Rows with id 0 are skipped, so the first valid row always starts a new contact.
            int lastContactId = 0;
            PhoneApplication.ContactData current = null;
            while (true) {
                boolean hasNext;
                try {
                    // A failing moveToNext ends the scan like the end of the cursor; contacts
                    // built so far are kept.
                    hasNext = cursor.moveToNext();
                } catch (Exception e) {
                    Logger.fda57(10, 3, "Loading contacts: moveToNext failed");
                    hasNext = false;
                }
                if (!hasNext) break;
                String mt = getStringSafe(cursor, columnIndexes[10]);
                if (mt == null) continue;
                int contactId = cursor.getInt(columnIndexes[0]);
                if (contactId == 0) continue;
                if (contactId == lastContactId) {
                    readRow(builder, cursor, columnIndexes, mt);
                } else {
                    // Finishes the previous contact before starting the next; on the first row
                    // current is null, so buildContact returns false.
                    if (builder.buildContact(current, !displayByName)) list.add(current);
                    builder.reset();
                    current = new PhoneApplication.ContactData();
                    current.id = contactId;
                    String dn = getStringSafe(cursor, columnIndexes[1]);
                    current.displayName = dn;
                    if (dn == null || dn.isEmpty()) current.displayName = resources.getString(R.string.emptyName);
                    // The contact-level fields come from whichever row of the contact arrives
                    // first.
                    current.givenName = getStringSafe(cursor, columnIndexes[5]);
                    if (current.givenName == null) current.givenName = "";
                    current.middleName = getStringSafe(cursor, columnIndexes[7]);
                    if (current.middleName == null) current.middleName = "";
                    current.familyName = getStringSafe(cursor, columnIndexes[6]);
                    if (current.familyName == null) current.familyName = "";
                    String photo = getStringSafe(cursor, columnIndexes[2]);
                    // hasPhoto only records whether a thumbnail URI is present; the photo itself
                    // is loaded later by getPicture.
                    current.hasPhoto = photo != null;
                    current.lookupKey = getStringSafe(cursor, columnIndexes[9]);
                    current.ringtone = getStringSafe(cursor, columnIndexes[12]);
                    readRow(builder, cursor, columnIndexes, mt);
                }
                boolean cancelled;
                synchronized (Contacts.this) {
                    cancelled = loadedVersion != requestVersion;
                }
                // Nulling current makes the flush after the loop add nothing. LoadThread then sees
                // the new version and runs queryContacts again, which clears the list first.
                if (cancelled) {
                    Log.v("Contacts", "loadContacts: cancelled");
                    current = null;
                    break;
                }
                lastContactId = contactId;
            }
            // Flushes the last contact, since no later row will trigger its build.
            if (builder.buildContact(current, !displayByName)) list.add(current);
            cursor.close();
        }

        /**
         * Starts a LoadThread only if none is running; a running thread notices the bumped version
         * and queries again.
         */
        void requestLoad() {
            synchronized (this) {
                requestVersion++;
                finished = false;
                if (!loading) {
                    loading = true;
                    new LoadThread().start();
                }
            }
            app.updateState(1);
        }

        synchronized boolean isLoading() {
            return loading;
        }

        synchronized boolean isFinished() {
            return finished;
        }

        class LoadThread extends Thread {
            @Override
            public void run() {
                // The result object is reused across passes; queryContacts clears its list, and
                // failed is reset before each pass.
                LoadResult result = new LoadResult();
                result.contacts = new ArrayList();
                while (true) {
                    boolean upToDate;
                    synchronized (ContactLoader.this) {
                        upToDate = loadedVersion == requestVersion;
                        if (!upToDate) {
                            loadedVersion = requestVersion;
                        } else {
                            loading = false;
                            finished = true;
                        }
                    }
                    // The result is posted only after a pass completes with no newer request, so
                    // it carries the latest pass's contacts and failure flag.
                    if (upToDate) {
                        app.postEvent(PhoneApplication.EVENT_CONTACTS, result);
                        return;
                    }
                    result.failed = false;
                    try {
                        queryContacts(result.contacts);
                    } catch (SecurityException e) {
                        result.failed = true;
                    }
                }
            }
        }
    }

    private static final class LoadResult {
        boolean failed;
        ArrayList contacts;
    }

    private static class WeightedEntry {
        int rank;
        boolean subscribed;
        PhoneApplication.ContactDataEntry entry;
    }

    /**
     * With bd2fd() true every type but 1 is shown; otherwise only SIP (4) and phone (2) entries
     * count.
     */
    static boolean isShownType(int type) {
        if (PhoneApplication.bd2fd()) {
            return type != 1;
        }
        return type == 4 || type == 2;
    }

    /**
     * Any exception from the cursor becomes null, which callers treat like an absent value.
     */
    private static String getStringSafe(Cursor cursor, int col) {
        try {
            return cursor.getString(col);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the value f7d8d gives, except that 2, 7 and 5 fold into 6 so they sort together.
     */
    private int typeGroup(int type) {
        int id = PhoneApplication.f7d8d(type);
        if (id == 2 || id == 7 || id == 5) return 6;
        return id;
    }

    /**
     * Built once and reused by every sort.
     */
    private void ensureComparator() {
        if (comparator != null) return;
        comparator = (Comparator<PhoneApplication.ContactData>) (first, second) -> compareContacts(first, second);
    }

    /**
     * With grouping on, the higher group sorts first; within a group, or with grouping off, names
     * are ordered by the application's collator.
     */
    private int compareContacts(PhoneApplication.ContactData contact1, PhoneApplication.ContactData contact2) {
        if (groupByType) {
            int group1 = typeGroup(contact1.id);
            int group2 = typeGroup(contact2.id);
            if (group1 != group2) {
                return group1 < group2 ? 1 : -1;
            }
        }
        return app.collator.compare(contact1.displayName, contact2.displayName);
    }

    /**
     * A positive size is in dp and scaled by density, a negative size is a pixel count, and 0
     * keeps the source size. borderColor is used as bit flags for drawBadgeCutout: 1 cuts the
     * bottom-right corner and 2 the bottom-left.
     */
    public static final class GetUserPicOptions {
        int size;
        boolean requestSent;
        int borderWidth;
        int borderColor;
        boolean maySendRequest;
        boolean circular;
    }

    static final class ContactKind {
        int type;
        int rank;
        int dbType;
        int flags;
        int labelRes;
        String mimeType;
        Contact.TypeEntry[] subtypes;

        ContactKind(int type, int rank, int dbType, int flags, int labelRes, String mimeType, Contact.TypeEntry[] subtypes) {
            this.type = type;
            this.rank = rank;
            this.dbType = dbType;
            this.flags = flags;
            this.labelRes = labelRes;
            this.mimeType = mimeType;
            this.subtypes = subtypes;
        }
    }

    // Key format: size class, shape, contact id, width, border size, border flags
    private String cacheKey(int id, GetUserPicOptions settings, boolean large) {
        // Example: id 42, size 64 at density 2, circular, borderColor 1 and borderWidth 3 give
        // "LR42-128-3-1". A width above 512 px returns null, and such pictures are not cached.
        // With null settings the width, border and flags are all 0.
        int borderSize = 0;
        int width = 0;
        int kind = 0;
        boolean circular = false;
        if (settings != null) {
            width = settings.size;
            if (width > 0) {
                width = (int) (width * density);
            } else {
                width = -width;
            }
            if (width > 512) return null;
            int i = settings.borderColor;
            circular = settings.circular;
            kind = i;
            if (kind != 0) borderSize = settings.borderWidth;
        }
        return String.format(Locale.ROOT, "%s%s%d-%d-%d-%d", large ? "H" : "L", circular ? "R" : "S", id, width, borderSize, kind);
    }

    /**
     * Fills the canvas with colorPrimaryLight, then draws the icon with an SRC_IN filter so its
     * visible pixels take colorDefaultUserpic. The decoded source is recycled once drawn.
     */
    private Bitmap loadPlaceholderBitmap(int resId) {
        Resources resources = app.getResources();
        Bitmap source = BitmapFactory.decodeResource(resources, resId);
        if (source == null) return null;
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        int tint = resources.getColor(ThemeAttrResolver.resolveAttrResourceId(app, R.attr.colorDefaultUserpic));
        paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        Canvas canvas = new Canvas(result);
        canvas.drawColor(resources.getColor(ThemeAttrResolver.resolveAttrResourceId(app, R.attr.colorPrimaryLight)));
        canvas.drawBitmap(source, 0f, 0f, paint);
        source.recycle();
        return result;
    }

    /**
     * Scales first, then shapes. Example: size 32 at density 1.5 becomes a 48×48 bitmap. The
     * border width is always scaled by density. A circle is cut whenever circular is set, but a
     * square picture gets a cutout only if both borderWidth and borderColor are non-zero.
     */
    private Bitmap applyOptions(Bitmap bitmap, GetUserPicOptions settings) {
        int borderWidth = (int) (settings.borderWidth * density);
        Bitmap result = bitmap;
        if (settings.size != 0) {
            int size = settings.size;
            if (size < 0) {
                size = -size;
            } else {
                size = (int) (size * density);
            }
            result = Bitmap.createScaledBitmap(result, size, size, true);
        }
        if (settings.circular) {
            result = toCircle(result, borderWidth, settings.borderColor);
        } else if (settings.borderWidth != 0 && settings.borderColor != 0) {
            result = addBorder(result, borderWidth, settings.borderColor);
        }
        return result;
    }

    /**
     * Works on a mutable ARGB copy so the cutout can be punched as transparency.
     */
    private static Bitmap addBorder(Bitmap source, int borderWidth, int borderColor) {
        Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
        output.setHasAlpha(true);
        drawBadgeCutout(new Canvas(output), source.getWidth(), borderWidth, borderColor);
        return output;
    }

    /**
     * The output side is the shorter edge. A white disc is drawn, then SRC_IN keeps source pixels
     * only inside it. The source is drawn at its own size, so a non-square image is cropped to its
     * top-left square.
     */
    private static Bitmap toCircle(Bitmap source, int borderWidth, int borderColor) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        output.setHasAlpha(true);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect fullRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        float radius = size / 2f;
        paint.setAntiAlias(true);
        canvas.drawColor(0);
        paint.setColor(-1);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, fullRect, fullRect, paint);
        if (borderWidth != 0) drawBadgeCutout(canvas, size, borderWidth, borderColor);
        return output;
    }

    /**
     * SRC mode with color 0 writes transparent pixels. For each flagged corner it clears a circle
     * of radius halfSize plus 20% of cornerSize, centred halfSize in from the corner, plus the
     * square from that centre to the corner. Example: diameter 128 and cornerSize 30 give a centre
     * at (113,113) with radius 15+6=21.
     */
    private static void drawBadgeCutout(Canvas canvas, int diameter, int cornerSize, int cornerFlags) {
        int badgeRadius = (int) (cornerSize * 0.2d);
        int halfSize = cornerSize / 2;
        int cornerY = diameter - halfSize;
        int cornerX = diameter - halfSize;
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        paint.setColor(0);
        if ((cornerFlags & 1) != 0) {
            canvas.drawCircle(cornerY, cornerY, halfSize + badgeRadius, paint);
            canvas.drawRect(cornerY, cornerY, diameter, diameter, paint);
        }
        if ((cornerFlags & 2) != 0) {
            canvas.drawCircle(halfSize, cornerX, halfSize + badgeRadius, paint);
            canvas.drawRect(0f, cornerX, halfSize, diameter, paint);
        }
    }

    Drawable getPicture(int id, boolean large, GetUserPicOptions settings) {
        Resources resources = app.getResources();
        ContentResolver resolver = app.getContentResolver();
        GetUserPicOptions effectiveSettings = settings;
        // Small pictures with no options default to a circular crop.
        if (!large && effectiveSettings == null) {
            effectiveSettings = new GetUserPicOptions();
            effectiveSettings.circular = true;
        }
        String cacheKey = null;
        // Id 0 skips the photo lookup and goes straight to the placeholders.
        if (id != 0) {
            cacheKey = cacheKey(id, effectiveSettings, large);
            Drawable cached = null;
            if (cacheKey != null) {
                cached = (Drawable) drawableCache.get(cacheKey);
                // The blank marker is never returned; it only skips another decode and falls
                // through to the placeholders.
                if (cached != null && cached != blankDrawable) return cached;
            }
            // When cacheKey is null, cached stays null, so such pictures are decoded on every
            // call.
            if (cached != blankDrawable) {
                Bitmap bitmap = null;
                // With bd2fd() true, the photo bytes come from daba5 for large pictures and a65d1
                // for small ones; otherwise the provider's high-resolution photo stream is read.
                if (PhoneApplication.bd2fd()) {
                    byte[] photoData = large ? PhoneApplication.daba5(id, effectiveSettings) : PhoneApplication.a65d1(id);
                    if (photoData != null) bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
                } else {
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                    try {
                        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, true);
                        if (stream != null) {
                            bitmap = BitmapFactory.decodeStream(stream);
                            stream.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (bitmap != null) {
                    if (effectiveSettings != null) bitmap = applyOptions(bitmap, effectiveSettings);
                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    // Only bitmaps at most 512 px wide are cached, matching the limit in cacheKey.
                    if (cacheKey != null && bitmap.getWidth() <= 512) drawableCache.put(cacheKey, drawable);
                    return drawable;
                }
                // Records that this contact has no photo, so later calls go straight to the
                // placeholder.
                if (cacheKey != null) drawableCache.put(cacheKey, blankDrawable);
            }
        }
        // Large placeholders come in two cached forms, circular and square, and ignore the size
        // and border options.
        if (large) {
            if (effectiveSettings != null && effectiveSettings.circular) {
                if (selfPlaceholder == null) {
                    Bitmap source = loadPlaceholderBitmap(R.drawable.userpic_large);
                    Bitmap circle = toCircle(source, 0, 0);
                    selfPlaceholder = new BitmapDrawable(resources, circle);
                }
                return selfPlaceholder;
            }
            if (largePlaceholder == null) {
                Bitmap source = loadPlaceholderBitmap(R.drawable.userpic_large);
                largePlaceholder = new BitmapDrawable(resources, source);
            }
            return largePlaceholder;
        }
        // A small placeholder with a border is styled like a photo and cached under contact id 0,
        // separately for each option set.
        if (effectiveSettings != null && effectiveSettings.borderWidth != 0) {
            cacheKey = cacheKey(0, effectiveSettings, false);
            if (cacheKey != null) {
                Drawable drawable = (Drawable) drawableCache.get(cacheKey);
                if (drawable != null) return drawable;
            }
            Bitmap source = loadPlaceholderBitmap(R.drawable.userpic_small);
            if (source != null) {
                Bitmap styled = applyOptions(source, effectiveSettings);
                BitmapDrawable drawable = new BitmapDrawable(resources, styled);
                if (cacheKey != null) drawableCache.put(cacheKey, drawable);
                return drawable;
            }
        }
        // Otherwise every small request shares one circular placeholder at the icon's own size.
        if (smallPlaceholder == null) {
            Bitmap source = loadPlaceholderBitmap(R.drawable.userpic_small);
            Bitmap circle = toCircle(source, 0, 0);
            smallPlaceholder = new BitmapDrawable(resources, circle);
        }
        return smallPlaceholder;
    }

    /**
     * The new values are stored even when no reload happens. With a loader, any change re-queries,
     * since the name column and SIP filtering depend on these values. Without a loader, only a
     * grouping change reloads, because that path only re-sorts.
     */
    void setSortOptions(boolean byName, boolean useAlt, boolean groupByType, boolean reloadNow) {
        boolean nameChanged = displayByName != byName || useAltName != useAlt;
        boolean groupChanged = this.groupByType != groupByType;
        displayByName = byName;
        useAltName = useAlt;
        this.groupByType = groupByType;
        if (!(nameChanged || groupChanged)) return;
        if (!reloadNow) return;
        if (loader != null) {
            loader.requestLoad();
        } else if (groupChanged) {
            reload();
        }
    }

    /**
     * Changes only displayByName and keeps the other sort options.
     */
    void setShowAllContacts(boolean byName, boolean reloadNow) {
        setSortOptions(byName, useAltName, groupByType, reloadNow);
    }

    void setPicture(ImageView view, int id, boolean large, GetUserPicOptions settings) {
        Drawable drawable = getPicture(id, large, settings);
        view.setImageDrawable(drawable);
    }

    /**
     * With a loader this only queues an asynchronous query, and setLoadedContacts does the cache
     * clearing and notifications later. The synchronous path sorts the a46e0 array and does them
     * here.
     */
    void reload() {
        if (loader == null) {
            contacts.clear();
            PhoneApplication.ContactData[] loadedContacts = PhoneApplication.a46e0();
            if (loadedContacts != null) {
                ensureComparator();
                Arrays.sort(loadedContacts, comparator);
                contacts.addAll(Arrays.asList(loadedContacts));
            }
        } else {
            loader.requestLoad();
            return;
        }
        drawableCache.clear();
        if (loaded) app.postEvent(PhoneApplication.EVENT_CONTACTS, null);
        if (app.historyManager != null) app.historyManager.notifyIfNeeded();
        if (app.messagingManager != null) app.messagingManager.enableMessaging();
        loaded = true;
    }

    /**
     * Requests a 64 dp circular picture. The size argument becomes the border width, and when it
     * is non-zero, flag 1 cuts the bottom-right corner.
     */
    void setSmallPicture(ImageView view, int id, int size) {
        GetUserPicOptions settings = new GetUserPicOptions();
        settings.size = 64;
        settings.borderWidth = size;
        settings.borderColor = size == 0 ? 0 : 1;
        settings.circular = true;
        setPicture(view, id, false, settings);
    }

    boolean isLoading() {
        if (loader == null) return false;
        return loader.isLoading();
    }

    /**
     * Clearing the static placeholders lets them be rebuilt, for example with new theme colours.
     */
    void clearPictures() {
        smallPlaceholder = null;
        largePlaceholder = null;
        selfPlaceholder = null;
        drawableCache.clear();
    }

    boolean isShowingAllContacts() {
        return displayByName;
    }

    /**
     * index selects the contact in the list, and newPrimary selects one of its entries. One batch
     * clears is_super_primary on the current primary's row, if that index is valid, and sets it on
     * the new one. The in-memory primaryIndex changes only if the batch succeeds, c3273 finds the
     * record and f423f returns true; any other outcome returns false.
     */
    boolean setPrimaryIndex(int index, int newPrimary) {
        PhoneApplication.ContactData contact = (PhoneApplication.ContactData) contacts.get(index);
        boolean result = false;
        if (newPrimary >= 0 && newPrimary < contact.contacts.length) {
            int oldId = -1;
            int addr;
            if (contact.primaryIndex >= 0 && contact.primaryIndex < contact.contacts.length) {
                addr = contact.contacts[contact.primaryIndex].recordId;
            } else {
                addr = oldId;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            if (addr != oldId) {
                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{String.valueOf(addr)}).withValue("is_super_primary", 0).build());
            }
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{String.valueOf(contact.contacts[newPrimary].recordId)}).withValue("is_super_primary", 1).build());
            boolean ok = true;
            app.beginContactsUpdate();
            try {
                app.getContentResolver().applyBatch("com.android.contacts", ops);
            } catch (Exception cannotUpdate) {
                ok = false;
            }
            if (ok) {
                PhoneApplication.ContactDataExt ext = PhoneApplication.c3273(contact.id);
                if (ext != null) {
                    ext.primaryIndex = newPrimary;
                    result = PhoneApplication.f423f(ext, null, null, null, false);
                    if (result) {
                        contact.primaryIndex = newPrimary;
                    }
                }
            }
        }
        return result;
    }

    PhoneApplication.ContactData findContact(int id) {
        for (int i = 0; i < contacts.size(); i++) {
            PhoneApplication.ContactData candidate = (PhoneApplication.ContactData) contacts.get(i);
            if (candidate.id == id) return candidate;
        }
        return null;
    }

    /**
     * Counts every shown type, not only SIP. With bd2fd() false, one SIP and one phone entry
     * already give true.
     */
    static boolean hasMultipleSip(PhoneApplication.ContactData contact) {
        int count = 0;
        if (contact.contacts != null) {
            for (int index = 0; index < contact.contacts.length; index++) {
                if (isShownType(contact.contacts[index].type)) count++;
            }
        }
        return count > 1;
    }

    /**
     * With no loader, contacts load synchronously, so loading is always complete.
     */
    boolean isLoadComplete() {
        if (loader == null) return true;
        return loader.isFinished();
    }

    /**
     * Returns null when the id is not in the loaded list.
     */
    String getLookupUri(int id) {
        PhoneApplication.ContactData contact = findContact(id);
        if (contact == null) return null;
        Uri uri = ContactsContract.Contacts.getLookupUri(id, contact.lookupKey);
        if (uri == null) return null;
        return uri.toString();
    }

    /**
     * Plain name order is already set by each load, so only type grouping needs a re-sort here.
     */
    void sortContacts() {
        if (!groupByType) return;
        ensureComparator();
        Collections.sort(contacts, comparator);
    }

    boolean isLoadFailed() {
        return loadFailed;
    }

    /**
     * Accepts the LoadResult posted by LoadThread. It sorts the contacts, replaces the list, hands
     * the same sorted array to ea2e8 and clears cached pictures, since they belong to the old
     * data.
     */
    void setLoadedContacts(Object loadResult) {
        LoadResult result = (LoadResult) loadResult;
        drawableCache.clear();
        loadFailed = result.failed;
        PhoneApplication.ContactData[] loadedContacts = new PhoneApplication.ContactData[result.contacts.size()];
        result.contacts.toArray(loadedContacts);
        ensureComparator();
        Arrays.sort(loadedContacts, comparator);
        contacts.clear();
        Collections.addAll(contacts, loadedContacts);
        PhoneApplication.ea2e8(loadedContacts);
        if (app.historyManager != null) app.historyManager.notifyIfNeeded();
        if (app.messagingManager != null) app.messagingManager.enableMessaging();
    }

    boolean isGroupByType() {
        return groupByType;
    }

    /**
     * Deletes every raw contact joined under the given contact_id. It returns true whenever the
     * batch runs without an exception, even if no row matched.
     */
    static boolean deleteContact(ContentResolver resolver, int contactId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection("contact_id=?", new String[]{Integer.toString(contactId)}).build());
        try {
            resolver.applyBatch("com.android.contacts", ops);
            return true;
        } catch (Exception cannotDelete) {
            return false;
        }
    }

    static Intent createViewIntent(int id) {
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        intent.setData(uri);
        return intent;
    }

    /**
     * Pre-fills the insert screen with one SIP address data row and, if given, a display name.
     */
    static Intent createInsertIntent(String displayName, String sipAddress) {
        Intent intent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
        if (displayName != null) intent.putExtra("name", displayName);
        ArrayList data = new ArrayList();
        ContentValues row = new ContentValues();
        row.put("mimetype", "vnd.android.cursor.item/sip_address");
        row.put("data1", sipAddress);
        data.add(row);
        intent.putParcelableArrayListExtra("data", data);
        return intent;
    }

    /**
     * The custom subscribe row only sets the contact's subscribe flag and adds no entry: data1 "0"
     * gives 0, and any other value, including null, gives 1.
     */
    private void readRow(ContactBuilder builder, Cursor cursor, int[] columns, String mime) {
        if (mime.equals("vnd.brabedor.contact/subscribe")) {
            builder.subscribeFlag = "0".equals(getStringSafe(cursor, columns[4])) ? 0 : 1;
            return;
        }
        String isSuperPrimary = getStringSafe(cursor, columns[11]);
        boolean subscribed = false;
        // A missing or non-numeric is_super_primary counts as not subscribed.
        if (isSuperPrimary != null) {
            try {
                int primaryValue = Integer.parseInt(isSuperPrimary);
                subscribed = primaryValue != 0;
            } catch (NumberFormatException e) {
                subscribed = false;
            }
        }
        ContactKind[] kinds = getKinds();
        // The first kind whose MIME type matches handles the row. Rows that match no kind, or that
        // have no data1, add nothing.
        for (ContactKind kind : kinds) {
            if (mime.equals(kind.mimeType)) {
                String value = getStringSafe(cursor, columns[4]);
                if (value != null) {
                    PhoneApplication.ContactDataEntry entry = new PhoneApplication.ContactDataEntry();
                    entry.recordId = cursor.getInt(columns[3]);
                    entry.type = kind.type;
                    entry.dbType = kind.dbType;
                    entry.dbSubType = -1;
                    entry.data = value;
                    int rank = kind.rank;
                    if (kind.subtypes != null) {
                        String subtypeStr = getStringSafe(cursor, columns[(kind.flags & 1) != 0 ? 7 : 5]);
                        int subtype = 0;
                        if (subtypeStr != null) {
                            try {
                                subtype = Integer.parseInt(subtypeStr);
                            } catch (NumberFormatException e) {
                                subtype = 0;
                            }
                        }
                        entry.dbSubType = subtype;
                        // Only a subtype equal to the last typeId in the kind's table reads the
                        // custom label.
                        if (subtype == kind.subtypes[kind.subtypes.length - 1].typeId) {
                            String customType = getStringSafe(cursor, columns[(kind.flags & 1) != 0 ? 8 : 6]);
                            // Only the kind with dbType 1 is checked: a custom label accepted by
                            // isSipLabel turns the entry into type 4 and raises its rank by 2, so
                            // it competes as a SIP address.
                            if (kind.dbType == 1 && customType != null && PhoneApplication.isSipLabel(customType)) {
                                rank += 2;
                                entry.type = 4;
                            }
                        }
                    }
                    WeightedEntry weightedEntry = new WeightedEntry();
                    weightedEntry.entry = entry;
                    weightedEntry.rank = rank;
                    weightedEntry.subscribed = subscribed;
                    builder.entries.add(weightedEntry);
                }
                return;
            }
        }
    }

    /**
     * With bd2fd() true, the label is looked up by type in basicPhoneTypes. Otherwise the first
     * kind with the same dbType is used: its subtype label if dbSubType matches any entry but the
     * last, else the kind's own label. Unknown values fall back to the phone label.
     */
    static int labelFor(int type, int dbType, int dbSubType) {
        ContactKind[] kinds;
        if (PhoneApplication.bd2fd()) {
            int i = 0;
            while (true) {
                Contact.TypeEntry[] typeEntries = Contact.basicPhoneTypes;
                if (i >= typeEntries.length) break;
                if (type == typeEntries[i].typeId) return typeEntries[i].labelRes;
                i++;
            }
            return R.string.contactDataPhone;
        }
        kinds = getKinds();
        for (ContactKind kind : kinds) {
            if (kind.dbType == dbType) {
                if (kind.subtypes != null) {
                    for (int i = 0; i < kind.subtypes.length - 1; i++) {
                        if (dbSubType == kind.subtypes[i].typeId) return kind.subtypes[i].labelRes;
                    }
                }
                return kind.labelRes;
            }
        }
        return R.string.contactDataPhone;
    }

    static ContactKind[] getKinds() {
        return kinds;
    }
}
