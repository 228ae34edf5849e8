/*
 * Binds the login preferences XML to Settings.LoginSettings, with no extra loading step and a
 * validation that accepts every value.
 */
package app.brabedor.phone;

public final class PrefsFragmentLogin extends BasePrefsFragment {

    public PrefsFragmentLogin()
    {
        xmlResId = com.sipnetic.app.R.xml.pref_login;
        targetClass = Settings.LoginSettings.class;
    }

    @Override
    protected void onTargetLoaded(Object _settings)
    {
    }

    @Override
    protected boolean validate(Object _settings, PrefsActivityBase.ValidationResult vResult)
    {
        return true;
    }
}
