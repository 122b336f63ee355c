/*
 * Finds the mount paths of removable SD-card and USB volumes and works out which storage volume
 * UUID a file path belongs to. The card and USB getters ask DependencyManager which storage API
 * exists. They prefer a direct per-type path lookup and otherwise fall back to listing every
 * volume and classifying each one through getStorageType and getPath. Both return "" when no
 * volume is found, or a path with a trailing "/". getUuid returns null for emulated paths.
 * Otherwise it scans the framework volume list on API 24 and later, or uses the legacy prefix
 * match on older releases.
 */
package com.sonyericsson.album.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.DiskInfoProxy;
import android.os.storage.StorageManager;
import android.os.storage.StorageManagerProxy;
import android.os.storage.StorageVolume;
import android.os.storage.StorageVolumeProxy;
import android.os.storage.UserHandleProxy;
import android.os.storage.VolumeInfoProxy;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

import java.io.File;
import java.util.List;

public final class ExternalStorageUtil {

    private static final String TAG = "ExternalStorageUtil";

    private ExternalStorageUtil() { /* don't instantiate me */ }

    /**
     * Classification used only by the volume-listing fallback. The names mirror
     * StorageManagerProxy.StorageType so both lookup paths accept the same requests.
     */
    private enum StorageTypeProxy {
        UNKNOWN,
        INTERNAL,
        EXTERNAL_CARD,
        EXTERNAL_USB
    }

    /**
     * Returns "" when neither storage API is available or no card is found, so the result is never
     * null.
     */
    public static @NonNull String getExtCardPath(@NonNull Context context) {
        String extCardPath = "";
        if (DependencyManager.isAvailable(context, CommonDependency.STORAGE_MANAGER_GET_VOLUME_PATH)) {
            extCardPath = getVolumePath(context, StorageManagerProxy.StorageType.EXTERNAL_CARD);
        } else if (DependencyManager.isAvailable(context, CommonDependency.STORAGE_MANAGER_GET_PATH)) {
            extCardPath = getVolumePath(context, StorageTypeProxy.EXTERNAL_CARD);
        }
        return extCardPath;
    }

    /**
     * This is the same two-level lookup as getExtCardPath, but for USB mass storage.
     */
    public static @NonNull String getExtUsbPath(@NonNull Context context) {
        String usbPath = "";
        if (DependencyManager.isAvailable(context, CommonDependency.STORAGE_MANAGER_GET_VOLUME_PATH)) {
            usbPath = getVolumePath(context, StorageManagerProxy.StorageType.EXTERNAL_USB);
        } else if (DependencyManager.isAvailable(context, CommonDependency.STORAGE_MANAGER_GET_PATH)) {
            usbPath = getVolumePath(context, StorageTypeProxy.EXTERNAL_USB);
        }
        return usbPath;
    }

    private static String getVolumePath(Context context, StorageManagerProxy.StorageType type) {
        String volumePath = StorageManagerProxy.createProxy((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getVolumePath(type);
        // A null from the proxy means no volume of that type exists. It becomes "" to keep the
        // non-null contract of the public getters.
        if (volumePath == null) {
            volumePath = "";
        } else {
            // The trailing slash lets callers append file names directly. It also makes the value
            // a valid prefix for getExtCardUuidLegacy.
            volumePath += "/";
        }
        return volumePath;
    }

    private static String getVolumePath(Context context, StorageTypeProxy type) {
        StorageManagerProxy proxy = StorageManagerProxy.createProxy(
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        // The first volume whose type matches wins, so if several match, the order of getVolumes
        // decides.
        for (VolumeInfoProxy volume : proxy.getVolumes()) {
            StorageTypeProxy volumeType = getStorageType(volume);
            if (type.equals(volumeType)) {
                // If getPath yields "" for the matching volume, the result is just "/".
                return getPath(volume) + "/";
            }
        }
        return "";
    }

    /**
     * Emulated volumes count as INTERNAL. A public volume counts only while mounted writable, and
     * then its disk decides between SD and USB. A read-only volume, or one with no disk, stays
     * UNKNOWN and never matches a card or USB request.
     */
    private static StorageTypeProxy getStorageType(VolumeInfoProxy volume) {
        StorageTypeProxy type = StorageTypeProxy.UNKNOWN;
        int volumeType = volume.getType();
        if (volume.isEmulatedType(volumeType)) {
            type = StorageTypeProxy.INTERNAL;
        } else if (volume.isPublicType(volumeType) && volume.isMountedWritable()) {
            DiskInfoProxy disk = volume.getDisk();
            if (disk != null) {
                if (disk.isSd()) {
                    type = StorageTypeProxy.EXTERNAL_CARD;
                } else if (disk.isUsb()) {
                    type = StorageTypeProxy.EXTERNAL_USB;
                }
            }
        }
        return type;
    }

    private static String getPath(VolumeInfoProxy volume) {
        // The per-user path is preferred. The raw volume path is used when it is null, and "" when
        // both are null.
        File path = volume.getPathForUser(UserHandleProxy.myUserId());
        if (path == null) {
            path = volume.getPath();
        }
        if (path == null) {
            return "";
        } else {
            return path.getPath();
        }
    }

    /**
     * filePath must not be null. With a storage directory of /storage,
     * "/storage/emulated/0/DCIM/a.jpg" returns null at once.
     */
    public static @Nullable String getUuid(@NonNull Context context, String filePath) {
        if (filePath.contains(Environment.getStorageDirectory() + "/emulated/")) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            //noinspection ConstantConditions SDK version check added in android api 24
            List<StorageVolume> volumes = manager.getStorageVolumes();
            // The primary volume is skipped. A match is by substring, so
            // "/storage/ABCD-1234/DCIM/x.jpg" matches a volume whose UUID is "ABCD-1234". The
            // first matching volume's UUID is returned.
            for (StorageVolume volume : volumes) {
                if (volume.isPrimary()) {
                    continue;
                }
                //noinspection ConstantConditions SDK version check added in android api 24
                final String uuid = volume.getUuid();
                if (uuid != null && filePath.contains(uuid)) {
                    return uuid;
                }
            }
        } else {
            return getExtCardUuidLegacy(context, filePath);
        }
        return null;
    }

    /**
     * Matches when filePath starts with a mount point plus a trailing slash, such as a value from
     * getExtCardPath or the path of a file inside the volume.
     */
    private static String getExtCardUuidLegacy(@NonNull Context context, String filePath) {
        // Returns null when the UUID API is unavailable or the path is null or empty.
        if (!DependencyManager.isAvailable(context, CommonDependency.STORAGE_MANAGER_GET_VOLUME_UUID)) {
            return null;
        } else if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        StorageManagerProxy proxy = StorageManagerProxy.createProxy((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        StorageVolume[] volumes = proxy.getVolumeList();
        for (StorageVolume volume : volumes) {
            StorageVolumeProxy volumeProxy = StorageVolumeProxy.createProxy(volume);
            // The slash stops "/storage/sdcard1" from matching a file under "/storage/sdcard10/".
            final String mountPoint = volumeProxy.getPath() + "/";
            if (filePath.startsWith(mountPoint)) {
                return volumeProxy.getUuid();
            }
        }
        return null;
    }
}
