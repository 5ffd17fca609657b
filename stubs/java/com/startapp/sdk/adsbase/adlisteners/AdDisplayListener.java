/*
 * Plain stand-in for Start.io's AdDisplayListener, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * Told of a full-screen ad's display steps.
 */
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdDisplayListener {
    void adClicked(Ad ad);
    void adDisplayed(Ad ad);
    void adHidden(Ad ad);
    void adNotDisplayed(Ad ad);
}
