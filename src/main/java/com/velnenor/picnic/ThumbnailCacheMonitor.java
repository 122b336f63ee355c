/*
 * Callbacks for a read-write thumbnail area. They are notified when a record is added or removed
 * and when the area is purged, and canRemoveThumbnail is asked whether a given record may be
 * removed.
 */
package com.velnenor.picnic;

import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

public interface ThumbnailCacheMonitor {

    void onAdd(final ReadWriteThumbnailArea thumbnailArea, final ThumbnailRecord record);

    void onRemove(final ReadWriteThumbnailArea thumbnailArea, final ThumbnailRecord record);

    void onPurge(final ReadWriteThumbnailArea thumbnailArea);

    boolean canRemoveThumbnail(final ReadWriteThumbnailArea thumbnailArea, final ThumbnailRecord record);
}
