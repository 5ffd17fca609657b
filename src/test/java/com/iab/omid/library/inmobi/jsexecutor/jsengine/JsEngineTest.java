/*
 * Tests of the JS engine side: the executor routes bridge messages to timers and downloads and
 * answers the script, the downloader fetches from a local server and reports errors, and the timer
 * manager repeats, cancels and stops. The engine is a fake that hands out queued messages.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.a;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.c;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the executor, downloader and timer manager against a loopback HTTP server started fresh for
 * each test and an engine that only answers when a message has been queued. In the executor test,
 * control moves by pushing JSON bridge messages into the engine's queue: the executor pulls each
 * one through its wait call, acts on it, and writes its answer back as a script that the test then
 * looks for. The downloader and timer tests collect callbacks in queues, latches and counters,
 * each with a time limit, so a missing callback fails the test instead of hanging it.
 */
@RunWith(RobolectricTestRunner.class)
public class JsEngineTest {
    private HttpServer server;
    private String base;

    @Before public void startServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, so the real port has to
        // be read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "var x = 1;".getBytes(StandardCharsets.UTF_8);
            // Only /omid.js gets 200, but every path returns the same body, so the failure cases
            // below can only come from the 404 status.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/omid.js") ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The base URL is built after start() so that it carries the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stopServer() {
        server.stop(0);
    }

    /**
     * Each call builds a new downloader on the Robolectric application context, so closing one in
     * a test leaves the others untouched.
     */
    private ResourceDownloader downloader() {
        return new ResourceDownloader(new HttpConnectionFactory(RuntimeEnvironment.getApplication()));
    }

    /** A fake engine: __waitNextMessage() waits for the next queued message; other scripts are recorded. */
    static class FakeEngine implements a {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<String> evaluated = new LinkedBlockingQueue<>();
        /**
         * A single daemon thread serves the wait calls in order, and a take() still blocked when a
         * test ends cannot keep the JVM alive.
         */
        final ListeningExecutorService waiter = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));

        @Override public void a(Executor executor, Consumer<TerminationInfo> terminationListener) { }
        @Override public void a(Executor executor, JavaScriptConsoleCallback consoleCallback) { }
        @Override public ListenableFuture<String> a(String js) {
            // The wait call returns a future that completes only once a message is queued, which
            // paces the executor to the test; every other script is logged and resolves at once
            // with null.
            if (js.equals("omidNative.__waitNextMessage()")) return waiter.submit(() -> messages.take());
            evaluated.add(js);
            return Futures.immediateFuture(null);
        }
        @Override public void a(Consumer<TerminationInfo> terminationListener) { }
        @Override public void a() { }
        /**
         * Closing is written into the same log as the scripts, so saw("closed") can observe it.
         */
        @Override public void close() { evaluated.add("closed"); }

        /**
         * Takes logged scripts in order, dropping any that don't match. It gives up after a
         * 5-second gap with nothing new, and entries it has read are gone, so each later call only
         * sees scripts logged after the last match.
         */
        boolean saw(String js) throws InterruptedException {
            for (String s; (s = evaluated.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (s.equals(js)) return true;
            }
            return false;
        }
    }

    @Test public void executorRoutesBridgeMessages() throws Exception {
        FakeEngine engine = new FakeEngine();
        JsEngineExecutor executor = new JsEngineExecutor(new c() {
            @Override public a a() { return engine; }
            // Every feature check answers false.
            @Override public boolean a(String feature) { return false; }
        }, downloader(), new TimerManager());
        // A zero-delay timer with id 1 should come back as a fire call carrying the same id.
        engine.messages.add("{\"method\":\"setTimeout\",\"id\":1,\"delay\":0}");
        assertTrue(engine.saw("omidNative.__fireTimer(1)"));
        engine.messages.add("{\"method\":\"downloadJS\",\"id\":2,\"url\":\"" + base + "/omid.js\"}");
        // The downloaded body comes back quoted as a JS string literal, together with the request
        // id.
        assertTrue(engine.saw("omidNative.__onSuccess(2,\"var x = 1;\")"));
        engine.messages.add("{\"method\":\"downloadJS\",\"id\":3,\"url\":\"" + base + "/missing.js\"}");
        // The 404 path reports failure with only the id, and no body.
        assertTrue(engine.saw("omidNative.__onFailure(3)"));
        // Shutting down the executor is expected to close the engine as well.
        executor.a();
        assertTrue(engine.saw("closed"));
    }

    @Test public void downloaderFetchesPingsAndFails() throws Exception {
        ResourceDownloader downloader = downloader();
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // LinkedBlockingQueue rejects null, so a null success value is turned into the string
        // "null" before it is stored.
        Consumer<Object> ok = v -> results.add(v == null ? "null" : v);
        downloader.downloadAsync(base + "/omid.js", ok, results::add);
        assertEquals("var x = 1;", results.poll(5, TimeUnit.SECONDS));
        downloader.downloadAsync(base + "/missing.js", ok, results::add);
        assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof IOException);
        downloader.pingUrlAsync(base + "/missing.js", ok, results::add);
        // Pinging the 404 path still lands in the success callback, with a null value.
        assertEquals("null", results.poll(5, TimeUnit.SECONDS));
        downloader.close();
        downloader.downloadAsync(base + "/omid.js", ok, results::add);
        // After close, a new download must produce no callback within 200 ms.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test public void timersRepeatCancelAndStop() throws Exception {
        TimerManager timers = new TimerManager();
        CountDownLatch repeats = new CountDownLatch(3);
        // A repeating 5 ms timer has to fire at least three times to open the latch.
        timers.scheduleTimer(1, 5, true, repeats::countDown);
        assertTrue(repeats.await(5, TimeUnit.SECONDS));
        AtomicInteger fired = new AtomicInteger();
        timers.scheduleTimer(2, 100, false, fired::incrementAndGet);
        timers.cancelTimer(2);
        timers.cancelAll();
        // Scheduled after cancelAll with zero delay, this timer is still expected not to run, so
        // cancelAll leaves the manager stopped, not just emptied.
        timers.scheduleTimer(3, 0, false, fired::incrementAndGet);
        Thread.sleep(200);
        assertEquals(0, fired.get());
    }
}
