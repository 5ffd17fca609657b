/*
 * Plain stand-in for Start.io's BannerCreator, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * Builds a stand-in Banner.
 */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.View;

public class BannerCreator {
    public View create(Context ctx, BannerListener l) { return new Banner(ctx, l); }
}
