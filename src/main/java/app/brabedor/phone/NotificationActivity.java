package app.brabedor.phone;

import android.app.Activity;
import android.os.Bundle;

// Intent target for notifications: starts MainActivity unless it is
// already resumed, then closes itself.
public final class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When MainActivity is already resumed, nothing is started; this activity closes either
        // way.
        if (!MainActivity.isForegroundInstance()) {
            MainActivity.startMainActivity(this, true);
        }
        // Always finishes, so it never stays on screen.
        finish();
    }
}
