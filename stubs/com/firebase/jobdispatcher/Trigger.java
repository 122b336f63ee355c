// Stand-in for Firebase JobDispatcher (not served by any registry): makes job triggers.
package com.firebase.jobdispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes job triggers.
 */
public final class Trigger {

    private Trigger() {
    }

    /**
     * @param windowStart earliest start in seconds
     * @param windowEnd latest start in seconds
     * @return a time-window trigger
     */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad window " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger(windowStart, windowEnd, null);
    }

    /**
     * @param uris the URIs to observe
     * @return a content trigger
     */
    public static JobTrigger contentUriTrigger(List<ObservedUri> uris) {
        if (uris == null || uris.isEmpty()) {
            throw new IllegalArgumentException("No URIs to observe");
        }
        return new JobTrigger(0, 0, new ArrayList<>(uris));
    }
}
