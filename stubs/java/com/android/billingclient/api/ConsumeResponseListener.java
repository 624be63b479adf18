// Stand-in for Google Play Billing 3.x: not rebuilt; the outcome of consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
