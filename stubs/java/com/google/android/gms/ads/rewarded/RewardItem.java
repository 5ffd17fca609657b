/*
 * Plain stand-in for Google Mobile Ads' RewardItem, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * Every reward is 1 of type "reward".
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    public int getAmount() { return 1; }
    public String getType() { return "reward"; }
}
