/*
 * Marks a podcast episode as played and reports its first playback. The task runs off the main
 * thread with a file path as its first parameter, reads the episode row whose _data matches that
 * path, and sends a tracking event only if is_played is 0. It then sets is_played to 1 for that
 * path. The check must run before the update, or the row would always read as already played.
 */
package com.sonyericsson.album.video.podcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.tracker.EasyTrackerWrapper;
import com.velnenor.podcast.Podcast;

/**
 * Check if the podcast video is first played. if first played, send GA event.
 */
public class PodcastFirstPlayedCheckTask extends AsyncTask<String, Void, Object> {

    private static final String[] PROJECTION = { "_id", "is_played" };
    private static final String SELECTION = "_data=?";
    private static final int IS_PLAYED = 1;
    private static final int NOT_PLAYED = 0;
    private final Context mContext;

    public PodcastFirstPlayedCheckTask(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("resolver is not allowed to be null");
        }

        mContext = context;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Execute must be given at least one path, or this throws; any extra parameters are
        // ignored.
        String filepath = params[0];
        if (!TextUtils.isEmpty(filepath)) {
            // Check if already played
            if (isFirstPlayed(filepath)) {
                // Reached only when a matching row exists and its is_played reads 0; a missing
                // row, a failed query or an unreadable column all count as not first played.
                EasyTrackerWrapper.getInstance().trackEvent(
                        mContext.getString(R.string.category_podcast),
                        mContext.getString(R.string.action_podcast_update), "", 0L);
            }

            // Update playback status
            ContentValues values = new ContentValues();
            values.put("is_played", IS_PLAYED);
            // Runs even when no row matched the check; with no match it changes nothing.
            mContext.getContentResolver().update(Podcast.Episodes.getUri(), values, SELECTION,
                    new String[] {
                        filepath
                    });
        }
        return null;
    }

    private boolean isFirstPlayed(String filepath) {
        boolean ret = false;
        if (!TextUtils.isEmpty(filepath)) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(Podcast.Episodes.getUri(),
                        PROJECTION, SELECTION, new String[] {
                                filepath
                        }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Only 0 counts as unplayed, so the -1 default for a missing column suppresses
                    // the event.
                    int status = getInt(cursor, "is_played", -1);
                    if (status == NOT_PLAYED) {
                        ret = true;
                    }
                }
            } catch (Exception e) {
                // Query failures leave the result as it is.
                return ret;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    private int getInt(Cursor cursor, String columnName, int defaultValue) {
        int ret = defaultValue;

        // Returns the default for a closed cursor or an absent column rather than throwing.
        if (!cursor.isClosed()) {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0) {
                ret = cursor.getInt(index);
            }
        }

        return ret;
    }

}
