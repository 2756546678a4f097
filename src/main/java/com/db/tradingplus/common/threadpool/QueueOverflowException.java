package com.db.tradingplus.common.threadpool;

/**
 * Thrown when work is refused because the pool's queue is full.
 */
public class QueueOverflowException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every fastFail caller must handle a refused worker.
     */
    public QueueOverflowException(String message) {
        super(message);
    }
}
