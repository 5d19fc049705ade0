package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/*
 * Plain stand-in for the ironSource ads SDK, used only by the older RewardsActivity: just the
 * members it calls. No ad or offerwall is ever available.
 */
public class IronSource {
    private static String userId;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;

    /**
     * Unlike the ironSource SDK, this loads nothing and ignores the app key; only listeners set
     * before this call hear that nothing is available.
     */
    public static void init(Activity activity, String appKey) {
        if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
        if (offerwallListener != null) offerwallListener.onOfferwallAvailable(false);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setDynamicUserId(String id) {
        userId = id;
    }

    /**
     * Always false here, where the SDK turns true once an ad has loaded.
     */
    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static boolean isRewardedVideoPlacementCapped(String placement) {
        return false;
    }

    public static void showRewardedVideo(String placement) {
        if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAdShowFailed(new com.ironsource.mediationsdk.logger.IronSourceError(509, "No ads to show"));
    }

    public static boolean isOfferwallAvailable() {
        return false;
    }

    public static void showOfferwall(String placement) {
        if (offerwallListener != null) offerwallListener.onOfferwallShowFailed(new com.ironsource.mediationsdk.logger.IronSourceError(509, "No offerwall to show"));
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void removeRewardedVideoListener() {
        rewardedVideoListener = null;
    }

    public static void removeOfferwallListener() {
        offerwallListener = null;
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
