/*
 * Shows one pending OTR SMP request for a contact and session, lets the user type the answer and
 * follows the exchange until a result is shown. createIntent packs the two ids as extras, and
 * onCreate and onNewIntent hand them to loadFromIntent. That method looks the request up in the
 * application's MessagingManager and passes it to showSmpState, which lays out the screen.
 * submitAnswer sends the answer and marks the SmpState as running, and onDestroy removes the
 * request once a result has been shown. The static current and activeCount fields let other code
 * reach the newest live instance.
 */
package app.brabedor.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

// Activity asking the user to answer the question of an OTR SMP exchange.
public final class OTRQuestionActivity extends Activity
{
    /**
     * Set first in onCreate; later steps read messagingManager and contacts through it.
     */
    private PhoneApplication app;
    private EditText questionInput;
    /**
     * Enabled only while the request waits for an answer, that is, in any state other than 1 or 2.
     */
    private EditText answerInput;

    /**
     * These ids start at 0 and are copied from the SmpState in showSmpState, so they name the
     * request shown last.
     */
    private int messageLogId;
    private int instanceId;
    /**
     * Copy of SmpState.state from the last layout: 2 means a result is shown, 1 means an answer is
     * being checked, and any other value means an answer is awaited.
     */
    private int smpState;

    // Live instance accounting
    private static OTRQuestionActivity current;
    /**
     * Counts onCreate calls not yet matched by onDestroy; current is cleared only when the count
     * reaches 0.
     */
    private static int activeCount;

    /**
     * Returns the most recently created instance, or null once every counted instance has been
     * destroyed.
     */
    static OTRQuestionActivity getInstance()
    {
        return current;
    }

    /**
     * Finishes at once when a result is shown. Otherwise, when MessagingManager.e89b0 returns true
     * for the stored ids, it sets state 2 so onDestroy removes the request, then finishes. When
     * e89b0 returns false, the screen stays open.
     */
    private void checkVerificationDone()
    {
        if (smpState == 2) {
            finish();
            return;
        }

        if (MessagingManager.e89b0(messageLogId, instanceId)) {
            smpState = 2;
            finish();
        }
    }

    private void onAnswerClick(View v)
    {
        submitAnswer();
    }

    private void onCancelClick(View v)
    {
        checkVerificationDone();
    }

    /**
     * Does nothing when the answer is empty or the request can no longer be found.
     */
    private void submitAnswer()
    {
        EditText answerInput = findViewById(R.id.smpAnswer);
        String answer = answerInput.getText().toString();
        if (answer.isEmpty())
            return;

        MessagingManager.SmpState state = app.messagingManager.findSmpRequest(messageLogId, instanceId);
        if (state == null)
            return;

        // When b3882 returns false, the screen is left unchanged and msgVerifAlreadyRunning is
        // shown.
        if (!MessagingManager.b3882(messageLogId, instanceId, answer)) {
            app.showMessage(this, R.string.msgVerifAlreadyRunning, true);
            return;
        }
        // Marks the request as answered, then switches to the same progress layout that
        // showSmpState uses for state 1; the smpState field keeps its old value.
        state.state = 1;
        answerInput.setText(null);
        answerInput.setEnabled(false);
        findViewById(R.id.btnAnswer).setVisibility(View.GONE);
        findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Lays out one request: always the name and picture, the address only when it differs from the
     * name, then one of three layouts chosen by state. For example, state 1 hides the answer
     * button and area, shows progress and disables the answer field.
     */
    private void showSmpState(MessagingManager.SmpState state)
    {
        TextView contactName = findViewById(R.id.contactName);
        String peerName = state.address.address.formatName();
        contactName.setText(peerName);
        TextView contactAddress = findViewById(R.id.contactAddress);
        String peerAddress = state.address.address.formatAddress();

        // When formatName and formatAddress give the same string, the address row would only
        // repeat the name, so it is hidden.
        if (!peerAddress.equals(peerName)) {
            contactAddress.setText(peerAddress);
            contactAddress.setVisibility(View.VISIBLE);
        } else {
            contactAddress.setVisibility(View.GONE);
        }

        ImageView contactIcon = findViewById(R.id.contactIcon);
        app.contacts.setSmallPicture(contactIcon, state.address.contactId, 0);

        View layoutAnswer = findViewById(R.id.linearLayout);

        if (state.state == 2) {
            TextView tvResult = findViewById(R.id.smpResult);
            tvResult.setVisibility(View.VISIBLE);

            // The colour is read through a theme attribute so it follows the theme set in
            // onCreate; answerFlag chooses between success and failure.
            int textCol;
            if (state.answerFlag) {
                tvResult.setText(R.string.smpResultSucceeded);
                textCol = getResources().getColor(
                        ThemeAttrResolver.resolveAttrResourceId(this,
                                R.attr.colorOtrVerificationSucceeded));
            } else {
                tvResult.setText(R.string.smpResultFailed);
                textCol = getResources().getColor(
                        ThemeAttrResolver.resolveAttrResourceId(this,
                                R.attr.colorOtrVerificationFailed));
            }
            tvResult.setTextColor(textCol);

            Button btnCancel = findViewById(R.id.btnCancel);
            btnCancel.setText(R.string.btnClose);
            findViewById(R.id.btnAnswer).setVisibility(View.GONE);
            findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
            layoutAnswer.setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.smpResult).setVisibility(View.GONE);
            if (state.state == 1) {
                findViewById(R.id.btnAnswer).setVisibility(View.GONE);
                layoutAnswer.setVisibility(View.INVISIBLE);
                findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                answerInput.setEnabled(false);
            } else {
                findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
                layoutAnswer.setVisibility(View.VISIBLE);
                findViewById(R.id.btnAnswer).setVisibility(View.VISIBLE);
                answerInput.setEnabled(true);
            }

            Button btnCancel = findViewById(R.id.btnCancel);
            btnCancel.setText(R.string.btnAbortSMP);
        }

        // Present the SMP state
        questionInput.setText(state.question);

        // Stored last so that later checks, onDestroy and the getters use the ids of the request
        // now shown.
        messageLogId = state.contactId;
        instanceId = state.sessionId;
        smpState = state.state;
    }

