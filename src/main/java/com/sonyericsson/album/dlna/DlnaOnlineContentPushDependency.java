package com.sonyericsson.album.dlna;

/**
 * DLNA online content push dependency
 */
public class DlnaOnlineContentPushDependency extends DlnaVersionDependency {

    /**
     * Hex of the DLNA version with online content push support.
     */
    private static final int ONLINE_CONTENT_PUSH_SUPPORTED_DLNA_VERSION_CODE = 0x00E00000;

    /**
     * Minimum DLNA package version code needed for online content push. DlnaVersionDependency
     * checks the package against this value.
     */
    @Override
    int getVersionCode() {
        return ONLINE_CONTENT_PUSH_SUPPORTED_DLNA_VERSION_CODE;
    }
}
