/*
 * Plain stand-in for the SDK's internal logger, not the SDK: a is debug, b error, c info and
 * d warning, all to android.util.Log under one tag.
 */
package com.iab.omid.library.inmobi.utils;

import android.util.Log;

public final class d {

    private static final String TAG = "OMID";

    public static void a(String msg) {
        Log.d(TAG, msg);
    }

    public static void a(String msg, Exception e) {
        Log.d(TAG, msg, e);
    }

    public static void b(String msg) {
        Log.e(TAG, msg);
    }

    public static void c(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.w(TAG, msg);
    }
}
