package com.sonyericsson.album.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageManagerProxy;
import android.os.storage.StorageVolume;
import android.os.storage.StorageVolumeProxy;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for storage volume paths.
 */
public class StoragePathUtil {

    private StoragePathUtil() {
        // Nothing
    }

    /**
     * Whether or not the path is under Camera folder.
     *
     * @param context the application context.
     * @param path the path to be checked.
     * @return true if the folder under camera folder; false otherwise.
     */
    public static boolean isCameraFolder(Context context, String path) {
        if (context == null) {
            throw new IllegalArgumentException("context is not allowed to be null");
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // The list is empty when the volume-list dependency is unavailable. In that case the
        // fallback accepts "/DCIM/" anywhere in the path, not only directly under a volume root.
        List<String> volumeList = getVolumeList(context);
        if (volumeList.isEmpty()) {
            // Try to find /DCIM/ string anyway
            return path.contains("/" + Environment.DIRECTORY_DCIM + "/");
        }

        for (String volume : volumeList) {
            // E.g. /mnt/sdcard/DCIM/
            if (path.startsWith(volume + "/" + Environment.DIRECTORY_DCIM + "/")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get volume list.
     *
     * @param context the application context.
     * @return list of volume paths, empty if the volume list is not supported.
     */
    public static List<String> getVolumeList(Context context) {
        // A new list is built on every call. It stays empty when the dependency is unavailable or
        // no StorageManager service is returned.
        List<String> volumeList = new ArrayList<String>();
        if (!DependencyManager.isAvailable(CommonDependency.STORAGE_MANAGER_GET_VOLUME_LIST)) {
            return volumeList;
        }

        final StorageManager sm = (StorageManager) context.getSystemService(
                Context.STORAGE_SERVICE);
        if (sm != null) {
            StorageVolume[] volumes = StorageManagerProxy.createProxy(sm).getVolumeList();
            for (StorageVolume volume : volumes) {
                volumeList.add(StorageVolumeProxy.createProxy(volume).getPath());
            }
        }

        return volumeList;
    }
}
