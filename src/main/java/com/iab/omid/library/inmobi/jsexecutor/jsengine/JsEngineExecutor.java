/*
 * Runs JavaScript in an engine wrapper on one dedicated thread and bridges the script's timer,
 * network and attestation requests to native code. The constructor queues engine creation and the
 * install of an omidNative bridge object. Every later evaluation is queued on the same thread, so
 * it runs after that setup. Native code pulls messages in a loop: it evaluates
 * omidNative.__waitNextMessage(), routes the resolved JSON by its method field to TimerManager or
 * ResourceDownloader, then asks again. Replies re-enter the script as __onSuccess, __onFailure or
 * __fireTimer calls carrying the request id. Release, explicit or on engine termination, runs
 * once: it cancels timers, closes the downloader, and closes the engine on its own thread before
 * shutting that thread down.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.c;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsEngineExecutor implements com.iab.omid.library.inmobi.jsexecutor.a {

    /**
     * Single thread: engine creation, every evaluation and every future callback run here. That is
     * why javaScriptEngine needs no locking.
     */
    private final ExecutorService executor;
    private final ResourceDownloader resourceDownloader;
    private final TimerManager timers;
    private final c features;
    /**
     * Held as one instance so that initialize and destroyEngine pass the same object to the engine
     * wrapper.
     */
    private final Consumer terminationListener = (Consumer<TerminationInfo>) this::onTerminated;
    /**
     * Set once by a(). It is checked both before queuing and again before evaluating, so work
     * queued ahead of a release is dropped.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    private com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.a javaScriptEngine;

    public JsEngineExecutor(c features, ResourceDownloader resourceDownloader, TimerManager timers) {
        this.executor = Executors.newSingleThreadExecutor();
        this.timers = timers;
        this.resourceDownloader = resourceDownloader;
        this.features = features;

        // The executor is single-threaded and first-in first-out. Scripts passed to a(String)
        // before this task finishes are still evaluated after the bridge exists.
        executor.execute(() -> {
            javaScriptEngine = features.a();
            initialize(features, javaScriptEngine);
        });
    }

    @Override
    public void a(String js) {
        // After release, no work is queued. If shutdown happens between this check and execute,
        // the rejection is caught and logged.
        if (released.get()) return;
        try {
            executor.execute(() -> evaluateScript(js));
        } catch (RejectedExecutionException e) {
            com.iab.omid.library.inmobi.utils.d.a("JsEngineExecutor: executor was released before script could be evaluated");
        }
    }

    private void evaluateScript(String js) {
        // Fire-and-forget: there is no success callback, and failures are only logged.
        callNative(js, null, e -> com.iab.omid.library.inmobi.utils.d.a("JsEngineExecutor: evaluate failure: " + e));
    }

    private void callNative(String js, Consumer successCallback, Consumer failureCallback) {
        if (released.get()) return;
        // Callbacks run on executor, so success handlers that evaluate more script, such as the
        // message loop, stay on the engine thread.
        Futures.addCallback(evaluateFuture(js), new FutureCallback() {

            @Override
            public void onSuccess(Object result) {
                // The result is cast to String. When there is no success callback, it is
                // discarded.
                handleResult((String) result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (failureCallback != null) {
                    failureCallback.accept(t);
                }
            }

            private void handleResult(String result) {
                if (successCallback != null) {
                    successCallback.accept(result);
                }
            }

        }, executor);
    }

    private void initialize(c features, com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.a javaScriptEngine) {
        // The lambda routes engine termination to onTerminated, which releases this executor.
        javaScriptEngine.a(executor, terminationListener);
        // The console callback is attached only when features.a returns true for this key.
        // destroyEngine checks the same key, so its teardown matches.
        if (features.a("JS_FEATURE_CONSOLE_MESSAGING"))
            javaScriptEngine.a(executor, (JavaScriptConsoleCallback) this::logConsoleMessage);

        // Installs the omidNative bridge that queues messages for the native side to pick up
        evaluateScript("this.omidNative = (function() {\n" +
                "var cbs = {}, nextId = 1, q = [], pr = null;\n" +
                "function enq(m) { if (pr) { pr(m); pr = null; } else { q.push(m); } }\n" +
                "function req(m, cb, msg) {\n" +
                "var id = msg.id = nextId++;\n" +
                "if (cb) cbs[id] = cb;\n" +
                "msg.method = m;\n" +
                "enq(JSON.stringify(msg));\n" +
                "return id;\n" +
                "}\n" +
                "function cancelTimer(id) {\n" +
                "delete cbs[id];\n" +
                "enq(JSON.stringify({method: 'cancelTimer', id: id}));\n" +
                "}\n" +
                "globalThis.omidJsAttestationListener = { postMessage: enq };\n" +
                "return {\n" +
                "__onSuccess: function(id, content) {\n" +
                "var c = cbs[id]; if (c && c.success) c.success(content); delete cbs[id];\n" +
                "},\n" +
                "__onFailure: function(id) {\n" +
                "var c = cbs[id]; if (c && c.failure) c.failure(); delete cbs[id];\n" +
                "},\n" +
                "__fireTimer: function(id) {\n" +
                "var t = cbs[id]; if (t) { t.fn(); if (!t.repeat) delete cbs[id]; }\n" +
                "},\n" +
                "__waitNextMessage: function() {\n" +
                "return new Promise(function(res) {\n" +
                "if (q.length > 0) res(q.shift()); else pr = res;\n" +
                "});\n" +
                "},\n" +
                "setTimeout: function(fn, delay) {\n" +
                "return req('setTimeout', {fn: fn, repeat: false}, {delay: (+delay || 0)});\n" +
                "},\n" +
                "setInterval: function(fn, delay) {\n" +
                "return req('setInterval', {fn: fn, repeat: true}, {delay: (+delay || 0)});\n" +
                "},\n" +
                "clearTimeout: cancelTimer,\n" +
                "clearInterval: cancelTimer,\n" +
                "sendUrl: function(url, sCb, fCb) {\n" +
                "req('sendUrl', {success: sCb, failure: fCb}, {url: url});\n" +
                "},\n" +
                "downloadJavaScriptResource: function(url, sCb, fCb) {\n" +
                "req('downloadJS', {success: sCb, failure: fCb}, {url: url});\n" +
                "}\n" +
                "};\n" +
                "})();");

        // Starts the pull loop. It is queued after the bridge script on the same thread, so
        // omidNative exists when __waitNextMessage is first called. In the bridge, enq either
        // resolves the one pending promise or pushes onto q. req gives each request an id starting
        // at 1 and stores its callbacks under that id.
        waitForMessage();
    }

    // Pulls the next queued bridge message and re-arms itself after each result or failure
    private void waitForMessage() {
        // The failure path also asks again, so one rejected evaluation does not stop the loop.
        // After release, callNative returns without evaluating, which ends the loop.
        callNative(buildCall("__waitNextMessage"), (Consumer<String>) payload -> {
            handleMessage(payload);
            waitForMessage();
        }, e -> waitForMessage());
    }

    private void handleMessage(String payload) {
        try {
            // A malformed payload throws here and is caught below. The loop continues either way,
            // because waitForMessage is re-armed after handleMessage.
            JSONObject message = new JSONObject(payload);
            String method = message.optString("method");
            // optInt turns a missing id into 0. Bridge ids start at 1, and attest messages carry
            // none.
            int id;

            switch (method) {
                // Example: setTimeout(fn, "250") produces
                // {"delay":250,"id":1,"method":"setTimeout"}. A non-numeric delay becomes 0
                // through +delay || 0.
                case "setTimeout":
                    id = message.optInt("id");
                    // fireTimer goes back through a(String), which queues on executor. Timer
                    // callbacks therefore never evaluate script on the scheduler thread.
                    timers.scheduleTimer(id, message.optLong("delay"), false, () -> fireTimer(id));
                    break;
                case "setInterval":
                    id = message.optInt("id");
                    timers.scheduleTimer(id, message.optLong("delay"), true, () -> fireTimer(id));
                    break;
                case "cancelTimer":
                    id = message.optInt("id");
                    timers.cancelTimer(id);
                    break;
                case "attest":
                    // These messages come from omidJsAttestationListener.postMessage, which
                    // enqueues the posted string unchanged rather than through req. getJSONObject
                    // throws when data is missing, and the catch below logs it.
                    com.iab.omid.library.inmobi.attestation.e.a(message.getJSONObject("data"));
                    break;
                case "sendUrl":
                    id = message.optInt("id");
                    // The ping success passes null, which notifySuccess turns into a bare JS null.
                    resourceDownloader.pingUrlAsync(
                            message.optString("url"),
                            (Consumer<String>) v -> notifySuccess(id, v),
                            e -> notifyFailure(id)
                    );
                    break;
                case "downloadJS":
                    id = message.optInt("id");
                    resourceDownloader.downloadAsync(
                            message.optString("url"),
                            (Consumer<String>) result -> notifySuccess(id, result),
                            e -> notifyFailure(id)
                    );
                    break;
                default:
                    com.iab.omid.library.inmobi.utils.d.a("JsEngineExecutor: unsupported method: " + method);
            }
        } catch (Exception e) {
            com.iab.omid.library.inmobi.utils.d.a("JsEngineExecutor: handleMessage error: " + e.getMessage(), e);
        }
    }

    /**
     * Example: buildCall("__onFailure", 3) gives "omidNative.__onFailure(3)". Arguments are
     * appended with toString and no quoting, so string arguments must already be JS literals.
     */
    private static String buildCall(String method, Object... args) {
        StringBuilder sb = new StringBuilder("omidNative").append(".").append(method).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(args[i]);
        }
        return sb.append(")").toString();
    }

    /**
     * Downloads the script, then evaluates it inside a wrapper where globalThis and
     * omidVerificationProperties are Proxies. Reading injectionId from the properties returns the
     * verificationProperties argument, inserted as a JSON-quoted string through %2$s. Other
     * property reads fall through to this.omidVerificationProperties, or to an empty object. The
     * downloaded text is inserted raw through %1$s. A download failure is only logged.
     */
    @Override
    public void a(String resourceUrlString, String verificationProperties) {
        resourceDownloader.downloadAsync(
                resourceUrlString,
                (Consumer<String>) jsResource -> a(String.format("" +
                                "(function(injectionId) {\n" +
                                "var scopedProps = new Proxy(this.omidVerificationProperties || {}, {\n" +
                                "get: function(target, prop) {\n" +
                                "return prop === 'injectionId' ? injectionId : Reflect.get(target, prop);\n" +
                                "}\n" +
                                "});\n" +
                                "var scopedGlobal = new Proxy(this, {\n" +
                                "get: function(target, prop) {\n" +
                                "return prop === 'omidVerificationProperties' ? scopedProps : Reflect.get(target, prop);\n" +
                                "}\n" +
                                "});\n" +
                                "return (function(globalThis, omidVerificationProperties) {\n" +
                                "%1$s\n" +
                                "}).call(scopedGlobal, scopedGlobal, scopedProps);\n" +
                                "}).call(this, %2$s);",
                        jsResource, JSONObject.quote(verificationProperties))),
                (Consumer<Exception>) e -> com.iab.omid.library.inmobi.utils.d.c("JsEngineExecutor: failed to inject JS resource from: "
                        + resourceUrlString + ", error: " + e.getMessage())
        );
    }

    private ListenableFuture evaluateFuture(String js) {
        try {
            // An IllegalStateException from the wrapper becomes a failed future, so callers handle
            // it in onFailure like any other evaluation error.
            return javaScriptEngine.a(js);
        } catch (IllegalStateException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private void notifySuccess(int id, String content) {
        // JSONObject.quote yields an escaped, double-quoted literal, for example ab"c becomes
        // "ab\"c". A null content is sent as bare null.
        String encodedContent = content != null ? JSONObject.quote(content) : "null";
        a(buildCall("__onSuccess", id, encodedContent));
    }

    private void notifyFailure(int id) {
        a(buildCall("__onFailure", id));
    }

    private void fireTimer(int id) {
        a(buildCall("__fireTimer", id));
    }

    private void onTerminated(TerminationInfo terminationInfo) {
        com.iab.omid.library.inmobi.utils.d.b("JsEngineExecutor: Executor failure: "
                + (terminationInfo + "; releasing executor"));
        // Termination always leads to a full release, guarded by the same one-shot flag as an
        // explicit call.
        a();
    }

    public static boolean supportsPromiseReturn(c jsEngineFeatures) {
        // A static check that needs no executor instance.
        return jsEngineFeatures.a("JS_FEATURE_PROMISE_RETURN");
    }

    private void destroyEngine() {
        // Teardown order: the termination listener first, then the console callback (only if it
        // was attached), then close.
        javaScriptEngine.a(terminationListener);
        if (features.a("JS_FEATURE_CONSOLE_MESSAGING")) javaScriptEngine.a();
        javaScriptEngine.close();
    }

    @Override
    public void a() {
        // compareAndSet lets only the first caller proceed, because a termination callback and an
        // explicit release can both arrive.
        if (!released.compareAndSet(false, true)) return;
        // Timers are cancelled and the downloader closed right away on the calling thread, so no
        // new timer or download tasks start.
        timers.cancelAll();

        resourceDownloader.close();
        // The engine closes after tasks already queued on executor. Later a(String) calls stop at
        // the released check.
        executor.execute(() -> {
            destroyEngine();
            executor.shutdown();
        });
    }

    private void logConsoleMessage(JavaScriptConsoleCallback.ConsoleMessage message) {
        // The three listed level codes each go to their own logging call, and any other level uses
        // the default call.
        switch (message.getLevel()) {
            case 8:
                com.iab.omid.library.inmobi.utils.d.b(message.getMessage());
                break;
            case 4:
                com.iab.omid.library.inmobi.utils.d.c(message.getMessage());
                break;
            case 16:
                com.iab.omid.library.inmobi.utils.d.d(message.getMessage());
                break;
            default:
                com.iab.omid.library.inmobi.utils.d.a(message.getMessage());
                break;
        }
    }

}
