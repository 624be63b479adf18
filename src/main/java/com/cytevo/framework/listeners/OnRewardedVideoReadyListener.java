package com.cytevo.framework.listeners;

public interface OnRewardedVideoReadyListener {
    /**
     * Fires after both a successful and a failed load. Check isRewardedVideoAvailable to tell
     * which.
     */
    void onRewardedVideoReady(); // rewarded video is ready to show or not
}
