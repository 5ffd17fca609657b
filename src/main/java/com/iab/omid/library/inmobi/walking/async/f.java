/*
 * Async task like its sibling, but it skips unchanged data: if utils.c.h reports d matches b.a(),
 * the background step returns null; otherwise it records d via b.a(d) and returns its string.
 * Non-empty results reach matching sessions via d().b with e, then super.a always runs.
 */
package com.iab.omid.library.inmobi.walking.async;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class f extends a {

    @Override
    protected String doInBackground(Object[] params) {
        if (com.iab.omid.library.inmobi.utils.c.h(d, b.a())) {
            return null;
        }
        b.a(d);
        return d.toString();
    }

    @Override
    protected void a(String str) {
        // The null from the skip path counts as empty for TextUtils.isEmpty, so no session is
        // notified for it.
        if (!TextUtils.isEmpty(str)) {
            b(str);
        }
        super.a(str);
    }

    public f(b.b_2 stateProvider, HashSet sessionIds, JSONObject state, long timestamp) {
        super(stateProvider, sessionIds, state, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.inmobi.internal.c registry = com.iab.omid.library.inmobi.internal.c.c();
        if (registry != null) {
            for (com.iab.omid.library.inmobi.adsession.a session : (Collection<com.iab.omid.library.inmobi.adsession.a>) registry.b()) {
                if (c_2.contains(session.c())) {
                    session.d().b(str, e);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        a((String) obj);
    }
}
