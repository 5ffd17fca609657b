/*
 * Async task that serializes field d to a string off the main thread, then on completion passes
 * that string and field e to d().a of every registered ad session whose c() id is in c_2, before
 * the superclass completion runs.
 */
package com.iab.omid.library.inmobi.walking.async;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class e extends a {

    @Override
    protected String doInBackground(Object[] params) {
        return d.toString();
    }

    @Override
    protected void a(String str) {
        b(str);
        super.a(str);
    }

    public e(b.b_2 stateProvider, HashSet sessionIds, JSONObject state, long timestamp) {
        super(stateProvider, sessionIds, state, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.inmobi.internal.c registry = com.iab.omid.library.inmobi.internal.c.c();
        // When c.c() returns null no session is notified, but super.a still runs afterwards.
        if (registry != null) {
            for (com.iab.omid.library.inmobi.adsession.a session : (Collection<com.iab.omid.library.inmobi.adsession.a>) registry.b()) {
                if (c_2.contains(session.c())) {
                    session.d().a(str, e);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        a((String) obj);
    }
}
