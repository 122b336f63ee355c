package com.sonyericsson.album.video.podcast;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.Logger;
import com.velnenor.podcast.Podcast;

/**
 * This class answers questions about the podcast files.
 */
public class PodcastInfoRetriever {

    private static final String[] DATA_PROJECTION = {
            "_id",
            "_data",
    };

    private static final String DATA_SELECTION = "_data=?";

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private PodcastInfoRetriever() {
    }

    /**
     * Check if given file is podcast content.
     *
     * @param context The context
     * @param filepath The path.
     * @return true if the file is podcast contents, false otherwise.
     */
    public static boolean isPodcastContent(Context context, String filepath) {
        boolean ret = false;
        if (!TextUtils.isEmpty(filepath)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Podcast.Episodes.getUri(),
                        DATA_PROJECTION,
                        DATA_SELECTION,
                        new String[] {
                                filepath
                        },
                        null);
                if (cursor != null) {
                    // moveToFirst is false on an empty cursor, so the result is true only if some
                    // row's _data equals the exact path.
                    ret = cursor.moveToFirst();
                }
            } catch (Exception e) {
                // The exception is logged and the result stays false. The cursor is still closed
                // in finally.
                Logger.e("Exception occrued while podcast cursor operation.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }
}
