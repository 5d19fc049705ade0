package com.ironsource.mediationsdk.model;

/*
 * Plain stand-in for the ironSource ads SDK, used only by the older RewardsActivity: just the
 * members it calls. No ad or offerwall is ever available.
 */
public class Placement {
    private final String rewardName;
    private final int rewardAmount;

    public Placement(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
