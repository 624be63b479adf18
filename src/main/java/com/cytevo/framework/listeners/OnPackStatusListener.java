package com.cytevo.framework.listeners;

import com.google.android.play.core.assetpacks.AssetPackStates;

// notify callback with current status
public interface OnPackStatusListener {
    /**
     * AssetsDeliveryHandler calls this only when the state query succeeds. A failed query calls
     * nothing.
     */
    void onPackStateReady(AssetPackStates packStates);
}
