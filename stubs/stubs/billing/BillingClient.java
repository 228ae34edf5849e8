package stubs.billing;

import android.app.Activity;

/**
 * Stand-in for the store's billing service (Google Play Billing in the original, not served here).
 * It answers as a store where nothing was bought: no feature paid, no trial, and a purchase flow
 * that cannot sell. Only a test's own call to {@link #setPurchased} makes a feature paid.
 */
public final class BillingClient
{
    private static int purchased;
    private static int lastRequestedFeature = -1;

    private BillingClient()
    {
    }

    /** The paid features, bit n = feature n. */
    public static int queryPurchasedFeatures()
    {
        return purchased;
    }

    /** The store's trial: none. */
    public static boolean isTrialActive()
    {
        return false;
    }

    /**
     * Asks the store to sell a feature. This stand-in records the request and answers that the
     * store cannot sell (false), so nothing is bought.
     */
    public static boolean launchPurchaseFlow(Activity activity, int feature)
    {
        lastRequestedFeature = feature;
        return false;
    }

    /** The feature of the last purchase request, -1 for none (for tests). */
    public static int getLastRequestedFeature()
    {
        return lastRequestedFeature;
    }

    /** Test only: marks a feature paid or unpaid, as a completed (or refunded) purchase would. */
    public static void setPurchased(int feature, boolean paid)
    {
        if (paid)
            purchased |= 1 << feature;
        else
            purchased &= ~(1 << feature);
    }

    /** Test only: back to nothing bought. */
    public static void reset()
    {
        purchased = 0;
        lastRequestedFeature = -1;
    }
}
