package app.brabedor.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.sipnetic.app.R;

import java.util.ArrayList;

/**
 * Declares the shared parts of a contact editor: a Listener interface with photo, refresh and
 * field-change callbacks, a pair with an id and a label, lookup tables of drawable and view ids,
 * and two helpers that make a square thumbnail photo. The abstract methods cover loading, saving,
 * photo loading and field templates, all left to a concrete subclass. The listener and selection
 * fields are package-visible state with no logic of their own here.
 */
public abstract class ContactEditorBase {
    /* nested types */
    interface Listener {
        boolean isShowingAllFields();
        Bitmap getPhoto();
        void onRefresh();
        void onFieldsUpdated(ArrayList<Contact.ContactField> fields, int fieldIdx, boolean viewMode);
        void onFieldsAdded(ArrayList<Contact.ContactField> fields, int fieldIdx, boolean viewMode);
        void onFieldsRemoved(ArrayList<Contact.ContactField> fields, int fieldIdx);
    }

    /**
     * An id and a display label, which makeChoice builds from a contact field.
     */
    static final class ContactChoice {
        int id;
        String label;
    }


    /* static */
    static final int[] iconIds = new int[]{
        R.drawable.large_call,
        R.drawable.large_message,
        R.drawable.large_file,
        R.drawable.large_walkie_talkie,
        R.drawable.large_call,
        R.drawable.large_message,
        R.drawable.launch,
        R.drawable.launch,
        R.drawable.launch,
        R.drawable.launch
    };

    /**
     * Six view ids, while the icon table above holds ten drawable ids, so the two tables do not
     * match entry for entry.
     */
    static final int[] buttonIds = new int[]{
        R.id.layCallBtn,
        R.id.layMessageBtn,
        R.id.layFileBtn,
        R.id.layWalkieTalkieBtn,
        R.id.layCallIntBtn,
        R.id.layMessageIntBtn
    };

    /* fields */
    Listener listener;
    int selection;

    /* static methods */
    static Bitmap cropToSquare(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Already square bitmaps come back as the same instance, without a copy.
        if (width == height)
            return source;
        int size = Math.min(width, height);
        // Centres the crop; for 640x480, size is 480, x is 80 and y is 0, which trims 80 pixels
        // from each side.
        int x = (width - size) >> 1;
        int y = (height - size) >> 1;
        return Bitmap.createBitmap(source, x, y, size, size);
    }

    static Bitmap createThumbnail(Bitmap bitmap, int size) {
        Log.v("ContactEditor", "Creating thumbnail of size " + size);
        // Scales to size by size with filtering on and no aspect correction, so callers should
        // pass an already square bitmap, such as the output of cropToSquare.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /* abstract methods */
    abstract int save(Contact edited, Contact saved);
    abstract String findAccountName(String type, Context context);
    abstract int getCropSize();
    abstract int getFirstOtherField();
    abstract boolean isOptionChecked(int action, Contact contact);
    abstract boolean load(Contact contact);
    abstract void reloadNameFields(Contact contact);
    abstract Contact.FieldTemplate[] getFieldTemplates();
    abstract ContactChoice makeChoice(Contact.ContactField field);
    abstract Contacts.GetUserPicOptions loadPhoto(Contact contact, ImageView view);
}
