// Stand-in for Google Play Billing 3.x: not rebuilt; a response code.
package com.android.billingclient.api;

/**
 * Holds only a response code, without Play Billing's debug message.
 */
public class BillingResult {
    private int responseCode;

    private BillingResult() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
