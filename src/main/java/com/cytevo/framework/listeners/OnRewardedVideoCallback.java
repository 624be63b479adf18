/*
 * AdsHandler.showRewarded reports either the token reward or any failure through these.
 */
package com.cytevo.framework.listeners;

public interface OnRewardedVideoCallback {
    void onRewardedVideoGotPrize();
    void onRewardedVideoFailed();
}
