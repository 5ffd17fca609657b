/*
 * Plain stand-in for Start.io's BannerListener, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * Told of a banner's load, impression and click.
 */
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View v);
    void onFailedToReceiveAd(View v);
    void onImpression(View v);
    void onClick(View v);
}
