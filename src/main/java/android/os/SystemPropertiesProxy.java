/*
 * Reads boolean and integer system properties by calling the platform SystemProperties class
 * through reflection. Both getters are resolved once at class load. Each public method falls back
 * to the caller's default when its getter is missing or the call fails, so neither method throws
 * in those cases.
 */
package android.os;

import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {

    private static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";
    private static final String GET_BOOLEAN_METHOD_NAME = "getBoolean";
    private static final String GET_INT_METHOD_NAME = "getInt";
    private static Method sGetBoolean;
    private static Method sGetInt;


    static {
        try {
            Class<?> systemPropertiesClass = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            sGetBoolean = systemPropertiesClass.getMethod(GET_BOOLEAN_METHOD_NAME, String.class, boolean.class);
            sGetInt = systemPropertiesClass.getMethod(GET_INT_METHOD_NAME, String.class, int.class);
        } catch (NoSuchMethodException | ClassNotFoundException ignored) {
        }
    }

    public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
        if (sGetBoolean == null) {
            return defaultValue;
        }

        try {
            // The platform method is static, so it is invoked with a null receiver, and the
            // default goes along to it as the second argument.
            return (boolean) sGetBoolean.invoke(null, key, defaultValue);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
        return defaultValue;
    }

    public static int getInt(@NonNull String key, int defaultValue) {
        if (sGetInt == null) {
            return defaultValue;
        }

        try {
            // For example, getInt with default 5 returns 5 when sGetInt could not be found or the
            // reflective call throws.
            return (int) sGetInt.invoke(null, key, defaultValue);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
        return defaultValue;
    }

}
