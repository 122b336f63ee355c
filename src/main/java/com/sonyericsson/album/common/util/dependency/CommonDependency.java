/*
 * Each constant names one device or OS capability check and ties it to the describer class that
 * performs it, a readable description and a proprietary flag. DependencyManager creates the
 * describer from getClz() by reflection, runs its validate method and caches the result under the
 * constant itself. StoragePathUtil, for example, asks about STORAGE_MANAGER_GET_VOLUME_LIST before
 * it reads volume paths.
 */
package com.sonyericsson.album.common.util.dependency;

import com.sonyericsson.album.common.util.dependency.dependencies.AmazonShoppingDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.BrowserApplicationDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.CinemaProDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.MediaStoreIsDrmColumnDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.SQLiteRegexpDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.StorageManagerGetPathDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.StorageManagerGetVolumeListDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.StorageManagerGetVolumePathDependency;
import com.sonyericsson.album.common.util.dependency.dependencies.StorageManagerGetVolumeUuidDependency;

/**
 * All dependencies and their properties should be defined here.
 */
public enum CommonDependency implements Dependency {
    /**
     * When this check is not available, getVolumeList returns an empty list, so isCameraFolder
     * falls back to finding a DCIM segment anywhere in the path.
     */
    STORAGE_MANAGER_GET_VOLUME_LIST(
            StorageManagerGetVolumeListDependency.class,
            "Get volume list method is supported on this OS or not.",
            true),
    STORAGE_MANAGER_GET_VOLUME_PATH(
            StorageManagerGetVolumePathDependency.class,
            "Get volume path method is supported on this OS or not.",
            true),
    STORAGE_MANAGER_GET_PATH(
            StorageManagerGetPathDependency.class,
            "Get volume related methods are supported on this OS or not.",
            true),
    STORAGE_MANAGER_GET_VOLUME_UUID(
            StorageManagerGetVolumeUuidDependency.class,
            "Get volume uuid related methods are supported on this OS or not.",
            true),
    SQLITE_REGEXP_SUPPORT(
            SQLiteRegexpDependency.class,
            "SQLite regexp support",
            true),
    BROWSER_APPLICATION(
            BrowserApplicationDependency.class,
            "Browser application is installed on this device or not.",
            false),
    /**
     * This constant and BROWSER_APPLICATION are the only ones created with the proprietary flag
     * set to false.
     */
    AMAZON_SHOPPING(
            AmazonShoppingDependency.class,
            "Amazon shopping application is installed on this device or not.",
            false),
    CINEMA_PRO(
            CinemaProDependency.class,
            "Cinema Pro availability",
            true),
    MEDIA_STORE_IS_DRM_COLUMN(
            MediaStoreIsDrmColumnDependency.class,
            "MediaStore has the DRM column and it may be read.",
            true);

    /**
     * The class is created with newInstance, so it needs an accessible no-argument constructor;
     * otherwise isAvailable(dep) throws IllegalArgumentException, and validate and dump throw
     * RuntimeException.
     */
    private final Class<? extends DependencyDescriber> mClass;

    private final String mDescription;

    private final boolean mIsProprietary;

    CommonDependency(Class<? extends DependencyDescriber> clz, String desc,
            boolean isProprietary) {
        mClass = clz;
        mDescription = desc;
        mIsProprietary = isProprietary;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean isProprietary() {
        return mIsProprietary;
    }

    @Override
    public Class<? extends DependencyDescriber> getClz() {
        return mClass;
    }
}
