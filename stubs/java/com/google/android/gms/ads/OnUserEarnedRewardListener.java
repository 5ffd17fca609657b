/*
 * Plain stand-in for Google Mobile Ads' OnUserEarnedRewardListener, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * Told of the reward when a rewarded ad is shown.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
