/*
 * Plain stand-in for Start.io's StartAppAd, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * loadAd always delivers; showAd reports displayed, then (for a rewarded video) the completed
 * video, then hidden. Every callback arrives on the main looper, as the SDK delivers them.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {
    public enum AdMode { FULLPAGE, REWARDED_VIDEO }

    private AdMode mode;
    private VideoListener video;

    public StartAppAd(Context ctx) {}

    public static void disableSplash() {}
    public static void disableAutoInterstitial() {}

    public void loadAd(AdMode mode, AdEventListener l) {
        this.mode = mode;
        new Handler(Looper.getMainLooper()).post(() -> l.onReceiveAd(this));
    }

    public void setVideoListener(VideoListener l) { video = l; }

    public boolean showAd(AdDisplayListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            l.adDisplayed(this);
            if (mode == AdMode.REWARDED_VIDEO && video != null) video.onVideoCompleted();
            l.adHidden(this);
        });
        return true;
    }
}
