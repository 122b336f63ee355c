package com.sonyericsson.album.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;

/**
 * Helper class for setting the StrictMode policy. Using this class to set the StrictMode will store the
 * {@link #setPenalty(android.content.Context, com.sonyericsson.album.util.StrictMode.Penalty) setting} in the
 * shared preferences.
 */
public class StrictMode {
    /**
     * The penalty as described by {@link android.os.StrictMode.ThreadPolicy.Builder#penaltyLog()}, etc.
     *
     * @see android.os.StrictMode
     */
    public enum Penalty {
        /** Disable all strict mode checking. */
        OFF,
        /** Log policy violations to Logcat. */
        LOG,
        /**
         * Log policy violations to Logcat, and show a system window to visually
         * flash the screen.
         */
        FLASH,
        /** Crash the whole process on policy violation. */
        DEATH,
    }

    private StrictMode() {
    }

    /**
     * Set the penalty and store it in the shared preferences.
     *
     * @param context The current context.
     * @param penalty The penalty to be set.
     */
    public static void setPenalty(Context context, Penalty penalty) {
        // The penalty is stored as the enum constant's name, so renaming a Penalty constant
        // changes the value written under this key.
        String key = context.getString(R.string.debug_prefs_strict_mode_penalty);
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString(key, penalty.name()).apply();
        // apply() queues the preference write in the background, so the new policies are set here
        // without waiting for that write to finish.
        setPolicies(penalty);
    }

    /**
     * Get the current penalty.
     *
     * @param context Not used.
     * @return Always OFF.
     */
    public static Penalty getPenalty(Context context) {
        return Penalty.OFF;
    }

    /**
     * Fresh builders on each call mean the new policies fully replace the previous ones. For OFF
     * the policies are built with nothing detected, which turns checking off.
     */
    private static void setPolicies(Penalty penalty) {
        android.os.StrictMode.ThreadPolicy.Builder threadPolicy = new android.os.StrictMode.ThreadPolicy.Builder();
        android.os.StrictMode.VmPolicy.Builder vmPolicy = new android.os.StrictMode.VmPolicy.Builder();

        switch (penalty) {
            case OFF:
                break;

            case LOG:
                threadPolicy.detectAll().penaltyLog();
                vmPolicy.detectAll().penaltyLog();
                break;

            case FLASH:
                // The flash penalty is set only on the thread policy, so for FLASH the VM policy
                // only logs.
                threadPolicy.detectAll().penaltyLog().penaltyFlashScreen();
                vmPolicy.detectAll().penaltyLog();
                break;

            case DEATH:
                // DEATH also logs, so the violation is recorded before the process is killed.
                threadPolicy.detectAll().penaltyLog().penaltyDeath();
                vmPolicy.detectAll().penaltyLog().penaltyDeath();
                break;

            default:
                // Reached only if a Penalty constant has no case here. A null penalty throws
                // NullPointerException at the switch instead.
                throw new IllegalArgumentException("Did not recognize penalty: " + penalty);
        }
        android.os.StrictMode.setThreadPolicy(threadPolicy.build());
        android.os.StrictMode.setVmPolicy(vmPolicy.build());
    }

    /**
     * Sets up the initial state of the strict mode policies. Does nothing, the policies are off by default.
     *
     * @param context The related context. Not used.
     */
    public static void setPolicies(Context context) {
    }
}
