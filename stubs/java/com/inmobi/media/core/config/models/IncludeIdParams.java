/*
 * Plain stand-in for the SDK's internal id-parameter settings, not the SDK: a() tells whether the
 * GPID may be sent.
 */
package com.inmobi.media.core.config.models;

public class IncludeIdParams {

    private final boolean gpid;

    public IncludeIdParams(boolean gpid) {
        this.gpid = gpid;
    }

    public boolean a() {
        return gpid;
    }
}
