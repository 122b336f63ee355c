package com.sonyericsson.album.places.storage.jobs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages jobs and provides queuing or cancellation of jobs.
 */
public class JobExecutor {

    /**
     * A static holder for an executor's current job.
     * <p/>
     * Only one job per thread, just as an executor has only one
     * thread. Two jobs running simultaneously is a completely
     * different thing than running them in turn.
     */
    private static class CurrentJob {
        /**
         * Static, so this one slot is shared by every JobExecutor. Volatile so that cancel()
         * called on another thread sees the job and future last set by execute().
         */
        private static volatile Job sJob;
        private static volatile Future<?> sFuture;

        private CurrentJob(){
            // no instances possible
        }

        public static void set(Job job, Future<?> future) {
            sJob = job;
            sFuture = future;
        }

        public static void cancel() {
            final Job job = sJob;
            if (job != null) {
                job.cancel();
                sJob = null;
            }
            final Future<?> future = sFuture;
            if (future != null) {
                // false means a running job is not interrupted and stops only if its own cancel()
                // makes it. A job still waiting in the queue will not start.
                future.cancel(false);
                sFuture = null;
            }
        }
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private static int sJobId = 0;

    /**
     * Submits a job.
     * @param job The job to submit.
     * @param isPreemptive If true, cancel the current job first.
     */
    public void execute(Job job, boolean isPreemptive) {
        // The write lock makes cancel, id assignment, submit and record one step. Two concurrent
        // execute() calls therefore cannot leave CurrentJob holding a job older than the one
        // submitted last.
        mLock.writeLock().lock();
        try {
            if (isPreemptive) {
                CurrentJob.cancel();
            }
            job.setJobId(getAndIncrementJobId());
            final Future<?> future = mExecutor.submit((Runnable) job);
            CurrentJob.set(job, future);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Cancels the current job. The job gets a {@link Job#cancel()} invocation
     * and its {@link Future} gets a {@link Future#cancel(boolean)} invocation
     * without interrupting. The actual canceling is dependent on the internal
     * implementation of the job.
     */
    public void cancel() {
        CurrentJob.cancel();
    }

    public void quit() {
        CurrentJob.cancel();
        // shutdown() accepts no new jobs, but jobs already queued behind the current one still
        // run.
        mExecutor.shutdown();
    }

    /**
     * Returns the value before the increment, so the first job gets id 0, the next 1, and so on.
     */
    private static int getAndIncrementJobId(){
        final int jobId = sJobId;
        sJobId++;
        return jobId;
    }
}
