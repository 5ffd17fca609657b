/*
 * Opens an HttpURLConnection for a URL through one of two paths, chosen by the platform's SDK
 * extension level. On the HttpEngine path, one process-wide engine is built lazily. That engine
 * uses a 10 MiB disk cache in the omid_http_cache folder under the app cache directory. On the
 * fallback path, the same folder backs an installed HttpResponseCache, and a cache that is already
 * installed is reused instead. flushCache only reaches the cache recorded by the fallback path, so
 * it does nothing while only HttpEngine connections have been opened.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.ext.SdkExtensions;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionFactory {

    private final Context context;
    /**
     * Written only by installResponseCache. It stays null until the fallback path runs, and also
     * when installation throws.
     */
    private HttpResponseCache responseCache;

    public HttpConnectionFactory(Context context) {
        this.context = context;
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        // Both checks must pass. Otherwise every call takes the URL.openConnection path after
        // making sure a response cache is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
            return HttpEngineFactory.openConnection(context, url);
        }
        // This runs on every fallback call, but it returns early once any cache is installed. Only
        // the first successful call creates a cache.
        installResponseCache();
        return (HttpURLConnection) url.openConnection();
    }

    private void installResponseCache() {
        responseCache = HttpResponseCache.getInstalled();
        if (responseCache != null) return;

        try {
            File cacheDir = new File(context.getCacheDir(), "omid_http_cache");
            // 10 * 1024 * 1024 = 10,485,760 bytes, the same limit the HttpEngine disk cache uses.
            int cacheSize = 10 * 1024 * 1024;
            responseCache = HttpResponseCache.install(cacheDir, cacheSize);
        } catch (IOException e) {
            // The failure is only logged. The connection below still opens, just without a
            // response cache.
            com.iab.omid.library.inmobi.utils.d.d("HttpConnectionFactory: HTTP response cache installation failed:" + e);
        }
    }

    public void flushCache() {
        if (responseCache != null) responseCache.flush();
    }

    private static abstract class HttpEngineFactory {

        /**
         * Declared volatile so that the double-checked locking in getEngine makes a fully built
         * engine visible to other threads.
         */
        private static volatile HttpEngine engine;

        static HttpURLConnection openConnection(Context context, URL url) throws IOException {
            return (HttpURLConnection) getEngine(context).openConnection(url);
        }

        private static HttpEngine getEngine(Context context) {
            if (engine == null) {
                synchronized (HttpEngineFactory.class) {
                    if (engine == null) {
                        // The static engine keeps the application context rather than whatever
                        // context the caller passed in.
                        context = context.getApplicationContext();
                        engine = configureCache(new HttpEngine.Builder(context), context).build();
                    }
                }
            }
            return engine;
        }

        private static HttpEngine.Builder configureCache(HttpEngine.Builder engineBuilder, Context context) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "omid_http_cache");
            boolean cacheCreated = cacheDir.exists();
            if (!cacheCreated) {
                try {
                    cacheCreated = cacheDir.mkdirs();
                } catch (SecurityException e) {
                    com.iab.omid.library.inmobi.utils.d.d("HttpConnectionFactory: could not create cache dir: " + e.getMessage());
                }
            }
            // The disk cache is enabled only if the folder exists or was just created, and is a
            // directory. If mkdirs returns false or throws, the builder comes back unchanged and
            // the engine has no HTTP cache.
            return cacheCreated && cacheDir.isDirectory() ?
                    engineBuilder
                            .setStoragePath(cacheDir.getAbsolutePath())
                            .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK, 10 * 1024 * 1024)
                    : engineBuilder;
        }
    }

}
