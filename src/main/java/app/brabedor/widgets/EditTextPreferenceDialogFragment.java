/*
 * A preference dialog that edits a text value. The draft text comes from the preference, or from
 * saved state after recreation, and is put into the dialog's edit field with the caret at the end.
 * A visible-password input type is switched to a hidden password, and a "show password" checkbox
 * is added under the field to toggle between the two. On a positive close, the entered text is
 * stored only if the preference's change listener accepts it.
 */
package app.brabedor.widgets;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.sipnetic.app.R;

public class EditTextPreferenceDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat implements View.OnClickListener {
	private EditText editText;
	private CharSequence text;
	private CheckBox showPasswordBox;

	public EditTextPreference getPreference() {
		return (EditTextPreference) super.getPreference();
	}

	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		this.editText = view.findViewById(android.R.id.edit);
		int inputType = this.getPreference().getInputType();
		if (inputType != -1) {
			// The 0x90 mask isolates the visible-password variation bits. For example, 0x91 (text
			// class plus visible password) becomes 0x81, so the text starts hidden.
			if ((inputType & 0x90) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				inputType = (inputType & ~0x90) | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
			this.editText.setInputType(inputType);
			// The null check stops a second checkbox from being added when the view is bound
			// again.
			if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && this.showPasswordBox == null) {
				// Try to add "Show password" checkbox
				ViewParent parent = this.editText.getParent();
				// The new box copies the field's horizontal margins so it lines up under the
				// field. It is appended as the last child of that LinearLayout.
				if (parent instanceof LinearLayout) {
					this.showPasswordBox = new AppCompatCheckBox(this.requireContext());
					this.showPasswordBox.setText(R.string.showPassword);
					LinearLayout.LayoutParams targetParams = (LinearLayout.LayoutParams) this.editText.getLayoutParams();
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = targetParams.leftMargin;
					lp.rightMargin = targetParams.rightMargin;
					((LinearLayout) parent).addView(this.showPasswordBox, -1, lp);
					this.showPasswordBox.setOnClickListener(this);
				}
			}
		}

		// `text` was set in onCreate, so it is either the stored preference value or the restored
		// draft.
		this.editText.setText(this.text);
		this.editText.setSelection(this.editText.getText().length());
		this.editText.requestFocus();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this same key back when the fragment is recreated.
		outState.putCharSequence("EditTextPreferenceDialogFragment2.text", this.text);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			this.text = this.getPreference().getText();
		} else {
			this.text = savedInstanceState.getCharSequence("EditTextPreferenceDialogFragment2.text");
		}

	}

	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String value = this.editText.getText().toString();
			EditTextPreference preference = this.getPreference();
			// If the listener rejects the value, the stored preference stays unchanged.
			if (preference.callChangeListener(value)) {
				preference.setText(value);
			}
		}

	}

	public void onClick(View v) {
		// The text class is always used here, whatever class the preference declared. The caret is
		// then moved back to the end.
		this.editText.setInputType(InputType.TYPE_CLASS_TEXT | (this.showPasswordBox.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
		this.editText.setSelection(this.editText.length());
	}

	protected boolean needInputMethod() {
		return true;
	}
}
