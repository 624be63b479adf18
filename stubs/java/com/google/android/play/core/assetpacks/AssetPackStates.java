// Stand-in for Play Asset Delivery: not rebuilt; no pack is available, so no states are ever given.
package com.google.android.play.core.assetpacks;

public abstract class AssetPackStates {
}
