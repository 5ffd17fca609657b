/*
 * Plain stand-in for Google Mobile Ads' RewardedAd, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * load always delivers an ad; show reports the reward, then the dismissal. Both arrive on the
 * main looper, as the SDK delivers them.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context ctx, String unitId, AdRequest req, RewardedAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity act, OnUserEarnedRewardListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onUserEarnedReward(new RewardItem());
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
