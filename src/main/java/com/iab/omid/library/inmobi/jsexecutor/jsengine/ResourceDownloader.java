/*
 * Runs HTTP GET requests on a cached thread pool and reports results through consumer callbacks,
 * with connections from HttpConnectionFactory. pingUrlAsync discards the body, turns caching off,
 * and reports success with null. downloadAsync reads the whole body as UTF-8. close works once: it
 * queues a cache flush as the last task and shuts the pool. Requests made after that are dropped
 * without either callback.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResourceDownloader {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpConnectionFactory connectionFactory;
    private final AtomicBoolean released = new AtomicBoolean(false);

    public ResourceDownloader(HttpConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    void pingUrlAsync(String urlString, Consumer successCallback, Consumer failureCallback) {
        executeSafely(() -> {
            try {
                pingUrl(urlString);
                // Any HTTP status counts as success. Only an IOException fails, including
                // MalformedURLException from a bad URL string.
                successCallback.accept(null);
            } catch (IOException e) {
                failureCallback.accept(e);
            }
        }, failureCallback);
    }

    void downloadAsync(String urlString, Consumer successCallback, Consumer failureCallback) {
        executeSafely(() -> {
            try {
                String responseBody = executeRequest(urlString);
                successCallback.accept(responseBody);
            } catch (IOException e) {
                failureCallback.accept(e);
            }
        }, failureCallback);
    }

    void close() {
        if (!released.compareAndSet(false, true)) return;
        // The flush is queued before shutdown, and shutdown still runs queued tasks, so the flush
        // happens after earlier downloads.
        executor.execute(connectionFactory::flushCache);
        executor.shutdown();
    }

    private void executeSafely(Runnable task, Consumer exceptionHandler) {
        // After close, this returns without calling either callback.
        if (released.get()) return;
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // If the pool shut down between the check and execute, the caller's failure callback
            // receives the rejection.
            exceptionHandler.accept(e);
        }
    }

    private void pingUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = connectionFactory.openConnection(url);
        try {
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Reading the status code sends the request and waits for the reply. The body is never
            // read.
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private String executeRequest(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = connectionFactory.openConnection(url);
        try {
            connection.setRequestMethod("GET");

            // For an error status, getInputStream throws an IOException, which reaches the failure
            // callback.
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream msgStream = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1) {
                    msgStream.write(buffer, 0, bytesRead);
                }
                // The body is decoded as UTF-8 no matter what charset the response declares.
                return msgStream.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

}
