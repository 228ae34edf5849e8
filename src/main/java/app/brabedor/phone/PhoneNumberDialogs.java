/*
 * Shows a contact's numbers in one of two dialogs, each row tagged with its index into
 * ed.contacts. In the chooser, tapping a row hands that number to onNumberPicked and closes the
 * dialog. In the select dialog, rows carry radio buttons kept exclusive by selectRadio; the index
 * picked is stored in the static selectedIndex, and the Select and Set as default buttons send it
 * to onPrimarySet with false or true. When bd2fd() is false, rows are grouped by the order of
 * Contacts.getKinds() rather than following the contact's own order.
 */
package app.brabedor.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sipnetic.app.R;

public abstract class PhoneNumberDialogs {

    /**
     * Receives the chooser's picked number, or the select dialog's chosen index into ed.contacts
     * plus whether it should become the default.
     */
    public interface NumberSelectListener {
        void onNumberPicked(String number);
        void onPrimarySet(int index, boolean setAsDefault);
    }

    /**
     * Index into ed.contacts of the radio row last tapped, -1 until a row is tapped; being static,
     * it is shared by every select dialog, so one should be open at a time.
     */
    private static int selectedIndex;

    /**
     * Builds and shows the chooser and returns it. Only entries whose type passes
     * Contacts.isShownType get a row, and the radio button of each row is hidden.
     */
    public static AlertDialog buildPhoneChooser(PhoneApplication.ContactData ed, Context context, NumberSelectListener listener)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout checkList = new LinearLayout(context);
        checkList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkList.setOrientation(LinearLayout.VERTICAL);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ed.displayName).setView(checkList)
                .setPositiveButton(R.string.btnClose, null);
        // The dialog is created before any rows are inflated so the click handler can capture it
        // and dismiss it.
        final AlertDialog dialog = builder.create();
        final View.OnClickListener onClick = v -> onNumberClicked(ed, listener, dialog, v);
        // In this branch rows follow the array order of ed.contacts.
        if (PhoneApplication.bd2fd()) {
            for (int i = 0; i < ed.contacts.length; i++) {
                PhoneApplication.ContactDataEntry cd = ed.contacts[i];
                int type = cd.type;
                if (!Contacts.isShownType(type))
                    continue;
                View item = inflater.inflate(R.layout.phone_number_item, checkList, false);
                item.setTag(i);
                item.findViewById(R.id.textLay).setOnClickListener(onClick);
                item.findViewById(R.id.radioButton).setVisibility(View.GONE);
                TextView t = item.findViewById(R.id.phoneType);
                t.setText(context.getText(Contacts.labelFor(type, cd.dbType, cd.dbSubType)));
                t = item.findViewById(R.id.phone);
                t.setText(cd.data);
                checkList.addView(item);
            }
        } else {
            // Here the outer loop over kinds groups rows by kind order; an entry gets one row for
            // each kind whose type and dbType both match it, and none when no kind matches.
            Contacts.ContactKind[] kinds = Contacts.getKinds();
            for (int j = 0; j < kinds.length; j++) {
                Contacts.ContactKind kind = kinds[j];
                for (int i = 0; i < ed.contacts.length; i++) {
                    PhoneApplication.ContactDataEntry cd = ed.contacts[i];
                    int type = cd.type;
                    int subType = cd.dbType;
                    if (!Contacts.isShownType(type) || (kind.type != type || kind.dbType != subType))
                        continue;
                    View item = inflater.inflate(R.layout.phone_number_item, checkList, false);
                    item.setTag(i);
                    item.findViewById(R.id.textLay).setOnClickListener(onClick);
                    item.findViewById(R.id.radioButton).setVisibility(View.GONE);
                    TextView t = item.findViewById(R.id.phoneType);
                    t.setText(context.getText(Contacts.labelFor(type, subType, cd.dbSubType)));
                    t = item.findViewById(R.id.phone);
                    t.setText(cd.data);
                    checkList.addView(item);
                }
            }
        }
        dialog.show();
        return dialog;
    }

    /**
     * v is the row's text area, whose parent row carries the index tag. The bounds check and the
     * null check mean a stale index or a missing number only closes the dialog.
     */
    private static void onNumberClicked(PhoneApplication.ContactData ed, NumberSelectListener listener, AlertDialog dialog, View v)
    {
        ViewGroup item = (ViewGroup) v.getParent();
        int index = (int) item.getTag();
        if (index >= 0 && index < ed.contacts.length) {
            String selected = ed.contacts[index].data;
            if (selected != null)
                listener.onNumberPicked(selected);
        }
        dialog.dismiss();
    }

    /**
     * Acts as a radio group by hand: the tapped row's index goes into selectedIndex and only that
     * row's button is checked. Each row must be a LinearLayout whose first child is its
     * RadioButton, and both the button and the text area must be direct children of the row.
     */
    private static void selectRadio(View v)
    {
        ViewGroup item = (ViewGroup) v.getParent();
        selectedIndex = (int) item.getTag();
        ViewGroup radios = (ViewGroup) item.getParent();
        int count = radios.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout contactItem = (LinearLayout) radios.getChildAt(i);
            RadioButton rb = (RadioButton) contactItem.getChildAt(0);
            boolean isSel = item.equals(contactItem);
            rb.setChecked(isSel);
        }
    }

    /**
     * Builds and shows the select dialog and returns it. A button starts checked when its index
     * equals ed.primaryIndex, but selectedIndex stays -1 until a row is tapped, so pressing a
     * button without tapping reports nothing.
     */
    public static AlertDialog buildSelectDialog(PhoneApplication.ContactData ed, Context context, NumberSelectListener listener)
    {
        selectedIndex = -1;
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout checkList = new LinearLayout(context);
        checkList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkList.setOrientation(LinearLayout.VERTICAL);
        // Bound to both the radio button and the text area, so tapping either selects the row.
        final View.OnClickListener onClick = PhoneNumberDialogs::selectRadio;
        if (PhoneApplication.bd2fd()) {
            for (int i = 0; i < ed.contacts.length; i++) {
                PhoneApplication.ContactDataEntry cd = ed.contacts[i];
                int type = cd.type;
                if (!Contacts.isShownType(type))
                    continue;
                View item = inflater.inflate(R.layout.phone_number_item, checkList, false);
                item.setTag(i);
                RadioButton rb = item.findViewById(R.id.radioButton);
                rb.setChecked(ed.primaryIndex == i);
                rb.setOnClickListener(onClick);
                TextView t = item.findViewById(R.id.phoneType);
                // This branch passes -1 for both database type arguments, while the grouped branch
                // passes the entry's own values.
                t.setText(context.getText(Contacts.labelFor(type, -1, -1)));
                t = item.findViewById(R.id.phone);
                t.setText(cd.data);
                item.findViewById(R.id.textLay).setOnClickListener(onClick);
                checkList.addView(item);
            }
        } else {
            Contacts.ContactKind[] kinds = Contacts.getKinds();
            for (int j = 0; j < kinds.length; j++) {
                Contacts.ContactKind kind = kinds[j];
                for (int i = 0; i < ed.contacts.length; i++) {
                    PhoneApplication.ContactDataEntry cd = ed.contacts[i];
                    int type = cd.type;
                    int subType = cd.dbType;
                    if (!Contacts.isShownType(type) || (kind.type != type || kind.dbType != subType))
                        continue;
                    View item = inflater.inflate(R.layout.phone_number_item, checkList, false);
                    item.setTag(i);
                    RadioButton rb = item.findViewById(R.id.radioButton);
                    rb.setChecked(ed.primaryIndex == i);
                    rb.setOnClickListener(onClick);
                    TextView t = item.findViewById(R.id.phoneType);
                    t.setText(context.getText(Contacts.labelFor(type, subType, cd.dbSubType)));
                    t = item.findViewById(R.id.phone);
                    t.setText(cd.data);
                    item.findViewById(R.id.textLay).setOnClickListener(onClick);
                    checkList.addView(item);
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(ed.displayName).setView(checkList)
                .setNeutralButton(R.string.btnSelect, (dialogInterface, i) -> onSelect(listener, dialogInterface, i));
        // Set as default is only offered when bd2fd() is false, or when d4dac accepts the contact
        // id.
        if (!PhoneApplication.bd2fd() || PhoneApplication.d4dac(ed.id))
            builder.setPositiveButton(R.string.btnSetAsDefault, (dialogInterface, i) -> onSetDefault(listener, dialogInterface, i));
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Reports the chosen index with setAsDefault true; the dialog arguments are unused and nothing
     * is sent when no row was tapped.
     */
    private static void onSetDefault(NumberSelectListener listener, DialogInterface dialogInterface, int i)
    {
        if (selectedIndex != -1) {
            listener.onPrimarySet(selectedIndex, true);
        }
    }

    /**
     * Same as onSetDefault but with setAsDefault false.
     */
    private static void onSelect(NumberSelectListener listener, DialogInterface dialogInterface, int i)
    {
        if (selectedIndex != -1) {
            listener.onPrimarySet(selectedIndex, false);
        }
    }
}
