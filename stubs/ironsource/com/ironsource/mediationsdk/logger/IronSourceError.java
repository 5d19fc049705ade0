package com.ironsource.mediationsdk.logger;

/*
 * Plain stand-in for the ironSource ads SDK, used only by the older RewardsActivity: just the
 * members it calls. No ad or offerwall is ever available.
 */
public class IronSourceError {
    private final int code;
    private final String message;

    public IronSourceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
