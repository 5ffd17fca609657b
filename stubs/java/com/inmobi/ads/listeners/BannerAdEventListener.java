/*
 * Plain stand-in for InMobi's BannerAdEventListener, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * Both callbacks do nothing unless overridden.
 */
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

public abstract class BannerAdEventListener {
    public void onAdLoadSucceeded(InMobiBanner b, AdMetaInfo info) {}
    public void onAdLoadFailed(InMobiBanner b, InMobiAdRequestStatus s) {}
}
