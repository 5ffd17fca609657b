/*
 * Plain stand-in for Start.io's Banner, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * The banner is a text view reading "Ad" on a light background that reports onReceiveAd on the
 * main looper, as the SDK does.
 */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class Banner extends TextView {
    public Banner(Context ctx, BannerListener l) {
        super(ctx);
        setText("Ad");
        setBackgroundColor(0xFFEEEEEE);
        new Handler(Looper.getMainLooper()).post(() -> l.onReceiveAd(this));
    }
}
