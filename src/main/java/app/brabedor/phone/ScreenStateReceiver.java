package app.brabedor.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Listens for screen on/off events. When the screen turns on and no calls
// activity is shown, the calls activity is started if the application asks for it.
public class ScreenStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Screen off is always forwarded to the application. The screen-on branch needs both
        // conditions.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            PhoneApplication app = (PhoneApplication) context.getApplicationContext();
            app.onScreenOff();
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    && CallsActivity.activeInstance == null) {
            PhoneApplication app = (PhoneApplication) context.getApplicationContext();
            // Starts the calls activity only while the application reports active calls.
            if (app.hasActiveCall())
                MainActivity.startCallsActivity(app, true);
        }
    }
}
