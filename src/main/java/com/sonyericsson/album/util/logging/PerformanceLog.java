package com.sonyericsson.album.util.logging;

import android.os.SystemClock;

import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * PerformanceLog is the main logging tool to track performance inside Album.
 * An instance of log is fetched with static PerformanceInstance.getLog(*), which either
 * returns a new log or the existing log for the given id.
 * If PerformanceInstance's shouldLog-state is false, getLog(*) returns null.
 *
 * Once a log is fetched, you can start new log run with startTrack(*) method.
 * Adding additional arbitrary String message to run is possible with startTrack(*, *) method.
 * To end run call stopTrack(*) or stopTrack(*, *) method with same id used to start it.
 * To print all results (the logrun tags, elapsed time in milliseconds and messages) call
 * writeResults() or getStats() method.
 */
public final class PerformanceLog {

    /** Container for run items */
    private HashMap<String, LogItem> mItems;

    /**
     * Container class id, used in the log result title.
     */
    private final String mInstanceId;

    /**
     * Run enumeration counter used for appearance sorted listing.
     */
    private int mCounter;

    /**
     * To indicate whether log results should be written to file when writeResults()
     * is called.
     */
    private final boolean mLogToFile;

    /**
     * This static list is shared by every PerformanceLog. stopLog notifies each listener whose tag
     * equals the stopped tag.
     */
    private static final List<PerformanceListener> sListeners = new ArrayList<PerformanceListener>();

