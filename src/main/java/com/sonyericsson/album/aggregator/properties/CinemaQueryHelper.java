package com.sonyericsson.album.aggregator.properties;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.sonyericsson.album.common.util.SqlOps;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.nio.file.Paths;

/**
 * Helper class for querying Cinema files.
 */
public final class CinemaQueryHelper {

    /**
     * Path for Cinema Pro directory.
     */
    public static final String CINEMA_DIR =
            Paths.get(Environment.DIRECTORY_DCIM, "XPERIA",
                    "CINEMA_PRO")
                    .toString();

    /**
     * Static helper only; no instances.
     */
    private CinemaQueryHelper() {
        // no instances
    }

    /**
     * Get SQL selection excluding files in the Cinema Pro folder.
     * @return exclude selection. Null if the cinema library is not available.
     */
    @Nullable
    public static String getExcludeCinemaFolderSelection(Context context) {
        // The exclusion only applies when the cinema library dependency is available. Otherwise
        // null is returned, and the caller's combining code must accept a null predicate.
        if (DependencyManager.isAvailable(context, AlbumDependency.CINEMA_LIBRARY)) {
            // Matches relative_path such as "DCIM/XPERIA/CINEMA_PRO/x.mp4". GLOB's * also matches
            // "/", so files in subfolders are excluded too.
            final String path = CINEMA_DIR + "/*";
            return "relative_path NOT GLOB " + SqlOps.quote(path);
        } else {
            return null;
        }
    }
}
