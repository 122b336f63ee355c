/*
 * Declares hooks for moving an album item and for preparing and deleting lists of items, returning
 * success or counts.
 */
package com.sonyericsson.album.io;

import android.content.Context;

import com.sonyericsson.album.list.AlbumItem;

import java.util.List;

interface SomcMediaFileHandler {
    boolean onMoveItem(Context context, AlbumItem item, String destinationPath);
    int onPrepareToDeleteItems(List<AlbumItem> items);
    int onDeleteItems(final Context context, final List<AlbumItem> items);
}
