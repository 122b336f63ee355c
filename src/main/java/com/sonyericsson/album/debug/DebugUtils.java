package com.sonyericsson.album.debug;

import android.content.Context;
import android.os.Debug;

import java.io.File;

public final class DebugUtils {

    private static final String HPROF_FILE_NAME = "AlbumMemDump.hprof";

    private DebugUtils() {
    }

    /**
     * Creates a dump of the memory currently used by this application, to a
     * file in the external cache directory, on a background thread.
     */
    public static void generateHprof(final Context context) {
        // Each call starts its own thread, so the caller is not blocked while the dump is written.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    File folder = context.getExternalCacheDir();
                    // getExternalCacheDir() returns null when external storage is unavailable. In
                    // that case no dump is written.
                    if (folder != null) {
                        File memDump = new File(folder, HPROF_FILE_NAME);
                        /*
                         * Using an existing partial file would produce a corrupt
                         * hprof file. Make sure no old file is present.
                         */
                        if (memDump.exists()) {
                            boolean deleted = memDump.delete();
                            // A failed delete is only logged. The dump is still attempted on the
                            // same path.
                            if (!deleted) {
                                Logger.d("Could not delete " + HPROF_FILE_NAME + ".");
                            }
                        }
                        Debug.dumpHprofData(memDump.getAbsolutePath());
                    }
                } catch (Throwable t) {
                    // Failures while dumping are ignored.
                }
            }
        }).start();
    }

    /**
     * Checks if the Android Runtime (ART) is used in the current environment,
     * based on the VM version.
     * @return true if ART is active in this environment, false otherwise (using Dalvik presumably).
     */
    public static boolean isArtInUse() {
        String version = System.getProperty("java.vm.version");
        // ART reports a VM version starting with "2", Dalvik one starting with "1". A missing
        // property counts as not ART.
        return version != null && version.startsWith("2");
    }
}
