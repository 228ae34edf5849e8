/*
 * Defines one Play services Feature named CLIENT_TELEMETRY at version 1, plus a one-element array
 * holding that same object.
 */
package app.brabedor.compat;

import com.google.android.gms.common.Feature;

abstract public class TelemetryConfig
{
    public static final Feature telemetryClient;
    public static final Feature[] telemetryClients;

    static
    {
        telemetryClient = new Feature("CLIENT_TELEMETRY", 1L);
        telemetryClients = new Feature[] { telemetryClient };
    }
}
