/*
 * Produces an SQL selection that excludes files under the cinema directory. It returns the clause
 * only when the CINEMA_PRO dependency is available and null otherwise, so callers must handle a
 * missing clause.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.velnenor.album.cinema.util.Constants;

/**
 * Class that helps to query
 */

public final class CinemaQueryHelper {

    private CinemaQueryHelper() {
    }

    @Nullable
    public static String getExcludeCinemaFolderSelection(Context context) {
        return DependencyManager.isAvailable(context, CommonDependency.CINEMA_PRO) ?
                getExcludeCinemaFolderSelectionFromPath() : null;
    }

    /**
     * The ?* glob excludes anything at least one character below Constants.CINEMA_DIR, including
     * nested folders, because * also matches slashes.
     */
    private static String getExcludeCinemaFolderSelectionFromPath() {
        return "(" + "_data" + " NOT GLOB " +
                "'" + Constants.CINEMA_DIR + "/?*')";
    }
}
