/*
 * Plain stand-in for Google Mobile Ads' MobileAds, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * initialize does nothing and always succeeds.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context ctx) {}
}
