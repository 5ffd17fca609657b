/*
 * Maps script timer ids to futures on one scheduler thread, with all map access synchronized on
 * the instance. cancelAll is terminal: once the scheduler is shut down, scheduleTimer and
 * cancelAll return at once.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerManager {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Map<Integer, ScheduledFuture<?>> timerFutures = new HashMap<>();

    synchronized void cancelTimer(int id) {
        ScheduledFuture<?> future = timerFutures.remove(id);
        if (future != null) future.cancel(true);
    }

    synchronized void cancelAll() {
        if (scheduler.isShutdown()) return;
        for (ScheduledFuture<?> timer : timerFutures.values()) {
            timer.cancel(true);
        }
        timerFutures.clear();
        scheduler.shutdown();
    }

    synchronized void scheduleTimer(int id, long delay, boolean isRepeat, Runnable callback) {
        if (scheduler.isShutdown()) return;
        // Reusing an id cancels and replaces the earlier timer.
        cancelTimer(id);
        Runnable wrapper = () -> {
            // A one-shot timer removes its own entry before running, so finished ids do not pile
            // up. A repeating timer stays until it is cancelled.
            if (!isRepeat) {
                synchronized (this) {
                    timerFutures.remove(id);
                }
            }
            callback.run();
        };
        ScheduledFuture<?> future;
        if (isRepeat) {
            // The next run is measured from the end of the previous one. scheduleWithFixedDelay
            // needs a positive delay, so a repeat delay of 0 becomes 1 ms, while schedule accepts 0.
            future = scheduler.scheduleWithFixedDelay(wrapper, delay, Math.max(delay, 1L), TimeUnit.MILLISECONDS);
        } else {
            future = scheduler.schedule(wrapper, delay, TimeUnit.MILLISECONDS);
        }
        timerFutures.put(id, future);
    }

}
