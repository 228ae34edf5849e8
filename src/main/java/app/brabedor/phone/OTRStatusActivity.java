/*
 * Shows the encrypted-session instances of one messaging slot: one row per instance (status icon,
 * hex id, label, remove button), plus the fingerprint and status text of the selected instance.
 * The slot comes from the "OTRMessageType" extra, and the instances come from MessagingManager.
 * The public onInstanceAdded, onInstanceChanged and onInstanceRemoved methods keep the list and
 * rows in step, and getInstance returns the running screen. The selectedValue field ties radios,
 * fingerprint and status together; 0 means nothing is selected. When every instance has status 0,
 * the content is swapped for a disconnected message and the screen finishes after two seconds.
 */
package app.brabedor.phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import java.util.ArrayList;
import java.util.Collections;

import app.util.ThemeAttrResolver;

public final class OTRStatusActivity extends AppCompatActivity {

	/**
	 * Shared across instances of the screen. The early finish paths in onCreate also increment
	 * activeCount, so that the decrement in onDestroy stays balanced and current is cleared only
	 * when the count returns to zero.
	 */
	private static OTRStatusActivity current;
	private static int activeCount;
	private MessagingManager messaging;
	private ArrayList<PhoneApplication.OTRInstance> instances;
	private int messageType;
	private int sessionId;
	private int selectedValue;
	private boolean disconnected;
	private ViewGroup instanceLayout;
	private TableLayout fingerprintTable;
	private View.OnClickListener selectListener;
	private int smallTextSize;
	private int largeTextSize;
	private CountDownTimer finishTimer;

	/**
	 * Statuses 1, 2 and 5 (connected, verified, verifying in getStatusText) show a closed lock;
	 * every other status, including 0, shows an open lock.
	 */
	static int getStatusIcon(int status) {
		int iconId;
		switch (status) {
			case 1:
			case 5:
			case 2:
				iconId = R.drawable.large_lock_closed;
				break;
			default:
				iconId = R.drawable.large_lock_open;
				break;
		}
		return iconId;
	}

	/**
	 * Returns the resolved color resource id, not a color value; callers pass it to getColor.
	 * Status 6 maps to the failed color and unknown statuses map to disabled.
	 */
	static int getStatusColor(Context context, int status) {
		int colorId;
		switch (status) {
			case 2:
				colorId = R.attr.colorOtrVerificationSucceeded;
				break;
			case 1:
			case 5:
				colorId = R.attr.colorOtrVerificationNotVerified;
				break;
			case 6:
				colorId = R.attr.colorOtrVerificationFailed;
				break;
			default:
				colorId = R.attr.colorOtrVerificationDisabled;
				break;
		}
		return ThemeAttrResolver.resolveAttrResourceId(context, colorId);
	}

