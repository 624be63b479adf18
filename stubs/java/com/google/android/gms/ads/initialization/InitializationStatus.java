// Stand-in for Google Mobile Ads: not rebuilt; the (empty) result of initialization.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
