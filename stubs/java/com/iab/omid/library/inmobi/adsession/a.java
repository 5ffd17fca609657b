/*
 * Plain stand-in for the SDK's internal ad session, not the SDK: an id c() and the Publisher d()
 * that carries state to the ad.
 */
package com.iab.omid.library.inmobi.adsession;

public class a {

    private final String id;
    private final Publisher publisher;

    public a(String id, Publisher publisher) {
        this.id = id;
        this.publisher = publisher;
    }

    public String c() {
        return id;
    }

    public Publisher d() {
        return publisher;
    }
}