	/**
	 * With fewer than two instances the radios are hidden, so there is nothing to sync. Each row's
	 * first child is expected to be the RadioButton tagged with its instance value.
	 */
	private void syncRadioChecks() {
		if (instances.size() < 2) {
			return;
		}
		int count = instanceLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout itemLayout = (LinearLayout) instanceLayout.getChildAt(i);
			RadioButton radio = (RadioButton) itemLayout.getChildAt(0);
			radio.setChecked(((int) (Integer) radio.getTag()) == selectedValue);
		}
	}

	/**
	 * Each cell takes four characters, and start then advances by five to skip the separator, so N
	 * cells read 5N-1 characters. For example, the first three cells get characters 0-3, 5-8 and
	 * 10-13. Ten cells need exactly 49 characters, and shorter strings leave the table untouched.
	 */
	static void showFingerprint(TableLayout table, String fingerprint) {
		if (fingerprint.length() < 49) {
			return;
		}
		// The fingerprint is split into groups of four characters separated by one character
		int start = 0;
		for (int y = 0; y < table.getChildCount(); y++) {
			TableRow row = (TableRow) table.getChildAt(y);
			for (int x = 0; x < row.getChildCount(); x++) {
				TextView fragment = (TextView) row.getChildAt(x);
				String text = fingerprint.subSequence(start, start + 4).toString();
				fragment.setText(text);
				fragment.setTypeface(Typeface.MONOSPACE);
				start += 5;
			}
		}
	}

	/**
	 * Picks the one-instance or multiple-instance wording by list size, then has ThemeAttrResolver
	 * insert the slot name in the primary contrast color.
	 */
	private void updateDescription() {
		int id = (instances.size() == 1 ? R.string.otrSecurConversationOneInstance
			: R.string.otrSecurConversationMultipleInstance);
		String s = getString(id);
		String slotName = messaging.getSlotName(messageType);
		int colorId = ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorContrastPrimary);
		int color = getResources().getColor(colorId);
		Spannable text = ThemeAttrResolver.replaceAtWithColoredText(s, slotName, color);
		TextView textView = findViewById(R.id.secConvDesc);
		textView.setText(text);
	}

	/**
	 * Checks the disconnected state first; if every instance has ended, the disconnected view
	 * stays and nothing else changes. Statuses 1 and 6 get small left-aligned text and a visible
	 * Verify button, while all others get large centered text without it. Unit 0 in setTextSize is
	 * pixels, which matches the pixel sizes computed in onCreate.
	 */
	private void showStatus(int status) {
		if (updateConnectionState()) {
			return;
		}
		int visibility = ((status == 1
		|| status == 6) ? View.VISIBLE : View.GONE);
		TextView statusView = findViewById(R.id.status);
		if (visibility == View.VISIBLE) {
			statusView.setTextSize(0, smallTextSize);
			statusView.setGravity(Gravity.START);
		}
		else {
			statusView.setTextSize(0, largeTextSize);
			statusView.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		statusView.setText(getStatusText(status));
		findViewById(R.id.btnVerify).setVisibility(visibility);
	}

	/**
	 * The tag comes from whichever view in the row was tapped, since all of them carry the
	 * instance value. An unknown value leaves the selection unchanged.
	 */
	private void onInstanceClick(View view) {
		int value = (Integer) view.getTag();
		PhoneApplication.OTRInstance instance = findInstance(value);
		if (instance == null) {
			return;
		}
		selectedValue = value;
		syncRadioChecks();
		showFingerprint(fingerprintTable, instance.fingerprint);
		showStatus(instance.status);
	}

	/**
	 * Unlike syncRadioChecks, this also makes the radios visible, because rows added while only
	 * one instance existed were created with the radio hidden.
	 */
	private void refreshRadios() {
		if (instances.size() < 2) {
			return;
		}
		int count = instanceLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout itemLayout = (LinearLayout) instanceLayout.getChildAt(i);
			RadioButton radio = (RadioButton) itemLayout.getChildAt(0);
			radio.setChecked(((int) (Integer) radio.getTag()) == selectedValue);
			radio.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The index is not advanced after a removal because the following children shift down into
	 * slot i. The radio visibility uses the current list size, so the instance must already be
	 * removed from instances.
	 */
	private void removeInstanceView(int value) {
		int radioVisibility = (instances.size() > 1 ? View.VISIBLE : View.GONE);
		int i = 0;
		while (i < instanceLayout.getChildCount()) {
			LinearLayout itemLayout = (LinearLayout) instanceLayout.getChildAt(i);
			RadioButton radio = (RadioButton) itemLayout.getChildAt(0);
			int radioValue = ((int) (Integer) radio.getTag());
			if (radioValue == value) {
				instanceLayout.removeView(itemLayout);
				continue;
			}
			radio.setVisibility(radioVisibility);
			radio.setChecked(radioValue == selectedValue);
			i++;
		}
	}

	/**
	 * Messages are updated before the instance is closed. The row itself is removed later through
	 * onInstanceRemoved.
	 */
	private void terminateInstance(int value) {
		messaging.onMessagesUpdated(sessionId, value);
		MessagingManager.c068c(sessionId, value);
	}

	/**
	 * OTRVerifyActivity opens only if the messaging manager accepts verification for the selected
	 * instance.
	 */
	private void startVerification() {
		if (!messaging.startVerification(sessionId, selectedValue)) {
			return;
		}
		Intent intent = OTRVerifyActivity.createIntent(this);
		startActivity(intent);
	}

	private void onVerifyClick(View view) {
		startVerification();
	}

	/**
	 * Every clickable view in the row is tagged with the instance value so that the shared
	 * selectListener and onRemoveClick can find the instance. The row is inflated without
	 * attaching it, then added at the end.
	 */
	private void addInstanceView(PhoneApplication.OTRInstance instance) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.otr_status_item,
			instanceLayout, false);
		RadioButton radio = itemLayout.findViewById(R.id.radioSelect);
		radio.setChecked(selectedValue == instance.value);
		radio.setVisibility((instances.size() == 1 ? View.GONE : View.VISIBLE));
		radio.setTag(instance.value);
		radio.setOnClickListener(selectListener);
		ImageView iconView = itemLayout.findViewById(R.id.statusIcon);
		iconView.setTag(instance.value);
		iconView.setOnClickListener(selectListener);
		Drawable icon = getResources().getDrawable(getStatusIcon(instance.status));
		iconView.setImageDrawable(icon);
		int filterColor = getResources().getColor(getStatusColor(this, instance.status));
		iconView.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
		TextView instanceView = itemLayout.findViewById(R.id.instance);
		instanceView.setTag(instance.value);
		instanceView.setOnClickListener(selectListener);
		// The value is shown as eight uppercase hex digits; for example, 255 appears as 000000FF.
		instanceView.setText(String.format("%08X", instance.value));
		TextView instanceLabel = itemLayout.findViewById(R.id.infoLabel);
		instanceLabel.setTag(instance.value);
		instanceLabel.setOnClickListener(selectListener);
		instanceLabel.setText(instance.label);
		ImageButton closeButton = itemLayout.findViewById(R.id.btnRemove);
		// INVISIBLE rather than GONE keeps the row layout the same width whether or not removal is
		// allowed.
		closeButton.setVisibility((canRemove(instance.status) ? View.VISIBLE : View.INVISIBLE));
		closeButton.setTag(instance.value);
		closeButton.setOnClickListener(this::onRemoveClick);
		instanceLayout.addView(itemLayout);
	}

	private void onRemoveClick(View view) {
		int value = (Integer) view.getTag();
		terminateInstance(value);
	}

	/**
	 * Returns a string resource id. Status 0 and any status not listed fall to the ended text.
	 */
	private int getStatusText(int status) {
		int stringId;
		switch (status) {
			case 1:
			case 6:
				stringId = R.string.encStateConnected;
				break;
			case 2:
				stringId = R.string.encStateVerified;
				break;
			case 3:
				stringId = R.string.encStateDisconnecting;
				break;
			case 4:
				stringId = R.string.encStateConnecting;
				break;
			case 5:
				stringId = R.string.encStateVerifying;
				break;
			default:
				stringId = R.string.encStateEnded;
				break;
		}
		return stringId;
	}

	/**
	 * Removal is offered only for connected (1), verified (2) and status 6; transitional or ended
	 * instances cannot be closed from here.
	 */
	private static boolean canRemove(int status) {
		return status == 1
			|| status == 2
			|| status == 6;
	}

	/**
	 * The screen counts as disconnected when no instance has a nonzero status, which also holds
	 * for an empty list. Layout visibility is switched only when that state flips. Any pending
	 * finish timer is cancelled on every call, so repeated calls while disconnected restart the
	 * two-second delay. Returns the resulting disconnected flag.
	 */
	private boolean updateConnectionState() {
		boolean disconnect = true;
		for (PhoneApplication.OTRInstance instance: instances) {
			if (instance.status != 0) {
				disconnect = false;
				break;
			}
		}
		if (disconnected != disconnect) {
			disconnected = disconnect;
			LinearLayout outerLayout = findViewById(R.id.outerLayout);
			outerLayout.getLayoutParams().height = (disconnected ? ViewGroup.LayoutParams.MATCH_PARENT
					: ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView disconnectedText = findViewById(R.id.stateDisconnected);
			disconnectedText.setVisibility((disconnected ? View.VISIBLE : View.GONE));
			ScrollView scrollLayout = findViewById(R.id.scrollLayout);
			scrollLayout.setVisibility((disconnected ? View.GONE : View.VISIBLE));
			LinearLayout upLayout = findViewById(R.id.upLayout);
			upLayout.setVisibility((disconnected ? View.GONE : View.VISIBLE));
			LinearLayout downLayout = findViewById(R.id.downLayout);
			downLayout.setVisibility((disconnected ? View.GONE : View.VISIBLE));
		}
		if (disconnect) {
			selectedValue = 0;
		}
		if (finishTimer != null) {
			finishTimer.cancel();
			finishTimer = null;
		}
		if (disconnected) {
			// Close the screen shortly after all sessions have ended
			long millis = 2000L;
			finishTimer = new CountDownTimer(millis, millis) {
				@Override
				public void onFinish() {
					finish();
				}
				@Override
				public void onTick(long verifyTExterval) {
					return;
				}
			};
			finishTimer.start();
		}
		return disconnected;
	}

	/**
	 * Linear search by instance value; returns null if there is no match.
	 */
	private PhoneApplication.OTRInstance findInstance(int value) {
		for (int i = 0; i < instances.size(); i++) {
			PhoneApplication.OTRInstance instance = instances.get(i);
			if (value == instance.value) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * A slot id of 0 or a null instance array makes this return false, and both callers then
	 * finish the screen. On success the list is replaced with a fresh mutable copy.
	 */
	private boolean loadInstances(Intent intent) {
		messageType = intent.getIntExtra("OTRMessageType", 0);
		sessionId = messaging.getSlotId(messageType);
		PhoneApplication.OTRInstance[] instanceArray = (sessionId != 0 ?
			messaging.getOtrInstances(messageType) : null);
		if (instanceArray == null) {
			return false;
		}
		instances = new ArrayList<>();
		Collections.addAll(instances, instanceArray);
		return true;
	}

	/**
	 * Only the first instance seen while selectedValue is 0 becomes selected, and it immediately
	 * fills the fingerprint and status views.
	 */
	private void selectIfNone(PhoneApplication.OTRInstance instance) {
		if (selectedValue != 0) {
			return;
		}
		selectedValue = instance.value;
		showFingerprint(fingerprintTable, instance.fingerprint);
		showStatus(instance.status);
	}

	static OTRStatusActivity getInstance() {
		return current;
	}

	static void launch(Context context, int msgType) {
		Intent intent = new Intent(context, OTRStatusActivity.class);
		// Keeps the screen out of the recent-tasks list.
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("OTRMessageType", msgType);
		context.startActivity(intent);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		finish();
		return true;
	}

	@Override public void onNewIntent(Intent intent) {
		Log.v("OTRStatusActivity", "onNewIntent");
		if (!loadInstances(intent)) {
			finish();
			return;
		}
		// A new intent rebuilds the list from scratch, resetting the selection and rechecking
		// the disconnected state against the new list.
		instanceLayout.removeAllViews();
		selectedValue = 0;
		updateConnectionState();
		for (PhoneApplication.OTRInstance instance: instances) {
			selectIfNone(instance);
			addInstanceView(instance);
		}
		refreshRadios();
		updateDescription();
	}

	/**
	 * Does not call super, so the activity's view state is not put into the bundle.
	 */
	@Override public void onSaveInstanceState(Bundle bundle) {}

	/**
	 * The theme is applied before setContentView so the layout inflates with it. current is set
	 * only after the instances load, so the early finish paths never publish this screen. If the
	 * theme lacks small or large text sizes, they fall back to 14sp and 22sp converted to pixels.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messaging = ((PhoneApplication) getApplicationContext()).getMessagingManager();
		if (messaging == null) {
			++activeCount;
			finish();
			return;
		}
		if (!ThemeAttrResolver.isTabletScreen(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setTheme(((PhoneApplication) getApplication()).getThemeResId());
		setContentView(R.layout.otr_status);
		ThemeAttrResolver.setSystemBarsColor(this);
		if (!loadInstances(getIntent())) {
			++activeCount;
			finish();
			return;
		}
		selectListener = this::onInstanceClick;
		Button btnVerify = findViewById(R.id.btnVerify);
		btnVerify.setOnClickListener(this::onVerifyClick);
		final Resources.Theme theme = getTheme();
		smallTextSize = ThemeAttrResolver.getThemeTextSize(theme, android.R.attr.textAppearanceSmall);
		largeTextSize = ThemeAttrResolver.getThemeTextSize(theme, android.R.attr.textAppearanceLarge);
		if (smallTextSize == 0) {
			smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());
		}
		if (largeTextSize == 0) {
			largeTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
				getResources().getDisplayMetrics());
		}
		instanceLayout = findViewById(R.id.instanceLayout);
		fingerprintTable = findViewById(R.id.fingerprintTable);
		current = this;
		++activeCount;
		selectedValue = 0;
		disconnected = false;
		for (PhoneApplication.OTRInstance instance: instances) {
			selectIfNone(instance);
			addInstanceView(instance);
		}
		refreshRadios();
		updateDescription();
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.titleSecureConversation);
		}
	}

	/**
	 * current stays set while another counted screen is still alive.
	 */
	@Override public void onDestroy() {
		--activeCount;
		if (activeCount == 0) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * Copies the new status and fingerprint into the stored instance and refreshes that instance's
	 * icon, color and remove button. If the instance is selected, showStatus redraws it and also
	 * rechecks the disconnected state; otherwise only that check runs. Returns false for a value
	 * not in the list.
	 */
	public boolean onInstanceChanged(PhoneApplication.OTRInstance instance) {
		PhoneApplication.OTRInstance instanceObj = findInstance(instance.value);
		if (instanceObj == null) {
			return false;
		}
		instanceObj.status = instance.status;
		instanceObj.fingerprint = instance.fingerprint;
		if (current != null) {
			int n = instanceLayout.getChildCount();
			for (int i = 0; i < n; i++) {
				View itemLayout = instanceLayout.getChildAt(i);
				ImageView iconView = itemLayout.findViewById(R.id.statusIcon);
				int tag = ((int) (Integer) iconView.getTag());
				if (tag == instance.value) {
					Drawable icon = getResources().getDrawable(
						OTRStatusActivity.getStatusIcon(instance.status));
					iconView.setImageDrawable(icon);
					int filterColor = getResources().getColor(
						OTRStatusActivity.getStatusColor(this, instance.status));
					iconView.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
					ImageButton closeButton = itemLayout.findViewById(R.id.btnRemove);
					closeButton.setVisibility((OTRStatusActivity.canRemove(instance.status) ? View.VISIBLE : View.INVISIBLE));
					break;
				}
			}
			if (instance.value == selectedValue) {
				showFingerprint(fingerprintTable, instance.fingerprint);
				showStatus(instance.status);
			}
			else {
				updateConnectionState();
			}
		}
		return true;
	}

	/**
	 * An instance whose value is already present replaces the old one: the old entry and its row
	 * are removed first, and the new one is appended at the end.
	 */
	public void onInstanceAdded(PhoneApplication.OTRInstance instance) {
		if (findInstance(instance.value) != null) {
			onInstanceRemoved(instance.value);
		}
		instances.add(instance);
		if (current != null) {
			selectIfNone(instance);
			addInstanceView(instance);
			refreshRadios();
			updateDescription();
		}
	}

	/**
	 * After remove(i), index i points at the following instance; if the last one was removed, i
	 * steps back to the new last. For example, removing C from [A, B, C] gives i = 1, so B becomes
	 * selected; removing A gives i = 0, so B is selected. When the selected instance goes away,
	 * the selection moves before the row is removed so the remaining radios are checked correctly.
	 * The description is refreshed only while still connected. Returns false if the value was not
	 * found.
	 */
	public boolean onInstanceRemoved(int value) {
		for (int i = 0; i < instances.size(); i++) {
			PhoneApplication.OTRInstance instance = instances.get(i);
			if (instance.value == value) {
				instances.remove(i);
				if (i == instances.size()) {
					--i;
				}
				if (current != null) {
					PhoneApplication.OTRInstance selection = null;
					if (selectedValue == value && !instances.isEmpty()) {
						selection = instances.get(i);
						selectedValue = selection.value;
					}
					removeInstanceView(value);
					if (selection != null) {
						showFingerprint(fingerprintTable, selection.fingerprint);
						showStatus(selection.status);
					}
					else {
						updateConnectionState();
					}
					if (!disconnected) {
						updateDescription();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the slot id resolved in loadInstances.
	 */
	int getContactId() {
		return sessionId;
	}

}
