package com.sonyericsson.album.debug;

/**
 * Information on which commit this build was produced from.
 */
public class ScmVersion {
    /**
     * A SHA identifying the commit used by the build.
     */
    public static final String SHA1 = "9f46b1d0e3316ab0c70dca2e866b44fa6df6c856";
}