    /**
     * Both ids default to 0 when an extra is missing; returns false without touching the screen
     * when no such request exists.
     */
    private boolean loadFromIntent(Intent intent)
    {
        int msgLogId = intent.getIntExtra(EXTRA_MESSAGELOGID, 0);
        int instanceId = intent.getIntExtra(EXTRA_INSTANCEID, 0);
        MessagingManager.SmpState state = app.messagingManager.findSmpRequest(msgLogId, instanceId);
        if (state == null)
            return false;
        showSmpState(state);
        return true;
    }

    /**
     * NEW_TASK lets a non-activity context start this activity, NO_HISTORY keeps it out of the
     * back stack once the user leaves it, and NO_USER_ACTION suppresses the user-leave hint when
     * it comes up.
     */
    public static Intent createIntent(Context ctx, int messageLogId, int instanceId)
    {
        Intent intent = new Intent(ctx, OTRQuestionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
            | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(EXTRA_MESSAGELOGID, messageLogId);
        intent.putExtra(EXTRA_INSTANCEID, instanceId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (PhoneApplication) getApplication();
        // With no messaging manager there is nothing to show. The count is still raised because
        // onDestroy always lowers it, and smpState stays 0, so onDestroy never calls the missing
        // manager.
        if (app.messagingManager == null) {
            ++activeCount;
            finish();
            return;
        }

        // The window feature and theme must be set before setContentView for the layout to use
        // them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(app.getThemeResId());

        setContentView(R.layout.otr_question);
        questionInput = findViewById(R.id.smpQuestion);
        questionInput.setHint(R.string.smpLabelQuestion);
        answerInput = findViewById(R.id.smpAnswer);
        answerInput.setHint(R.string.smpLabelAnswer);

        Button btnAnswer = findViewById(R.id.btnAnswer);
        btnAnswer.setOnClickListener(this::onAnswerClick);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this::onCancelClick);

        // Registered only after the views exist, so callers of getInstance get a laid-out screen.
        ++activeCount;
        current = this;

        // If this finishes, the instance stays registered until onDestroy undoes the registration.
        if (!loadFromIntent(getIntent())) {
            // No SMP request, abort
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (--activeCount == 0)
            current = null;
        // Only a request whose result was shown or confirmed by e89b0 is removed; closing the
        // screen in any other state leaves the request in place.
        if (smpState == 2) {
            // Remove the finished SMP request
            app.messagingManager.removeSmpRequest(messageLogId, instanceId);
        }
    }

    /**
     * A new intent replaces the shown request only when its request is found; otherwise the old
     * one stays on screen.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        loadFromIntent(intent);
    }

    /**
     * Returns the contactId of the SmpState shown last.
     */
    int getContactId()
    {
        return messageLogId;
    }

    int getSessionId()
    {
        return instanceId;
    }

    // Intent parameter names

    // Message log identifier
    private static final String EXTRA_MESSAGELOGID = "mlid";
    // Session instance identifier
    private static final String EXTRA_INSTANCEID = "inst";
}
