package com.sonyericsson.scenic.util;

import java.util.ArrayList;

/**
 * Class which maintains a separate thread to handle the processing of handlers.
 * threadStart must be called before runnables can be queued.
 */
public class RunnableQueueThread implements RunnableQueue {

    private Thread mUserThread;
    private UserThreadRun mUserThreadRun;
    private Object mUserThreadSync = new Object();

    /**
     * Start the separate thread.
     */
    public void threadStart() {
        synchronized (mUserThreadSync) {
            // Does nothing while a thread is already running.
            if ((mUserThread == null) && (mUserThreadRun == null)) {
                mUserThreadRun = new UserThreadRun();
                mUserThread = new Thread(mUserThreadRun);
                mUserThread.start();
            }
        }

    }

    /**
     * returns false if the thread as been killed.
     * @param r Runnable to be queued
     * @return true if runnable was successfully queued
     */
    public boolean enqueue(Runnable r) {
        synchronized (mUserThreadSync) {
            // Null after threadStop(), so runnables queued after a stop are refused, not lost
            // silently.
            if (mUserThreadRun != null) {
                mUserThreadRun.enqueue(r);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * called to shut down the thread.  threadStart() can be called
     * again to start a new thread.
     */
    public void threadStop() {
        Thread t;
        UserThreadRun r;
        // Fields are cleared under the lock, but the join happens outside it, so enqueue calls are
        // not blocked while the thread drains.
        synchronized (mUserThreadSync) {
            t = mUserThread;
            r = mUserThreadRun;
            mUserThread = null;
            mUserThreadRun = null;
        }
        if (r != null) {
            // Runnables already queued run before this sentinel. Must not be called from a
            // runnable on this queue, since join would wait on the calling thread itself.
            r.enqueue(null); // terminates thread once reached
            if (t != null) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class UserThreadRun implements Runnable {
        private ArrayList<Runnable> mQueue;

        public UserThreadRun() {
            mQueue = new ArrayList<Runnable>();
        }

        public void enqueue(Runnable r) {
            synchronized (mQueue) {
                mQueue.add(r);
                mQueue.notify();
            }
        }

        @Override
        public void run() {
            while (true) {
                Runnable r;

                // wait for data:
                synchronized (mQueue) {
                    while (mQueue.isEmpty()) {
                        try {
                            // The loop rechecks emptiness, so spurious wakeups and interrupts just
                            // wait again.
                            mQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // FIFO: runnables run in the order enqueued.
                    r = mQueue.remove(0);

                    // a null runnable stops the thread
                    if (r == null) {
                        break;
                    }
                }

                // Runs outside the lock so enqueue is not blocked by a long runnable.
                r.run();
            }
        }
    }
}
