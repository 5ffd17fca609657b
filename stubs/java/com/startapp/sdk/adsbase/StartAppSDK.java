/*
 * Plain stand-in for Start.io's StartAppSDK, not the SDK:
 * the real Start.io SDK is not served by any reachable registry.
 * init always succeeds and runs the callback on the main looper, as the SDK does.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppSDK {
    public static InitParams initParams(Context ctx, String appId) { return new InitParams(); }
    public static void enableReturnAds(boolean on) {}

    /** Builder returned by initParams. */
    public static class InitParams {
        private Runnable callback;

        public InitParams setReturnAdsEnabled(boolean on) { return this; }
        public InitParams setCallback(Runnable cb) { callback = cb; return this; }
        public void init() { new Handler(Looper.getMainLooper()).post(callback); }
    }
}
