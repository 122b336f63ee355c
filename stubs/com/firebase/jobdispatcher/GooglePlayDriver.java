// Stand-in for Firebase JobDispatcher (not served by any registry): the Play services driver; no Play
// services run jobs here, so the driver only keeps the scheduled jobs of this process.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the scheduled jobs of this process by tag.
 */
public class GooglePlayDriver {

    private static final Map<String, Job> sScheduled = new LinkedHashMap<>();

    /**
     * @param context a context
     */
    public GooglePlayDriver(Context context) {
    }

    /** @return a copy of the scheduled jobs by tag */
    public static synchronized Map<String, Job> getScheduledJobs() {
        return new LinkedHashMap<>(sScheduled);
    }

    synchronized boolean schedule(Job job) {
        if (sScheduled.containsKey(job.getTag()) && !job.shouldReplaceCurrent()) {
            return true;
        }
        sScheduled.put(job.getTag(), job);
        return true;
    }

    synchronized void cancel(String tag) {
        sScheduled.remove(tag);
    }

    synchronized void cancelAll() {
        sScheduled.clear();
    }
}
