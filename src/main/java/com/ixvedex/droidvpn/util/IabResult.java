/*
 * Wraps a billing response code and a message; the constructor appends the code's description to
 * the message once, so getMessage and toString both carry it, and success means the code equals
 * BILLING_RESPONSE_RESULT_OK.
 */
package com.ixvedex.droidvpn.util;

/**
 * The outcome of a billing operation: the billing response code (0 is success) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null message becomes the text null here, since string concatenation never throws.
        this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
