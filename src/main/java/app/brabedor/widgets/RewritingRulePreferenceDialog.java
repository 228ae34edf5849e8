/*
 * Edits one rewriting rule held by a RewritingRulePreference: a prefix with a normal or inverted
 * match mode, an action with optional data, and optional minimum and maximum lengths.
 * onBindDialogView loads the rule into the views and maps its stored action code to one of four
 * action choices. The mode spinner decides whether all four choices or only the last two are
 * offered, and the chosen action decides whether the data field shows. OK is enabled only for a
 * non-blank prefix. onDialogClosed maps the choices back into a rule and stores it with its
 * description as the key.
 */
package app.brabedor.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.brabedor.phone.Settings;

import com.sipnetic.app.R;

public class RewritingRulePreferenceDialog extends PreferenceDialogFragmentCompat
{
private TextView prefixText;
private Spinner prefixModeSpinner;
private Spinner actionSpinner;
private TextView dataText;
private View dataLayout;
private TextView dataHint;
private TextView minLengthText;
private TextView maxLengthText;
private Button positiveButton;
private int action;
private String prefix;
private boolean prefixInvert;
private String data;
private int minLen;
private int maxLen;

/**
 * Indexes 0 to 3 here are the full action positions used throughout: replace, remove, prepend,
 * nothing. Inverted mode lists entries from index 2 on, so spinner position p stands for full
 * position p+2.
 */
private static final int actionLabels[] =
        {
                R.string.rewriteActionReplace,
                R.string.rewriteActionRemove,
                R.string.rewriteActionPrepend,
                R.string.rewriteActionNothing
        };

@Override
public void onSaveInstanceState(final Bundle outState)
{
    super.onSaveInstanceState(outState);
    // Spinner selections are saved as spinner positions, not full action positions. Lengths are
    // saved as raw text, so partly typed input survives.
    if( prefixModeSpinner != null )
        outState.putInt("mode", prefixModeSpinner.getSelectedItemPosition());
    if( prefixText != null )
        outState.putString("prefix", prefixText.getText().toString());
    if( actionSpinner != null )
        outState.putInt("action", actionSpinner.getSelectedItemPosition());
    if( dataText != null )
        outState.putString("actionData", dataText.getText().toString());
    if( minLengthText != null )
        outState.putString("minLen", minLengthText.getText().toString());
    if( maxLengthText != null )
        outState.putString("maxLen", maxLengthText.getText().toString());
}

@Override
public void onActivityCreated(final Bundle savedInstanceState)
{
    super.onActivityCreated(savedInstanceState);
    if( savedInstanceState != null )
    {
        if( prefixText != null )
        {
            // The keys read here must match those written in onSaveInstanceState.
            int mode = savedInstanceState.getInt("mode");
            prefixModeSpinner.setSelection(mode);
            // prefixInvert is restored at once so that later spinner callbacks map positions with
            // the restored mode.
            prefixInvert = mode == 1;
            prefixText.setText(savedInstanceState.getString("prefix"));
            // The saved action is a position in the list for the saved mode, so it is applied as
            // is.
            int action = savedInstanceState.getInt("action");
            actionSpinner.setSelection(action);
        }
        if( dataText != null )
            dataText.setText(savedInstanceState.getString("actionData"));
        if( minLengthText != null )
            minLengthText.setText(savedInstanceState.getString("minLen"));
        if( maxLengthText != null )
            maxLengthText.setText(savedInstanceState.getString("maxLen"));
    }
}

private void onActionSelected(int pos)
{
    View view;
    int vis = View.GONE;
    // in inverted mode the spinner starts at the third action
    if( prefixInvert )
        pos += 2;
    // pos is now a full position: inverted mode with spinner position 0 gives 2, prepend. Only
    // replace (0) and prepend (2) show the data field with their own hint; remove and nothing hide
    // it with GONE.
    if( pos == 0 )
    {
        if( dataHint != null )
            dataHint.setText(R.string.rewriteDialogReplacement);
        // The data field's container is shown or hidden when the layout has one; otherwise the
        // text view itself is.
        view = dataLayout != null ? dataLayout : dataText;
        vis = View.VISIBLE;
    }
    else if( pos == 2 )
    {
        if( dataHint != null )
            dataHint.setText(R.string.rewriteDialogToAdd);
        view = dataLayout != null ? dataLayout : dataText;
        vis = View.VISIBLE;
    }
    else
        view = dataLayout != null ? dataLayout : dataText;
    view.setVisibility(vis);
}

private void onPrefixModeSelected(final int selectedPosition)
{
    // The current selection is converted with the old mode before prefixInvert changes; that order
    // keeps the same action selected where the new list has it.
    int pos = actionSpinner.getSelectedItemPosition();
    if( prefixInvert )
        pos += 2;
    prefixInvert = selectedPosition == 1;
    // Example: prepend selected in normal mode, then a switch to inverted, gives full position 2.
    // That becomes spinner position 0, so prepend stays selected.
    populateActionSpinner(pos);
}

private void populateActionSpinner(int selectedPosition)
{
    // inverted prefix mode offers only the last two actions
    int first = prefixInvert ? 2 : 0;
    // A choice that the inverted list lacks falls back to its last entry, nothing. For example,
    // remove (1) in inverted mode gives -1, then 3 - 2 = 1.
    selectedPosition -= first;
    if( selectedPosition < 0 )
        selectedPosition = 3 - first;
    // Normal mode builds four labels; inverted mode builds two.
    int n = actionLabels.length - first;
    String[] labels = new String[n];
    for(int i = first; i < actionLabels.length; i++)
        labels[i - first] = getString(actionLabels[i]);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), R.layout.support_simple_spinner_dropdown_item, labels);
    actionSpinner.setAdapter(adapter);
    // The adapter and listener are rebuilt on every mode change, so the data field follows the new
    // list.
    actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            onActionSelected(position);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent)
        {

        }
    });
    actionSpinner.setSelection(selectedPosition);
}

