/*
 * Plain stand-in for Google Mobile Ads' AdView, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * The banner is a text view reading "Ad" on a light background; loadAd reports onAdLoaded on the
 * main looper, as the SDK does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context ctx) {
        super(ctx);
        setText("Ad");
        setBackgroundColor(0xFFEEEEEE);
    }

    public void setAdUnitId(String id) {}
    public void setAdSize(AdSize size) {}
    public void setAdListener(AdListener l) { listener = l; }
    public void loadAd(AdRequest req) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded());
    }
    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
