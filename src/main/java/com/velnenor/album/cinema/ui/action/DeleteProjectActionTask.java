/*
 * Deletes whole project directories on the background thread in two passes that share the counter
 * fields. The first pass resolves each Uri to a directory path and counts the files in its tree to
 * set the progress total. The second pass walks each tree, removing every entry from disk and its
 * media store row, and publishes progress once per entry. After each walk, any remaining media
 * store rows for the directory and everything below it are removed.
 */
package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.util.FileUtils;
import com.velnenor.album.cinema.util.MediaUtils;

import java.io.File;

/**
 * AsyncTask implementation to delete a project on the background thread.
 */
public class DeleteProjectActionTask extends ProgressActionTask<Uri> {
    private ContentResolver mContentResolver;
    private Context mContext;
    /**
     * Set by the counting pass and used as the progress maximum.
     */
    private int mDeleteTargetFilesCount;
    /**
     * Incremented in the tree callback, once per visited entry.
     */
    private int mDeletedFilesCount;

    public DeleteProjectActionTask(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mDeleteTargetFilesCount = 0;
        mDeletedFilesCount = 0;
    }

    @Override
    protected Void doInBackground(final Uri... params) {
        // Count files to delete first.
        for (Uri param : params) {
            String itemData = MediaUtils.getDirectoryMediaItemData(mContext, param);
            // Unresolvable Uris are skipped in both passes, so they add nothing to the total.
            if (itemData == null) {
                continue;
            }
            int count = FileUtils.getTotalFileCountInTree(new File(itemData));
            // A negative count means failure: the task returns before deleting anything and
            // without notifying.
            if (count < 0) {
                // Error occurred.
                return null;
            }
            mDeleteTargetFilesCount += count;
        }
        publishProgress(0, mDeleteTargetFilesCount);

        // Traverse project files.
        for (Uri param : params) {
            String itemData = MediaUtils.getDirectoryMediaItemData(mContext, param);
            if (itemData == null) {
                continue;
            }
            final File topDir = new File(itemData);
            boolean success = FileUtils.seekFileTree(topDir,
                                                     1,
                                                     new FileUtils.SeekFileTreeCallback() {
                @Override
                public boolean onFileFound(File file, FileUtils.FileType type, int depth) {
                    // Symbolic links are removed from disk, but their media store row is not
                    // looked up by path.
                    if (type != FileUtils.FileType.SYMBOLIC_LINK) {
                        deleteFileFromMediaStore(file.getAbsolutePath());
                    }
                    publishProgress(++mDeletedFilesCount, mDeleteTargetFilesCount);
                    // The deletion result becomes the callback's return value to seekFileTree.
                    return FileUtils.deleteFile(file);
                }
            });
            // After a failed walk, later projects are not processed, but notifyChange still runs.
            if (!success) {
                // Error occurred.
                break;
            }
            deleteProjectFromMediaStore(topDir.getAbsolutePath());
        }

        // Notify the change to media store so the UI can update itself.
        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);

        return null;
    }

    private int deleteFileFromMediaStore(String filePath) {
        String[] args = { filePath };
        return mContentResolver.delete(MediaUtils.URI_FILES, "_data=?", args);
    }

    private void deleteProjectFromMediaStore(String projectDir) {
        String selection = SqlOps.concat("_data GLOB ? ", " OR ",
                "_data GLOB ? ");
        String escapedDir = SqlOps.escapeGlob(projectDir);
        // The two patterns match the directory itself and, since GLOB's * also matches slashes,
        // every path nested under it.
        String[] selectionArgs = { escapedDir, escapedDir + "/*" };
        mContentResolver.delete(MediaUtils.URI_FILES, selection, selectionArgs);
    }
}
