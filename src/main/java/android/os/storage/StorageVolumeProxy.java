/*
 * Wraps a platform StorageVolume and reads its path and UUID as strings by invoking getPath and
 * getUuid through reflection. Both methods are looked up once at class load, each in its own try,
 * so one missing method leaves the other usable.
 */
package android.os.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeProxy {

    private static Method mMethodGetPath;
    private static Method mMethodGetUuid;
    private StorageVolume mStorageVolume;

    static {
        try {
            mMethodGetPath = Class.forName("android.os.storage.StorageVolume").getMethod("getPath", (Class<?>[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        try {
            mMethodGetUuid = Class.forName("android.os.storage.StorageVolume").getMethod("getUuid", (Class<?>[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * Public factory, since the constructor is private.
     */
    public static StorageVolumeProxy createProxy(StorageVolume storageVolume) {
        return new StorageVolumeProxy(storageVolume);
    }

    private StorageVolumeProxy(@NonNull StorageVolume mStorageVolume) {
        this.mStorageVolume = mStorageVolume;
    }

    public String getPath() {
        return getString(mMethodGetPath);
    }

    public String getUuid() {
        return getString(mMethodGetUuid);
    }

    /**
     * Both getters share this helper. It throws UnsupportedOperationException when the method was
     * not found and wraps reflective failures in RuntimeException.
     */
    private String getString(@Nullable Method method) {
        if (method == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (String) method.invoke(mStorageVolume, (Object[]) null);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
