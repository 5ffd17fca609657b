/*
 * Plain stand-in for InMobi's InMobiBanner, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * The banner is a text view reading "Ad" on a light background; load reports success on the main
 * looper, as the SDK does.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends TextView {
    private BannerAdEventListener listener;

    public InMobiBanner(Context ctx, long placementId) {
        super(ctx);
        setText("Ad");
        setBackgroundColor(0xFFEEEEEE);
    }

    public void setBannerSize(int widthDp, int heightDp) {}
    public void setListener(BannerAdEventListener l) { listener = l; }
    public void destroy() {}
    public void load() {
        new Handler(Looper.getMainLooper())
                .post(() -> listener.onAdLoadSucceeded(this, new AdMetaInfo()));
    }
}
