/*
 * Plain stand-in for Start.io's VideoListener, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * Told when a rewarded video was watched to the end.
 */
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}
