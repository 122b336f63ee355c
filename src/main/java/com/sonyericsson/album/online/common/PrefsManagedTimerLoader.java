package com.sonyericsson.album.online.common;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sonyericsson.album.util.Preconditions;

/**
 * Implementation of the TimerLoader and adds storing to shared preferences. It requires a context
 * to load and persist the preference while the threshold indicates delta time value to be allowed
 * to use time since last interval.
 */
public abstract class PrefsManagedTimerLoader extends BaseTimerLoader {

    /**
     * Zero doubles as "absent": it is the default when the key is missing and the value written by
     * reset().
     */
    protected static final long NOT_SET = 0L;
    private final String mPrefsKey;

    /**
     * Creates a time loader
     * @param context to use for creating a timer and loading/persisting
     * @param timeThreshold to use for time comparison
     * @param prefsKey for accessing the correct shared preference value
     */
    public PrefsManagedTimerLoader(Context context, long timeThreshold, int prefsKey) {
        super(context, timeThreshold);
        // Here prefsKey is a string resource id, resolved to the key once at construction.
        mPrefsKey = context.getResources().getString(prefsKey);
    }

    /**
     * Creates a time loader
     * @param context to use for creating a timer and loading/persisting
     * @param timeThreshold to use for time comparison
     * @param prefsKey for accessing the correct shared preference value
     */
    public PrefsManagedTimerLoader(Context context, long timeThreshold, String prefsKey) {
        super(context, timeThreshold);
        mPrefsKey = Preconditions.checkNotNull(prefsKey);
    }

    @Override
    public boolean persistTime(long time) {
        // Refusing zero keeps a stored zero meaning only "never set". For zero, nothing is written
        // and false is returned.
        if (time != NOT_SET) {
            // commit() writes synchronously, and its success result becomes the return value.
            return
                PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putLong(mPrefsKey, time)
                .commit();
        }
        return false;
    }

    @Override
    public long loadTime() {
        return PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .getLong(mPrefsKey, NOT_SET);
    }

    @Override
    public void reset() {
        // Writes NOT_SET instead of removing the key; loadTime returns NOT_SET either way.
        PreferenceManager
        .getDefaultSharedPreferences(mContext)
        .edit()
        .putLong(mPrefsKey, NOT_SET)
        .commit();
    }
}
