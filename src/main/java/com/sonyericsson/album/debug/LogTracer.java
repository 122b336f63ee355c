package com.sonyericsson.album.debug;

import android.util.TimingLogger;

/**
 * {@link TimingLogger} wrapper to make it easier to use.
 */
public enum LogTracer {
    INSTANCE;

    private TimingLogger mLogger;
    private String mLbl;
    private boolean mNeedsInit = true;

    /**
     * Adds a timing split.
     *
     * @param lbl The label for this split.
     */
    public void addSplit(final String lbl) {
        // The first split after startup or after dump() starts a new session.
        if (mNeedsInit) {
            init(lbl);
        }
        mLogger.addSplit(lbl);
    }

    /**
     * Prints a dump to the log. The next split starts a new timing session.
     */
    public void dump() {
        // mLogger exists only after the first addSplit(), so dump() must come after one.
        mLogger.dumpToLog();
        mNeedsInit = true;
    }

    private void init(final String lbl) {
        mLbl = lbl;
        // The logger is created once and reused; reset() keeps the label it was built with, so
        // later sessions log under the first label.
        if (mLogger == null) {
            mLogger = new TimingLogger("Album-trace", mLbl);
        } else {
            mLogger.reset();
        }
        mNeedsInit = false;
    }

}
