// Stand-in for Play Asset Delivery: not rebuilt; gives a manager for which no pack is available.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {

    private AssetPackManagerFactory() {
    }

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager();
    }
}
