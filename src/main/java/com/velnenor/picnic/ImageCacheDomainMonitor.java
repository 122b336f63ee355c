/*
 * Callbacks for changes to an ImageCacheDomain: a record added or removed, or the whole domain
 * purged, with canRemove answering whether a record may be removed.
 */
package com.velnenor.picnic;

import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;

public interface ImageCacheDomainMonitor {

    void onAdd(ImageCacheDomain domain, ImageDataRecord record);

    boolean canRemove(ImageCacheDomain domain, ImageDataRecord record);

    void onRemove(ImageCacheDomain domain, ImageDataRecord record);

    void onPurge(ImageCacheDomain domain);
}
