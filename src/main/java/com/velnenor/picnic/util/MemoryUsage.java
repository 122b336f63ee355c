package com.velnenor.picnic.util;

/**
 * Reports how much of the Java heap is still available to the process.
 */
public final class MemoryUsage {

    private MemoryUsage() {
    }

    /**
     * Returns the number of bytes that can still be allocated on the Java heap before the heap
     * reaches its maximum size: the maximum heap size less the bytes currently in use.
     *
     * @return the number of free bytes on the heap.
     */
    public static long getNumFreeBytesOnHeap() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - used;
    }
}
