package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

/*
 * Plain stand-in for the ironSource ads SDK, used only by the older RewardsActivity: just the
 * members it calls. No ad or offerwall is ever available.
 */
public class IntegrationHelper {
    /**
     * Checks no adapters here, unlike the SDK; it only logs.
     */
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "ironSource stand-in: no ad network");
    }
}
