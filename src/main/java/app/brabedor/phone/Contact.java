/*
 * Holds the editor's model of one contact: a flat list of ContactField values tagged by template
 * index, the group ids, and the static type tables that the fields' subtypes point into.
 * writeToParcel and the private Parcel constructor must match field for field: the two ids, the
 * field count, seven values per field, then the group count and the group ids. findPrimaryValue
 * picks the heading by scanning the fields in list order and splitting them into ranges by
 * template index relative to the FN_NAME and FN_SIP constants of PhoneContactEditor.
 */
package app.brabedor.phone;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.sipnetic.app.R;

import java.util.ArrayList;

/**
 * One contact as the contact editor holds it: its data fields, the ids of the rows that make up
 * its name, and the field templates and type tables the editor works with. Parcelable, so the
 * loaded and the edited state survive recreation. contactId holds the contact id (0 = new contact)
 * and rawContactId the raw contact id (0 = not yet created).
 */
final class Contact implements Parcelable {
    /** A type of a typed field (phone, email, ...). The last entry of each table is the custom type. */
    static final class TypeEntry {
        /**
         * The provider constant that is stored in ContactField.subtype; labelRes is used for
         * display only.
         */
        final int typeId;
        final int labelRes;

        TypeEntry(int typeId, int labelRes) {
            this.typeId = typeId;
            this.labelRes = labelRes;
        }
    }

    /**
     * A kind of field the editor offers: flags (0x01 several values, 0x02 type kept in the
     * protocol columns, 0x04 no custom type, 0x08 a single text value, 0x10 no primary value,
     * 0x20 part of the name, 0x40 multi-line text, 0x80 an option check box), label string,
     * icon, input type, provider mime type, type table, and the action bits of its values.
     */
    static final class FieldTemplate {
        final int flags;
        /** Label string of the field. */
        final int labelRes;
        /** Icon of the field's group. */
        final int iconRes;
        /** Input type of the field's editor. */
        final int inputType;
        /** Provider mime type. */
        final String mimeType;
        /**
         * The type table a field's subtype is chosen from; each entry gives both the stored id and
         * the label.
         */
        final TypeEntry[] options;
        /** Action bits (1 call, 2 message, 8 walkie-talkie, 16 dial, ...). */
        final int actionBits;

        FieldTemplate(int flags, int labelRes, int iconRes, int inputType, String mimeType,
                      TypeEntry[] options, int actionBits) {
            this.flags = flags;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.inputType = inputType;
            this.mimeType = mimeType;
            this.options = options;
            this.actionBits = actionBits;
        }
    }

    /**
     * One value of a contact: type is the index of its template, subtype the type id (-1 for an
     * untyped field), flags bit 0 primary, dataId the provider row (-1 = not stored), label the
     * custom type label and extra the account type read at load time.
     */
    static final class ContactField {
        int type;
        int subtype;
        String value;
        int flags;
        long dataId;
        String label;
        String extra;

        ContactField(int type, int subtype, String value, int flags, long dataId) {
            this.type = type;
            this.subtype = subtype;
            this.value = value;
            this.flags = flags;
            this.dataId = dataId;
        }

        /**
         * Compares only what the user sees: dataId and extra are left out. A field loaded from the
         * provider with dataId 17 and an edited copy with dataId -1 count as the same when type,
         * subtype, flags, value and label all match.
         */
        boolean isSameAs(ContactField other) {
            return type == other.type && subtype == other.subtype && flags == other.flags
                    && equal(value, other.value) && equal(label, other.label);
        }

        private static boolean equal(String a, String b) {
            // Equality that accepts null: two nulls are equal, and a null never equals a string.
            return a == null ? b == null : a.equals(b);
        }
    }

    static final TypeEntry[] phoneTypes = {
            new TypeEntry(Phone.TYPE_MOBILE, R.string.contactTypeMobile),
            new TypeEntry(Phone.TYPE_HOME, R.string.contactTypeHome),
            new TypeEntry(Phone.TYPE_WORK, R.string.contactTypeWork),
            new TypeEntry(Phone.TYPE_FAX_WORK, R.string.contactTypeFaxWork),
            new TypeEntry(Phone.TYPE_FAX_HOME, R.string.contactTypeFaxHome),
            new TypeEntry(Phone.TYPE_PAGER, R.string.contactTypePager),
            new TypeEntry(Phone.TYPE_MAIN, R.string.contactTypeMain),
            new TypeEntry(Phone.TYPE_OTHER, R.string.contactTypeOther),
            new TypeEntry(Phone.TYPE_CUSTOM, R.string.contactTypeCustom)};

    static final TypeEntry[] emailTypes = {
            new TypeEntry(Email.TYPE_HOME, R.string.contactTypeHome),
            new TypeEntry(Email.TYPE_WORK, R.string.contactTypeWork),
            new TypeEntry(Email.TYPE_MOBILE, R.string.contactTypeMobile),
            new TypeEntry(Email.TYPE_OTHER, R.string.contactTypeOther),
            new TypeEntry(Email.TYPE_CUSTOM, R.string.contactTypeCustom)};

    /** Home, work, other, custom: the same ids serve email and postal addresses. */
    static final TypeEntry[] basicEmailTypes = {
            new TypeEntry(StructuredPostal.TYPE_HOME, R.string.contactTypeHome),
            new TypeEntry(StructuredPostal.TYPE_WORK, R.string.contactTypeWork),
            new TypeEntry(StructuredPostal.TYPE_OTHER, R.string.contactTypeOther),
            new TypeEntry(StructuredPostal.TYPE_CUSTOM, R.string.contactTypeCustom)};

