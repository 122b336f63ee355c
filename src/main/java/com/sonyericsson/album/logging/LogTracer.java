package com.sonyericsson.album.logging;

import android.util.TimingLogger;

/**
 * Enum used to trace the time consumed between splits during execution.
 */
public enum LogTracer {

    INSTANCE;

    private TimingLogger mLogger;
    private boolean mNeedsInit = true;
    private String mLbl;

    /**
     * Method used for including the time consumed since the previous method call in the complete
     * traces created.
     *
     * @param tag The message specific tag.
     * @param msg The message.
     */
    public void addSplit(String tag, String msg) {
        // The first split after creation or after dump() begins a new trace. The tag is used only
        // the first time the logger is created.
        if (mNeedsInit) {
            init(tag, msg);
        }
        mLogger.addSplit(msg);
    }

    /**
     * Used to print all the consecutive splits since the last call on this method. Resets the
     * counters for further usage.
     */
    public void dump() {
        // Needs at least one earlier addSplit, because mLogger stays null until then.
        mLogger.dumpToLog();
        mNeedsInit = true;
    }

    private void init(String tag, String msg) {
        mLbl = msg;
        if (mLogger == null) {
            // The tag and label are fixed here. Later traces reuse this logger through reset().
            mLogger = new TimingLogger(tag + "-trace", mLbl);
        } else {
            mLogger.reset();
        }
        mNeedsInit = false;
    }
}
