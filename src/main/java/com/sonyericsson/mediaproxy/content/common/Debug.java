package com.sonyericsson.mediaproxy.content.common;

/**
 * Debug/Logging related flags and classes.
 */
public class Debug {
    /** This shall say whether log statements shall be processed or not */
    public static final boolean DOLOGGING = false;

    /** private default constructor */
    private Debug() {
    }
}