    static final TypeEntry[] imProtocols = {
            new TypeEntry(Im.PROTOCOL_AIM, R.string.contactImAim),
            new TypeEntry(Im.PROTOCOL_MSN, R.string.contactImMsn),
            new TypeEntry(Im.PROTOCOL_YAHOO, R.string.contactImYahoo),
            new TypeEntry(Im.PROTOCOL_SKYPE, R.string.contactImSkype),
            new TypeEntry(Im.PROTOCOL_QQ, R.string.contactImQq),
            new TypeEntry(Im.PROTOCOL_GOOGLE_TALK, R.string.contactImGoogleTalk),
            new TypeEntry(Im.PROTOCOL_ICQ, R.string.contactImIcq),
            new TypeEntry(Im.PROTOCOL_JABBER, R.string.contactImJabber),
            new TypeEntry(Im.PROTOCOL_CUSTOM, R.string.contactTypeCustom)};

    /** Entry types of the engine-held address book (4 SIP, 2 phone, 1 email, 100 other). */
    static final TypeEntry[] basicPhoneTypes = {
            new TypeEntry(4, R.string.contactDataSipNumber),
            new TypeEntry(2, R.string.contactDataPhone),
            new TypeEntry(1, R.string.contactDataEmail),
            new TypeEntry(100, R.string.contactTypeOther)};

    int contactId;
    long rawContactId;
    /**
     * Order matters: findFieldByType and findPrimaryValue return the first match, and the parcel
     * restores the same order.
     */
    ArrayList<ContactField> fields = new ArrayList<>();
    /**
     * Kept free of duplicates when filled through addGroupId; the parcel keeps the order.
     */
    ArrayList<Long> groupIds = new ArrayList<>();

    Contact() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Java evaluates the ContactField
     * constructor's arguments left to right, which gives type, subtype, value, flags and dataId in
     * that order.
     */
    private Contact(Parcel in) {
        contactId = in.readInt();
        rawContactId = in.readLong();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            ContactField f = new ContactField(in.readInt(), in.readInt(), in.readString(),
                    in.readInt(), in.readLong());
            // label and extra follow the constructor's five values, matching the write order.
            f.label = in.readString();
            f.extra = in.readString();
            fields.add(f);
        }
        count = in.readInt();
        for (int i = 0; i < count; i++)
            groupIds.add(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel out, int parcelFlags) {
        // A change here needs the same change in the Parcel constructor, otherwise every later
        // value is read from the wrong place.
        out.writeInt(contactId);
        out.writeLong(rawContactId);
        out.writeInt(fields.size());
        for (ContactField f : fields) {
            out.writeInt(f.type);
            out.writeInt(f.subtype);
            out.writeString(f.value);
            out.writeInt(f.flags);
            out.writeLong(f.dataId);
            out.writeString(f.label);
            out.writeString(f.extra);
        }
        out.writeInt(groupIds.size());
        // Each boxed id is unboxed to a long.
        for (Long id : groupIds)
            out.writeLong(id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /** The first field of template type, or null. */
    ContactField findFieldByType(int type) {
        // Linear scan in list order; a later field of the same template is never returned.
        for (ContactField f : fields)
            if (f.type == type)
                return f;
        return null;
    }

    /**
     * The value shown as the contact's heading: the display name, else the first non-empty name
     * part, else the primary value of any other field, else the first non-empty value, else "".
     */
    String findPrimaryValue() {
        // An empty display name counts as missing, just like a null one.
        ContactField f = findFieldByType(PhoneContactEditor.FN_NAME);
        if (f != null && f.value != null && !f.value.isEmpty())
            return f.value;
        StringBuilder name = new StringBuilder();
        for (ContactField part : fields) {
            // Name parts are the templates strictly between FN_NAME and FN_SIP, joined in list
            // order by single spaces. Example: given name "Ann" and family name "Lee" give "Ann
            // Lee".
            if (part.type > PhoneContactEditor.FN_NAME && part.type < PhoneContactEditor.FN_SIP
                    && part.value != null && !part.value.isEmpty()) {
                if (name.length() != 0)
                    name.append(' ');
                name.append(part.value);
            }
        }
        if (name.length() != 0)
            return name.toString();
        String first = null;
        for (ContactField other : fields) {
            // Only templates from FN_SIP upward count here, since the name and the name parts were
            // handled above.
            if (other.type < PhoneContactEditor.FN_SIP || other.value == null || other.value.isEmpty())
                continue;
            // Bit 0 marks the primary value. The first primary value found returns at once;
            // otherwise the first non-empty value is kept, so a primary SIP field wins over an
            // earlier email field that is not primary.
            if ((other.flags & 1) != 0)
                return other.value;
            if (first == null)
                first = other.value;
        }
        // Never returns null, so callers can use the result as text directly.
        return first != null ? first : "";
    }

    void addGroupId(long id) {
        addUniqueId(groupIds, id);
    }

    static void addUniqueId(ArrayList<Long> ids, long id) {
        // contains compares boxed values with equals, so an equal id is found even when it is a
        // different Long object; the check takes time linear in the list length.
        if (!ids.contains(id))
            ids.add(id);
    }
}
