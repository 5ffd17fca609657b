/*
 * Plain stand-in for InMobi's InMobiSdk, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * init always succeeds and reports a null error on the main looper, as the SDK does.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    private static boolean initialized;

    public static void init(Context ctx, String accountId, JSONObject consent,
                            SdkInitializationListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            l.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() { return initialized; }
}
