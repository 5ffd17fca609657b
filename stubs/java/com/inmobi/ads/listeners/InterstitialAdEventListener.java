/*
 * Plain stand-in for InMobi's InterstitialAdEventListener, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * Both callbacks do nothing unless overridden.
 */
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiInterstitial;

public abstract class InterstitialAdEventListener {
    public void onAdDismissed(InMobiInterstitial ad) {}
    public void onAdDisplayFailed(InMobiInterstitial ad) {}
}
