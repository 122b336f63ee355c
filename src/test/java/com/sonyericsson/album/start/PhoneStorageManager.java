package com.sonyericsson.album.start;

import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The storage manager of a phone with its internal storage only: the volume list holds no
 * removable (SD card or USB) volume. Robolectric's StorageManager answers null here instead
 * (no storage service behind the platform's volume list).
 */
@Implements(StorageManager.class)
public class PhoneStorageManager extends ShadowStorageManager {

    /**
     * Mounts the phone's primary storage at a folder of this machine as a phone has it: mounted
     * (also by its path), its public folders (DCIM, Pictures ...) on it, and {@code StatFs} of it
     * answering the figures of the disk the folder is on.
     *
     * @param root the storage's root folder
     */
    public static void mount(File root) {
        root.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / block),
                (int) (root.getFreeSpace() / block), (int) (root.getUsableSpace() / block));
    }

    /** Lists the mounted removable volumes: none. */
    @Implementation
    protected List<VolumeInfo> getVolumes() {
        return Collections.emptyList();
    }
}
