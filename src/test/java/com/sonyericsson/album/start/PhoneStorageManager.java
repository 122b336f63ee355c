package com.sonyericsson.album.start;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.Collections;
import java.util.List;

/**
 * The storage manager of a phone with its internal storage only: the volume list holds no
 * removable (SD card or USB) volume. Robolectric's StorageManager answers null here instead
 * (no storage service behind the platform's volume list).
 */
@Implements(StorageManager.class)
public class PhoneStorageManager extends ShadowStorageManager {

    /** Lists the mounted removable volumes: none. */
    @Implementation
    protected List<VolumeInfo> getVolumes() {
        return Collections.emptyList();
    }
}
