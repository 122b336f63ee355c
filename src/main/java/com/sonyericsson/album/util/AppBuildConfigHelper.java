/*
 * Reads the application ID once, when the class loads, by reflection on a static field of a build
 * config class named only by a string. APPLICATION_ID is null whenever that class or field cannot
 * be found or read.
 */
package com.sonyericsson.album.util;

import android.support.annotation.Nullable;

import java.lang.reflect.Field;

public class AppBuildConfigHelper {
    public static final String APPLICATION_ID;

    private static final String APP_BUILD_CONFIG_CLASS
            = "com.sonyericsson.album.AlbumBuildConfig";

    static {
        APPLICATION_ID = (String) AppBuildConfigHelper.getBuildConfigValue("APPLICATION_ID");
    }

    @Nullable
    private static Object getBuildConfigValue(String fieldName) {
        try {
            Class<?> clazz = Class.forName(APP_BUILD_CONFIG_CLASS);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception ignore) {
            return null;
        }
    }
}
