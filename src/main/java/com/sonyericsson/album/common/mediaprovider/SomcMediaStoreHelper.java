package com.sonyericsson.album.common.mediaprovider;

import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper.Columns;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to be able to use custom projection and uri to access the SOMC extended media
 * store instead of the Android default.
 *
 * The SOMC extended media store may not be available on all devices, and only a subset of its
 * columns may be available.
 *
 * The class therefore provides functionality to easily request the correct projection and to
 * get the correct uri to use.
 *
 * To access data using the SOMC extended media store columns
 * {@link SomcMediaStoreWrapper#isSomcMediaStoreAvailable()} must be checked. Use
 * {@link SomcMediaStoreHelper#getContentUri()} together with {@link #getProjection()}.
 */
public final class SomcMediaStoreHelper {

    private static final String[] MEDIA_COLUMNS = {
            Columns._ID,
            Columns.DATA,
            Columns.MEDIA_TYPE,
            Columns.MIME_TYPE,
            Columns.DATE_MODIFIED,
            "latitude",
            "longitude",
            MediaStore.Files.FileColumns.ORIENTATION,
            Columns.IS_DRM,
            Columns.DURATION,
            Columns.WIDTH,
            Columns.HEIGHT,
            Columns.BUCKET_ID,
            Columns.SIZE
    };

    private static final String[] BASE_MEDIA_PROJECTION;
    private static final String[] SOMC_MEDIA_PROJECTION;

    static {
        List<String> projectionList = new ArrayList<>();

        for (String column : MEDIA_COLUMNS) {
            projectionList.add(column);
        }
        // This may be a CASE expression aliased as the date-taken column rather than a plain
        // column name.
        projectionList.add(SomcMediaStoreWrapper.getDateTakenColumnName());
        BASE_MEDIA_PROJECTION = projectionList.toArray(
                new String[projectionList.size()]);

        // The list is extended in place. BASE_MEDIA_PROJECTION has already been copied out above,
        // so this must stay after that step.
        SOMC_MEDIA_PROJECTION = toArrayWithSomcMediaColumns(projectionList);
    }

    /**
     * Extra columns are appended after the base ones in a fixed order. The SOMC date-taken column
     * is not added here because it only appears inside the date-taken expression.
     */
    private static String[] toArrayWithSomcMediaColumns(List<String> list) {
        addColumnIfAvailable(list,
                SomcMediaStoreWrapper.ExtendedColumns.FileHash.name,
                SomcMediaStoreWrapper.isFileHashAvailable());
        addColumnIfAvailable(list,
                SomcMediaStoreWrapper.ExtendedColumns.FileType.name,
                SomcMediaStoreWrapper.isFileTypeAvailable());
        addColumnIfAvailable(list,
                SomcMediaStoreWrapper.ExtendedColumns.FileLinkPath.name,
                SomcMediaStoreWrapper.isFileLinkPathAvailable());
        addColumnIfAvailable(list,
                SomcMediaStoreWrapper.ExtendedColumns.UserRating.name,
                SomcMediaStoreWrapper.isUserRatingAvailable());
        addColumnIfAvailable(list,
                SomcMediaStoreWrapper.ExtendedColumns.IsHdr.name,
                SomcMediaStoreWrapper.isHdrAvailable());
        return list.toArray(new String[list.size()]);
    }

    private static void addColumnIfAvailable(List<String> list, String field, boolean isAvailable) {
        if (isAvailable) {
            list.add(field);
        }
    }

    private SomcMediaStoreHelper() {
    }

    /**
     * Gets the SOMC extended media store uri if available, otherwise the AOSP default media
     * store uri will be returned.
     *
     * @return the SOMC extended media store uri if available, otherwise the AOSP default media
     *         store uri.
     */
    public static Uri getContentUri() {
        // Falls back to the platform files uri when the extended store is not available.
        Uri somcUri = getSomcMediaStoreContentUri();
        return (somcUri == null) ? getMediaStoreContentUri() : somcUri;
    }

    /**
     * Gets the SOMC extended media store uri.
     *
     * @return the SOMC extended media store uri, or null if not available.
     */
    @Nullable
    public static Uri getSomcMediaStoreContentUri() {
        return SomcMediaStoreWrapper.getContentUri();
    }

    /**
     * Gets the AOSP default media store uri.
     *
     * @return the AOSP default media store uri.
     */
    public static Uri getMediaStoreContentUri() {
        return MediaStore.Files.getContentUri(SomcMediaStoreWrapper.EXTERNAL_VOLUME);
    }

    /**
     * Gets the supported projection that can be used when querying the returned media store
     * uri to access the supported columns.
     *
     * @return the supported projection that can be used when querying the returned media store
     * uri to access the supported columns.
     */
    public static String[] getProjection() {
        // Returns a copy so callers can modify it without changing the shared arrays. The SOMC
        // projection is used only when isSomcMediaStoreAvailable() is true, which ignores is_hdr,
        // so a store with only is_hdr gets the base projection.
        return SomcMediaStoreWrapper.isSomcMediaStoreAvailable()
                ? SOMC_MEDIA_PROJECTION.clone()
                : BASE_MEDIA_PROJECTION.clone();
    }

    /**
     * Gets the file types of the group covers: a burst, a timeshift burst or a predictive
     * capture shows one cover item for its group.
     *
     * @return the file types of the group covers, in a new list
     */
    public static List<Integer> getCoverOfGroupTypes() {
        List<Integer> types = new ArrayList<>();
        types.add(SomcFileTypes.BURST_COVER);
        types.add(SomcFileTypes.TIMESHIFT_COVER);
        types.add(SomcFileTypes.PREDICTIVE_CAPTURE_COVER);
        return types;
    }

    /**
     * Gets the file types of the group items that are not a cover.
     *
     * @return the file types of the other group items, in a new list
     */
    public static List<Integer> getNoCoverOfGroupTypes() {
        List<Integer> types = new ArrayList<>();
        types.add(SomcFileTypes.BURST_IMAGE);
        types.add(SomcFileTypes.TIMESHIFT_IMAGE);
        types.add(SomcFileTypes.PREDICTIVE_CAPTURE_NON_COVER);
        return types;
    }

    /**
     * Gets the file types of every item that belongs to a group, covers first.
     *
     * @return the file types of the group items, in a new list
     */
    public static List<Integer> getGroupTypes() {
        List<Integer> types = getCoverOfGroupTypes();
        types.addAll(getNoCoverOfGroupTypes());
        return types;
    }
}
