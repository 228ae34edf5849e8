package app.brabedor.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.sipnetic.app.R;

import java.util.ArrayList;

/**
 * Shared base for the contact editor modes. Subclasses supply filtering, labels and the actions
 * offered per contact.
 */
public abstract class ContactEditorBase {
    /* nested types */
    interface Listener {
        boolean isShowingAllFields();
        Bitmap getPhoto();
        void onRefresh();
        void onContactsUpdated(ArrayList<Contact.ContactField> contacts, int selection, boolean enableSelectionStyle);
        void onContactsAdded(ArrayList<Contact.ContactField> contacts, int selection, boolean enableSelectionStyle);
        void onContactsRemoved(ArrayList<Contact.ContactField> contacts, int selection);
    }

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
        int test1 = source.getWidth();
        int test2 = source.getHeight();
        if (test1 == test2)
            return source;
        int size = Math.min(test1, test2);
        int x = (test1 - size) >> 1;
        int y = (test2 - size) >> 1;
        return Bitmap.createBitmap(source, x, y, size, size);
    }

    static Bitmap createThumbnail(Bitmap bitmap, int size) {
        Log.v("ContactEditor", "Creating thumbnail of size " + size);
        // Non-square input is stretched; crop it first with cropToSquare to keep proportions.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /* abstract methods */
    abstract int compareItems(Contact first, Contact second);
    abstract String getLabel(String text, Context context);
    abstract int getCount();
    abstract int getMode();
    abstract boolean canShow(int action, Contact contact);
    abstract boolean isEditable(Contact contact);
    abstract void onSelect(Contact contact);
    abstract Contact.FieldTemplate[] getActions();
    abstract ContactChoice makeChoice(Contact.ContactField field);
    abstract Contacts.GetUserPicOptions getPicOptions(Contact contact, ImageView view);
}
