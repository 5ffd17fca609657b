/*
 * Builds a fresh map of optional identifiers: when the IncludeIdParams flag a() is set and no0.a
 * holds a u4 whose a is non-null, that value is stored under "GPID".
 */
package com.inmobi.media;

import com.inmobi.media.core.config.models.IncludeIdParams;

import java.util.HashMap;

public final class oo0 {

    public final IncludeIdParams a;

    public oo0(IncludeIdParams idParams) {
        this.a = idParams;
    }

    public final HashMap a() {
        HashMap hashMap = new HashMap();
        try {
            if (this.a.a()) {
                u4 gpidInfo = no0.a;

                if (gpidInfo != null) {
                    String gpid = gpidInfo.a;

                    if (gpid != null) {
                        hashMap.put("GPID", gpid);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // An exception leaves the map empty, but the caller always gets a map, never null.
        return hashMap;
    }
}
