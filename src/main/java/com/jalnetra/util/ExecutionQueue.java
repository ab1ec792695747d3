package com.jalnetra.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs posted work in the order it was posted. Work may block (for
 * example while waiting for a broadcast on the main thread); later work waits for it.
 */
public class ExecutionQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ExecutionQueue");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Queues the runnable behind the work posted before it.
     */
    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
