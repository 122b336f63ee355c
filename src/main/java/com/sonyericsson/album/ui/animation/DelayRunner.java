package com.sonyericsson.album.ui.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility used for firing Runnables with a delay between starting countdown and executing the
 * Runnables. The user can also add multiple Runnables that will be executed together as one.
 * The user can also cancel the DelayRunner.
 */
public class DelayRunner {
    private final long mDelay;
    private List<Runnable> mList = new ArrayList<Runnable>();
    private Handler mHandler;
    private List<Runner> mRunners = new ArrayList<DelayRunner.Runner>();

    /**
     * Constructor.
     *
     * @param delay the delay, delay between start count and execution of Runnables
     */
    public DelayRunner(long delay) {
        mDelay = delay;
        // Runnables always run on the main thread, whichever thread starts the countdown.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Add runnables that will be executed after a delay.
     *
     * @param runnable a runnable
     *
     * @return you DelayRunner for chaining
     */
    public DelayRunner add(Runnable runnable) {
        mList.add(runnable);
        return this;
    }

    /**
     * Start the countdown with the delay.
     */
    public void startCountDown() {
        // Runner copies the batch, so the list can be cleared for the next batch. Each call posts
        // its own batch.
        Runner runner = new Runner(mList);
        mHandler.postDelayed(runner, mDelay);
        mList.clear();
    }

    /**
     * Cancel the run.
     */
    public void cancel() {
        // The null token removes every pending post on this handler, and the handler belongs to
        // this instance only.
        mHandler.removeCallbacksAndMessages(null);
        for (Runner runner : mRunners) {
            runner.cancel();
        }
        mRunners.clear();
    }

    private static class Runner implements Runnable {
        private List<Runnable> mRunnerList = new ArrayList<Runnable>();
        private boolean mIsCancelled;

        public Runner(List<Runnable> list) {
            mRunnerList.addAll(list);
        }

        @Override
        public void run() {
            // A cancelled runner still clears its list below but runs nothing.
            if (!mIsCancelled) {
                for (Runnable runnable : mRunnerList) {
                    runnable.run();
                }
            }
            // Cleared after running, so a second run of the same Runner does nothing.
            mRunnerList.clear();
        }

        public void cancel() {
            mIsCancelled = true;
        }
    }
}
