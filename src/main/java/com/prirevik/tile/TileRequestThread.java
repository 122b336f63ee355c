package com.prirevik.tile;

import com.prirevik.tile.producer.TileJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TileRequestThread is a thread that picks one enqueued TileJob at a time,
 * highest priority first, and executes it with its executor before taking
 * the next job.
 */

class TileRequestThread extends Thread {

    private static final boolean LOG_THREAD = true;
    
    // Has safePause() been called?
    private boolean mSafePause = false;

    // Has safeStop() been called?
    private boolean mSafeStop = false;

    // Does the thread currently execute a job?
    private boolean mExecutesJob = false;

    // Number of jobs in the job list.
    //  - Simple optimization for the run method in order to
    //    avoid accessing the job list too many times. 
    private int mJobCount = 0;

    /**
     * Index of the highest non-empty priority list, or -1 when nothing has been queued since the
     * last purge.
     */
    private int mMaxPrioIndex = -1;
    private final int mNumPriorities;
    private final int mJobPriorityLow;
    
    // Job lists indexed by job priority minus mJobPriorityLow
    private final ArrayList<TileJob>[] mPrioTable;

    // Critical section lock
    private final ReentrantLock mLock = new ReentrantLock();
    
    // Conditioning variable for thread
    // Guards section that checks if one should wait
    private final Condition mCondition = mLock.newCondition();

    // Controlled access to job list
    private final Object mJobListGuard = new Object();

    /**
     * Creates and returns a new TileRequestThread.
     */
    public TileRequestThread(String name, int threadPriority, int jobPriorityLow,
            int jobPriorityHigh) {

        setName(name);
        setPriority(threadPriority);
        
        mJobPriorityLow = jobPriorityLow;
        // One list per job priority. For example, 0x80 to 0xFF gives 128 lists.
        mNumPriorities = jobPriorityHigh-jobPriorityLow+1;
        
        mPrioTable = (ArrayList<TileJob>[])new ArrayList[mNumPriorities];
        
        for (int i = 0; i < mNumPriorities; ++i) {
            mPrioTable[i] = new ArrayList<TileJob>();
        }
        
        if (LogUtil.LOG_DEBUG) {
            LogUtil.d("Thread object \"" + name + "\" - Created.");
        }

    }

    /**
     * Locks the activities of the thread.
     * 
     * The thread does not take any job until unlock() has been called with
     * this thread object. Enqueued jobs will be kept until unlock().
     * 
     * The lock in terms of this function is not a binary semaphore. Lock can be
     * called multiple times, but unlock needs to be called the same number of
     * times.
     * 
     * See method unlock().
     */
    public void lock() {
        // While another thread holds mLock, run() blocks at its own lock() before taking a job.
        // The lock is reentrant, so holds are counted.
        mLock.lock();
    }

    /**
     * Unlocks the activities of the thread.
     * 
     * Will wake up thread and continue with enqueued jobs if all data
     * structures are unlocked.
     */
    public void unlock() {
        // Only unlock if the calling thread holds the lock
        if (mLock.isHeldByCurrentThread()) {
            // signal() must be called while holding the lock, so it comes before unlock().
            mCondition.signal();
            mLock.unlock();
        }
    }
    
    /**
     * Purges all jobs.
     */
    public void purgeJobs() {
        // Holds mLock, not mJobListGuard. Purged jobs are freed, never executed.
        mLock.lock();
        
        // Remove and free all jobs
        TileJob tileJob;
        for (int i = 0; i < mPrioTable.length; ++i ) {
            ArrayList<TileJob> jobList = mPrioTable[i];
            int size = jobList.size();
            for (int j = 0; j < size; j++) {
                // Removing from the front size times empties the list.
                tileJob = jobList.remove(0);
                TileJob.free(tileJob);
            }
        }
        
        mMaxPrioIndex = -1;

        mJobCount = 0;
        
        mLock.unlock();
    }
    
    public void purgeJobs(int imageKey) {
        TileJob tileJob;
        
        synchronized (mJobListGuard) {
            for (int i = 0; i < mPrioTable.length; ++i ) {
                ArrayList<TileJob> jobList = mPrioTable[i];
                Iterator<TileJob> iterator = jobList.iterator();
                while (iterator.hasNext()) {
                   tileJob = iterator.next();
                   if (tileJob.getImageKey() == imageKey) {
                       iterator.remove();
                       TileJob.free(tileJob);
                       mJobCount--;
                   }
                }
            }
            
            // Update max prio index
            while (mMaxPrioIndex > 0 && mPrioTable[mMaxPrioIndex].isEmpty()) {
                mMaxPrioIndex--;
            }
        }
    }
    
