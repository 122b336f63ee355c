package com.sonyericsson.scenic.util;

/**
 * an interface for putting runnables in a queue to be executed elsewhere.
 */
public interface RunnableQueue {
    /**
     * returns false if queue has been closed.
     * @param r Runnable to be queued
     * @return true if runnable was successfully queued
     */
    boolean enqueue(Runnable r);
}
