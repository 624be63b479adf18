// Stand-in for Play Asset Delivery: not rebuilt; no pack is available, so no state is ever sent.
package com.google.android.play.core.assetpacks;

public abstract class AssetPackState {

    public abstract int status();

    public abstract long totalBytesToDownload();

    public abstract long bytesDownloaded();
}
