// Stand-in for Google Mobile Ads: not rebuilt; called once initialization completes.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
