package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.StoragePaths;

import java.io.File;

/**
 * An Album containing all media that is Backed up on an separate storage.
 */
public class AlbumBackupAlbum extends LocalAlbum {
    private AlbumBackupAlbum(String title, String albumId, Uri coverUri, ContentTypes contentType,
            Screen screen, StoragePaths.StorageType storageType, String storagePath) {
        // Passes the screen's enum name as a string and null for the two unused arguments.
        super(title, albumId, coverUri, contentType, screen.name(), storageType, null, storagePath, null);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools, Context context) {
        // Uses the same backup properties as the aggregator query in createAlbumBackupAlbum, so
        // the grid lists the items that were counted.
        return GridAdapterFactory.createAdapter(context, uiItemRequester, itemPools,
                PropertiesCreator.getAlbumBackupProperties(context, 0));
    }

    /**
     * Creates a backup album if the backup folder contains any files.
     *
     * @param context The current context.
     * @param cancellationSignal A signal to cancel the creation.
     * @return The album if the backup folder contains any files, otherwise null.
     */
    public static Album createAlbum(Context context, CancellationSignal cancellationSignal) {
        // Always runs the check. A null bucket id only causes an early null when the preview also
        // has a null bucket id.
        return createAlbumBackupAlbum(context, true, null, cancellationSignal);
    }

    /**
     * Creates a backup album if the backup folder contains any files.
     *
     * @param context The current context.
     * @param checkFirst Indicates if a check to see if there are any items in the backup folder
     *                   should be performed. If this is false, no album is created.
     * @param backupAlbumBucketId BucketId of backup album.
     * @param cancellationSignal A signal to cancel the creation.
     * @return The album if the backup folder contains any files, otherwise null.
     */
    public static Album createAlbum(final Context context, final boolean checkFirst, final String backupAlbumBucketId,
                                          final CancellationSignal cancellationSignal) {
        return createAlbumBackupAlbum(context, checkFirst, backupAlbumBucketId, cancellationSignal);
    }

    private static Album createAlbumBackupAlbum(final Context context, final boolean checkFirst, final String backupAlbumBucketId,
                                                final CancellationSignal cancellationSignal) {
        Aggregator aggregator = null;
        Album album = null;
        try {
            aggregator = AggregatorFactory.newAggregator(context.getContentResolver(), cancellationSignal,
                    PropertiesCreator.getAlbumBackupProperties(context, 0));
            // If checkFirst is false or the aggregator is empty, no album is built and null is
            // returned.
            if (checkFirst && aggregator.moveToFirst()) {
                AlbumItem preview = AggregatorUtil.createItem(context, aggregator);
                // Returns null when the preview already belongs to the given bucket.
                // TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(backupAlbumBucketId, preview.getBucketId())) {
                    return null;
                }
                StoragePaths storagePaths = StoragePaths.getInstance(context);
                String backupPath = storagePaths.getAmazonBackupPath();
                StoragePaths.StorageType storageType = storagePaths.getStorageTypeForPath(backupPath);
                String title = new File(backupPath).getName();
                album = new AlbumBackupAlbum(title, preview.getBucketId(),
                        null, ContentTypes.LOCAL_ALBUM_BACKUP, Screen.OTHER, storageType, backupPath);
                // The size is read while the aggregator is still open; it is closed in finally.
                album.setSize(aggregator.getSize());
                album.setPreviewItem(preview);
                album.addActionSupport(AlbumActions.CREATE_SHORTCUT);
                album.addActionSupport(AlbumActions.MOVE);
            }
            return album;
        } catch (AggregatorException e) {
            // Returns whatever album was built before the failure, which is usually null.
            Logger.e("Failed to create camera roll album", e);
            return album;
        } finally {
            // newAggregator may throw before assigning a value, so close() is skipped then. The
            // early return above still closes the aggregator.
            if (aggregator != null) {
                aggregator.close();
            }
        }
    }

}
