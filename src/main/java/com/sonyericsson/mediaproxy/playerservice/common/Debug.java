package com.sonyericsson.mediaproxy.playerservice.common;

/**
 * Debug class to manage logging
 * Also contains any constants that control compilations of code blocks as well.
 */
public class Debug {

    /**
     * This is a compile-time constant, so blocks guarded by it are dropped while it is false.
     */
    public static final boolean DOLOGGING = false;
    private Debug() {
    }
}
