package com.sonyericsson.album;

/**
 * Automatic generated class.
 * Contains build information such as build flavor, debug and version.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sonyericsson.album";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "albumLive";
  public static final int VERSION_CODE = 20054036;
  public static final String VERSION_NAME = "9.9.A.0.20";
  public static final String SHA1 = "9f46b1d0e3316ab0c70dca2e866b44fa6df6c856";
}
