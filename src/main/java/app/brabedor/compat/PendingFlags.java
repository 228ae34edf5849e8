package app.brabedor.compat;

import android.os.Build;

abstract public class PendingFlags
{
    public static final int flags;

    static
    {
        // Flag value applied only from API 31 (S); earlier releases get 0.
        flags = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? 0x02000000 : 0);
    }
}
