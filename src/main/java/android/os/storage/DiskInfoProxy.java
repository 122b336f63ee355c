/*
 * Wraps a platform DiskInfo object and returns the results of its isSd and isUsb methods, which it
 * invokes through reflection. VolumeInfoProxy.getDisk builds these proxies, and
 * StorageManagerProxy.getVolumePath uses them to pick a volume.
 */
package android.os.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DiskInfoProxy {

    private static final String DISK_INFO_CLASS_NAME = "android.os.storage.DiskInfo";
    private static Method sMethodIsSd, sMethodIsUsb;
    private final Object mDiskInfoInstance;

    static {
        try {
            sMethodIsSd = Class.forName(DISK_INFO_CLASS_NAME).getMethod("isSd");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        try {
            sMethodIsUsb = Class.forName(DISK_INFO_CLASS_NAME).getMethod("isUsb");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    @NonNull
    static DiskInfoProxy createProxy(Object diskInfoInstance) {
        return new DiskInfoProxy(diskInfoInstance);
    }

    private DiskInfoProxy(Object diskInfoInstance) {
        mDiskInfoInstance = diskInfoInstance;
    }

    public boolean isSd() {
        return getBoolean(sMethodIsSd);
    }

    public boolean isUsb() {
        return getBoolean(sMethodIsUsb);
    }

    /**
     * Throws UnsupportedOperationException when the method was not found, and wraps reflective
     * failures in RuntimeException.
     */
    private boolean getBoolean(@Nullable Method method) {
        if (method == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (boolean) method.invoke(mDiskInfoInstance);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
