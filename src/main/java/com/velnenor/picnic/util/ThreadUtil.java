package com.velnenor.picnic.util;

import android.os.Looper;

/**
 * Utility class to help with thread related tasks
 */
public class ThreadUtil {
    /**
     * Mask that can be used for thread affinity that will keep the thread
     * off the main CPU
     */
    public static final int AFFINITY_MASK_NOT_MAIN = -2;

    /**
     * Mask that can be used for thread affinity that will assure that the thread
     * will run on any available CPU.
     */
    public static final int AFFINITY_MASK_ANY = -1;

    /**
     * Default value for the background affinity
     */
    private static final boolean DEFAULT_AFFINITY_ENABLED = false;

    /**
     * volatile so a change made on one thread is seen by threads calling setAsBackgroundThread or
     * setAsForegroundThread.
     */
    private static volatile boolean mAffinityEnabled = DEFAULT_AFFINITY_ENABLED;

    private ThreadUtil() {
    }

    /**
     * Enables or disables the thread affinity functionality.
     *
     * @param enabled <code>true</code> to enable; <code>false</code> otherwise
     */
    public static void setBackgroundAffinityEnabled(boolean enabled) {
        mAffinityEnabled = enabled;
    }

    /**
     * Set thread CPU affinity for the native calling thread. Will only
     * work if the native library for Picnic has been loaded.
     * See the method sched_setaffinity in the Linux man page for more
     * information on masks and how affinity works.
     * @param affinityMask Mask to set the thread affinity with. Convenience masks,
     * such as {@link #AFFINITY_MASK_NOT_MAIN} are provided.
     * @return <code>true</code> if the call was successful otherwise
     * <code>false</code>
     */
    public static boolean setThreadAffinity(int affinityMask) {
        // The native affinity functions live in the decoder library, so nothing is changed when it
        // can't load. A native result of 0 means success.
        if (NativeLibraryLoader.loadDecoderLib()) {
            return (nativeSetThreadAffinity(affinityMask) == 0);
        }
        return false;
     }

    private static native int nativeSetThreadAffinity(int affinityMask);

    /**
     * Get current CPU index
     * @return The current CPU index
     */
    public static int getCurrentCpuIndex() {
        if (NativeLibraryLoader.loadDecoderLib()) {
            // Any negative native result is reported as -1, the same value returned when the
            // library isn't loaded.
            long index = nativeGetCurrentCpuIndex();
            if (index < 0) {
                return -1;
            }
            return (int)index;
        }
        return -1;
    }

    private static native int nativeGetCurrentCpuIndex();

    /**
     * Returns the available processors.
     * @return available processors
     */
    public static int getNumCpus() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Sets the thread affinity for a background calling thread.
     * Returns <code>true</code> when setting thread affinity, <code>false</code> when not setting thread affinity.
     * @return whether or not the affinity was set
     */
    public static boolean setAsBackgroundThread() {
        // In two's complement, -2 sets every bit but the lowest. The call is skipped on the main
        // thread and on single-CPU devices, where excluding one CPU would leave none.
        if (mAffinityEnabled && !isMainThread() && getNumCpus() > 1) {
            return setThreadAffinity(ThreadUtil.AFFINITY_MASK_NOT_MAIN);
        }
        return false;
    }

    /**
     * Sets the thread affinity for a foreground calling thread.
     * Returns <code>true</code> when setting thread affinity, <code>false</code> when not setting thread affinity.
     * @return whether or not the affinity was set
     */
    public static boolean setAsForegroundThread() {
        // -1 sets every bit and allows all CPUs, so no CPU count check is needed. This undoes an
        // earlier setAsBackgroundThread.
        if (mAffinityEnabled && !isMainThread()) {
            return setThreadAffinity(ThreadUtil.AFFINITY_MASK_ANY);
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the current thread is the main thread.
     * @return whether or not the thread is the main thread
     */
    public static boolean isMainThread() {
        // myLooper() is null on threads without a looper, which never equals the main looper, so
        // such threads count as non-main.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
