/*
 * Runs Runnables on a fixed-size ThreadPoolExecutor from the backport concurrency library, fed by
 * a bounded ArrayBlockingQueue. When the executor refuses work because every thread is busy and
 * the queue is full, invoke(Runnable) waits on the queue itself for room. The fastFail variant
 * reports the overflow as QueueOverflowException instead. Threads are named after the pool with a
 * running number.
 */
package com.db.tradingplus.common.threadpool;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

/**
 * A pool of at most maxThreadCount threads over a queue of at most maxQueueSize waiting workers.
 * Threads idle for inactiveTTL ms end; a worker that finds the queue full waits up to
 * noResourceTimeout ms for room.
 */
public class DefaultThreadPool implements ThreadPool {
    private String name;
    private long inactiveTTL;
    private int maxThreadCount;
    private int maxQueueSize;
    private long noResourceTimeout;

    private BlockingQueue queue;
    private ThreadPoolExecutor executor;

    public DefaultThreadPool(final String name, long inactiveTTL, int maxThreadCount, int maxQueueSize, long noResourceTimeout) {
        this.name = name;
        this.inactiveTTL = inactiveTTL;
        this.maxThreadCount = maxThreadCount;
        this.maxQueueSize = maxQueueSize;
        this.noResourceTimeout = noResourceTimeout;

        // ArrayBlockingQueue needs a capacity of at least 1, so a maxQueueSize of zero or less
        // makes the constructor throw IllegalArgumentException.
        queue = new ArrayBlockingQueue(maxQueueSize);
        // Core and maximum sizes are equal, so threads are added only up to maxThreadCount and
        // further work goes to the queue; the keep-alive matters only once core threads may time
        // out.
        executor = new ThreadPoolExecutor(maxThreadCount, maxThreadCount, inactiveTTL, TimeUnit.MILLISECONDS, queue, new ThreadFactory() {
            private int count = 0;

            public synchronized Thread newThread(Runnable runnable) {
                // Synchronized so that threads created at the same time get distinct suffixes; a
                // pool named orders yields orders-1, orders-2 and so on.
                return new Thread(runnable, name + "-" + (++count));
            }
        });
        // Idle core threads may end only when inactiveTTL is positive; otherwise they stay alive.
        if (inactiveTTL > 0) {
            executor.allowCoreThreadTimeOut(true);
        }
    }

    public void invoke(Runnable worker) {
        try {
            executor.execute(worker);
        } catch (RejectedExecutionException e) {
            try {
                // Offering straight into the executor's queue bypasses execute, so a worker placed
                // here runs when a busy thread takes it. A shut-down pool is refused at once
                // without waiting.
                if (executor.isShutdown() || !queue.offer(worker, noResourceTimeout, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("No resource in thread pool " + name + " within " + noResourceTimeout + " ms");
                }
            } catch (InterruptedException ie) {
                throw new RuntimeException("Interrupted while waiting for thread pool " + name, ie);
            }
        }
    }

    public void invoke(Runnable worker, boolean fastFail) throws QueueOverflowException {
        if (!fastFail) {
            invoke(worker);
            return;
        }
        try {
            executor.execute(worker);
        } catch (RejectedExecutionException e) {
            throw new QueueOverflowException("Queue of thread pool " + name + " is full: " + maxQueueSize);
        }
    }

    public void shutdown() {
        executor.shutdown();
    }

    public String getName() {
        return name;
    }

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public int getQueueSize() {
        return queue.size();
    }

    public int getMaxQueue() {
        return maxQueueSize;
    }

    public long getInactiveThreadTTL() {
        return inactiveTTL;
    }

    public long getNoResourceTimeout() {
        return noResourceTimeout;
    }

    public int getCurrentThreadCount() {
        return executor.getPoolSize();
    }

    /**
     * Threads of the pool that are idle.
     */
    public int getAvailableThreadCount() {
        return executor.getPoolSize() - executor.getActiveCount();
    }
}
