/*
 * Plain stand-in for Google Mobile Ads' LoadAdError, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * A type only; the stand-ins never fail to load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {}
