package com.sonyericsson.album.util.dependency.dependencies;

/**
 * The dependency of image resize feature of DLNA.
 */
public class DlnaImageResizeDependency extends DlnaVersionDependency {

    /**
     * This number matches the one in DlnaOnlineContentPushDependency. Each is set separately.
     */
    private static final int IMAGE_RESIZE_SUPPORTED_DLNA_VERSION_CODE = 14680064;

    @Override
    int getVersionCode() {
        return IMAGE_RESIZE_SUPPORTED_DLNA_VERSION_CODE;
    }
}
