package com.db.tradingplus.common.threadpool;

/**
 * Runs work on pooled threads.
 */
public interface ThreadPool {
    /**
     * Queues the worker, waiting for room in the queue when it is full.
     */
    void invoke(Runnable worker);

    /**
     * With fastFail, a full queue throws QueueOverflowException at once instead of waiting.
     */
    void invoke(Runnable worker, boolean fastFail) throws QueueOverflowException;

    /**
     * After this, invoke throws at once instead of waiting for room.
     */
    void shutdown();
}
