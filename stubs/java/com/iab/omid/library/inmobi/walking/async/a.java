/*
 * Plain stand-in for the SDK's internal publish-task base, not the SDK: it keeps the state
 * provider b, the session ids c_2, the state d and the timestamp e for its subclasses e and f.
 * Its completion step a(String) does nothing here.
 */
package com.iab.omid.library.inmobi.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends b {

    protected final b_2 b;
    protected final HashSet c_2;
    protected final JSONObject d;
    protected final long e;

    public a(b_2 stateProvider, HashSet sessionIds, JSONObject state, long timestamp) {
        this.b = stateProvider;
        this.c_2 = sessionIds;
        this.d = state;
        this.e = timestamp;
    }

    protected void a(String str) {
    }
}
