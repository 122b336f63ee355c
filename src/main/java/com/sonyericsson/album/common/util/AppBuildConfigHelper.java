package com.sonyericsson.album.common.util;

import android.support.annotation.Nullable;

import java.lang.reflect.Field;

public class AppBuildConfigHelper {
    /**
     * The class is looked up by name at runtime, so this module needs no compile-time dependency
     * on it.
     */
    private static final String APP_BUILD_CONFIG_CLASS = "com.sonyericsson.album.AlbumBuildConfig";

    /**
     * Application id read from the app's build config class, or null if it could not be read.
     */
    public static final String APPLICATION_ID = (String)getBuildConfigValue("APPLICATION_ID");

    /**
     * Reads a static field by reflection; a missing class, a missing field or an access failure
     * all return null.
     */
    @Nullable
    private static Object getBuildConfigValue(String fieldName) {
        try {
            Class<?> buildConfig = Class.forName(APP_BUILD_CONFIG_CLASS);

            Field version = buildConfig.getDeclaredField(fieldName);
            version.setAccessible(true);
            return version.get(null);

        } catch (Exception e) {
            // Nothing to do, return null
        }
        return null;
    }
}
