// Stand-in for Google Play Billing 3.x: not rebuilt; the outcome of startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
