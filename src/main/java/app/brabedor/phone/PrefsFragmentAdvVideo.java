/*
 * Fills the image size and frame rate lists from the camera's reported capabilities, preselecting
 * the entries closest to the stored settings, and disables both lists when no capabilities exist.
 * copyPrefsToObject parses the chosen values back, and validate requires a quality from 5 to 100.
 */
package app.brabedor.phone;

import androidx.preference.ListPreference;

import com.sipnetic.app.R;

public final class PrefsFragmentAdvVideo extends BasePrefsFragment
{
	public PrefsFragmentAdvVideo ()
	{
		xmlResId = R.xml.pref_adv_video;
		targetClass = Settings.AdvVideoSettings.class;
	}

	@Override
	protected void populatePrefs (Object o)
	{
		super.populatePrefs(o);

		Settings.AdvVideoSettings settings = (Settings.AdvVideoSettings) o;
		PhoneApplication app = (PhoneApplication) requireContext().getApplicationContext();
		androidx.preference.PreferenceManager prefSet = getPreferenceManager();
		ListPreference vImageSize = (ListPreference) prefSet.findPreference("_videoImageSize");
		ListPreference vFrameRate = (ListPreference) prefSet.findPreference("_videoFrameRate");

		CameraSettings.PreviewCapabilities caps = null;
		if (app != null) {
			caps = app.getCameraSettings().getCapabilities();
			if (caps != null) {
				int nSizes = caps.sizes.length;
				String[] entries = new String[nSizes];
				String[] values = new String[nSizes];

				// The larger side goes first, so portrait and landscape sizes compare alike.
				int targetW = settings.videoWidth;
				int targetH = settings.videoHeight;
				if (targetW < targetH) {
					int x = targetW;
					targetW = targetH;
					targetH = x;
				}

				// pick the size closest to the configured one
				int imageSizeIdx = 0;
				// -1 means no candidate yet. Distance is squared: against 1280x720, 640x480 scores
				// 467200 and 1920x1080 scores 539200, so 640x480 wins. An exact match stops
				// further updates.
				int diff = -1;
				for (int i = 0; i < nSizes; i++) {
					int width = caps.sizes[i].width, height = caps.sizes[i].height;
					entries[i] = getString(R.string.videoImageSize, width, height);
					// This "width,height" value is what copyPrefsToObject splits on the comma.
					values[i] = width + "," + height;

					if (diff != 0) {
						int f = width, g = height;
						if (f < g) {
							f = g;
							g = width;
						}
						f -= targetW;
						g -= targetH;
						f = f * f + g * g;
						if (diff < 0 || f < diff) {
							diff = f;
							imageSizeIdx = i;
						}
					}
				}
				vImageSize.setEntries(entries);
				vImageSize.setEntryValues(values);
				vImageSize.setValueIndex(imageSizeIdx);

				int nFpsRanges = caps.fpsRanges.length;
				entries = new String[nFpsRanges];
				int fpsIdx = 0;
				// This uses absolute difference, with ties keeping the earlier entry, so a stored
				// 25 among 15, 24 and 30 selects 24.
				diff = -1;
				for (int i = 0; i < nFpsRanges; i++) {
					entries[i] = Integer.toString(caps.fpsRanges[i]);
					if (diff != 0) {
						int fps = Math.abs(caps.fpsRanges[i] - settings.videoFps);
						if (diff < 0 || fps < diff) {
							diff = fps;
							fpsIdx = i;
						}
					}
				}

				vFrameRate.setEntries(entries);
				// Entries double as values so the chosen text parses straight to fps.
				vFrameRate.setEntryValues(entries);
				vFrameRate.setValueIndex(fpsIdx);
			}
		}

		if (caps == null) {
			vImageSize.setEnabled(false);
			vFrameRate.setEnabled(false);
		}
	}

	@Override
	protected boolean copyPrefsToObject (Object o, Object arg, PrefsActivityBase.ValidationResult result)
	{
		if (!super.copyPrefsToObject(o, arg, result))
			return false;

		Settings.AdvVideoSettings settings = (Settings.AdvVideoSettings)o;
		androidx.preference.PreferenceManager prefSet = getPreferenceManager();
		ListPreference vImageSize = (ListPreference) prefSet.findPreference("_videoImageSize");
		ListPreference vFrameRate = (ListPreference) prefSet.findPreference("_videoFrameRate");
		// Without the lists, the settings stay as they are and the copy succeeds.
		if (vImageSize == null || vFrameRate == null)
			return true;

		String sizeStr = vImageSize.getValue();
		if (sizeStr != null) {
			int idx = sizeStr.indexOf(',');
			// Without a comma the size is left unchanged.
			if (idx != -1) {
				settings.videoWidth = Integer.parseInt(sizeStr.substring(0, idx));
				settings.videoHeight = Integer.parseInt(sizeStr.substring(idx + 1));
			}

			try {
				// The frame rate is read only when a size value exists, and a non-numeric rate
				// keeps the old value.
				settings.videoFps = Integer.parseInt(vFrameRate.getValue());
			} catch (java.lang.NumberFormatException ex) {}
		}

		return true;
	}

	@Override
	protected boolean validate (Object o, PrefsActivityBase.ValidationResult result)
	{
		Settings.AdvVideoSettings settings = (Settings.AdvVideoSettings)o;
		// Both bounds are inclusive, so 5 and 100 pass.
		if (settings.videoQuality < 5 || settings.videoQuality > 100) {
			result.messageId = R.string.msgBadVideoQuality;
			return false;
		}

		return true;
	}
}
