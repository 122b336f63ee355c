/*
 * Holds the album items an action works on and, after prepare, maps each local item's content URI
 * back to its item so URIs can be resolved to items.
 */
package com.sonyericsson.album.selection;

import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumItemExecutorActionInput {
    private final Map<Uri, AlbumItem> mLocalItems = new HashMap<Uri, AlbumItem>();
    List<AlbumItem> mItems;

    AlbumItemExecutorActionInput(List<AlbumItem> items) {
        mItems = items;
    }

    AlbumItem getLocalItem(Uri uri) {
        return mLocalItems.get(uri);
    }

    /**
     * Must run before getLocalItem; non-local items are skipped, and a repeated URI replaces its
     * map entry yet is appended to localUris again.
     */
    void prepare(List<Uri> localUris) {
        for (AlbumItem item : mItems) {
            if (item.isLocal()) {
                mLocalItems.put(item.getContentUri(), item);
                localUris.add(item.getContentUri());
            }
        }
    }
}
