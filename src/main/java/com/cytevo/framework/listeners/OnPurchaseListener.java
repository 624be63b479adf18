/*
 * Play Billing outcomes: a completed or consumed Purchase, a failure with its BillingResult, or a
 * user cancel.
 */
package com.cytevo.framework.listeners;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnPurchaseListener {
    void onPurchaseCompleted(Purchase purchase);
    void onPurchaseFailed(BillingResult errorCode);
    void onConsumeCompleted(Purchase purchase);
    void onUserCanceled();
}
