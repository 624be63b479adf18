/*
 * Purchase callback with three outcomes: completed with a Purchase, canceled by the user, or
 * failed with a BillingResult.
 */
package com.cytevo.rpg.campaign.manager.listeners;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnPurchaseListener {

    public void onPurchaseCompleted(Purchase purchase);
    public void onUserCanceled();
    public void onPurchaseFailed(BillingResult billingResult);
}
