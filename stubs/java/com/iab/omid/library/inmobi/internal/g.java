/*
 * Plain stand-in for the SDK's internal holder of its Context, not the SDK: nothing activates an
 * SDK here, so a() has no Context to give.
 */
package com.iab.omid.library.inmobi.internal;

import android.content.Context;

public final class g {

    private static final g INSTANCE = new g();

    public static g b() {
        return INSTANCE;
    }

    public Context a() {
        return null;
    }
}
