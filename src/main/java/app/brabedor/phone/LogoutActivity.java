/*
 * Shows a full-screen progress screen with the exiting message while PhoneApplication.e0826()
 * returns 3, and finishes at once otherwise. The public static instance points at the live screen,
 * and activeCount clears it only when the last created activity is destroyed. The count also rises
 * for activities that finish early, so onDestroy's decrement keeps it balanced.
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

public final class LogoutActivity extends AppCompatActivity
{
    public static LogoutActivity                    instance;
    private static int                              activeCount;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (PhoneApplication.e0826() != 3)
        {
            ++activeCount;
            finish();
            return;
        }

        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTheme(((PhoneApplication)getApplication()).getThemeResId());
        setContentView(R.layout.in_progress);

        ((TextView)findViewById(R.id.status)).setText(R.string.exiting);

        // Ensure correct navigation bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(ThemeAttrResolver.resolveAttrResourceId(this, R.attr.colorBackground)));

        ++activeCount;
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        --activeCount;
        // An older activity being destroyed leaves instance set while another counted activity
        // remains.
        if (activeCount == 0)
            instance = null;
    }
}
