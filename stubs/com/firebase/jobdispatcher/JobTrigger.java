// Stand-in for Firebase JobDispatcher (not served by any registry): when a job should run.
package com.firebase.jobdispatcher;

import java.util.List;

/**
 * When a job should run: in a time window or when content URIs change.
 */
public class JobTrigger {

    private final int mWindowStart;
    private final int mWindowEnd;
    private final List<ObservedUri> mUris;

    JobTrigger(int windowStart, int windowEnd, List<ObservedUri> uris) {
        mWindowStart = windowStart;
        mWindowEnd = windowEnd;
        mUris = uris;
    }

    /** @return earliest start in seconds */
    public int getWindowStart() {
        return mWindowStart;
    }

    /** @return latest start in seconds */
    public int getWindowEnd() {
        return mWindowEnd;
    }

    /** @return the observed URIs, or null for a time window */
    public List<ObservedUri> getUris() {
        return mUris;
    }
}
