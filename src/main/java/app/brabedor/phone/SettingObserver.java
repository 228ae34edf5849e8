/*
 * Forwards each content change, delivered on the application's handler, to
 * app.contentListener.onContentChanged while enabled. It starts enabled, and setEnabled switches
 * forwarding off or on.
 */
package app.brabedor.phone;

import android.database.ContentObserver;

class SettingObserver extends ContentObserver {
    PhoneApplication app;
    boolean enabled;
    boolean changed;

    SettingObserver(PhoneApplication app) {
        super(app.getHandler());
        this.app = app;
        enabled = true;
    }

    public void setEnabled(boolean status) {
        enabled = status;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (enabled) app.contentListener.onContentChanged();
    }
}
