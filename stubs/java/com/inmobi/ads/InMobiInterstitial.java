/*
 * Plain stand-in for InMobi's InMobiInterstitial, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * load makes the ad ready; show reports the dismissal. Both happen on the main looper, as the SDK
 * does them.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context ctx, long placementId, InterstitialAdEventListener l) {
        listener = l;
    }

    public boolean isReady() { return ready; }

    public void load() { new Handler(Looper.getMainLooper()).post(() -> ready = true); }

    public void show() {
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdDismissed(this));
    }
}
