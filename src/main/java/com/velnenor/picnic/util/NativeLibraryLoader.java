package com.velnenor.picnic.util;

/**
 * <p>
 * Utility class to get information about optional native libraries.
 * </p>
 */
public class NativeLibraryLoader {

    /**
     * volatile so the unlocked check at the top of each load method sees the latest setting.
     */
    private static volatile boolean ENABLE_NATIVE_LIBRARIES = true;
    private static final String NATIVE_DECODER_LIBRARY_NAME = "jpeguser";
    private static final String NATIVE_IO_LIBRARY_NAME = "nativeio";
    /**
     * These flags are read and written only under the class lock.
     */
    private static boolean HAS_NATIVE_DECODER_LIBRARY;
    private static boolean TRIED_LOADING_DECODER_LIBRARY;
    private static boolean HAS_NATIVE_IO_LIBRARY;
    private static boolean TRIED_LOADING_IO_LIBRARY;

    /**
     * Enables loading of native libraries or disable them
     *
     * @param enabled whether or not it's enabled
     */
    public static synchronized void setNativeLibrariesEnabled(boolean enabled) {
        ENABLE_NATIVE_LIBRARIES = enabled;
    }

    /**
     * Loads the native decoder library
     *
     * @return <code>true</code> if the native decoder library was loaded
     */
    public static boolean loadDecoderLib() {
        // Disabling returns false without touching load state; re-enabling later still attempts a
        // load not yet tried.
        if (!ENABLE_NATIVE_LIBRARIES) {
            return false;
        }
        synchronized (NativeLibraryLoader.class) {
            // Loads at most once per process; a failed attempt is remembered and never retried.
            if (!TRIED_LOADING_DECODER_LIBRARY) {
                HAS_NATIVE_DECODER_LIBRARY = tryLoad(NATIVE_DECODER_LIBRARY_NAME);
                TRIED_LOADING_DECODER_LIBRARY = true;
            }
            return HAS_NATIVE_DECODER_LIBRARY;
        }
    }

    /**
     * Loads the native io library
     *
     * @return <code>true </code>if the native io library was loaded
     */
    public static synchronized boolean loadNativeIOLib() {
        if (!ENABLE_NATIVE_LIBRARIES) {
            return false;
        }
        // The method is already synchronized on the class, so this block re-enters the same lock.
        synchronized (NativeLibraryLoader.class) {
            if (!TRIED_LOADING_IO_LIBRARY) {
                HAS_NATIVE_IO_LIBRARY = tryLoad(NATIVE_IO_LIBRARY_NAME);
                TRIED_LOADING_IO_LIBRARY = true;
            }
            return HAS_NATIVE_IO_LIBRARY;
        }
    }

    private static boolean tryLoad(String libraryName) {
        boolean result = false;
        try {
            // A missing or unloadable library throws UnsatisfiedLinkError. It is swallowed and
            // reported as false.
            System.loadLibrary(libraryName);
            result = true;
        } catch (UnsatisfiedLinkError e) {
        }
        return result;
    }
}
