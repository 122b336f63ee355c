package com.sonyericsson.album.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.MultiThreadedExecutor;

import java.util.Collection;
import java.util.HashMap;

/**
 * Keeps track of all usage counters so we don't have to read and write storage all the time.
 */
class UsageTracker {
    private Context mContext;
    /**
     * Keyed by counterName + "_" + usage type, the same string the preferences file name is hashed
     * from.
     */
    HashMap<String, Counter> mCounters = new HashMap<String, Counter>();

    /**
     * Creates an instance of the usage tracker
     */
    UsageTracker(Context context) {
        mContext = context;
    }

    /**
     * This will be run when the tracker is destroyed. Then it will do the following:
     *
     * - Check for those counters that have a report due and do so.
     * - Save all the counters.
     */
    void destroy() {
        Collection<Counter> counters = mCounters.values();
        for (Counter counter : counters) {
            if (counter.isReportDue()) {
                counter.report();
                counter.clear();
            }
            // Saved after report and clear, so a reported counter is stored as zero with the new
            // report time.
            counter.save();
        }
        // Must follow the save loop: save() copies mContext when it is called, and later calls
        // would get null.
        mContext = null;
        mCounters.clear();
    }

    /**
     * Gets the counter, creating it if it does not exist, and increases it.
     *
     * @param usage Usage type
     * @param counterName Counter name inside that type
     * @param usageAmount The amount that the counter should increase. Normally it is 1.
     */
    void trackUsage(Usage usage, String counterName, int usageAmount) {
        // Called even for non-positive amounts, so the counter is still created and its stored
        // value loaded.
        Counter counter = getCounter(usage, counterName, null);

        if (usageAmount > 0) {
            counter.increase(usageAmount);
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Increasing GA counter. Value is now: "
                    + counter.mValue);
        }
    }

    /**
     * Get the correct counter for specified type. It will be created if it does not exist
     * and your callback will be called when stored value has been loaded. If counter already
     * exist in memory your callback will be called immediately. In that case your callback will
     * be called by the same thread as from where you called this method.
     *
     * @param usage Type of usage that will tie it to a report interval.
     * @param counterName Counter will be stored under given name.
     * @param callback Registered callback will be called when loading of stored value has completed.
     * @return The correct counter
     */
    Counter getCounter(Usage usage, String counterName, CounterLoadedCallback callback) {
        String key = counterName + "_" + usage.getType();
        Counter counter = mCounters.get(key);

        // A new counter starts at 0 in memory while loading. Increases made before the load
        // completes are added to the stored value, not overwritten.
        if (counter == null) {
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Did not find GA counter - " + key +
                    ", creating new one.");
            counter = new Counter(usage, counterName);
            mCounters.put(key, counter);

            // This will load the counter into the RAM and when done call the callback.
            counter.loadAsync(callback);
        } else if (callback != null){
            // Runs on the caller's thread with the in-memory value. If this counter's load has not
            // finished yet, the value does not include the stored count.
            callback.onCounterLoaded(counter.mValue);
        }
        return counter;
    }

    /**
     * Counts the usage of a specific type over a number of days. The counter itself is stored
     * by name and persists a restart of the app.
     */
    class Counter {
        private static final String LAST_REPORT = "last_report";
        private static final String VALUE = "value";
        /**
         * 24 * 60 * 60 * 1000.
         */
        private static final long DAY_IN_MS = 86400000;

        private final Usage mType;
        private final String mCategory;
        private long mLastReport;
        private int mValue;
        private SharedPreferences mStorage;

        Counter(Usage type, String category) {
            mType = type;
            mCategory = category;
        }

        private class LoadTask extends AsyncTaskWrapper<Context, Void, Counter> {

            private final CounterLoadedCallback mCallback;

            LoadTask(CounterLoadedCallback callback) {
                mCallback = callback;
            }

            @Override
            protected Counter doInBackground(Context... params) {
                // Reads storage into a separate Counter so the background thread never writes this
                // counter's fields.
                return loadStoredCounter(params[0]);
            }

            @Override
            protected void onPostExecute(Counter result) {
                // Merges into the enclosing counter; the loaded copy is discarded afterwards.
                updateWithStoredCounter(result);
                if (mCallback != null) {
                    mCallback.onCounterLoaded(mValue);
                }
            }
        }

        void clear() {
            mValue = 0;
        }

        void increase(int count) {
            mValue += count;
        }

        /**
         * This will read data from storage without blocking the thread and when done run
         * the callback.
         */
        void loadAsync(CounterLoadedCallback callback) {
            LoadTask task = new LoadTask(callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
        }

        /**
         * Saves the counter asynchronously to storage.
         */
        void save() {
            // Fields are copied into locals so the background write uses the values as of this
            // call.
            final Context context = mContext;
            final SharedPreferences loadedStorage = mStorage;
            final int counterValue = mValue;
            final long counterLastReport = mLastReport;
            MultiThreadedExecutor.INSTANCE.execute(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences.Editor editor;
                    int value;
                    long lastReport;
                    // Storage is null only while the load is pending. The stored value is then
                    // read here and the in-memory amount added, so increases are not lost.
                    if (loadedStorage != null) {
                        editor = loadedStorage.edit();
                        value = counterValue;
                        lastReport = counterLastReport;
                    } else {
                        SharedPreferences storage = context.getSharedPreferences(getPrefsName(),
                                Context.MODE_PRIVATE);
                        value = storage.getInt(VALUE, 0) + counterValue;
                        lastReport = storage.getLong(LAST_REPORT, 0);
                        editor = storage.edit();
                    }
                    Logger.d(LogCat.GOOGLE_ANALYTICS, "Saving GA counter - " + getPrefsName() +
                            ": " + value);
                    editor.putInt(VALUE, value);
                    editor.putLong(LAST_REPORT, lastReport);
                    editor.commit();
                }
            });
        }

        boolean isReportDue() {
            boolean due = false;
            // A last report time of 0 means never loaded or never stored, and such a counter is
            // never due.
            if (mLastReport > 0) {
                // Long arithmetic, so 30 days is 2,592,000,000 ms without int overflow.
                long reportIntervalMs = mType.getReportInterval() * DAY_IN_MS;
                if (System.currentTimeMillis() - mLastReport > reportIntervalMs) {
                    due =  true;
                }
            }
            return due;
        }

        private Counter loadStoredCounter(Context context) {
            SharedPreferences storage = context.getSharedPreferences(getPrefsName(),
                    Context.MODE_PRIVATE);
            int value = storage.getInt(VALUE, 0);
            long lastReport = storage.getLong(LAST_REPORT, 0);

            Counter counter = new Counter(mType, mCategory);
            counter.mStorage = storage;
            counter.mValue = value;
            counter.mLastReport = lastReport;
            return counter;
        }

        private void updateWithStoredCounter(Counter counter) {
            Logger.d(LogCat.GOOGLE_ANALYTICS, "GA counter loaded - " + getPrefsName() + ": "
                    + counter.mValue + "+" + mValue);
            mStorage = counter.mStorage;
            // Adds rather than assigns, keeping increases made while loading.
            mValue += counter.mValue;
            if (counter.mLastReport > 0) {
                mLastReport = counter.mLastReport;
            } else {
                // With no stored report time the clock starts now, so the first report comes one
                // full interval after first use.
                mLastReport = System.currentTimeMillis();
            }
        }

        private String getPrefsName() {
            String categoryPrefsName = mCategory + "_" + mType.getType();
            // Only the hash is used as the file name. Equal keys share a file, and distinct keys
            // with equal hashes would too.
            return String.valueOf(categoryPrefsName.hashCode());
        }

        private void report() {
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Reporting GA counter - " + mCategory
                    + ": " + mValue + " as " + mType.getSlotForValue(mValue));
            AlbumGaHelper.trackEvent(mType, mCategory, mValue);
            // Restarts the interval. Clearing the value is left to the caller.
            mLastReport = System.currentTimeMillis();
        }
    }

    /**
     * Interface used to return a callback with the loaded counter value.
     */
    interface CounterLoadedCallback {
        /**
         * Called when the counter value is available.
         *
         * @param countItem The counter value
         */
        void onCounterLoaded(int countItem);
    }
}
