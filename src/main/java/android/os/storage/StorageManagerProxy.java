/*
 * Exposes a platform StorageManager's volume methods through reflection and finds the mount path
 * of an SD card or USB volume. getVolumes wraps each platform VolumeInfo in a VolumeInfoProxy.
 * getVolumePath walks that list, keeps public volumes, asks each one's DiskInfoProxy for its kind
 * and returns the first matching path. Method lookups happen once at class load, and the static
 * initializer also maps the local StorageType values onto the platform's StorageType enum
 * constants by name.
 */
package android.os.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StorageManagerProxy {

    private static Method mMethodGetVolumes;
    private static Method mMethodGetVolumeList;
    private static Method mMethodGetVolumePath;
    /**
     * Maps each local StorageType value to the platform enum constant with the same name; only the
     * static initializer fills it.
     */
    private static HashMap<StorageType, Object> mStorageTypeMap;
    private static Class<?> mStorageTypeClass;
    private StorageManager mStorageManager;

    static {
        try {
            mMethodGetVolumes = StorageManager.class.getMethod("getVolumes", (Class[]) null);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            mMethodGetVolumeList = StorageManager.class.getMethod("getVolumeList", (Class[]) null);
        } catch (NoSuchMethodException ignored) {
        }

        // The mapping runs only when the platform StorageType class and getVolumePath both
        // resolve; otherwise the catch leaves the map null.
        try {
            mStorageTypeClass = Class.forName("android.os.storage.StorageManager$StorageType");
            mMethodGetVolumePath = StorageManager.class.getMethod("getVolumePath", mStorageTypeClass);

            Object[] objects = mStorageTypeClass.getEnumConstants();
            if (objects == null) {
                throw new RuntimeException("Unexpected StorageType implementation");
            }

            // Each platform constant is matched by its toString against the local names. For
            // example, a constant that prints EXTERNAL_USB maps to StorageType.EXTERNAL_USB;
            // constants with no local match are skipped.
            for (Object object : objects) {
                for (StorageType storageType : StorageType.values()) {
                    if (storageType.name().equals(object.toString())) {
                        if (mStorageTypeMap == null) {
                            mStorageTypeMap = new HashMap<>();
                        }
                        mStorageTypeMap.put(storageType, object);
                        break;
                    }
                }
            }
            // Throws when no constant matched, because the map was then never created, or when
            // only some of the four local values matched. This RuntimeException is not among the
            // caught types, so class initialization fails.
            if (mStorageTypeMap == null
                    || !mStorageTypeMap.isEmpty() && mStorageTypeMap.size() != StorageType.values().length) {
                throw new RuntimeException("Unexpected StorageType implementation");
            }
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    public static StorageManagerProxy createProxy(@NonNull StorageManager storageManager) {
        return new StorageManagerProxy(storageManager);
    }

    private StorageManagerProxy(@NonNull StorageManager storageManager) {
        mStorageManager = storageManager;
    }

    @NonNull
    public List<VolumeInfoProxy> getVolumes() {
        if (mMethodGetVolumes == null) {
            throw new UnsupportedOperationException();
        }

        try {
            // The platform list elements stay untyped, and each is wrapped in its own
            // VolumeInfoProxy in the same order.
            @SuppressWarnings("unchecked") List<Object> result = (List<Object>) mMethodGetVolumes.invoke
                    (mStorageManager, (Object[]) null);

            List<VolumeInfoProxy> volumeInfoList = new ArrayList<>();
            for (Object object : result) {
                volumeInfoList.add(VolumeInfoProxy.createProxy(object));
            }

            return volumeInfoList;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for INTERNAL and UNKNOWN, and when no public volume's disk matches; the first
     * match in getVolumes order wins. Throws UnsupportedOperationException when getVolumes is
     * unavailable.
     */
    @Nullable
    public String getVolumePath(@NonNull StorageType storageType) {
        List<VolumeInfoProxy> volumes = getVolumes();
        if (storageType == StorageType.EXTERNAL_CARD) {
            for (VolumeInfoProxy volumeInfo : volumes) {
                // isPublicType compares the volume's type number with the platform TYPE_PUBLIC
                // constant, so volumes of any other type are skipped.
                if (volumeInfo.isPublicType(volumeInfo.getType())) {
                    DiskInfoProxy disk = volumeInfo.getDisk();
                    if (disk.isSd()) {
                        File file = volumeInfo.getPath();
                        return file.getAbsolutePath();
                    }
                }
            }
        } else if (storageType == StorageType.EXTERNAL_USB) {
            for (VolumeInfoProxy volumeInfo : volumes) {
                if (volumeInfo.isPublicType(volumeInfo.getType())) {
                    DiskInfoProxy disk = volumeInfo.getDisk();
                    if (disk.isUsb()) {
                        File file = volumeInfo.getPath();
                        return file.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    public StorageVolume[] getVolumeList() {
        if (mMethodGetVolumeList == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (StorageVolume[]) mMethodGetVolumeList.invoke(mStorageManager, (Object[]) null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public enum StorageType {
        INTERNAL,
        EXTERNAL_CARD,
        EXTERNAL_USB,
        UNKNOWN
    }

}
