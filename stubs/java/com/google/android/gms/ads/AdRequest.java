/*
 * Plain stand-in for Google Mobile Ads' AdRequest, not the SDK:
 * the real Google Mobile Ads SDK (play-services-ads) is not served by any reachable registry.
 * A request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
