/*
 * Plain stand-in for Start.io's BannerFormat, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 */
package com.startapp.sdk.ads.banner;

public enum BannerFormat { BANNER }
