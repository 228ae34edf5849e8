/*
 * A preference row for one Settings.RewritingRule: the rule's prefix is the title, its action the
 * summary, and its length limits a second line. The more-actions button on the bound row opens a
 * popup to edit the rule, to open the same dialog in length mode, or to remove the rule through
 * the attached DragReorderController. The texts appear only after setRule and updateSummary. The
 * controller arrives through the Reorderable interface and also binds its handling to the row in
 * onBindViewHolder.
 */
package app.brabedor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import app.brabedor.phone.PhoneApplication;
import app.brabedor.phone.Settings;

import com.sipnetic.app.R;

public class RewritingRulePreference extends DialogPreference
    implements DragReorderController.Reorderable
{
    private Settings.RewritingRule rule;
    private DragReorderController listener;
    /**
     * Replaced on every bind; the popup anchors to the most recently bound button.
     */
    private ImageButton moreButton;
    private String secondSummary;
    /**
     * Chooses the dialog layout; set by the length menu item and reset only through
     * clearLengthMode.
     */
    private boolean lengthMode;

    /**
     * Item ids 1 to 3 are the ones onMenuItemSelected matches.
     */
    private void showMenu()
    {
        PopupMenu menu = new PopupMenu(getContext(), moreButton);
        Menu menuItems = menu.getMenu();
        menuItems.add(0, 1, 0, R.string.actionEditRule);
        menuItems.add(0, 2, 0, R.string.rewriteSetNumberLength);
        menuItems.add(0, 3, 0, R.string.actionRemoveRule);
        menu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        menu.show();
    }

    private boolean onMenuItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Picking "set length" switches the layout returned by getDialogLayoutResource() and then opens the same
            // dialog; clearLengthMode resets the flag.
            case 2:
                lengthMode = true;
                // falls through: the dialog is opened in length mode
            case 1:
                getPreferenceManager().showDialog(this);
                return true;
            case 3:
                removeRule();
                return true;
        }
        return false;
    }

    /**
     * Does nothing until a controller has been attached; removal goes by this preference's key.
     */
    private void removeRule()
    {
        if (null == listener)
            return;

        listener.removeByKey(getKey());
    }

    private void onMoreClicked(View v)
    {
        showMenu();
    }

    @Override
    public void attach(DragReorderController controller)
    {
        listener = controller;
    }

    public RewritingRulePreference(Context context)
    {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public RewritingRulePreference(Context context, AttributeSet attrs)
    {
        // Uses the library's dialogPreferenceStyle attribute as the default style, falling back to
        // the platform one.
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public RewritingRulePreference(Context context, AttributeSet attrs, int defaultStyle)
    {
        this(context, attrs, defaultStyle, 0);
    }

    public RewritingRulePreference(Context context, AttributeSet attrs, int defaultStyle,
            int defaultStyleRes)
    {
        super(context, attrs, defaultStyle, defaultStyleRes);

        setDialogTitle(R.string.rewriteTitle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // The default value is read as a string.
        return a.getString(index);
    }

    /**
     * Rebuilds the title, summary and second line from the rule; does nothing while no rule is
     * set.
     */
    public void updateSummary()
    {
        if (null == rule)
            return;

        Context ctx = getContext();

        String text;
        text = ctx.getString(
                rule.prefixInvert ? R.string.rewritePrefixInverted : R.string.rewritePrefix
                , rule.prefix
        );
        setTitle(text);

        // Action 0 shows as nothing, 1 as replace with data or as remove when data is empty, 2 as
        // prepend data or nothing when empty; any other code shows as unknown.
        switch (rule.action)
        {
            case 0:
                setSummary(R.string.rewriteActionNothing);
                break;
            case 1:
                if (rule.data.isEmpty())
                    setSummary(R.string.rewriteActionRemove);
                else
                    setSummary(ctx.getString(R.string.rewriteActionReplaceArg, rule.data));
                break;
            case 2:
                if (rule.data.isEmpty())
                    setSummary(R.string.rewriteActionNothing);
                else
                    setSummary(ctx.getString(R.string.rewriteActionPrependArg, rule.data));
                break;
            default:
                setSummary(ctx.getString(R.string.rewriteActionUnknown, rule.action));
                break;
        }

        String sec;
        // A limit of 0 or below means no bound. For example, minLen 3 with maxLen 0 gives the
        // length label plus only the minimum part, and setting both adds a comma between them.
        if (rule.minLen <= 0 && rule.maxLen <= 0)
            sec = ctx.getString(R.string.rewriteAnyLength);
        else
        {
            sec = ctx.getString(R.string.rewriteNumberLength);
            if (rule.minLen > 0)
            {
                sec += ctx.getString(R.string.rewriteNumberLengthMin, rule.minLen);
                if (rule.maxLen > 0)
                    sec += ",";
            }
            if (rule.maxLen > 0)
                sec += ctx.getString(R.string.rewriteNumberLengthMax, rule.maxLen);
        }
        // notifyChanged() is called only when the second summary text actually changes, so unchanged rules
        // trigger no extra calls.
        if (null == secondSummary || !secondSummary.equals(sec))
        {
            secondSummary = sec;
            notifyChanged();
        }
    }

    /**
     * Stores the text as this preference's persisted string value.
     */
    public void setSummaryText(String text)
    {
        persistString(text);
    }

    @Override
    public String getLabel()
    {
        String s = Settings.describeRewritingRule(rule);
        // Falls back to a visible placeholder when the rule describes as empty and the rule is still hidden.
        if (s.isEmpty() && !isVisible())
            s = "<empty>";
        return s;
    }

    public void setRule(Settings.RewritingRule rule)
    {
        this.rule = rule;
    }

    public Settings.RewritingRule getRule()
    {
        return rule;
    }

    public DragReorderController getListener()
    {
        return listener;
    }

    @Override
    public int getDialogLayoutResource()
    {
        return lengthMode ? R.layout.rewriting_rule_length_pref : R.layout.rewriting_rule_pref;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // Lets the controller attach its handling to the row.
        if (null != listener)
            listener.bindItem(holder, this);

        // The second line is filled in only once updateSummary has produced it.
        if (null != secondSummary)
        {
            TextView tView = (TextView)holder.itemView.findViewById(R.id.secondSummary);
            tView.setText(secondSummary);
        }

        moreButton = (ImageButton)holder.itemView.findViewById(R.id.btnMoreActions);
        // The button and its click listener are looked up again on each bind, because rows can be
        // rebound to other views.
        moreButton.setBackgroundDrawable(PhoneApplication.getHighlightDrawable(getContext(), R.attr.colorControlHighlight));
        moreButton.setOnClickListener(v -> onMoreClicked(v));
    }

    /**
     * Resets lengthMode so the next dialog uses the edit layout again.
     */
    void clearLengthMode()
    {
        lengthMode = false;
    }
}
