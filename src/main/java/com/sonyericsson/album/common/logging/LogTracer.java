package com.sonyericsson.album.common.logging;

import android.util.TimingLogger;

/**
 * Class designed to help get the timing log messages for a
 * separate log tag.
 * <p/>
 * Usage
 * <pre><code>
 * LogTracer.INSTANCE.addSplit("myTag", "someLabel");
 * ...
 * LogTracer.INSTANCE.addSplit("myTag", "someLabel");
 * LogTracer.INSTANCE.dump();
 * </code></pre>
 */
public enum LogTracer {
    /**
     * Singleton instance of the logging class.
     */
    INSTANCE;

    private TimingLogger mLogger;
    private String mLbl;
    /**
     * This is true before the first addSplit and again after each dump, so the next addSplit
     * starts a new trace.
     */
    private boolean mNeedsInit = true;

    /**
     * Adds a split with the given label. If the logger needs to be initialized, it is
     * first initialized with the given tag and label.
     *
     * @param tag a logging tag.
     * @param lbl a label for the log on the tag.
     */
    public void addSplit(String tag, String lbl) {
        if (mNeedsInit) {
            // The tag is only taken here. Calls that follow until the next dump ignore their tag
            // argument.
            init(tag, lbl);
        }

        mLogger.addSplit(lbl);
    }


    /**
     * Dumps all data that is stored since the logging was started. The next call to
     * {@link #addSplit(String, String)} starts a new logging.
     */
    public void dump() {
        // A precondition is that addSplit has been called at least once, since mLogger is null
        // until then.
        mLogger.dumpToLog();
        mNeedsInit = true;
    }

    private void init(String tag, String lbl) {
        mLbl = lbl;
        if (mLogger == null) {
            // For example "myTag" becomes "myTag-trace". Later traces reuse this logger through
            // reset with their own tag and label.
            mLogger = new TimingLogger(tag + "-trace", mLbl);
        } else {
            mLogger.reset(tag + "-trace", mLbl);
        }
        mNeedsInit = false;
    }
}
