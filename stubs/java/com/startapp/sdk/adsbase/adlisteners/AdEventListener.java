/*
 * Plain stand-in for Start.io's AdEventListener, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * Told whether a load delivered an ad.
 */
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);
    void onFailedToReceiveAd(Ad ad);
}
