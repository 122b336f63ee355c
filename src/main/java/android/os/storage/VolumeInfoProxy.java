/*
 * Wraps a platform VolumeInfo object and forwards type, disk, writability, path, state and
 * environment queries to it through reflection. Seven methods and the TYPE_EMULATED and
 * TYPE_PUBLIC constants are resolved once at class load, each in its own try, so one missing
 * member disables only the getter that needs it. Each getter throws UnsupportedOperationException
 * when its member is missing, and each reflective one wraps failures in RuntimeException.
 * StorageManagerProxy creates instances from getVolumes, and getDisk hands back a DiskInfoProxy.
 */
package android.os.storage;

import android.support.annotation.NonNull;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VolumeInfoProxy {

    private static final String VOLUME_INFO_CLASS_NAME = "android.os.storage.VolumeInfo";
    private static Method sMethodGetType, sMethodGetDisk, sMethodIsMountedWritable, sMethodGetPathForUser,
            sMethodGetPath, sMethodGetState, sMethodGetEnvironmentForState;
    /**
     * Platform type constants that isEmulatedType and isPublicType compare against; they stay null
     * when they could not be read.
     */
    private static Integer sTypeEmulated;
    private static Integer sTypePublic;
    private final Object mVolumeInfoInstance;

    static {
        try {
            sMethodGetType = Class.forName(VOLUME_INFO_CLASS_NAME).getMethod("getType");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        try {
            sMethodGetDisk = Class.forName(VOLUME_INFO_CLASS_NAME).getMethod("getDisk");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        try {
            sMethodIsMountedWritable = Class.forName(VOLUME_INFO_CLASS_NAME).getMethod("isMountedWritable");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        try {
            sMethodGetPathForUser = Class.forName(VOLUME_INFO_CLASS_NAME).getMethod("getPathForUser", int.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        try {
            sMethodGetPath = Class.forName(VOLUME_INFO_CLASS_NAME).getMethod("getPath");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        try {
            sMethodGetState = Class.forName(VOLUME_INFO_CLASS_NAME).getMethod("getState");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        try {
            sMethodGetEnvironmentForState = Class.forName(VOLUME_INFO_CLASS_NAME)
                    .getMethod("getEnvironmentForState", int.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        // The field value is unboxed to int and then boxed again into the Integer; an
        // IllegalAccessException is printed and leaves the constant null.
        try {
            sTypeEmulated = (int) Class.forName(VOLUME_INFO_CLASS_NAME).getDeclaredField("TYPE_EMULATED").get(null);
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            sTypePublic = (int) Class.forName(VOLUME_INFO_CLASS_NAME).getDeclaredField("TYPE_PUBLIC").get(null);
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private factory used by StorageManagerProxy.getVolumes.
     */
    @NonNull
    static VolumeInfoProxy createProxy(@NonNull Object volumeInfoInstance) {
        return new VolumeInfoProxy(volumeInfoInstance);
    }

    private VolumeInfoProxy(@NonNull Object volumeInfoInstance) {
        mVolumeInfoInstance = volumeInfoInstance;
    }

    /**
     * Returns the raw platform type number; pass it to isPublicType or isEmulatedType to classify
     * it.
     */
    public int getType() {
        if (sMethodGetType == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (int) sMethodGetType.invoke(mVolumeInfoInstance);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The platform result is wrapped as it is, with no null check, so later DiskInfoProxy calls
     * run against that object.
     */
    @NonNull
    public DiskInfoProxy getDisk() {
        if (sMethodGetDisk == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return DiskInfoProxy.createProxy(sMethodGetDisk.invoke(mVolumeInfoInstance));
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the platform isMountedWritable result unboxed to a boolean.
     */
    public boolean isMountedWritable() {
        if (sMethodIsMountedWritable == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (boolean) sMethodIsMountedWritable.invoke(mVolumeInfoInstance);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes userId to the platform getPathForUser. That method was looked up with an int
     * parameter, so reflection boxes the argument and unboxes it again.
     */
    public File getPathForUser(int userId) {
        if (sMethodGetPathForUser == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (File) sMethodGetPathForUser.invoke(mVolumeInfoInstance, userId);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public File getPath() {
        if (sMethodGetPath == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (File) sMethodGetPath.invoke(mVolumeInfoInstance);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the given number with TYPE_EMULATED, not this volume's own type; the Integer
     * unboxes for the == test. For example, isEmulatedType(getType()) is true only when the two
     * ints are equal.
     */
    public boolean isEmulatedType(int type) {
        if (sTypeEmulated == null) {
            throw new UnsupportedOperationException();
        }
        return sTypeEmulated == type;
    }

    /**
     * Runs the same check against TYPE_PUBLIC; StorageManagerProxy.getVolumePath calls it with
     * getType() to keep only public volumes.
     */
    public boolean isPublicType(int type) {
        if (sTypePublic == null) {
            throw new UnsupportedOperationException();
        }
        return sTypePublic == type;
    }

    /**
     * Takes a state number, such as the value from getState, and returns the platform's String for
     * it.
     */
    public String getEnvironmentForState(int state) {
        if (sMethodGetEnvironmentForState == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (String) sMethodGetEnvironmentForState.invoke(mVolumeInfoInstance, state);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns this volume's platform state number as an int.
     */
    public int getState() {
        if (sMethodGetState == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (int) sMethodGetState.invoke(mVolumeInfoInstance);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
