// Stand-in for Play Asset Delivery: not rebuilt; pack state updates (none are ever sent).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
