/*
 * Plain stand-in for the SDK's internal GPID record, not the SDK: a is the GPID, or null.
 */
package com.inmobi.media;

public final class u4 {

    public final String a;

    public u4(String gpid) {
        this.a = gpid;
    }
}
