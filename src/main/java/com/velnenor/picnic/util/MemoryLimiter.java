/*
 * Contract for reserving and later releasing an amount n of memory budget.
 */
package com.velnenor.picnic.util;

public interface MemoryLimiter {

    public int acquire(int n);

    public void release(int n);
}
