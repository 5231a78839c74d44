// Stand-in for Google Play Billing's com.android.billingclient.api.BillingResult (not served here).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** Never null; empty when there is nothing to say. */
    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult(" + responseCode + (debugMessage.isEmpty() ? "" : ", " + debugMessage) + ")";
    }
}
