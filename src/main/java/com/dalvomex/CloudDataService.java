package com.dalvomex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the managers' network jobs off the calling thread.
 */
class CloudDataService {

    /**
     * A cached pool reuses idle threads and starts new ones without an upper limit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
