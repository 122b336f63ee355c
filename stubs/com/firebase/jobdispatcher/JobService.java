// Stand-in for Firebase JobDispatcher (not served by any registry): a service that runs jobs. The
// dispatcher starts it with ACTION_EXECUTE and the job's tag; onStartJob then runs the job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that runs scheduled jobs.
 */
public abstract class JobService extends Service {

    /** Action that runs a job; the tag goes in EXTRA_TAG. */
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    /** Extra holding the tag of the job to run. */
    public static final String EXTRA_TAG = "tag";

    /**
     * @param job the job to run
     * @return whether work goes on after return
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * @param job the job being stopped
     * @return whether the job should be retried
     */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Tells that a job is done.
     *
     * @param job the job
     * @param needsReschedule whether to run it again
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            if (tag != null && !onStartJob(new JobParameters() {
                @Override
                public String getTag() {
                    return tag;
                }
            })) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