@Override
protected void onBindDialogView(final View view)
{
    super.onBindDialogView(view);
    DialogPreference preference = getPreference();
    Settings.RewritingRule rule = null;
    if( preference != null )
        rule = ((RewritingRulePreference)preference).getRule();
    prefixText = view.findViewById(R.id.prefix);
    prefixModeSpinner = view.findViewById(R.id.prefixMode);
    actionSpinner = view.findViewById(R.id.action);
    // 3 is the full position for nothing; a rule that matches no other case keeps it.
    int selectedAction = 3;
    dataLayout = view.findViewById(R.id.dataLayout);
    View parent = dataLayout != null ? dataLayout : view;
    dataText = parent.findViewById(R.id.dataText);
    parent = dataLayout != null ? dataLayout : view;
    dataHint = parent.findViewById(R.id.dataHint);
    minLengthText = view.findViewById(R.id.minLength);
    maxLengthText = view.findViewById(R.id.maxLength);

    // Prefix, mode and data start blank for a new rule. action, minLen and maxLen are not reset
    // here.
    prefix = "";
    prefixInvert = false;
    data = "";
    if( rule != null )
    {
        action = rule.action;
        prefix = rule.prefix;
        prefixInvert = rule.prefixInvert;
        data = rule.data;
        minLen = rule.minLen;
        maxLen = rule.maxLen;
        if( prefixText != null )
        {
            prefixText.setText(prefix);
            // Stored action 1 covers both replace and remove, told apart by whether data is empty.
            // An inverted rule with action 1 cannot be shown either way, so it stays at 3.
            if( rule.action == 1 && !prefixInvert )
            {
                if( rule.data != null && !rule.data.isEmpty() )
                {
                    selectedAction = 0;
                    dataText.setText(rule.data);
                }
                else
                    selectedAction = 1;
            }
            else if( rule.action == 2 )
            {
                if( rule.data != null && !rule.data.isEmpty() )
                    dataText.setText(rule.data);
                selectedAction = 2;
            }
        }
        if( minLengthText != null )
        {
            // A length of 0 or less leaves the box blank, which onDialogClosed reads back as 0.
            if( rule.minLen > 0 )
                minLengthText.setText(Integer.toString(rule.minLen));
            if( rule.maxLen > 0 )
                maxLengthText.setText(Integer.toString(rule.maxLen));
        }
    }
    // The action list is built for the rule's mode before the mode spinner is set up.
    if( actionSpinner != null )
        populateActionSpinner(selectedAction);
    if( prefixModeSpinner != null )
    {
        String[] labels = new String[2];
        labels[0] = getString(R.string.rewriteDialogModeNormal);
        labels[1] = getString(R.string.rewriteDialogModeInverted);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), R.layout.support_simple_spinner_dropdown_item, labels);
        prefixModeSpinner.setAdapter(adapter);
        prefixModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                onPrefixModeSelected(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });
        // Once the spinner reports this selection, onPrefixModeSelected rebuilds the action list
        // for the rule's mode.
        prefixModeSpinner.setSelection(prefixInvert ? 1 : 0);
    }
    if( prefixText != null )
    {
        prefixText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Until updateOkButton has found the button, text changes cannot toggle it.
                if( positiveButton == null )
                    return;
                String prefix = s.toString();
                // A prefix of only spaces counts as blank and disables OK.
                positiveButton.setEnabled(!prefix.trim().isEmpty());
            }
        });
    }
}

