package app.brabedor.compat;

import android.app.PendingIntent;
import android.os.Build;

abstract public class PendingFlags
{
    public static final int flags;

    static
    {
        // FLAG_MUTABLE applies only from API 31 (S); earlier releases get 0.
        flags = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);
    }
}
