/*
 * Plain stand-in for the SDK's internal attestation settings, not the SDK: b() reports the
 * web-view check as on for any Context.
 */
package com.iab.omid.library.inmobi.attestation;

import android.content.Context;

public final class c {

    private static final c INSTANCE = new c();

    public static c a(Context context) {
        return INSTANCE;
    }

    public boolean b() {
        return true;
    }
}
