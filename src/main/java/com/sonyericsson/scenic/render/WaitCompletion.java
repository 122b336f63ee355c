package com.sonyericsson.scenic.render;

/**
 * Manages waiting for completion of operations processing in the backend.
 */
public interface WaitCompletion {

    /**
     * Request the wait completion in whichever thread the listener resides.
     */
    public void requestWaitCompletion();

}
