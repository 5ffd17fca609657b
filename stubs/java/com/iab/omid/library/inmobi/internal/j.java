/*
 * Plain stand-in for the SDK's internal handler of omid-native messages, not the SDK: it only logs
 * the message URI.
 */
package com.iab.omid.library.inmobi.internal;

import android.net.Uri;

public final class j {

    public static void b(Uri uri) {
        com.iab.omid.library.inmobi.utils.d.a("omid-native message: " + uri);
    }
}
