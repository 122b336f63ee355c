package android.provider;

import java.lang.reflect.Field;

/**
 * Proxy class for {@link MediaStore}.
 *
 * Some members in {@link MediaStore} are hidden in release version. To access
 * these members as release version, use {@link MediaStoreProxy} utility class.
 */
public class MediaStoreProxy {

    /**
     * Both fields are resolved once in the static block. Null means the platform does not expose
     * the constant, and the matching getter then throws UnsupportedOperationException.
     */
    private static Field sFieldStorageId;
    private static Field sFieldIsDrm;

    static {
        sFieldStorageId = null;
        try {
            Class<?> cls = Class.forName("android.provider.MediaStore$Files$FileColumns");
            sFieldStorageId = cls.getField("STORAGE_ID");
        } catch (ClassNotFoundException e) {
            // storage id not supported so ignore
        } catch (NoSuchFieldException e) {
            // storage id not supported so ignore
        }

        sFieldIsDrm = null;
        try {
            Class<?> cls = Class.forName("android.provider.MediaStore$MediaColumns");
            sFieldIsDrm = cls.getField("IS_DRM");
        } catch (ClassNotFoundException e) {
            // is drm not supported so ignore
        } catch (NoSuchFieldException e) {
            // is drm not supported so ignore
        }
    }

    public static MediaStoreProxy createProxy() {
        return new MediaStoreProxy();
    }

    private MediaStoreProxy() {
    }

    public String getStorageId() {
        if (null == sFieldStorageId)
            throw new UnsupportedOperationException();

        try {
            // The constant is a static field, so get ignores its receiver and null is passed.
            return (String)sFieldStorageId.get(null);
        } catch (IllegalAccessException e) {
            // The field was found with getField, so it is public; an access failure is unexpected
            // and is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public String getIsDrm() {
        if (null == sFieldIsDrm)
            throw new UnsupportedOperationException();

        try {
            return (String)sFieldIsDrm.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
