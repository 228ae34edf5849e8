/*
 * A Handler whose constructors bind it to the given looper, with or without a message callback.
 */
package app.brabedor.compat;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler
{
    public MainHandler(Looper looper)
    {
        super(looper);
    }

    public MainHandler(Looper looper, Callback callback)
    {
        super(looper, callback);
    }

    private final Looper looper = Looper.getMainLooper();
}
