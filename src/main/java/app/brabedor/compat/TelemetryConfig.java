package app.brabedor.compat;

import api.ApiFeature;

abstract public class TelemetryConfig
{
    /**
     * Single feature descriptor named CLIENT_TELEMETRY with version 1, also exposed as a
     * one-element array.
     */
    public static final ApiFeature telemetryClient;
    public static final ApiFeature[] telemetryClients;

    static
    {
        telemetryClient = new ApiFeature("CLIENT_TELEMETRY", 1L);
        telemetryClients = new ApiFeature[] { telemetryClient };
    }
}
