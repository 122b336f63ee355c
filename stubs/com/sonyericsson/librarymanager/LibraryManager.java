// Stand-in for the phone's shared-library manager (com.sonyericsson.librarymanager, a system
// service not served by any registry): this device has no shared libraries registered, so every
// lookup fails as the real manager does for an unknown library.
package com.sonyericsson.librarymanager;

import android.content.Context;

/**
 * Looks up the versions of the shared libraries installed on the device.
 */
public final class LibraryManager {

    private LibraryManager() {
    }

    /**
     * Gets the library manager.
     *
     * @param context a context.
     * @return the library manager.
     */
    public static LibraryManager getLibraryManager(Context context) {
        return new LibraryManager();
    }

    /**
     * Gets a library by name.
     *
     * @param name the library name.
     * @return the library.
     * @throws IllegalArgumentException if no library of that name is installed.
     */
    public LibraryInfo getLibrary(String name) {
        throw new IllegalArgumentException("Unknown library: " + name);
    }

    /**
     * An installed shared library.
     */
    public static final class LibraryInfo {

        private final int mLatestVersion;

        private LibraryInfo(int latestVersion) {
            mLatestVersion = latestVersion;
        }

        /**
         * Gets the latest installed version of the library.
         *
         * @return the version.
         */
        public int getLatestVersion() {
            return mLatestVersion;
        }
    }
}
