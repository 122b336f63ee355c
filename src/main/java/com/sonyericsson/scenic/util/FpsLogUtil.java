package com.sonyericsson.scenic.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Utility class for keeping track of internal fps variations for the engine and
 * dump them to sd card for offline formatting and plotting.
 */
public class FpsLogUtil {

    /**
     * Arrays grow by this many slots when full: 20, then 70, then 120 entries.
     */
    private static final int DEFAULT_SIZE_INCREASE = 50;
    private static final int DEFAULT_START_SIZE = 20;
    /**
     * Scale for rounding to two decimals, e.g. 59.456 * 100 = 5945.6, rounded to 5946, then / 100
     * = 59.46.
     */
    private static final int DECIMAL_PRECISION = 100;
    private static final String TAG = "FpsLogUtil";

    private double[] mMinFps;
    private double[] mAvgFps;
    private long[] mTimeStamps;
    private LogFileWriterThread mLogFpsWriterThread;
    private int mArrayIndex;
    /**
     * Written by the writer thread and read by the thread calling addFps, hence volatile.
     */
    private volatile boolean mIsWritingToFile = false;
    /**
     * Timestamps are stored relative to this, in milliseconds since the last reset().
     */
    private long mStartTimestamp = 0;
    /**
     * Resolved once, when the class loads, not on each dump.
     */
    private static final String ABSOLUT_FILE_NAME = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/fps.dat";

    /**
     * Create new FpsLogUtil. Instantiate buffer for storing fps entries.
     */
    public FpsLogUtil() {
        // Buffers must exist before any addFps call; reset() allocates them and sets the index to
        // -1.
        reset();
        mLogFpsWriterThread = new LogFileWriterThread(ABSOLUT_FILE_NAME);
    }

    /**
     * Add internal FPS in minimum and average form to buffers for later dump to
     * sdcard.
     *
     * @param minFps Minimum fps for the logging entry
     * @param avgFps Average fps for the logging entry
     */
    public synchronized void addFps(double minFps, double avgFps) {
        // Entries arriving during a dump are dropped, not queued, so the writer never sees the
        // arrays resized under it.
        if (!mIsWritingToFile) { // don't log if we are in the process of writing log to file.
            // The index starts at -1, so the first entry lands in slot 0.
            mArrayIndex++;
            // Grows only once the index reaches the current length; old values are kept by copyOf.
            if (mArrayIndex >= mMinFps.length) {
                mMinFps = Arrays.copyOf(mMinFps, mMinFps.length + DEFAULT_SIZE_INCREASE);
                mAvgFps = Arrays.copyOf(mAvgFps, mAvgFps.length + DEFAULT_SIZE_INCREASE);
                mTimeStamps = Arrays.copyOf(mTimeStamps, mTimeStamps.length + DEFAULT_SIZE_INCREASE);
            }
            mMinFps[mArrayIndex] = Math.round(minFps * DECIMAL_PRECISION)/
            (double)DECIMAL_PRECISION; //round to two decimals
            mAvgFps[mArrayIndex] = Math.round(avgFps * DECIMAL_PRECISION) /
            (double)DECIMAL_PRECISION;
            // An entry logged in the same millisecond as reset() gets timestamp 0.
            mTimeStamps[mArrayIndex] = System.currentTimeMillis() - mStartTimestamp;
        }
    }

    /**
     * Reset instance to start with fresh look.
     */
    public synchronized void reset() {
        mMinFps = new double[DEFAULT_START_SIZE];
        mAvgFps = new double[DEFAULT_START_SIZE];
        mTimeStamps = new long[DEFAULT_START_SIZE];
        mStartTimestamp = System.currentTimeMillis();
        mArrayIndex = -1;
    }

    /**
     * Dump stored FPS variations to file in a separate thread.
     */
    public void dumpToFile() {
        if (!mLogFpsWriterThread.isAlive()) {
            // a thread can only be started once
            if (mLogFpsWriterThread.getState() != Thread.State.NEW) {
                // A finished thread cannot be restarted, so a fresh one replaces it.
                mLogFpsWriterThread = new LogFileWriterThread(ABSOLUT_FILE_NAME);
            }
            mLogFpsWriterThread.start();
        } else {
            Log.d("SS","Already busy writing to log file ");
        }
    }

    private class LogFileWriterThread extends Thread {

    	private final String mFilename;

        public LogFileWriterThread(String filename) {
            mFilename = filename;
        }

        @Override
        public void run() {
            // Set before the file is touched, so addFps stops logging for the whole dump.
            synchronized (FpsLogUtil.this) {
                mIsWritingToFile = true;
            }

            // On failure the buffers are kept; a later dump can retry with the same data.
            if (!clearFpsLogFile()) { // requires write access to sdcard
                mIsWritingToFile = false;
                return;
            }

            BufferedWriter bufferedWriter = null;
            try {
                bufferedWriter = new BufferedWriter(new FileWriter(mFilename));
                bufferedWriter.write("min avg time");
                bufferedWriter.newLine();
                // Stops after the last logged entry, so unused slots past it are not
                // written.
                for (int i = 0; i < mMinFps.length; i++) {
                    if (i <= mArrayIndex) {
                        bufferedWriter
                                .write(mMinFps[i] + " " + mAvgFps[i] + " " + mTimeStamps[i]);
                        bufferedWriter.newLine();
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e("SS",TAG + e + " when writing to log file because " + e.getMessage());
            } finally {
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (IOException e) {
                    Log.e("SS",TAG + e + " failed to close file writer because " + e.getMessage());
                }
                // Every dump that gets this far empties the buffers, so each file holds only
                // entries since the previous dump.
                reset();
                mIsWritingToFile = false;
            }
        }
    }

    /**
     * Delete older log files as well as creates the file to be written to.
     * @return true if success
     */
    private boolean clearFpsLogFile() {
        // Deletes any old log and recreates it empty; returns false if the file cannot be created
        // or written.
        File f = new File(ABSOLUT_FILE_NAME);
        if (f.exists()) {
            f.delete();
        }
        boolean fileHandle = false;
        try {
            f.createNewFile();
            fileHandle = f.canWrite();
        } catch (IOException e) {
            Log.e("SS",TAG + e + " when creating log file [" + ABSOLUT_FILE_NAME
                    + "] because " + e.getMessage());
        }
        return fileHandle;
    }
}
