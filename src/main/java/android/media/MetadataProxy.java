/*
 * Reads the seek and pause capability flags from a platform Metadata object through reflection.
 * Class loading resolves the has and getBoolean methods and the integer keys SEEK_AVAILABLE and
 * PAUSE_AVAILABLE. Each public query passes its key to getBoolean, which checks has before reading
 * the value and answers false when any piece is missing or the call fails.
 */
package android.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MetadataProxy {

    private static final String METADATA_CLASS_NAME = "android.media.Metadata";
    private static final String SEEK_AVAILABLE_FIELD_NAME = "SEEK_AVAILABLE";
    private static final String PAUSE_AVAILABLE_FIELD_NAME = "PAUSE_AVAILABLE";
    private static final String GET_BOOLEAN_METHOD_NAME = "getBoolean";
    private static final String HAS_METHOD_NAME = "has";

    private static Method sHasMethod;
    private static Method sGetBooleanMethod;
    private static Integer sSeekAvailable;
    private static Integer sPauseAvailable;

    static {
        // One try covers all four lookups in order, so a failure stops every lookup after it. For
        // example, if PAUSE_AVAILABLE is missing, sPauseAvailable stays null and isPauseAvailable
        // answers false, while isSeekAvailable still works.
        try {
            Class<?> metadataClass = Class.forName(METADATA_CLASS_NAME);
            sHasMethod = metadataClass.getMethod(HAS_METHOD_NAME, int.class);
            sGetBooleanMethod = metadataClass.getMethod(GET_BOOLEAN_METHOD_NAME, int.class);

            sSeekAvailable = (Integer) metadataClass.getDeclaredField(SEEK_AVAILABLE_FIELD_NAME).get(null);
            sPauseAvailable = (Integer) metadataClass.getDeclaredField(PAUSE_AVAILABLE_FIELD_NAME).get(null);
        } catch (NoSuchMethodException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        }
    }

    private final Object mMetadata;

    /**
     * Package-private; MediaPlayerProxy.getMetadata creates it with a non-null platform result.
     */
    MetadataProxy(@NonNull Object metadata) {
        mMetadata = metadata;
    }

    public boolean isSeekAvailable() {
        return getBoolean(sSeekAvailable);
    }

    public boolean isPauseAvailable() {
        return getBoolean(sPauseAvailable);
    }

    private boolean getBoolean(@Nullable Integer which) {
        if (sHasMethod == null || sGetBooleanMethod == null || which == null) {
            return false;
        }

        try {
            if ((boolean) sHasMethod.invoke(mMetadata, which)) {
                return (boolean) sGetBooleanMethod.invoke(mMetadata, which);
            }
            return false;
        } catch (IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

}
