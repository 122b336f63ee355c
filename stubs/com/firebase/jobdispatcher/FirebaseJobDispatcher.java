// Stand-in for Firebase JobDispatcher (not served by any registry): schedules and cancels jobs through a driver.
package com.firebase.jobdispatcher;

/**
 * Schedules and cancels jobs through a driver.
 */
public class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    /**
     * @param driver the driver
     */
    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    /** @return a new job builder */
    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * @param job the job to schedule
     */
    public void mustSchedule(Job job) {
        if (job.getTrigger() == null) {
            throw new IllegalArgumentException("A job needs a trigger");
        }
        mDriver.schedule(job);
    }

    /**
     * @param tag the tag of the job to cancel
     */
    public void cancel(String tag) {
        mDriver.cancel(tag);
    }

    /** Cancels every job. */
    public void cancelAll() {
        mDriver.cancelAll();
    }
}
