// Stand-in for Play Asset Delivery: not rebuilt; no asset pack is available. Queries and fetches
// give failed tasks (getResult throws RuntimeExecutionException), getPackLocation gives null.
package com.google.android.play.core.assetpacks;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

import java.util.List;

public class AssetPackManager {

    AssetPackManager() {
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Task.failed(notAvailable());
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        return Task.failed(notAvailable());
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
    }

    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.failed(notAvailable());
    }

    public AssetPackLocation getPackLocation(String packName) {
        return null;
    }

    private static Exception notAvailable() {
        return new IllegalStateException("Asset pack not available");
    }
}
