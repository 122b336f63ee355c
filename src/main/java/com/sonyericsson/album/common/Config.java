package com.sonyericsson.album.common;

import com.sonyericsson.album.common.util.AppBuildConfigHelper;

/**
 * Class providing information about application.
 */
public class Config {
    public static final boolean ENGINEERING = false;

    /**
     * Generate authority.
     *
     * @param name String to append to package name
     * @return Authority
     */
    public static String generateAuthority(String name) {
        // Appends with no separator, so a name such as ".provider" yields APPLICATION_ID followed
        // by ".provider".
        return getPackageName() + name;
    }

    /**
     * Get package name.
     *
     * @return Package name
     */
    public static String getPackageName() {
        return AppBuildConfigHelper.APPLICATION_ID;
    }

}
