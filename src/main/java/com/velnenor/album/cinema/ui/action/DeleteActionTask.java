package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.MediaUtils;

import java.util.Arrays;

/**
 * AsyncTask implementation to delete content on the background thread.
 */
public class DeleteActionTask extends ProgressActionTask<ContentItem> {

    private static final int BULK_SIZE = 200;

    private ContentResolver mContentResolver;

    public DeleteActionTask(Context context) {
        mContentResolver = context.getContentResolver();
    }

    // List<ContentItems> may contain items in 2 or more different directories
    @Override
    protected Void doInBackground(ContentItem... items) {
        // Expects at least one item, since the last batch call below reads items[0].
        publishProgress(0, items.length);

        // Sort the list by file path to group them by folder.
        Arrays.sort(items, new ContentItemComparator());

        // Start of the current run of items sharing a parent folder; the sort makes each folder
        // one contiguous run.
        int index = 0;
        for (int i = 0; i < items.length; i++) {

            // Check if we are looking at different directory and if so
            // bulk delete the current batch and proceed with the next batch
            if (!items[index].parentPath.equals(items[i].parentPath)) {

                // Delete the current batch
                delete(items[index].parentPath, items, index, i);

                // Prepare for the next batch
                index = i;
            }
        }

        // Delete the last batch
        delete(items[index].parentPath, items, index, items.length);

        publishProgress(items.length, items.length);

        // Notify the change to media store so the UI can update itself.
        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);

        return null;
    }

    private void delete(String projectDir, ContentItem[] items, int startIndex, int endIndex) {
        try (CinemaProjectDatabaseHelper helper =
                     CinemaProjectDatabaseHelper.open(projectDir, true)) {
            String[] ids = new String[Math.min(items.length, BULK_SIZE)];
            int i;
            for (i = startIndex; i < endIndex; i++) {
                int index = i % BULK_SIZE;
                ids[index] = String.valueOf(items[i].id);

                // With no project database for the folder, only the media store rows are deleted.
                if (helper != null) {
                    helper.delete(items[i].id, items[i].relativePath);
                }

                // Flushes each full block of BULK_SIZE ids; the branch below flushes the remainder
                // when the folder's run ends.
                if (index == BULK_SIZE - 1) {
                    // i is the index across all items, so progress is reported against the overall
                    // total, not this folder.
                    publishProgress(i + 1, items.length);
                    bulkDelete(ids);

                } else if (i == endIndex - 1) {
                    publishProgress(i + 1, items.length);
                    bulkDelete(Arrays.copyOf(ids, index + 1));
                }
            }
        }
    }

    /**
     * Ids are batched so one delete call covers up to BULK_SIZE rows instead of one call per item.
     */
    private void bulkDelete(String[] ids) {
        mContentResolver.delete(MediaUtils.URI_FILES,
                BaseColumns._ID + " IN (" + TextUtils.join(",", ids) + ")", null);
    }

}