    public static void addListener(PerformanceListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(PerformanceListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Start a new log.
     *
     * @param taskTag Instance id of log
     */
    public static void startLog(String taskTag) {
        // The task tag is used both as the log instance id and as the run id inside that log.
        PerformanceLog log = PerformanceInstance.getLog(taskTag);
        if (log != null) {
            Logger.d("Performance startLog TAG: " + taskTag);
            log.startTrack(taskTag);
        }
    }

    /**
     * Stop a log.
     *
     * @param taskTag Instance id of log
     */
    public static void stopLog(String taskTag) {
        PerformanceLog log = PerformanceInstance.getLog(taskTag);
        if (log != null) {
            Logger.d("Performance stopLog TAG: " + taskTag);
            log.stopTrack(taskTag);
            // A listener must not add or remove listeners from onDone. Changing the ArrayList
            // while this loop iterates throws ConcurrentModificationException.
            for (PerformanceListener listener : sListeners) {
                // getTag() must not return null.
                if (listener.getTag().equals(taskTag)) {
                    listener.onDone();
                }
            }
        }
    }

    /**
     * Main constructor method, creates new and resets existing logs.
     *
     * @param instanceId Id for this specific log instance
     * @param writeResultsToFile Flag for saving results to file
     */
    protected PerformanceLog(final String instanceId, final boolean writeResultsToFile) {
        mInstanceId = instanceId;
        init();
        mLogToFile = writeResultsToFile;
    }

    /** Resets the items and counter, used in constructor and after writing results. */
    private void init() {
        mItems = new HashMap<String, LogItem>();
        mCounter = 0;
    }

    /**
     * Start a new log run.
     *
     * @param id Log run identifier to be used in later stages
     */
    public void startTrack(String id) {
        startTrack(id, null);
    }

    /**
     * Start a new log run with message.
     *
     * @param id Log run identifier to be used in later stages
     * @param msg Message string to be added to log
     */
    public void startTrack(String id, String msg) {
        // mCounter grows only when the id was not already a key. Restarting an id that has not
        // been stopped replaces its item, and the earlier start time is lost.
        LogItem existing = mItems.get(id);
        // Reuse the run id of a replaced run, increment if id not used yet
        int runId = existing != null ? existing.mRunId : mCounter++;
        LogItem newRun = new LogItem(id, runId, msg, SystemClock.uptimeMillis());
        mItems.put(id, newRun);
    }

    /**
     * Stops a new log run from previously started one.
     *
     * @param id Log run identifier which was used to start run log run
     */
    public void stopTrack(String id) {
        stopTrack(id, null);
    }

    /**
     * Stops a new log run from previously started one with message.
     *
     * @param id Log run identifier which was used to start run log run
     * @param msg Message string to be added to log
     */
    public void stopTrack(String id, String msg) {
        // The time is read before any map work so that the map updates are not measured.
        long time = SystemClock.uptimeMillis();
        LogItem existing = mItems.get(id);
        // Ignore ids without a matching start and runs already stopped
        if (existing != null && existing.mStopTime == LogUtil.VALUE_NOT_SET_IX) {
            // Update and change tag id as previous one will be used to save
            // previous runs
            mItems.remove(existing.mId);
            existing.mStopTime = time;
            existing.mMessage[LogItem.STOP_MESSAGE] = msg;
            // The finished run is re-keyed as id plus runId. For example, "ALBUM_STARTUP" with
            // runId 2 becomes "ALBUM_STARTUP2". This frees the plain id for the next start, while
            // mId keeps the plain id so that loadStatistics groups the runs together.
            mItems.put(existing.mId + existing.mRunId, existing);
        }
    }

    /**
     * Creates log result title with date and time.
     * @return String log result title
     */
    private String createLogStart() {
        StringBuilder logStart = new StringBuilder();
        logStart.append(mInstanceId);
        logStart.append(" performance measurement (");
        // Date.toString formats the title timestamp in the device's default time zone.
        logStart.append(new Date(System.currentTimeMillis()));
        logStart.append(")\n");
        return logStart.toString();
    }

    /**
     * Outputs the times measured while using log.
     */
    public void writeResults() {

        // Only write if something was measured and file logging is on
        if (!mItems.isEmpty() && mLogToFile) {
            String logStart = createLogStart();
            try {
                StringBuilder resultsSb = new StringBuilder();
                resultsSb.append(logStart).append(getLogResults());
                if (LogUtil.INCLUDE_STATISTICS_LOG) {
                    resultsSb.append(countStats());
                }
                // toFile catches its own IOException, so the catch here only sees failures while
                // building the text.
                LogUtil.toFile(resultsSb.toString(), LogUtil.FILE_PATH);
            } catch (Exception ex) {
                Logger.e("Exception occured while writing performance results to file: "
                        + ex.getMessage());
            }
            // Items have been written out, remove them
            mItems.clear();
            // This replaces the map and resets mCounter, so runIds start again from 0. getStats
            // never resets anything.
            init();
        }
    }

    /**
     * Returns the current log cache contents as string without ending logs.
     *
     * @return String representing log contents
     */
    public String getStats() {
        StringBuilder sb = new StringBuilder();
        String logStart = createLogStart();
        sb.append(logStart).append(getLogResults());
        if (LogUtil.INCLUDE_STATISTICS_LOG) {
            sb.append(countStats());
        }
        return sb.toString();
    }

    /**
     * Get mean value of all logs for the given taskId.
     *
     * @param id the id to get the log for
     * @return with a mean value in ms.
     */
    public long getMeanValue(String id) {
        HashMap<String, StatItem> stats = loadStatistics();
        StatItem statItem = stats.get(id);
        // The id must have at least one started run. Otherwise stats has no entry for it, and this
        // line throws NullPointerException.
        long meanTime = statItem.countMean();
        return meanTime;
    }

    /**
     * Prints all values in hashmap with appearance or alphabetical order on time in ms.
     *
     * @return String List of collected data
     */
    private String getLogResults() {

        StringBuilder results = new StringBuilder();
        // The keys come out of a HashMap in no defined order, so they are sorted below.
        Object[] keys = mItems.keySet().toArray();

        switch (LogUtil.LOG_SORT_ORDER) {
            case LogUtil.LOG_SORT_ORDER_ALPHABETICAL:
                Arrays.sort(keys);
                break;
            case LogUtil.LOG_SORT_ORDER_APPEARANCE:
                // Each key is placed at the index given by its mRunId. This requires the runIds to
                // be exactly 0 to n-1; a runId at or above the key count throws
                // ArrayIndexOutOfBoundsException.
                Object[] copy = new Object[keys.length];
                System.arraycopy(keys, 0, copy, 0, keys.length);
                for (int i = 0; i < keys.length; i++) {
                    String id = (String) copy[i];
                    LogItem item = mItems.get(id);
                    int runId = item.mRunId;
                    keys[runId] = id;
                }
                break;
        }

        if (LogUtil.INCLUDE_RUN_LOG) {
            for (int i = 0; i < keys.length; i++) {
                LogItem item = mItems.get(keys[i]);
                if (LogUtil.isLogActionEnabled(item.mId)) {
                    results.append(" ");
                    results.append("Tag: ");
                    results.append(item.mId);
                    results.append(" ");
                    results.append("Time: ");
                    // Runs that were never stopped still have mStopTime at -1 and are reported
                    // without a duration.
                    if (item.mStopTime == LogUtil.VALUE_NOT_SET_IX || item.mStartTime == LogUtil.VALUE_NOT_SET_IX) {
                        results.append("Values are not complete");
                    } else {
                        // Times come from uptimeMillis. For example, a start of 1000 and a stop of
                        // 1250 prints 250ms.
                        long duration = item.mStopTime - item.mStartTime;
                        results.append(duration);
                        results.append("ms");
                    }
                    String startMessage = item.mMessage[LogItem.START_MESSAGE];
                    String stopMessage = item.mMessage[LogItem.STOP_MESSAGE];
                    if (startMessage != null || stopMessage != null) {
                        results.append(" ");
                        results.append("Msg:");
                    }
                    if (startMessage != null) {
                        results.append(" ");
                        results.append(startMessage);
                        results.append(".");
                    }
                    if (stopMessage != null) {
                        results.append(" ");
                        results.append(stopMessage);
                        results.append(".");
                    }
                    results.append("\n");
                }
            }
        }
        return results.toString();
    }

    /**
     * Count statistics of collected times, runcount, median, mean value and standard deviation.
     *
     * @return String statistics of collected data
     */
    private String countStats() {

        HashMap<String, StatItem> stats = loadStatistics();
        StringBuilder statsList = new StringBuilder();
        Object[] uniqueKeys = stats.keySet().toArray();
        Arrays.sort(uniqueKeys);
        StatItem curStat;
        int runs;
        statsList.append(" ").append("Statistics: ").append("\n");
        for (int i = 0; i < uniqueKeys.length; i++) {
            curStat = stats.get(uniqueKeys[i]);
            runs = curStat.getSize();
            // A tag whose runs were all left unstopped has no values and is omitted.
            if (runs > 0) { // Skip tags without any valid run
                statsList.append("  ").append("Tag: ")
                        .append(curStat.getId()).append(" (").append(runs)
                        .append(" run(s)").append(") ")
                        .append("Mean: ").append(curStat.countMean())
                        .append("ms")
                        .append(",  ").append("Median: ")
                        .append(curStat.countMedian()).append("ms")
                        .append(",  ").append("Std deviation: ")
                        .append(Math.round(curStat.countStdDeviation())).append("ms")
                        .append("\n");
            }
        }
        // The map is local and discarded anyway, so clearing it has no effect outside this method.
        stats.clear();

        return statsList.toString();
    }

    /**
     * Loads stat items from item hashmap.
     * @return Back container for gathered statistics
     */
    private HashMap<String, StatItem> loadStatistics() {

        Set<String> keys = mItems.keySet();
        Iterator<String> j = keys.iterator();
        LogItem item;
        StatItem unique;
        HashMap<String, StatItem> stats = new HashMap<String, StatItem>();

        while (j.hasNext()) {
            // add to hashsystem
            item = mItems.get(j.next());
            // Entries are grouped by mId, the plain tag. Keys "A0" and "A1" both feed the StatItem
            // for "A".
            if (stats.containsKey(item.mId)) {
                // test if tag already known in statistics
                unique = stats.get(item.mId);
                // An unstopped run has mStopTime -1. With a start of 5000 the duration is -5001,
                // so the run is skipped.
                long duration = item.mStopTime - item.mStartTime;
                if (duration >= 0) {
                    // only add valid time, to prevent negative value
                    unique.addValue(duration);
                }
            } else {
                unique = new StatItem(item.mId);
                long duration = item.mStopTime - item.mStartTime;
                if (duration >= 0) {
                    // only add valid time, to prevent negative value
                    unique.addValue(duration);
                }
                stats.put(item.mId, unique);
            }
        }

        return stats;
    }
}
