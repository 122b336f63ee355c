package com.sonyericsson.album;

import com.sonyericsson.album.util.AppBuildConfigHelper;

/**
 * Class that contains configuration constants used in this application.
 */
public class Config {

    /**
     * Optional switch for additional log messages and other changes related to testing or
     * development. This should always be false in production release.
     */
    public static final boolean ENGINEERING = false;

    /**
     * Helper method for generating an authority using this application's current package name.
     *
     * @param suffix The ending of the authority.
     * @return {@code AppBuildConfigHelper.APPLICATION_ID} followed by the {@code suffix}.
     */
    public static String generateAuthority(String suffix) {
        // Nothing is inserted between the parts, so the suffix must bring its own separator. For
        // example, ".provider" gives the package name followed directly by ".provider".
        return getPackageName() + suffix;
    }

    /**
     * @return The current application package name.
     */
    public static String getPackageName() {
        // Every authority built by generateAuthority starts with this value, so changing it
        // changes all of them.
        return AppBuildConfigHelper.APPLICATION_ID;
    }
}
