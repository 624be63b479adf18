/*
 * AdsHandler.initialize calls this when the ad config includes AdColony.
 */
package com.cytevo.framework.listeners;

public interface OnAdColonyConfigureListener {
    void onAdColonyConfigure();
}
