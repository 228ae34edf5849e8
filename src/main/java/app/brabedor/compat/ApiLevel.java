/*
 * Tells whether the device runs API 33 (Tiramisu) or newer.
 */
package app.brabedor.compat;

import android.os.Build;

abstract class ApiLevel
{
    static boolean isTiramisuOrLater()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
    }
}
