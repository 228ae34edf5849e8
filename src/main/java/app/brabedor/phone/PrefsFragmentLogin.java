package app.brabedor.phone;

/**
 * Screen with nothing to load and no constraints; validation always passes.
 */
public final class PrefsFragmentLogin extends BasePrefsFragment {

    @Override
    protected void loadSettings(Object _settings)
    {
    }

    @Override
    protected boolean validateSettings(Object _settings, SettingsValidator.ValidationResult vResult)
    {
        return true;
    }
}
