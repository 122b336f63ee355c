/*
 * Routes tile jobs and image information requests to worker threads and runs their start and stop.
 * start creates the decode thread, which takes job priorities 0x00 to 0x7F, and the info thread.
 * The storage read and save threads, which take 0x80 to 0xFF, are created only when putTileJob
 * first needs them; mStorageAccessThreadsRunning tells the other methods whether their slots are
 * filled. Each public method is synchronized on the scheduler. While not running, lock and unlock
 * throw, setThreadPriorities only stores its values, and the remaining calls other than start have
 * no effect.
 */
package com.prirevik.tile;

import com.prirevik.tile.imageinfo.ImageInfoThread;
import com.prirevik.tile.imageinfo.RequestObject;
import com.prirevik.tile.producer.TileJob;

/**
 * TileRequestScheduler distributes tile jobs and image information requests
 * to a number of threads used for different purposes.
 */

public class TileRequestScheduler {

    /**
     * Thread names, shown in the worker's debug logs.
     */
    private static final String INFO_THREAD_NAME = "Image information thread";
    private static final String DECODE_THREAD_NAME = "Tile Original Decode";
    private static final String STORAGE_READ_THREAD_NAME = "Tile Storage Read";
    private static final String STORAGE_SAVE_THREAD_NAME = "Tile Storage Save";

    
    /**
     * Type values for putTileJob that also index mThreads; only STORAGE_ACCESS_THREAD is tested
     * there, and any other type goes to the save thread.
     */
    public static final int STORAGE_ACCESS_THREAD = 0;
    public static final int ORIGINAL_DECODE_THREAD = 1;
    public static final int STORAGE_SAVE_THREAD = 2;
    
    // Thread priorities
    // Lower number -> lower priority

    private int storageAccessThreadPriority = 4;
    /**
     * A new thread is given the stored value; Thread.setPriority throws IllegalArgumentException
     * outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10).
     */
    private int storageSaveThreadPriority = 4;
    private int decodeThreadPriority = 4;
    private int infoThreadPriority = 3;

    // Thread instances
    private final TileRequestThread[] mThreads = new TileRequestThread[3];
    /**
     * Kept apart from mThreads because it takes RequestObject requests rather than tile jobs.
     */
    private ImageInfoThread mInfoThread;

    private boolean mRunning = false;
    /**
     * True only from startStorageAccessThreads until stop; while false, the storage slots may be
     * null and are left alone.
     */
    private boolean mStorageAccessThreadsRunning = false;

    /**
     * Starts the original decode and image information threads.
     * 
     * The storage access threads are started when the first job for them
     * is put.
     */
    public synchronized void start() {
        if (!mRunning) {
            // Job priorities 0 to 0x7F map to this thread's queues, and a job sent here must lie
            // in that range, because the worker indexes its queue array by priority minus the low
            // bound.
            mThreads[ORIGINAL_DECODE_THREAD] = new TileRequestThread(DECODE_THREAD_NAME, 
                    decodeThreadPriority, 0, 0x7F);

            mInfoThread = new ImageInfoThread(INFO_THREAD_NAME,
                    infoThreadPriority);

            mThreads[ORIGINAL_DECODE_THREAD].start();
            mInfoThread.start();

            mRunning = true;
        }
    }

    /**
     * Set priorities for threads
     */
    public synchronized void setThreadPriorities (int storageAccessThreadPrio, 
                                                  int decodeThreadPrio, 
                                                  int storageSaveThreadPrio,
                                                  int infoThreadPrio) {

        storageAccessThreadPriority = storageAccessThreadPrio;
        storageSaveThreadPriority = storageSaveThreadPrio;
        decodeThreadPriority = decodeThreadPrio;
        infoThreadPriority = infoThreadPrio;
        
        // Running threads get the new priorities at once; threads created later use the stored
        // fields.
        if (mRunning) {
            if (mStorageAccessThreadsRunning) {
                mThreads[STORAGE_ACCESS_THREAD].setPriority(storageAccessThreadPrio);
                mThreads[STORAGE_SAVE_THREAD].setPriority(storageSaveThreadPrio);
            }
            mThreads[ORIGINAL_DECODE_THREAD].setPriority(decodeThreadPrio);
            mInfoThread.setPriority(infoThreadPriority);
        }
    }
    
    
    /**
     * Stops all running threads.
     * Safe to to call even if the TileRequestScheduler has not been started.
     */
    public synchronized void stop() {
        if (mRunning) {
            if (mStorageAccessThreadsRunning) {
                // safeStop only flags the worker and wakes it; any job in progress finishes, and
                // nothing here waits for the thread to end.
                mThreads[STORAGE_ACCESS_THREAD].safeStop();
                mThreads[STORAGE_SAVE_THREAD].safeStop();
                mStorageAccessThreadsRunning = false;
            }
            mThreads[ORIGINAL_DECODE_THREAD].safeStop();
            mInfoThread.safeStop();

            // A finished Thread cannot be started again, so the slots are cleared and the next
            // start or first storage job creates new objects.
            mThreads[STORAGE_ACCESS_THREAD] = null;
            mThreads[ORIGINAL_DECODE_THREAD] = null;
            mThreads[STORAGE_SAVE_THREAD] = null;
            mInfoThread = null;

            mRunning = false;
        }
    }

