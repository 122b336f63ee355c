package com.sonyericsson.scenic.system;

/**
 * Static access to diagnostics of the native core. The integer constants below are the identifiers
 * handed to the native getters and setters, so their values are what the native side receives.
 */
public class CoreInfo {
    /**
     * Tasks to repeatedly log info about.
     */
    public static final int TASK_LOG_RENDER = 1;
    /**
     * Task identifiers for getLogTaskEnabled and setLogTaskEnabled.
     */
    public static final int TASK_LOG_FPS = 2;
    public static final int TASK_LOG_SHADER = 3;
    public static final int TASK_LOG_CLIENT_GRAPHICS_HANDLES = 4;
    public static final int TASK_LOG_SCENE_GRAPH = 5;
    public static final int TASK_LOG_SCENE_NODE_DETAIL = 6;

    /**
     * List of warnings.
     */
    public static final int WARN_UNINITIALIZED_ATTRIBUTE = 1;

    /**
     * List of compile flags.
     */
    public static final int COMPILEFLAG_DEBUG = 1;
    /**
     * Flag identifiers for isCompileFlagSet.
     */
    public static final int COMPILEFLAG_EXCEPTIONS = 2;
    public static final int COMPILEFLAG_USE_LOGGING = 3;
    public static final int COMPILEFLAG_RTTI = 4;
    public static final int COMPILEFLAG_ARMEABIV7A = 5;
    public static final int COMPILEFLAG_USE_NEON = 6;
    public static final int COMPILEFLAG_TRACK_GL_MEMORY = 7;
    public static final int COMPILEFLAG_USE_PROFILING = 8;

    /**
     * List of possible logging levels to enable/disable.
     */
    public static final int ANDROID_LOG_UNKNOWN = 0;
    /**
     * Levels for getLogLevelEnabled and setLogLevelEnabled. Values 0 to 8 follow the
     * android_LogPriority order from the NDK log header, from UNKNOWN up to SILENT.
     */
    public static final int ANDROID_LOG_DEFAULT = 1;
    public static final int ANDROID_LOG_VERBOSE = 2;
    public static final int ANDROID_LOG_DEBUG = 3;
    public static final int ANDROID_LOG_INFO = 4;
    public static final int ANDROID_LOG_WARN = 5;
    public static final int ANDROID_LOG_ERROR = 6;
    public static final int ANDROID_LOG_FATAL = 7;
    public static final int ANDROID_LOG_SILENT = 8;

    /**
     * {@link ScenicInfoLogger} to receive the result of logging operations,
     * if set.
     */
    private static volatile ScenicInfoLogger mLogger;

    /**
     * Gets the currently registered logger.
     * @return The registered logger, or null for none.
     */
    public static ScenicInfoLogger getInfoLogger() {
        // The field is volatile, so a logger set on another thread is seen here without locking.
        // This returns null until a logger is set, or after null is set.
        return mLogger;
    }

    /**
     * Sets the logger to send logging operation information to.
     * @param logger The logger to send information to.
     */
    public static void setInfoLogger(ScenicInfoLogger logger) {
        // Passing null removes the current logger.
        mLogger = logger;
    }

    /**
     * Returns the number of bytes of heap memory the core (C++), i.e. not including data, is currently consuming.
     */
    public static native int getMemoryUsageBytes();

    /**
     * Returns the number of bytes of GL buffer (vertex/index) memory the core is currently consuming.
     */
    public static native int getGLBufferMemoryUsage();

    /**
     * Returns an approximation of the number of bytes of GL texture memory the core is currently consuming.
     */
    public static native int getGLTextureMemoryUsage();

    /**
     * Returns true if the provided warning is enabled, false otherwise.
     */
    public static native boolean isWarningEnabled(int warningIdentifier);

    /**
     * Enables or disables the provided warning.
     */
    public static native void enableWarning(int warningIdentifier, boolean enabled);

    /*
     * Gets the logging frequency of FPS.
     */
    public static native float getFpsLogFrequency();

    /*
     * Sets the logging frequency of FPS in seconds.
     * If set to 0 then no logs are done.
     */
    public static native void setFpsLogFrequency(float seconds);

    /**
     * Returns true if logging of the provided task is enabled, false otherwise.
     */
    public static native boolean getLogTaskEnabled(int taskIdentifier);

    /**
     * Enables or disables logging of the provided task.
     */
    public static native void setLogTaskEnabled(int taskIdentifier, boolean enabled);

    /**
     * Returns true if logging of the provided level is enabled, false otherwise.
     */
    public static native boolean getLogLevelEnabled(int logLevel);

    /**
     * Enables or disables logging of the provided level.
     */
    public static native void setLogLevelEnabled(int logLevel, boolean enabled);

    /**
     * Returns the library version major revision number.
     */
    public static native int getLibraryVersionMajor();

    /**
     * Returns the library version minor revision number.
     */
    public static native int getLibraryVersionMinor();

    /**
     * Returns true if the named compile flag is set, false otherwise.
     */
    public static native boolean isCompileFlagSet(int flag);

    /**
     * Prints memory usage to the log.
     */
    public static native void printMemoryUsage();

    /**
     * Lists all existing native objects to the log.
     */
    public static native void listNativeObjects();

    /**
     * Enables profiling (if built into the shared library).
     */
    public static native void startProfiling();

    /**
     * Disables profiling (if built into the shared library).
     */
    public static native void stopProfiling();

}
