/*
 * Shows a full-screen, untitled screen with a "starting" message, themed by the application, and
 * hands the actual bootstrap to BootCompletedReceiver. A static counter tracks how many instances
 * have been created and not yet destroyed, so the static instance reference is cleared only when
 * the last of them goes away.
 */
package app.brabedor.phone;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sipnetic.app.R;

import app.util.ThemeAttrResolver;

public final class StartupActivity extends AppCompatActivity
{
/**
 * Incremented in onCreate and decremented in onDestroy.
 */
private static int startCount = 0;
public static StartupActivity instance = null;

//------------------------------------------------------------------------------------

public @Override void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
requestWindowFeature(Window.FEATURE_NO_TITLE);
Window win = getWindow();
win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
setTheme(((PhoneApplication)getApplication()).getThemeResId());
setContentView(R.layout.in_progress);
((TextView)findViewById(R.id.status)).setText(getString(R.string.starting, getString(R.string.appName)));
if (Build.VERSION.SDK_INT >= 21)
win.setNavigationBarColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorBackground)));
startCount ++;
// Always points at the most recently created instance.
instance = this;
// The whole application bootstrap is handled by BootCompletedReceiver.
PhoneApplication application = (PhoneApplication)getApplication();
// Without an application object nothing is bootstrapped and the screen closes itself.
if (application != null)
	BootCompletedReceiver.bootstrap(application);
	else finish();
}

//------------------------------------------------------------------------------------

public @Override void onDestroy()
{
super.onDestroy();
startCount --;
// If two instances overlap, destroying the older one leaves instance pointing at the newer one.
if (startCount == 0)
	instance = null;
}

//------------------------------------------------------------------------------------
} // StartupActivity