    /**
     * Locks all threads that takes tile requests.
     */
    public synchronized void lock() {
        // Each worker's lock is a ReentrantLock owned by the caller. While it is held, the worker
        // blocks before taking its next job and queued jobs stay queued. unlock must come from
        // this same thread, because the worker ignores unlock from a thread that does not hold its
        // lock.
        if (mRunning) {
            if (mStorageAccessThreadsRunning) {
                mThreads[STORAGE_ACCESS_THREAD].lock();
                mThreads[STORAGE_SAVE_THREAD].lock();
            }
            mThreads[ORIGINAL_DECODE_THREAD].lock();
        }
        else {
            // Unlike the purge and put methods, locking a stopped scheduler is an error.
            throw new IllegalStateException("Scheduler not running");
        }
    }

    /**
     * Unlocks all threads that takes tile requests. If lock() has not been
     * called previously, calling this function is not safe.
     */
    public synchronized void unlock() {
        if (mRunning) {
            if (mStorageAccessThreadsRunning) {
                mThreads[STORAGE_ACCESS_THREAD].unlock();
                mThreads[STORAGE_SAVE_THREAD].unlock();
            }
            mThreads[ORIGINAL_DECODE_THREAD].unlock();
        }
        else {
            throw new IllegalStateException("Scheduler not running");
        }
    }
    
    /**
     * Clear all tile jobs from all threads.
     */
    public synchronized void purgeJobs() {
        // Requests queued on the info thread are untouched; purgeImageInfoJobs clears those.
        if (mRunning) {
            if (mStorageAccessThreadsRunning) {
                mThreads[STORAGE_ACCESS_THREAD].purgeJobs();
                mThreads[STORAGE_SAVE_THREAD].purgeJobs();
            }
            mThreads[ORIGINAL_DECODE_THREAD].purgeJobs();
        }
    }

    public synchronized void purgeImageInfoJobs() {
        if (mRunning) {
            mInfoThread.purgeJobs();
        }
    }

    /**
     * Clear all tile jobs from all threads for a certain image.
     */
    public synchronized void purgeJobs(int imageKey) {
        // Frees queued jobs whose image key matches; a job already executing finishes.
        if (mRunning) {
            if (mStorageAccessThreadsRunning) {
                mThreads[STORAGE_ACCESS_THREAD].purgeJobs(imageKey);
                mThreads[STORAGE_SAVE_THREAD].purgeJobs(imageKey);
            }
            mThreads[ORIGINAL_DECODE_THREAD].purgeJobs(imageKey);
        }
    }

    public synchronized void purgeImageInfoJobs(long imageId) {
        if (mRunning) {
            mInfoThread.purgeJobsImageId(imageId);
        }
    }

    /**
     * Puts a tile job to a tile request thread.
     */
    public synchronized void putTileJob(TileJob tileJob, int type) {
        if (mRunning) {
            // Only tiles below level 1 go to the storage read thread; any other level goes to the
            // decode thread.
            if (type == STORAGE_ACCESS_THREAD) {
                if (tileJob.getTileLevel() < 1) {
                    if (!mStorageAccessThreadsRunning) {
                        startStorageAccessThreads();
                    }
                    mThreads[STORAGE_ACCESS_THREAD].putTileJob(tileJob);
                }
                else {
                    mThreads[ORIGINAL_DECODE_THREAD].putTileJob(tileJob);
                }
            }
            else {
                // Any type other than STORAGE_ACCESS_THREAD, ORIGINAL_DECODE_THREAD included, goes
                // to the save thread.
                if (!mStorageAccessThreadsRunning) {
                    startStorageAccessThreads();
                }
                mThreads[STORAGE_SAVE_THREAD].putTileJob(tileJob);
            }
        }
    }

    /**
     * Puts an image information request to ImageInfoThread.
     */
    public synchronized void putImageInfoRequest(RequestObject request) {
        if (mRunning) {
            mInfoThread.putRequest(request);
        }
    }

    /**
     * Gets the number of jobs that needs to be processed.
     */
    public synchronized int getJobCount() {
        // Counts only the decode and storage read queues; the save and info queues are left out,
        // and a stopped scheduler reports 0.
        return (mRunning ? mThreads[ORIGINAL_DECODE_THREAD]
                .getJobCount()
                + (mStorageAccessThreadsRunning
                        ? mThreads[STORAGE_ACCESS_THREAD].getJobCount() : 0) : 0);
    }

    private void startStorageAccessThreads() {
        // After stop the slots are null, so a restart creates fresh threads here.
        if (mThreads[STORAGE_ACCESS_THREAD] == null) {
            mThreads[STORAGE_ACCESS_THREAD] = new TileRequestThread(STORAGE_READ_THREAD_NAME,
                    storageAccessThreadPriority, 
                    0x80, 0xFF);
        }
        if (mThreads[STORAGE_SAVE_THREAD] == null) {
            mThreads[STORAGE_SAVE_THREAD] = new TileRequestThread(STORAGE_SAVE_THREAD_NAME,
                    storageSaveThreadPriority, 
                    0x80, 0xFF);
        }

        mThreads[STORAGE_ACCESS_THREAD].start();
        mThreads[STORAGE_SAVE_THREAD].start();

        // Set last, so the other methods touch the storage slots only after both threads exist.
        mStorageAccessThreadsRunning = true;
    }

}
