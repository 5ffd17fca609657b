/*
 * Plain stand-in for the SDK's internal registry of ad sessions, not the SDK: one instance whose
 * b() is the live list of registered sessions.
 */
package com.iab.omid.library.inmobi.internal;

import com.iab.omid.library.inmobi.adsession.a;

import java.util.ArrayList;
import java.util.Collection;

public final class c {

    private static final c INSTANCE = new c();
    private final Collection<a> sessions = new ArrayList<>();

    public static c c() {
        return INSTANCE;
    }

    public Collection<a> b() {
        return sessions;
    }
}
