/*
 * Tests of the content classifier through classifyContent: the cleaned input reaches the listener,
 * input with no usable item fails with code 3, and the shared queue queues one request behind a
 * running one, rejects the next with code 4 and runs the queued one when the slot frees.
 */
package com.inmobi.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.inmobi.media.ClassificationQueue;
import com.inmobi.media.ClassificationTask;
import com.inmobi.media.ConfigRegistry;
import com.inmobi.media.core.config.models.IntelligenceConfig;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs classifyContent after a real SDK init and polls for listener results, which arrive off the
 * test thread and through the main looper. Both callbacks write into one list, item lists for
 * success and integer codes for failure, so a single equality check tests both order and kind. The
 * queue test changes a shared config object and the queue singleton, and in finally puts them back
 * to a cap of 5, no active task and no pending tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class InMobiContentClassifierTest {
    private final List<Object> heard = new ArrayList<>();
    private final InMobiContentClassifierListener listener = new InMobiContentClassifierListener() {
        @Override public void onClassificationSuccess(InMobiContentClassifier c, List<String> items) { heard.add(items); }
        @Override public void onClassificationFailure(InMobiContentClassifier c, InMobiContentClassificationError e) { heard.add(e.getCode()); }
    };

    @Before public void initSdk() {
        // The init error callback ignores its argument; idling the main looper lets the work init
        // posted there run before a test starts.
        InMobiSdk.init(RuntimeEnvironment.getApplication(), "account", null, err -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round. It
     * returns true only if exactly count results arrived, so an unexpected extra result also
     * fails.
     */
    private boolean hear(int count) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard.size() == count;
    }

    @Test public void cleanedInputReachesListener() throws Exception {
        new InMobiContentClassifier(listener).classifyContent(new InMobiContent(Arrays.asList(
                "  Hello\u2014 \t world\u2026 ", null, "h\u00e9llo", "--- !!", "ok \uD83D\uDE00 go")));
        assertTrue(hear(1));
        // The expected result shows the em dash turned into a hyphen, the ellipsis into three
        // dots, runs of spaces and tabs collapsed, ends trimmed and the emoji removed. The null,
        // accented and punctuation-only items are dropped.
        assertEquals(Arrays.asList("Hello- world...", "ok go"), heard.get(0));
    }

    @Test public void noUsableItemFailsWith3() throws Exception {
        new InMobiContentClassifier(listener).classifyContent(new InMobiContent(Arrays.asList("--- !!", null)));
        assertTrue(hear(1));
        assertEquals(3, heard.get(0));
    }

    @Test public void queueHoldsOneRejectsNextThenRunsIt() throws Exception {
        IntelligenceConfig.ContentClassifier config = ConfigRegistry.INSTANCE.getProvider()
                .getConfig(IntelligenceConfig.class).getFeatures().getContentClassifier();
        // A task placed straight into the active slot keeps it busy, so new requests can only wait
        // in the pending list; its callback just returns Unit.
        ClassificationTask running = new ClassificationTask(new InMobiContentClassifier(listener),
                new InMobiContent(Collections.singletonList("x")), Collections.singletonList("x"), r -> Unit.INSTANCE, 10000);
        ClassificationQueue.INSTANCE.setActiveTask(running);
        // With room for one pending request, "first" waits and "second" has nowhere to go.
        config.maxPendingRequests = 1;
        try {
            new InMobiContentClassifier(listener).classifyContent(new InMobiContent(Collections.singletonList("first")));
            new InMobiContentClassifier(listener).classifyContent(new InMobiContent(Collections.singletonList("second")));
            // Exactly one result is expected at this point: the rejection code for "second".
            assertTrue(hear(1));
            // Finishing the running task frees the slot; the queued "first" then runs and its
            // items arrive after the 4.
            ClassificationQueue.INSTANCE.startNext(running);
            assertTrue(hear(2));
            assertEquals(Arrays.asList(4, Collections.singletonList("first")), heard);
        } finally {
            config.maxPendingRequests = 5;
            ClassificationQueue.INSTANCE.setActiveTask(null);
            ClassificationQueue.INSTANCE.getPendingTasks().clear();
        }
    }
}
