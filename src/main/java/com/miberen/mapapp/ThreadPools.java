package com.miberen.mapapp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Create thread pools using custom thread pool executors.
 *
 */
public final class ThreadPools {

    public static final ThreadPools INSTANCE = new ThreadPools();

    private ThreadPools() {
    }

    /**
     * A plain thread with default settings.
     */
    private static final Thread createThread(final Runnable r) {
        return new Thread(r);
    }

    private static final Thread createDiscardThread(final Runnable r) {
        return new Thread(r);
    }

    /**
     * Create a thread pool executor that discards the oldest pending task and retries to submit the current
     * task.
     *
     * @param numMin The minimum number of threads to keep alive.
     * @param numMax The maximum number of threads to process.
     * @param keepAliveSecs The keep-alive time in seconds of idle threads above the minimum.
     * @return The created thread pool executor.
     */
    public final ThreadPoolExecutor createDiscardOldestExecutor(int numMin, int numMax, long keepAliveSecs) {
        // The queue holds at most numMax tasks. When it is full, DiscardOldestPolicy drops the
        // task at the queue head and resubmits the new one. ThreadPoolExecutor throws
        // IllegalArgumentException if numMin > numMax.
        return new ThreadPoolExecutor(numMin, numMax, keepAliveSecs, TimeUnit.SECONDS,
                (java.util.concurrent.BlockingQueue) new LifoBlockingDeque(numMax), r -> createThread(r), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Create a thread pool executor that discards the current/latest pending task.
     *
     * @param numMin The minimum number of threads to keep alive.
     * @param numMax The maximum number of threads to process.
     * @param keepAliveSecs The keep-alive time in seconds of idle threads above the minimum.
     * @return The created thread pool executor.
     */
    public final ThreadPoolExecutor createDiscardExecutor(int numMin, int numMax, long keepAliveSecs) {
        // With numMax = 4, up to 4 tasks run and 4 more wait; a further task is dropped silently.
        // Dropped tasks raise no error.
        return new ThreadPoolExecutor(numMin, numMax, keepAliveSecs, TimeUnit.SECONDS,
                new LinkedBlockingQueue(numMax), r -> createDiscardThread(r), new ThreadPoolExecutor.DiscardPolicy());
    }

}
