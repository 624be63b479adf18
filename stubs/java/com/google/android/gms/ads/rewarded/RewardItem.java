// Stand-in for Google Mobile Ads: not rebuilt; a reward (never granted, no ad loads).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
