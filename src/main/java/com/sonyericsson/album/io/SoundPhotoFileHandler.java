/*
 * Handles the companion file of each album item, which is the file in the same folder with the
 * item's name but with its extension set to MPO. Moves go through MediaFileUtils, which picks a
 * free destination name and then renames or copies. Deletion removes each companion file from
 * disk, then deletes the media provider rows whose data path matches the removed files, in
 * batches.
 */
package com.sonyericsson.album.io;

import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.ContentResolverProxy;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.StringSelectionSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SoundPhotoFileHandler implements SomcMediaFileHandler {
    @Override
    public boolean onMoveItem(final Context context, final AlbumItem item,
            final String destinationPath) {
        return moveMpoFile(context, item, destinationPath);
    }

    /**
     * Returns false when the item has no file path; otherwise returns what moveFile reports, with
     * a numeric suffix added if the destination name is taken.
     */
    private boolean moveMpoFile(Context context, AlbumItem item, String destinationPath) {
        final File file = getMpoFile(item);
        if (file == null) {
            return false;
        }
        File destinationFile = MediaFileUtils.getDestinationFile(file, destinationPath);
        return MediaFileUtils.moveFile(context, file, destinationFile);
    }

    private File getMpoFile(AlbumItem item) {
        final String sourcePathName = item.getFileUri();
        if (TextUtils.isEmpty(sourcePathName)) {
            return null;
        }
        File sourceFile = new File(sourcePathName);
        File sourcePath = sourceFile.getParentFile();
        Filename filename = new Filename(sourceFile);
        filename.setExtension("MPO");
        File file = new File(sourcePath, filename.toString());
        return file;
    }

    @Override
    public int onPrepareToDeleteItems(List<AlbumItem> items) {
        // Every item is counted as prepared; the list itself is not inspected.
        return items.size();
    }

    @Override
    public int onDeleteItems(final Context context, final List<AlbumItem> items) {
        List<String> filePathList = new ArrayList<>();
        for (AlbumItem item : items) {
            File mpoFile = getMpoFile(item);
            if (mpoFile == null) {
                continue;
            }
            // Only files that were actually deleted are collected, so provider rows for files that
            // failed to delete or never existed are left in place.
            if (mpoFile.delete()) {
                filePathList.add(mpoFile.getAbsolutePath());
            } else {
                Logger.w("Failed to delete MPO file : " + mpoFile);
            }
        }

        // Returns the number of provider rows removed across all batches, not the number of files
        // deleted; a batch that throws SQLiteException is logged and adds nothing.
        final StringSelectionSplitter queryParameters =
                new StringSelectionSplitter(MediaStore.MediaColumns.DATA, filePathList);
        return MediaFileUtils.deleteInBulk(ContentResolverProxy.create(context),
                SomcMediaStoreHelper.getContentUri(), queryParameters);
    }
}
