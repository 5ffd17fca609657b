/*
 * Small JSON-over-HTTP client for the app's REST base path. `get` and `post` both go through
 * `request`, which runs the connection on a four-thread pool. It adds the bearer `token` when one
 * is set, reads the body from the success or the error stream, and parses it as JSON. Every
 * outcome is posted to the main thread as exactly one `ok` or `err` call.
 */
package xyz.weldavia.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * মোবাইল রেস্ট ক্লায়েন্ট — সার্ভার `kkapp/v1`-র সঙ্গে কথা বলে।
 *
 * থ্রেডিং: সব HTTP call একটা fixed thread pool-এ, আর কলব্যাক আবার মূল থ্রেডে — Activity সরাসরি UI-তে টাচ করতে পারবে।
 */
public final class Api {

    /** REST এন্ডপয়েন্টের ভিত্তি; the system property `weldavia.api`, read once, points it at another server. */
    public static final String BASE = System.getProperty("weldavia.api", "https://quizapp.example/wp-json/kkapp/v1");

    /** লগইনের পর সার্ভারের দেওয়া বেয়ার টোকেন। লগইন হয়নি = null। */
    public static String token = null;

    /**
     * All requests share these four threads; further calls wait in the executor's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * Posts callbacks to the main looper so they can touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Api() {}

    public interface Cb {
        void ok(JSONObject json);
        /**
         * `statusCode` is the HTTP status, or 0 when the connection itself failed.
         */
        void err(String message, int statusCode);
    }

    public static void get(String path, final Cb cb) { request("GET", path, null, cb); }
    public static void post(String path, JSONObject body, final Cb cb) { request("POST", path, body, cb); }

    private static void request(final String method, final String path, final JSONObject body, final Cb cb) {
        POOL.execute(new Runnable() {
            @Override public void run() {
                int code = -1;
                String raw = null;
                HttpURLConnection c = null;
                try {
                    URL url = new URL(BASE + path);
                    c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod(method);
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("User-Agent", "WeldaViaApp/16.0 (Android)");
                    // The header is sent only when `token` is non-null and non-empty, so clearing
                    // it makes later requests anonymous.
                    if (token != null && !token.isEmpty()) {
                        c.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    if (body != null) {
                        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // Fixed-length streaming uses the exact UTF-8 byte count, so the
                        // `Content-Length` matches multi-byte text.
                        c.setFixedLengthStreamingMode(data.length);
                        OutputStream os = c.getOutputStream();
                        os.write(data);
                        os.close();
                    }
                    code = c.getResponseCode();
                    // Non-2xx replies are read from the error stream, so server error JSON still
                    // reaches the parser; the stream can be null, leaving `raw` null.
                    InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                    if (in != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                        br.close();
                        raw = sb.toString();
                    }
                    c.disconnect();
                } catch (final Exception e) {
                    if (c != null) c.disconnect();
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            cb.err("ইন্টারনেট সংযোগ পাওয়া যাচ্ছে না। সংযোগ দেখে আবার চেষ্টা করুন।", 0);
                        }
                    });
                    return;
                }

                JSONObject json = null;
                // An empty or unparseable body leaves `json` null, which later routes even a 2xx
                // reply to `err`.
                try { if (raw != null && !raw.isEmpty()) json = new JSONObject(raw); }
                catch (Exception ignored) { }

                final int fCode = code;
                final JSONObject fJson = json;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Success needs both a 2xx status and a parsed JSON object; for example, a
                        // 200 with an HTML body goes to `err` with 200 and the generic message.
                        if (fCode >= 200 && fCode < 300 && fJson != null) {
                            cb.ok(fJson);
                        } else {
                            String msg = null;
                            // A `rest_no_route` code gets a fixed "feature not available, update
                            // the app" message instead of the server's text.
                            if (fJson != null && "rest_no_route".equals(fJson.optString("code", ""))) {
                                msg = "সার্ভারে এই সুবিধাটি পাওয়া যাচ্ছে না। অ্যাপটি হালনাগাদ করে আবার চেষ্টা করুন।";
                            } else if (fJson != null) {
                                msg = fJson.optString("message", null);
                            }
                            if (msg == null || msg.isEmpty()) {
                                // Used only when the server gave no message; for example, a 401
                                // with an empty body gets the login-expired text, and any other
                                // code gets the generic retry text.
                                msg = fCode == 401 ? "লগইন মেয়াদ শেষ হয়ে গেছে। আবার লগইন করুন।" : "কিছু একটা সমস্যা হয়েছে। আবার চেষ্টা করুন।";
                            }
                            cb.err(msg, fCode);
                        }
                    }
                });
            }
        });
    }
}
