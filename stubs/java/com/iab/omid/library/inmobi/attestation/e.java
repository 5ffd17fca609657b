/*
 * Plain stand-in for the SDK's internal attestation handler, not the SDK: it only logs the data
 * of an attest message.
 */
package com.iab.omid.library.inmobi.attestation;

import org.json.JSONObject;

public final class e {

    public static void a(JSONObject data) {
        com.iab.omid.library.inmobi.utils.d.a("attest: " + data);
    }
}
