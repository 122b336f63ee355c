package com.sonyericsson.album.dlna;

/**
 * DLNA image resize dependency.
 */
public class DlnaImageResizeDependency extends DlnaVersionDependency {

    /**
     * Hex of the DLNA version with image resize support.
     */
    private static final int IMAGE_RESIZE_SUPPORTED_DLNA_VERSION_CODE = 0x00E00000;

    /**
     * Minimum DLNA package version code needed for image resize. DlnaVersionDependency checks the
     * package against this value.
     */
    @Override
    int getVersionCode() {
        return IMAGE_RESIZE_SUPPORTED_DLNA_VERSION_CODE;
    }

}
