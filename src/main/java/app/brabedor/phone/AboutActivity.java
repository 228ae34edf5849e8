/*
 * Builds the about screen once in onCreate, applying the application's theme before inflating the
 * layout, and refreshes the paid-feature line on every onResume from the application's purchase
 * bitmask. Bit i of that mask stands for featureNames[i], both when the bought features are listed
 * and when the upgrade button picks the feature to offer. The notice is a bundled text asset read
 * line by line.
 */
package app.brabedor.phone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sipnetic.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.util.ThemeAttrResolver;

/**
 * About screen (drawer "About"): the app's name and version, its notice, the paid features, the
 * way to buy the others, and the licences of the libraries it uses.
 */
public final class AboutActivity extends AppCompatActivity
{
	/**
	 * Position matters: index i is bit i of getPurchasedFeatures and the feature number passed to
	 * requestFeature, so reordering entries changes which purchase each name shows.
	 */
	private static final int[] featureNames = {
		R.string.featureVideo,
		R.string.featureEncryption,
		R.string.featureColorThemes,
		R.string.featureCallTransfer
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PhoneApplication app = (PhoneApplication)getApplication();
		// The theme is set before setContentView so the inflated views take the chosen theme's
		// attributes.
		setTheme(app.getThemeResId());
		setContentView(R.layout.about);
		ThemeAttrResolver.setSystemBarsColor(this);

		Toolbar toolbar = findViewById(R.id.actBar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.titleAbout);
		ab.setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(v -> finish());

		((TextView)findViewById(R.id.aboutName)).setText(R.string.appName);
		((TextView)findViewById(R.id.aboutVersion)).setText(getString(R.string.aboutVersion, getVersionName()));
		((TextView)findViewById(R.id.aboutNotice)).setText(readAsset("app-NOTICE"));
		findViewById(R.id.aboutLicenses).setOnClickListener(v -> startActivity(new Intent(this, LicensesActivity.class)));
		findViewById(R.id.aboutUpgrade).setOnClickListener(this::onUpgradeClick);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A purchase made meanwhile shows at once.
		showFeatures();
	}

	private void showFeatures()
	{
		PhoneApplication app = (PhoneApplication)getApplication();
		int paid = app.getPurchasedFeatures();
		StringBuilder names = new StringBuilder();
		// Example: paid = 0b0101 lists featureVideo and featureColorThemes joined by ", "; paid =
		// 0 leaves names empty, so aboutPremiumNone is shown instead.
		for (int i = 0; i < featureNames.length; i++) {
			if ((paid & (1 << i)) == 0)
				continue;
			if (names.length() != 0)
				names.append(", ");
			names.append(getString(featureNames[i]));
		}
		((TextView)findViewById(R.id.aboutPremium)).setText(getString(R.string.aboutPremium,
			names.length() != 0 ? names.toString() : getString(R.string.aboutPremiumNone)));
		// Visibility follows the application's isPremium, not the mask read above.
		findViewById(R.id.aboutUpgrade).setVisibility(app.isPremium() ? View.GONE : View.VISIBLE);
	}

	/** Offers the first feature not bought yet. */
	private void onUpgradeClick(View v)
	{
		PhoneApplication app = (PhoneApplication)getApplication();
		int paid = app.getPurchasedFeatures();
		// Example: paid = 0b0011 skips indices 0 and 1 and requests feature 2; with all four bits
		// set the click does nothing.
		for (int i = 0; i < featureNames.length; i++) {
			if ((paid & (1 << i)) == 0) {
				app.requestFeature(i, this);
				return;
			}
		}
	}

	private String getVersionName()
	{
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Both failure paths give "", so the version line is formatted with an empty version.
			return info.versionName != null ? info.versionName : "";
		}
		catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private String readAsset(String name)
	{
		StringBuilder sb = new StringBuilder();
		// try-with-resources closes the reader and the asset stream; on an IOException the text
		// read so far is kept.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(name), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; )
				sb.append(line).append('\n');
		}
		catch (IOException e) {
			// no notice to show
		}
		// trim drops the '\n' added after the last line and any blank lines around the text.
		return sb.toString().trim();
	}
}
