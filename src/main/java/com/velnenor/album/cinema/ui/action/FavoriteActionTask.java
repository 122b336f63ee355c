package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.MediaUtils;

import java.util.Arrays;

/**
 * AsyncTask implementation to update the favorite flag of content on the background thread.
 */
public class FavoriteActionTask extends ProgressActionTask<ContentItem> {

    private static final int BULK_SIZE = 200;

    private final boolean mFlagged;

    private ContentResolver mContentResolver;

    public FavoriteActionTask(Context context, boolean flagged) {
        mContentResolver = context.getContentResolver();
        mFlagged = flagged;
    }

    // List<ContentItems> may contain items in 2 or more different directories
    @Override
    protected Void doInBackground(ContentItem... items) {

        // Sort the list by file path to group them by folder.
        Arrays.sort(items, new ContentItemComparator());

        int index = 0;
        for (int i = 0; i < items.length; i++) {

            // Check if we are looking at different directory and if so
            // bulk update the current batch and proceed with the next batch
            if (!items[index].parentPath.equals(items[i].parentPath)) {

                // Update the current batch
                update(items[index].parentPath, items, index, i);

                // Prepare for the next batch
                index = i;
            }
        }

        // Update the last batch
        update(items[index].parentPath, items, index, items.length);

        // Notify the change to media store so the UI can update itself.
        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);

        return null;
    }

    private void update(String projectDir, ContentItem[] items, int startIndex, int endIndex) {
        try (CinemaProjectDatabaseHelper helper =
                     CinemaProjectDatabaseHelper.open(projectDir, true)) {

            // With no project database this folder is skipped; the remaining folders are still
            // updated.
            if (helper == null) {
                return;
            }

            // The same ContentValues objects are reused across blocks and cleared before
            // refilling, so no keys from an earlier item remain.
            ContentValues[] bulk = new ContentValues[Math.min(items.length, BULK_SIZE)];
            int i;
            for (i = startIndex; i < endIndex; i++) {
                int index = (i - startIndex) % BULK_SIZE;
                if (bulk[index] == null) {
                    bulk[index] = new ContentValues();
                } else {
                    bulk[index].clear();
                }
                // Each row carries the id and relative path together with the new flag value.
                bulk[index].put(BaseColumns._ID, items[i].id);
                bulk[index].put("_data", items[i].relativePath);
                bulk[index].put("flagged", mFlagged);

                // A full block of BULK_SIZE rows is written as is.
                if (index == BULK_SIZE - 1) {
                    helper.bulkInsertOrUpdate("files", Arrays.asList(bulk));

                } else if (i == endIndex - 1) {
                    // The trailing partial block is trimmed to index + 1 rows.
                    helper.bulkInsertOrUpdate("files",
                            Arrays.asList(Arrays.copyOf(bulk, index + 1)));
                }
            }
        } catch (SQLiteException e) {
            // Silently fail
        }
    }
}
