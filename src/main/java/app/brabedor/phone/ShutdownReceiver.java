/*
 * Handles the system shutdown broadcast and two quick-boot power-off broadcasts. It logs the
 * action and calls the application's shutdown, but only when bit 65536 of the app's feature flags
 * is set.
 */
package app.brabedor.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (
		    Intent.ACTION_SHUTDOWN.equals (intent.getAction ()) ||
		    "android.intent.action.QUICKBOOT_POWEROFF".equals (intent.getAction ()) ||
                    "com.htc.intent.action.QUICKBOOT_POWEROFF".equals (intent.getAction ())
		   ) {
			Logger.fda57 (10, 4, "Got shutdown intent: " + intent.getAction ());
			PhoneApplication app = (PhoneApplication) context.getApplicationContext ();
			if ((app.getFeatureFlags () & 65536) != 0)
				app.shutdown (context, true);
		}
	}
}
