/*
 * Hosts a ContactsDialpadFragment for choosing a target: a call transfer when action is 0
 * (fragment mode 1), otherwise a new message (mode 2). The fragment reports back through
 * onCallRequested or onMessageRequested, and each closes this activity after acting. In transfer
 * mode, leaving by up or back first opens the calls or main screen. Static fields keep the most
 * recently created instance for getInstance. That reference is cleared only when every instance
 * has been destroyed.
 */
package app.brabedor.phone;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

public class SelectContactActivity extends AppCompatActivity implements ContactsDialpadFragment.ContactCallbacks {

	/**
	 * The initial -1 values are replaced in onCreate. A missing "action" extra gives 0, which is
	 * transfer mode. A "line" of -1 means no call is started on selection.
	 */
	private int action = -1;
	private int line = -1;
	private ContactsDialpadFragment contactPicker;
	private PhoneApplication app;
	/**
	 * instanceCount counts live instances; instance points at the latest one created and is nulled
	 * only when the count reaches zero.
	 */
	private static int instanceCount;
	private static SelectContactActivity instance;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		app = (PhoneApplication)getApplication();
        setTheme(app.getThemeResId());
        
        setContentView(R.layout.select_contact);
        ThemeAttrResolver.setSystemBarsColor(this);

        Intent intent = getIntent();
        action = intent.getIntExtra("action", 0);
        line = intent.getIntExtra("line", -1);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null) {
	        setSupportActionBar(toolbar);
	        ActionBar bar = getSupportActionBar();
	        bar.setDisplayHomeAsUpEnabled(true);
	        Contacts.GetUserPicOptions opts = new Contacts.GetUserPicOptions();
	        opts.size = 48;
	        bar.setTitle(action == 0 ? R.string.titleCallTransfer : R.string.actionComposeNewMessage);
			// Up uses onNavigateUp, which in transfer mode opens the main or calls screen before
			// finishing.
			toolbar.setNavigationOnClickListener((View view) -> { onNavigateUp(view); });
		}

		contactPicker = new ContactsDialpadFragment();
		contactPicker.setMode(action == 0 ? 1 : 2);
		contactPicker.setCallback(this);

		ViewGroup layout = (LinearLayout)findViewById(R.id.mainLayout);
		// A container with id R.id.back is built in code and appended to mainLayout to hold the
		// picker fragment.
		FrameLayout back = new FrameLayout(this);
		back.setId(R.id.back);
		layout.addView(back);
		getSupportFragmentManager().beginTransaction().add(back.getId(), contactPicker).commit();
		++instanceCount;
		instance = this;
	}

	private void onNavigateUp(View view) {
    	if (action == 0)
    		openMainScreen();
    	finish();
	}

	@Override
	public void onBackPressed() {
		// In transfer mode, Back first closes an open dialpad and stays here. Only a later Back
		// opens the main or calls screen and finishes.
		if(action == 0) {
			if(contactPicker.isDialpadShown(this)) {
				contactPicker.hideDialpadAndKeyboard();
				return;
			} else
				openMainScreen();
		}
		finish();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        --instanceCount;
        if(instanceCount == 0)
            instance = null;
    }

	static SelectContactActivity getInstance() {
	    return instance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length == 0)
            return;

        switch (requestCode) {
            // 2049 is the contacts permission request. When granted, contacts are reloaded before
            // the app is told access was given; when denied, a message is shown.
            case 2049:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.contacts.reload();
                    app.onContactsAccessGranted();
                } else
                    app.showMessage(this, R.string.msgContactAccessDenied, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Intentionally does not call super
    }

	@Override
	public void onMessageRequested(int lineId, String addr, String displayName) {
		// The activity stays open when openCallTarget returns false; otherwise the messages screen
		// opens and this one closes.
		if(app.getMessagingManager().openCallTarget(this, lineId, addr, displayName)) {
			MessagingManager.startMessagesActivity(this);
			finish();
		}
	}

    @Override
	public void onCallRequested(PhoneApplication.CallTarget target) {
		// The activity finishes before the call starts. With line -1 the selection only closes the
		// screen.
		finish();
    	if (line != -1)
			app.startCall(MainActivity.getInstance(), line, target);
	}

	ContactsDialpadFragment getContactPicker() {
		return contactPicker;
	}

	void openMainScreen() {
		// The calls screen opens if a call is active, otherwise the main screen.
		if(app.hasActiveCall())
			MainActivity.startCallsActivity(this, false);
		else
			MainActivity.startMainActivity(this, false);
	}
}
