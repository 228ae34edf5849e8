/*
 * Edits an ordered list of rewriting rules that is stored as one string setting plus a type flag.
 * onTargetLoaded parses the stored data with Settings.a6ed8 and builds one draggable preference
 * per rule. Each preference goes to the DragReorderController, which owns the order and reports
 * moves, additions and removals back through ReorderListener. A hidden "<empty>" placeholder rule
 * is added when bit 0 of the type flag is set, and also when the add button opens the editor for a
 * new rule. On save, copyPrefsToObject writes the controller's joinKeys result back as data and
 * sets type to 1 if the placeholder is still present.
 */
package app.brabedor.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.brabedor.widgets.DragReorderController;
import app.brabedor.widgets.RewritingRulePreference;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sipnetic.app.R;

public final class PrefsFragmentRewritingRules extends BasePrefsFragment
implements DragReorderController.ReorderListener
{
	/**
	 * First preference of the screen, assigned in onTargetLoaded; it stays null before that, which
	 * updateEmptyView checks for.
	 */
	private PreferenceCategory category;
	private TextView emptyView;
	/**
	 * Created with the fragment; the constructor registers this fragment as its listener, so
	 * reorder callbacks arrive before any rule is loaded.
	 */
	private final DragReorderController ruleManager = new DragReorderController();



	public PrefsFragmentRewritingRules()
	{
		xmlResId = R.xml.pref_rewriting_rules;
		targetClass = Settings.StringSettings.class;
		ruleManager.setListener(this);
	}



	private void onAddRuleClicked(View view)
	{
		editNewRule();
	}



	private void loadRules(String settingValue, boolean hasEmptyRule)
	{
		if(settingValue == null)
			return;

		Settings.RewritingRule[] rules = Settings.a6ed8(settingValue);
		if(rules == null)
			return;

		for(Settings.RewritingRule rule: rules)
		{
			String summary = Settings.describeRewritingRule(rule);
			// A rule with an empty description gets no preference, so it is absent from the
			// controller when copyPrefsToObject saves.
			if(summary.isEmpty())
				continue;

			RewritingRulePreference pref = new RewritingRulePreference(getContext());
			pref.setLayoutResource(R.layout.drag_pref2);
			pref.setWidgetLayoutResource(R.layout.more_pref);
			pref.setRule(rule);
			// The rule's description doubles as the preference key, the same kind of key
			// copyPrefsToObject searches with indexOfKey.
			pref.setKey(summary);
			pref.updateSummary();

			ruleManager.addItem(pref, category);
		}

		// Added after the loop, so the restored placeholder sits after every real rule.
		if(hasEmptyRule)
			addEmptyRule();
	}



	@Override
	public void onMoved(int atPosition, int toPosition)
	{
		// Only the new order matters to the host; the positions themselves are not used here.
		notifyHost();
	}



	@Override
	public void onAdded(Preference pref)
	{
		updateEmptyView();
	}



	@Override
	public void onRemoved(Preference pref)
	{
		// Removing the hidden placeholder does not notify the host; removing a visible rule does.
		if(pref.isVisible())
			notifyHost();
		updateEmptyView();
	}



	@Override
	boolean validate(Object arg, PrefsActivityBase.ValidationResult result)
	{
		return true;
	}



	@Override
	protected void onTargetLoaded(Object arg)
	{
		Settings.StringSettings settings = (Settings.StringSettings)arg;
		category = (PreferenceCategory)getPreferenceScreen().getPreference(0);
		// Only bit 0 of type marks a pending placeholder, e.g. type 3 gives true and type 2 gives
		// false.
		loadRules(settings.data, (settings.type & 1) != 0);
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		FloatingActionButton fab = getActivity().findViewById(R.id.btnAddRule);
		fab.setOnClickListener((View view) -> onAddRuleClicked(view));

		emptyView = getActivity().findViewById(android.R.id.empty);
		// The host activity may have no empty view, in which case empty-state handling is skipped
		// entirely.
		if(emptyView != null)
		{
			emptyView.setText(R.string.emptyViewRewritingRules);
			updateEmptyView();
		}
	}



	@Override
	protected boolean copyPrefsToObject(Object settingsArg, Object prefersArg, PrefsActivityBase.ValidationResult result)
	{
		if(!super.copyPrefsToObject(settingsArg, prefersArg, result))
			return false;

		Settings.StringSettings settings = (Settings.StringSettings)settingsArg;
		settings.data = ruleManager.joinKeys();
		// Written so that loadRules sees bit 0 set on the next load and restores the placeholder.
		settings.type = ruleManager.indexOfKey("<empty>") != -1 ? 1 : 0;

		// A null result means the caller wants no validation; otherwise validate decides, and here
		// it always accepts.
		if(result == null)
			return true;
		return validate(settingsArg, result);
	}



	private void updateEmptyView()
	{
		if(emptyView == null || category == null)
			return;

		// Only the first preference is checked: if the list holds just the hidden "<empty>"
		// placeholder, the category is hidden and the empty view shown.
		if(category.getPreferenceCount() > 0 && category.getPreference(0).isVisible())
		{
			category.setVisible(true);
			emptyView.setVisibility(View.GONE);
		} else
		{
			category.setVisible(false);
			emptyView.setVisibility(View.VISIBLE);
		}
	}



	private void editNewRule()
	{
		// The placeholder is added to the controller before the dialog opens, so the dialog edits
		// a preference already in the list.
		RewritingRulePreference exemplar = addEmptyRule();
		getPreferenceManager().showDialog(exemplar);
	}



	private RewritingRulePreference addEmptyRule()
	{
		RewritingRulePreference pref = new RewritingRulePreference(getContext());
		pref.setLayoutResource(R.layout.drag_pref2);
		pref.setWidgetLayoutResource(R.layout.more_pref);
		pref.setKey("<empty>");
		pref.setRule(new Settings.RewritingRule());
		// Hidden so it shows no row; onRemoved and updateEmptyView tell it apart by its
		// visibility.
		pref.setVisible(false);

		// Read from the screen rather than the category field, so this works even when
		// onTargetLoaded has not yet set that field.
		PreferenceCategory rulesCategory = (PreferenceCategory)getPreferenceScreen().getPreference(0);
		ruleManager.addItem(pref, rulesCategory);

		return pref;
	}
}
