/*
 * Registers a broadcast receiver and returns whatever registerReceiver returns. From API 33 on it
 * passes RECEIVER_EXPORTED; on older releases it uses the call without flags.
 */
package app.brabedor.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class ReceiverRegistrar extends androidx.core.content.ContextCompat
{
    static public Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if(ApiLevel.isTiramisuOrLater())
            return context.registerReceiver(receiver, filter, (ApiLevel.isTiramisuOrLater() ? Context.RECEIVER_EXPORTED : 0));
        else
            return context.registerReceiver(receiver, filter);
    }
}
