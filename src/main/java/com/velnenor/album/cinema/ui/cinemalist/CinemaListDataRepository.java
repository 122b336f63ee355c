/*
 * Builds media-store file queries for the cinema directory. One query returns videos that sit
 * directly inside it; the other returns images directly inside its SCREEN_GRABS folder. Both sort
 * newest first and wrap the cursor in an OptCursor.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.MediaUtils;

public class CinemaListDataRepository {

    /**
     * Three conditions joined by AND: a media type, a path GLOB pattern, and a path NOT GLOB
     * pattern.
     */
    private static final String SELECTION
            = SqlOps.concat(
            SqlOps.concat(
                    "media_type=?",
                    " AND ",
                    "_data GLOB ? "),
            " AND ",
            "_data NOT GLOB ? ");

    private static final String[] SELECTION_ARGS =
            new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                    Constants.CINEMA_DIR + "/*",
                    Constants.CINEMA_DIR + "/*/*"
            };

    /**
     * Same pattern one level down: only images directly inside SCREEN_GRABS match.
     */
    private static final String[] SELECTION_ARGS_SCREEN_GRAB =
            new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    Constants.CINEMA_DIR + "/SCREEN_GRABS/*",
                    Constants.CINEMA_DIR + "/SCREEN_GRABS/*/*"
            };

    /**
     * Newest capture date first; rows with equal dates are ordered by path.
     */
    private static final String SORT_ORDER = "datetaken DESC ,_data";

    public static OptCursor query(Context context, CancellationSignal signal) {
        return new OptCursor(ContentResolverCompat.query(
                context.getContentResolver(),
                MediaUtils.URI_FILES,
                null,
                SELECTION,
                SELECTION_ARGS,
                SORT_ORDER,
                signal));
    }

    public static OptCursor queryScreenGrab(Context context, CancellationSignal signal) {
        return new OptCursor(ContentResolverCompat.query(
                context.getContentResolver(),
                MediaUtils.URI_FILES,
                null,
                SELECTION,
                SELECTION_ARGS_SCREEN_GRAB,
                SORT_ORDER,
                signal));
    }
}
