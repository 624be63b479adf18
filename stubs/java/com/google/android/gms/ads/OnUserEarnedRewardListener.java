// Stand-in for Google Mobile Ads: not rebuilt; reward callback (never called, no ad loads).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
