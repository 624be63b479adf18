// Stand-in for Play Asset Delivery: not rebuilt; no pack is available, so no location exists.
package com.google.android.play.core.assetpacks;

public abstract class AssetPackLocation {

    public abstract String assetsPath();
}
