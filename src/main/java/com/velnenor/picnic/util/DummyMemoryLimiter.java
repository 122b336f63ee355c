/*
 * A no-op MemoryLimiter: acquire never blocks and always reports 0 acquired.
 */
package com.velnenor.picnic.util;

public class DummyMemoryLimiter implements MemoryLimiter {

    @Override
    public int acquire(int n) {
        return 0;
    }

    @Override
    public void release(int n) {
    }

}
