package app.brabedor.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app after the device booted when the user asked for it (autoStartApp), and is the
 * shared start-up path of StartupActivity: bootstrap brings the engine and PhoneService up.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The quick-boot power-on action is accepted as well as BOOT_COMPLETED. Any other action
		// is ignored.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
				&& !"android.intent.action.QUICKBOOT_POWERON".equals(action))
			return;
		Settings.AppSettingsUser user = Settings.add40();
		// Missing user settings mean no automatic start.
		if (user != null && user.autoStartApp)
			bootstrap((PhoneApplication) context.getApplicationContext());
	}

	/**
	 * Brings the app up; safe to call again while it is starting or running. With accounts the
	 * engine starts and PhoneService follows (it closes the start-up screen, which gives way to the
	 * main screen). Without accounts a shown start-up screen gives way to the first-run wizard.
	 * While the app exits (state 3) nothing starts.
	 */
	static void bootstrap(PhoneApplication app)
	{
		// While the app exits, a shown start-up screen is closed so that it is not left waiting.
		if (PhoneApplication.e0826() == 3) {
			if (StartupActivity.instance != null)
				StartupActivity.instance.finish();
			return;
		}
		// Accounts are loaded first, because the hasAccounts() check below depends on them.
		app.loadAccounts();
		if (!app.accountManager.hasAccounts()) {
			StartupActivity startup = StartupActivity.instance;
			if (startup != null) {
				// The wizard starts from the start-up screen's context. After a boot there is no
				// such screen, so nothing is shown.
				startup.startActivity(new Intent(startup, OnboardingActivity.class));
				startup.finish();
			}
			return;
		}
		app.startServices();
	}
}
