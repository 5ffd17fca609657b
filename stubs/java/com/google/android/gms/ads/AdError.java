/*
 * Plain stand-in for Google Mobile Ads' AdError, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * A type only; the stand-ins never fail.
 */
package com.google.android.gms.ads;

public class AdError {}
