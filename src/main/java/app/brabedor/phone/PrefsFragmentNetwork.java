/*
 * Binds the network preferences XML to Settings.NetworkSettings, removes the network selection
 * entry on Android versions below M, and checks transports, ports, the DNS server and the
 * blacklist timeout before saving.
 */
package app.brabedor.phone;

import android.os.Build;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.sipnetic.app.R;

public final class PrefsFragmentNetwork extends BasePrefsFragment {
    public PrefsFragmentNetwork()
    {
        xmlResId = R.xml.pref_network;
        targetClass = Settings.NetworkSettings.class;
    }

    /**
     * Valid ports run from 1 to 65535 inclusive; 0 fails.
     */
    private static boolean isValidPort(int port)
    {
        return (port >= 1) && (port <= 0xFFFF);
    }

    @Override
    protected void populatePrefs(Object _settings)
    {
        super.populatePrefs(_settings);

        // Below API 23, the networkSelection entry is removed from catNetwork after the base call
        // has filled the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceManager root = getPreferenceManager();
            PreferenceCategory category = (PreferenceCategory)getPreferenceScreen().findPreference("catNetwork");
            Preference pref = root.findPreference("networkSelection");
            category.removePreference(pref);
        }
    }

    @Override
    protected boolean validate(Object _settings, PrefsActivityBase.ValidationResult vResult)
    {
        Settings.NetworkSettings settings = (Settings.NetworkSettings) _settings;

        // Rules are checked in order and only the first failure is reported. The SIP port is
        // ignored when it is randomized, and the RTP range needs its end above its start: 10000 to
        // 10000 fails, while 10000 to 10001 passes. The blacklist timeout must be between 30 and
        // 3600 when the blacklist is on.
        int msgId;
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
