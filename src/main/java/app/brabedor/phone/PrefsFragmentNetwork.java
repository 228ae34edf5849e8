package app.brabedor.phone;

import android.os.Build;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.sipnetic.app.R;

public final class PrefsFragmentNetwork extends BasePrefsFragment {
    public PrefsFragmentNetwork()
    {
        prefsResId = R.xml.pref_network;
        settingsClass = Settings.NetworkSettings.class;
    }

    private static boolean isValidPort(int port)
    {
        // Valid ports are 1 to 65535; 0 is rejected.
        return (port >= 1) && (port <= 0xFFFF);
    }

    @Override
    protected void onLoadSettings(Object _settings)
    {
        super.onLoadSettings(_settings);

        // Network selection is removed below API 23 (Android M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceManager root = Oq();
            PreferenceCategory category = (PreferenceCategory)NE().hA("catNetwork");
            Preference pref = root.fe("networkSelection");
            category.wO(pref);
        }
    }

    @Override
    protected boolean validateSettings(Object _settings, SettingsValidator.ValidationResult vResult)
    {
        Settings.NetworkSettings settings = (Settings.NetworkSettings) _settings;

        int msgId;
        // Checks run in order and only the first failure is reported. At least one transport is
        // needed, and the SIP port matters only when it is not randomized.
        if (!(settings.useUDP || settings.useTCP || settings.useTLS))
            msgId = R.string.msgSettingsNeedTransport;
        else if (!settings.randomizeSipPort && !isValidPort(settings.sipPort))
            msgId = R.string.msgSettingsBadSIPPort;
        else if (!isValidPort(settings.startRTPPortRange) ||
                 !isValidPort(settings.endRTPPortRange) ||
                 (settings.endRTPPortRange - settings.startRTPPortRange) < 1)
            msgId = R.string.msgSettingsBadRTPPorts;
        else if (settings.useCustomDNS && !Settings.b5ea4(settings.dnsServer))
            msgId = R.string.msgSettingsBadDNS;
        else if (settings.useBlackList && (settings.blackListTimeout < 30 || settings.blackListTimeout > 3600))
            msgId = R.string.msgBadBlacklistTimeout;
        else
            return true;
        vResult.messageId = msgId;
        return false;
    }
}
