/*
 * Shows bundled third-party license texts on one screen. onCreate applies the app theme, inflates
 * the layout and turns the toolbar's up arrow into a close button, then calls loadLicenses. That
 * method reads each listed asset file and appends a bold title view and a small body view to a
 * vertical layout.
 */
package app.brabedor.phone;

import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.util.ThemeAttrResolver;

public final class LicensesActivity extends AppCompatActivity
{
	private static class LicenseEntry
	{
		int titleResId;
		String fileName;

		LicenseEntry(int title, String name)
		{
			titleResId = title;
			fileName = name;
		}
	}

	/**
	 * Array order is display order. Each fileName must name an asset file, and null entries are
	 * skipped.
	 */
	private final LicenseEntry licenses[] = new LicenseEntry[]
	{
		new LicenseEntry(R.string.licenseOpus, "Opus-COPYING"),
		new LicenseEntry(R.string.licenseSpeex, "Speex-COPYING"),
		new LicenseEntry(R.string.licenseG722, "g722-LICENSE"),
		new LicenseEntry(R.string.licenseLibGSM, "libgsm.txt"),
		new LicenseEntry(R.string.licenseWebRTC, "WebRTC-LICENSE"),
		new LicenseEntry(R.string.licenseLibYUV, "libyuv-LICENSE"),
		new LicenseEntry(R.string.licenseZBar, "ZBar-COPYING"),
		new LicenseEntry(R.string.licenseAIC, "AIC-LICENSE"),
		new LicenseEntry(R.string.licenseApache, "Apache.txt"),
		new LicenseEntry(R.string.licenseRikkaX, "RikkaX-LICENSE"),
		new LicenseEntry(R.string.licenseFreepik, "freepik-LICENSE")
	};

	private void loadLicenses()
	{
		LinearLayout vg = findViewById(R.id.licensesLayout);
		// One try wraps the whole loop, so an IOException on any asset stops it. That license and
		// every later one are left out, while the views already added stay.
		try
		{
			for (LicenseEntry e : licenses)
			{
				if (e == null)
					continue;
				BufferedReader b = new BufferedReader(new InputStreamReader(getAssets().open(e.fileName)));
				String s = "<b>" + getString(e.titleResId) + "</b>";
				TextView tv = new TextView(this);
				//noinspection deprecation
				tv.setText(Html.fromHtml(s));
				tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				vg.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				StringBuilder sb = new StringBuilder();
				for (;;)
				{
					String ss = b.readLine();
					if (ss == null)
						break;
					sb.append(ss.trim());
					sb.append("\n");
				}
				tv = new TextView(this);
				tv.setText(sb.toString());
				tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
				// Called after setTextAppearance, which would otherwise set the Small size, so
				// 10dip wins.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				vg.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		catch (IOException ignored)
		{
		}
	}

	private void onNavigationClick(View v)
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated views pick up this theme.
		setTheme(((PhoneApplication)getApplication()).getThemeResId());
		setContentView(R.layout.activity_licenses);

		ThemeAttrResolver.setSystemBarsColor(this);

		Toolbar toolbar = findViewById(R.id.actBar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			ActionBar ab = getSupportActionBar();
			// getSupportActionBar is non-null once a toolbar was set.
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeActionContentDescription(R.string.close);
			// The up arrow finishes the activity instead of navigating to a parent.
			toolbar.setNavigationOnClickListener(this::onNavigationClick);
		}

		// Must follow setContentView, because loadLicenses looks up licensesLayout in the inflated
		// layout.
		loadLicenses();
	}
}
