/*
 * Plain stand-in for the SDK's internal state publisher of an ad session, not the SDK: a sends a
 * full state, b a changed one, each with its timestamp.
 */
package com.iab.omid.library.inmobi.adsession;

public interface Publisher {

    void a(String state, long timestamp);

    void b(String state, long timestamp);
}
