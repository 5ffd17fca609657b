/*
 * Plain stand-in for Start.io's Ad, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * A type only; StartAppAd extends it.
 */
package com.startapp.sdk.adsbase;

public class Ad {}
