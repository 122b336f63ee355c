package com.sonyericsson.album.dlna;

/**
 * Dependency checker handling DLNA video content.
 */
public class DlnaVideoDependency extends DlnaVersionDependency {

    /**
     * Hex of the DLNA version with video content support.
     */
    private static final int VIDEO_SUPPORTED_DLNA_VERSION_CODE =
            android.R.string.copyUrl;

    /**
     * Minimum DLNA package version code for video content. DlnaVersionDependency checks the
     * package against this value.
     */
    @Override
    int getVersionCode() {
        return VIDEO_SUPPORTED_DLNA_VERSION_CODE;
    }

}
