package app.brabedor.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

/**
 * Verifies the peer of an OTR instance, either by a question only the peer can answer (the
 * question-and-answer exchange, SMP) or by the user confirming the peer's key fingerprint. It shows
 * the verification MessagingManager holds: state -1 not started, 0 and 1 running, 2 finished.
 */
public final class OTRVerifyActivity extends AppCompatActivity {

	/**
	 * The instance built last. It is set only after the views and listeners exist, and cleared
	 * when activeCount drops to 0.
	 */
	private static OTRVerifyActivity current;
	/**
	 * Instances created and not yet destroyed, including those that finished inside onCreate.
	 */
	private static int activeCount;
	private PhoneApplication app;
	private MessagingManager messaging;

	static Intent createIntent(Context context) {
		Intent intent = new Intent(context, OTRVerifyActivity.class);
		// The notification and the application context start it outside of any task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * Null before the first instance is built and after every instance is destroyed.
	 */
	static OTRVerifyActivity getInstance() {
		return current;
	}

	/**
	 * Shows the verification's state; the screen closes when there is none.
	 */
	void updateState() {
		MessagingManager.VerifyState v = messaging.getVerification();
		if (v == null) {
			finish();
			return;
		}
		TextView contactName = findViewById(R.id.contactName);
		String peerName = v.address.address.formatName();
		contactName.setText(peerName);
		TextView contactAddress = findViewById(R.id.contactAddress);
		String peerAddress = v.address.address.formatAddress();
		contactAddress.setText(peerAddress);
		// The address line is hidden when it would repeat the name, as when there is no display
		// name and formatName falls back to the address.
		contactAddress.setVisibility(peerAddress.equals(peerName) ? View.GONE : View.VISIBLE);
		OTRStatusActivity.showFingerprint((TableLayout) findViewById(R.id.fingerprintTable), v.fingerprint);

		boolean running = v.state == 0 || v.state == 1;
		// The question form shows only before the exchange starts (state -1).
		findViewById(R.id.linearLayout).setVisibility(v.state == -1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.progressLayout).setVisibility(running ? View.VISIBLE : View.GONE);
		TextView result = findViewById(R.id.smpResult);
		Button btnCancel = findViewById(R.id.btnCancel);
		// At state 2 the outcome shows in its colour, and the cancel button only closes.
		if (v.state == 2) {
			result.setText(v.confirmed ? R.string.smpResultSucceeded : R.string.smpResultFailed);
			int colorId = ThemeAttrResolver.resolveAttrResourceId(this, v.confirmed
				? R.attr.colorOtrVerificationSucceeded : R.attr.colorOtrVerificationFailed);
			result.setTextColor(getResources().getColor(colorId));
			result.setVisibility(View.VISIBLE);
			btnCancel.setText(R.string.btnClose);
		}
		else {
			result.setVisibility(View.GONE);
			btnCancel.setText(running ? R.string.btnAbortSMP : R.string.btnCancel);
		}
		// State 0: the question is on its way; state 1: the peer is answering it.
		TextView status = findViewById(R.id.status);
		status.setText(v.state == 0 ? R.string.smpWaitingForResult : R.string.smpWaitingForPeer);
	}

	/**
	 * An empty answer starts nothing. The state moves on only if the exchange started.
	 */
	private void onAskClick(View view) {
		MessagingManager.VerifyState v = messaging.getVerification();
		// Acts only before the exchange starts, so a second tap after it started does nothing.
		if (v == null || v.state != -1) {
			return;
		}
		String question = ((EditText) findViewById(R.id.smpQuestion)).getText().toString();
		String answer = ((EditText) findViewById(R.id.smpAnswer)).getText().toString();
		// The question may be empty; only the answer is required.
		if (answer.isEmpty()) {
			return;
		}
		// False means the engine did not start the exchange, so the state stays -1 and the form
		// remains.
		if (!MessagingManager.fbe83(v.contactId, v.sessionId, question, answer)) {
			app.showMessage(this, R.string.msgVerifAlreadyRunning, true);
			return;
		}
		// The state is set here so that updateState shows the progress at once.
		v.state = 0;
		updateState();
	}

	/**
	 * The user compared the fingerprint with the peer's: the key becomes trusted.
	 */
	private void onFingerprintClick(View view) {
		MessagingManager.VerifyState v = messaging.getVerification();
		if (v == null || v.state != -1) {
			return;
		}
		// A null result skips onOtrResult; the screen closes either way.
		PhoneApplication.OTRResultInfo result = MessagingManager.d25af(v.contactId, v.sessionId);
		if (result != null) {
			messaging.onOtrResult(result);
		}
		finish();
	}

	/**
	 * A running exchange is aborted first; the screen stays while the abort is refused.
	 */
	private void onCancelClick(View view) {
		MessagingManager.VerifyState v = messaging.getVerification();
		// Before the start (-1) or after the end (2) the button only closes the screen.
		if (v != null && (v.state == 0 || v.state == 1)) {
			// While the engine refuses the abort, nothing changes and the screen stays.
			if (!MessagingManager.e89b0(v.contactId, v.sessionId)) {
				return;
			}
			// The state goes back to not started and the notification goes. The finishing screen's
			// onStop will not put the notification up again.
			v.state = -1;
			messaging.cancelVerificationNotification(v);
		}
		finish();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (PhoneApplication) getApplication();
		messaging = app.getMessagingManager();
		// activeCount is raised even on an early finish, because onDestroy always lowers it.
		++activeCount;
		// With no verification the screen finishes before the layout is set, so updateState never
		// runs on an empty screen.
		if (messaging.getVerification() == null) {
			finish();
			return;
		}
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(app.getThemeResId());
		setContentView(R.layout.otr_verify);
		ThemeAttrResolver.setSystemBarsColor(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// Only a layout with a toolbar gets the up button and the title.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.smpVerificationTitle);
		}
		((TextView) findViewById(R.id.fingerprintLabel)).setText(R.string.otrLabelFingerprint);
		((TextView) findViewById(R.id.secConvDesc)).setText(R.string.smpVerifyDesc);
		((EditText) findViewById(R.id.smpQuestion)).setHint(R.string.smpLabelQuestion);
		((EditText) findViewById(R.id.smpAnswer)).setHint(R.string.smpLabelAnswer);
		findViewById(R.id.btnVerify).setOnClickListener(this::onAskClick);
		findViewById(R.id.btnFingerprint).setOnClickListener(this::onFingerprintClick);
		findViewById(R.id.btnCancel).setOnClickListener(this::onCancelClick);
		// Published only after setup, so an outside updateState call finds the views.
		current = this;
		updateState();
	}

	@Override public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With FLAG_ACTIVITY_SINGLE_TOP, a new start reaches the running instance here instead of
		// creating another.
		updateState();
	}

	/**
	 * Back on screen, the notification that stood for it goes away.
	 */
	@Override public void onResume() {
		super.onResume();
		MessagingManager.VerifyState v = messaging.getVerification();
		if (v != null) {
			messaging.cancelVerificationNotification(v);
		}
	}

	/**
	 * Leaving the screen while the exchange runs puts up a notification that brings it back.
	 */
	@Override public void onStop() {
		super.onStop();
		MessagingManager.VerifyState v = messaging.getVerification();
		// isFinishing keeps a screen closed by its buttons from leaving a notification. The
		// notification goes up only while PhoneService runs.
		if (!isFinishing() && v != null && (v.state == 0 || v.state == 1) && PhoneService.instance != null) {
			messaging.showVerificationNotification(v);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		finish();
		return true;
	}

	@Override public void onDestroy() {
		// activeCount falls on every destroy, matching the raise in onCreate.
		--activeCount;
		if (activeCount == 0) {
			current = null;
		}
		super.onDestroy();
	}
}