@Override
public Dialog onCreateDialog(final Bundle savedInstanceState)
{
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    if( dialog != null )
    {
        // The positive button exists only once the dialog is shown, so the lookup waits for the
        // show callback.
        dialog.setOnShowListener(dialogInterface -> updateOkButton(dialogInterface));
    }
    return dialog;
}

private void updateOkButton(final DialogInterface dialogInterface)
{
    if( positiveButton == null )
    {
        if( prefixText == null )
            return;
        if( !(dialogInterface instanceof androidx.appcompat.app.AlertDialog) )
            return;
        // The button is cached, so later show callbacks skip the lookup and the text watcher can
        // use it.
        positiveButton = ((androidx.appcompat.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        if( positiveButton == null )
            return;
        String prefix = prefixText.getText().toString();
        positiveButton.setEnabled(!prefix.trim().isEmpty());
    }
}

@Override
public void onDialogClosed(final boolean positiveResult)
{
    RewritingRulePreference preference = (RewritingRulePreference)getPreference();
    if( preference == null )
        return;
    preference.clearLengthMode();
    // On cancel, the preference is removed by key unless it is visible (already committed).
    if( !positiveResult )
    {
        if( ! preference.isVisible() )
            preference.getListener().removeByKey(preference.getKey());
        return;
    }
    // The old description is taken before the rule is replaced; the change check at the end
    // compares against it.
    String oldValue = Settings.describeRewritingRule(preference.getRule());
    Settings.RewritingRule newRule = new Settings.RewritingRule();
    // The new rule starts from the values loaded at bind time, so any part whose views are absent
    // keeps the rule's earlier value.
    newRule.action = action;
    newRule.prefix = prefix;
    newRule.prefixInvert = prefixInvert;
    newRule.data = data;
    if( actionSpinner != null )
    {
        newRule.prefixInvert = prefixModeSpinner.getSelectedItemPosition() == 1;
        int pos = actionSpinner.getSelectedItemPosition();
        // Converts the spinner position to a full position, as onActionSelected does.
        if( newRule.prefixInvert )
            pos += 2;
        newRule.prefix = prefixText.getText().toString().trim();
        // This switch is the inverse of the mapping in onBindDialogView. Replace and remove both
        // store action 1, with remove storing empty data. Prepend stores 2 and nothing stores 0.
        switch( pos )
        {
            case 0:     // replace
                newRule.action = 1;
                newRule.data = dataText.getText().toString().trim();
                break;
            // Any unexpected position is stored as remove.
            default:
            case 1:     // remove
                newRule.action = 1;
                newRule.data = "";
                break;
            case 2:     // prepend
                newRule.action = 2;
                newRule.data = dataText.getText().toString().trim();
                break;
            // Nothing keeps whatever data the rule already carried.
            case 3:     // ignore
                newRule.action = 0;
                break;
        }
        if( newRule.data == null )
            newRule.data = "";
    }
    newRule.minLen = minLen;
    newRule.maxLen = maxLen;
    if( minLengthText != null )
    {
        try
        {
            String sv = minLengthText.getText().toString();
            // An empty box gives 0. A non-numeric value is ignored and keeps the previous length.
            if( sv.isEmpty() )
                newRule.minLen = 0;
            else
                newRule.minLen = Integer.parseInt(sv);
        }
        catch(NumberFormatException ex)
        {
        }
        try
        {
            String sv = maxLengthText.getText().toString();
            if( sv.isEmpty() )
                newRule.maxLen = 0;
            else
                newRule.maxLen = Integer.parseInt(sv);
        }
        catch(NumberFormatException ex)
        {
        }
    }
    String value = Settings.describeRewritingRule(newRule);
    preference.setRule(newRule);
    // The key is the rule's description, so editing a rule changes its key; cancel-time removal
    // looks up that key.
    preference.setKey(value);
    preference.updateSummary();

    // Only on a save of a rule still hidden (new) is it made visible and the reorder
    // listener told of the addition.
    if( !preference.isVisible() )
    {
        preference.setVisible(true);
        DragReorderController controller = preference.getListener();
        if( controller != null )
        {
            DragReorderController.ReorderListener listener = controller.getListener();
            if( listener != null )
                listener.onAdded(preference);
        }
    }

    // The change listener runs only when the description actually differs. The summary text is set
    // only if the listener accepts the new value.
    if( !value.equals(oldValue) )
    {
        if( preference.callChangeListener(value) )
            preference.setSummaryText(value);
    }
}

}
