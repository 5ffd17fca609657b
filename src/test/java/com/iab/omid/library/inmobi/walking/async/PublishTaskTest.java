/*
 * Tests of the state publishing tasks: e sends the state to the sessions it names; f records a new
 * state and sends it as a change, and skips a state equal to the last one.
 */
package com.iab.omid.library.inmobi.walking.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iab.omid.library.inmobi.adsession.Publisher;
import com.iab.omid.library.inmobi.internal.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the publish tasks on the test thread and compares the exact publisher calls, recorded as
 * text in the order they were made. The provider reads and writes the field last, so the third
 * task's decision to skip depends on what the second stored there. Sessions go into the shared
 * registry returned by c.c().b(), which outlives a single test, so it is cleared after each one.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTaskTest {
    private final List<String> sent = new ArrayList<>();
    private JSONObject last;
    private final b.b_2 provider = new b.b_2() {
        @Override public JSONObject a() { return last; }
        @Override public void a(JSONObject state) { last = state; }
    };

    private void addSession(String id) {
        // Each publisher writes the session id, whether the call was full or change, the state and
        // the timestamp, so one list shows which session was called, how, and in what order.
        c.c().b().add(new com.iab.omid.library.inmobi.adsession.a(id, new Publisher() {
            @Override public void a(String state, long timestamp) { sent.add(id + " full " + state + " " + timestamp); }
            @Override public void b(String state, long timestamp) { sent.add(id + " change " + state + " " + timestamp); }
        }));
    }

    @After public void clearSessions() {
        c.c().b().clear();
    }

    @Test public void tasksPublishToNamedSessionsAndSkipUnchanged() throws Exception {
        addSession("s1");
        addSession("s2");
        HashSet<String> ids = new HashSet<>(Collections.singleton("s1"));
        // Runnable::run does the background work on the calling thread; idling the main looper
        // afterwards lets anything posted there run before the assertions.
        new e(provider, ids, new JSONObject("{\"x\":1}"), 7).executeOnExecutor(Runnable::run);
        new f(provider, ids, new JSONObject("{\"x\":2}"), 8).executeOnExecutor(Runnable::run);
        // Same state as the previous task with a new timestamp: the expected list has no entry for
        // timestamp 9.
        new f(provider, ids, new JSONObject("{\"x\":2}"), 9).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // s2 is registered but never appears, because the id set names only s1.
        assertEquals(Arrays.asList("s1 full {\"x\":1} 7", "s1 change {\"x\":2} 8"), sent);
        assertEquals("{\"x\":2}", last.toString());
    }
}
