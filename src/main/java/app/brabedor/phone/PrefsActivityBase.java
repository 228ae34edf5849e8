/*
 * Base activity for settings editors. Subclasses set layoutId and menuId before super.onCreate,
 * then report edits through refreshViews or onPrefsChanged, which raise modified. Up in the
 * toolbar and Back both lead to finishEditing, which first closes text entry. If nothing changed
 * it cancels; if validateState refuses it shows a dialog; otherwise it puts saveChanges' result
 * and addExtras into an OK result. When validation asks for permissions, finishing waits for
 * onRequestPermissionsResult through finishAfterPermissions. Subclasses supply saveChanges and
 * validateState, and may override addExtras, persistState and toggleAccountWizard.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.sipnetic.app.R;

import java.io.Serializable;

/**
 * Base of the settings editors: shows the layout, and on Up or Back validates the edited state,
 * returns it to the caller as the "object" extra, or keeps the user on the screen with the
 * validation message.
 */
abstract class PrefsActivityBase extends AppCompatActivity
{
    /** Outcome of a validation: a message (text or string id) and permissions to ask for. */
    public static class ValidationResult
    {
        public int code;
        /**
         * Takes precedence over messageId; when both are left unset, finishEditing shows
         * R.string.msgSettingsBadData.
         */
        public String message;
        public int messageId;
        /**
         * Read only when validation passes: finishEditing asks for these after setting the OK
         * result, and finishes once they are answered.
         */
        public String[] permissions;
        /**
         * Passed unchanged to ActivityCompat.requestPermissions; onRequestPermissionsResult does
         * not compare it, so the first answer received finishes the screen.
         */
        public int requestCode;
    }

    /** The content layout; set before onCreate. */
    protected int layoutId;
    /** The options menu, 0 for none. */
    protected int menuId;
    /**
     * Read once in onCreate for the toolbar's Up arrow; changing it afterwards has no effect on
     * the action bar.
     */
    protected boolean showHomeUp = true;
    /** The edited state differs from what the caller gave. */
    protected boolean modified;
    /** Finishes once the permissions asked for on save are answered. */
    private boolean finishAfterPermissions;

    /** The result object, or null when the screen saves by itself. */
    protected abstract Serializable saveChanges();

    /** Fills validation and returns false when the edited state cannot be saved. */
    protected abstract boolean validateState(ValidationResult validation);

    /** Adds the caller's extras to the result intent. */
    protected void addExtras(Intent intent)
    {
    }

    /** Throws the edits away (the state is left unsaved). */
    protected void persistState()
    {
    }

    /** Handles a menu item other than Up; true when it was handled. */
    protected boolean toggleAccountWizard(MenuItem item)
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // layoutId must already be set here, since onCreate is the only place the content view is
        // set.
        if (layoutId != 0)
            setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a view R.id.toolbar in the layout, no support action bar is installed and
        // showHomeUp is not applied.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(showHomeUp);
        }
        // Registered enabled, with this activity as lifecycle owner, so Back never finishes the
        // screen directly; it always goes through finishEditing and its validation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                finishEditing();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // menuId 0 inflates nothing, which leaves the menu empty apart from what super adds.
        if (menuId != 0)
            getMenuInflater().inflate(menuId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is consumed here and super is not called for it, so the framework's own Up navigation
        // never runs.
        if (item.getItemId() == android.R.id.home)
        {
            finishEditing();
            return true;
        }
        // Other items reach the subclass hook first, and only fall through to the default handling
        // when it returns false.
        if (toggleAccountWizard(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /** The edited state changed. */
    void refreshViews()
    {
        // Only saving in finishEditing or discardChanges sets this back to false; the menu is
        // rebuilt so items can reflect the dirty state.
        modified = true;
        invalidateOptionsMenu();
    }

    /** A preference of the hosted fragment changed. */
    void onPrefsChanged()
    {
        refreshViews();
    }

    /** Called before a child editor opens: ends the text entry in progress. */
    void commitPending()
    {
        // With nothing focused there is no keyboard to hide and no field to release.
        View focus = getCurrentFocus();
        if (focus != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            // Focus is cleared before finishEditing reads modified, so anything that reacts to
            // losing focus runs first.
            focus.clearFocus();
        }
    }

    /** Up or Back: returns the edited state when it is valid, else shows why. */
    void finishEditing()
    {
        commitPending();
        // Unchanged state: persistState still runs, and the caller gets RESULT_CANCELED with no
        // intent.
        if (!modified)
        {
            persistState();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        ValidationResult validation = new ValidationResult();
        // The same ValidationResult is read again on the success path for its permissions.
        if (!validateState(validation))
        {
            String message = validation.message;
            // Example: message null and messageId 0 falls back to R.string.msgSettingsBadData; a
            // non-zero messageId is looked up instead.
            if (message == null)
                message = getString(validation.messageId != 0 ? validation.messageId : R.string.msgSettingsBadData);
            // OK only closes the dialog, which leaves the user editing with modified still true;
            // Discard goes to discardChanges.
            new AlertDialog.Builder(this)
                .setTitle(R.string.titleBadData)
                .setMessage(message)
                .setPositiveButton(R.string.btnOk, null)
                .setNegativeButton(R.string.btnDiscard, (dlg, which) -> discardChanges())
                .show();
            return;
        }
        // saveChanges runs only after validation has passed; a null result still yields RESULT_OK,
        // just without the object extra.
        Serializable object = saveChanges();
        Intent intent = new Intent();
        if (object != null)
            intent.putExtra("object", object);
        addExtras(intent);
        setResult(Activity.RESULT_OK, intent);
        // Cleared here, so a later call to finishEditing takes the unmodified branch.
        modified = false;
        // The OK result is already set, so the screen finishes after the prompt whatever the user
        // grants.
        if (validation.permissions != null && validation.permissions.length != 0)
        {
            finishAfterPermissions = true;
            ActivityCompat.requestPermissions(this, validation.permissions, validation.requestCode);
            return;
        }
        finish();
    }

    /**
     * Ends the same way as the unmodified branch of finishEditing, but clears modified first; the
     * caller receives RESULT_CANCELED.
     */
    private void discardChanges()
    {
        modified = false;
        persistState();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only finishEditing sets the flag, so permission answers to requests made elsewhere leave
        // the screen open.
        if (finishAfterPermissions)
        {
            finishAfterPermissions = false;
            finish();
        }
    }
}
