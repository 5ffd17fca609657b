/*
 * Plain stand-in for Start.io's BannerRequest, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * load always finishes with a creator and no error, on the main looper.
 */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BannerRequest {
    public interface Callback { void onFinished(BannerCreator creator, String error); }

    public BannerRequest(Context ctx) {}

    public BannerRequest setAdFormat(BannerFormat f) { return this; }

    public void load(Callback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onFinished(new BannerCreator(), null));
    }
}
