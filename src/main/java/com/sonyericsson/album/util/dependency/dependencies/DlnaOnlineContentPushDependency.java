package com.sonyericsson.album.util.dependency.dependencies;

/**
 * The dependency of online content push feature of DLNA.
 */
public class DlnaOnlineContentPushDependency extends DlnaVersionDependency {

    /**
     * This number matches the one in DlnaImageResizeDependency. Changing it affects only online
     * content push.
     */
    private static final int ONLINE_CONTENT_PUSH_SUPPORTED_DLNA_VERSION_CODE = 14680064;

    @Override
    int getVersionCode() {
        return ONLINE_CONTENT_PUSH_SUPPORTED_DLNA_VERSION_CODE;
    }
}