    @Override 
    public void run() {
        if (LogUtil.LOG_DEBUG) {
            LogUtil.d("Thread \"" + getName() + "\" - Started. Id: " + getId());
        }
        TileJob tileJob = null;

        while (true) {
            tileJob = null;

            // mLock is taken on every iteration. It is released before a job runs, or after the
            // loop when stopping.
            mLock.lock();

            // If safe stop has been called, exit this run() method
            if (mSafeStop) {
                // The loop is left while still holding mLock, which is released after the loop.
                break;
            }

            // If safe pause has been called or job count is zero 
            // make a wait call to the condition variable to block.
            while (mSafePause || mJobCount <= 0) {

                // Will block here until signalled by putTileJob(),
                // safeResume(), safeStop() or unlock()
                try {
                    if (LogUtil.LOG_DEBUG) {
                        if (mSafePause) {
                            LogUtil.d("Thread \"" + getName() + "\" - Paused.");
                        } else {
                            LogUtil.d("Thread \"" + getName() + "\" - No jobs. Sleeping.");
                        }
                    }
                    // await() releases mLock while waiting and reacquires it before returning. The
                    // enclosing loop re-checks its condition after every wakeup.
                    mCondition.await();

                    // Woke up again, check stopstate
                    if (mSafeStop) {
                        mLock.unlock();
                        return;
                    }
                    if (LogUtil.LOG_DEBUG) {
                        LogUtil.d("Thread \"" + getName() + "\" - Waking up.");
                    }

                } catch (InterruptedException e) {
                    // An interrupt does not end the thread, and the loop waits again.
                    e.printStackTrace();
                }
            }

            // mJobListGuard serializes queue changes with purgeJobs(imageKey) and stays held while
            // the job executes.
            synchronized (mJobListGuard) {
                if (mMaxPrioIndex >= 0) {
                    // Get the jobs with highest priority
                    ArrayList<TileJob> jobList = mPrioTable[mMaxPrioIndex];

                    // Should always be non-empty since mMaxPrioIndex is correct
                    // It could be empty if purgeJobs() have been called.
                    if (!jobList.isEmpty()) {
                        tileJob = jobList.remove(0);
                        mJobCount--;
                    }
                    
                    // Fix mMaxPrioIndex
                    int newMaxPrioIndex = mMaxPrioIndex;
                    // Example: if lists 5 and 2 are non-empty and list 5 is emptied, the scan
                    // settles on 2. The scan stops at 0, so -1 is reached only when list 0 itself
                    // was emptied.
                    if (jobList.isEmpty()) {
                        newMaxPrioIndex--;
                        while (newMaxPrioIndex > 0 && mPrioTable[newMaxPrioIndex].isEmpty()) {
                            newMaxPrioIndex--;
                        }
                    }
                    mMaxPrioIndex = newMaxPrioIndex;
                }

                // Releasing mLock before execution lets putTileJob(), lock() and safeStop()
                // proceed while the job runs.
                mLock.unlock();

                // Execute the job outside the lock
                if (tileJob != null ) {
                    // Jobs put meanwhile are queued and taken after this one.
                    mExecutesJob = true;
                    tileJob.getTileJobExecutor().execute(tileJob);
                    mExecutesJob = false;
                }
            }
        }
        mLock.unlock();

    }

    /**
     * Sets a flag to pause the thread on next try.
     */
    public void safePause() {
        // Takes effect only when run() next reaches its wait loop. A running job is not
        // interrupted.
        mLock.lock();
        mSafePause = true;
        mLock.unlock();
    }

    /**
     * Resumes execution of thread if ready to run (locks released).
     */
    public void safeResume() {
        mLock.lock();
        mSafePause = false;
        mCondition.signal();
        mLock.unlock();

    }

    /**
     * Stops execution of thread on next try.
     */
    public void safeStop() {
        mLock.lock();
        mSafeStop = true;
        // Wakes a waiting run() so that it sees the flag and exits.
        mCondition.signal();
        mLock.unlock();
    }

    /**
     * Puts a tile job onto the thread.
     * 
     * The job is freed instead of queued if the thread has been stopped,
     * or already has more than 10 jobs of the same priority.
     */
    public void putTileJob(TileJob tileJob) {
        
        mLock.lock();

        if (!mSafeStop) {

            // The job priority must lie in jobPriorityLow to jobPriorityHigh, or the index is
            // out of bounds.
            int prioIndex = tileJob.getPriority() - mJobPriorityLow;
            // Drop the job if the queue for its priority is full
            if (mPrioTable[prioIndex].size() > 10) {
                // A list holds at most 11 jobs because the check is size() > 10, so a twelfth
                // job is freed.
                TileJob.free(tileJob);
            } else {
                mPrioTable[prioIndex].add(tileJob);

                if (prioIndex > mMaxPrioIndex) {
                    mMaxPrioIndex = prioIndex;
                }
                mJobCount++;
                mCondition.signal(); // Wake up if waiting for a job.
            }
        } else {
            // Jobs put after safeStop() are freed.
            TileJob.free(tileJob);
        }
        mLock.unlock();
    }

    public int getJobCount() {
        // Read without taking mLock.
        return mJobCount;
    }
}
