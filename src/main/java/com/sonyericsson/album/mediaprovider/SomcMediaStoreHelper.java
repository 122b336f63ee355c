/*
 * Builds the query column lists once, at class load, for media and for predictive-capture cover
 * and group queries. Each list comes in two forms: base columns only, or base columns plus
 * whichever vendor columns the wrapper reports available. The getters choose the form by whether
 * the vendor media store is available and return a copy. getContentUri likewise prefers the vendor
 * URI and falls back to the standard external files URI.
 */
package com.sonyericsson.album.mediaprovider;

import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to define necessary references to MediaStore and SomcMediaStore.
 */
public final class SomcMediaStoreHelper {
    /**
     * These 15 columns start every projection in this order. The wrapper's date-taken column
     * follows them, making 16 base entries.
     */
    private static final String[] MEDIA_COLUMNS = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            "latitude",
            "longitude",
            MediaStore.Images.ImageColumns.ORIENTATION,
            "is_drm",
            "duration",
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            "bucket_id",
            MediaStore.MediaColumns.SIZE,
            "isprivate"
    };

    /**
     * Appended after the 16 base entries: a constant predictive-capture type column plus a
     * COUNT(_id) aggregate named item_count_in_group.
     */
    private static final String[] PDC_COVER_COLUMNS = {
            SomcContentColumns.PROJECTION_SOMC_CONTENT_TYPE_PREDICTIVE_CAPTURE,
            SomcContentColumns.PROJECTION_ITEM_COUNT_IN_GROUP
    };

    /**
     * Same shape as the cover columns, but the count is the literal -1, so these rows carry no
     * real count and no aggregate is added.
     */
    private static final String[] PDC_GROUP_COLUMNS = {
            SomcContentColumns.PROJECTION_SOMC_CONTENT_TYPE_PREDICTIVE_CAPTURE,
            SomcContentColumns.PROJECTION_ITEM_COUNT_IN_GROUP_FOR_NON_COVER
    };

    private static final String[] BASE_MEDIA_PROJECTION;
    private static final String[] SOMC_MEDIA_PROJECTION;
    private static final String[] BASE_PDC_COVER_PROJECTION;
    private static final String[] SOMC_PDC_COVER_PROJECTION;
    private static final String[] BASE_PDC_GROUP_PROJECTION;
    private static final String[] SOMC_PDC_GROUP_PROJECTION;

    static {
        // Three separate lists are needed because each projection appends different columns, and
        // toArrayWithSomcMediaColumns adds to the list it is given.
        ArrayList<String> baseMediaProjection = new ArrayList<String>();
        ArrayList<String> basePdcCoverProjection = new ArrayList<String>();
        ArrayList<String> basePdcGroupProjection = new ArrayList<String>();
        for (String mediaColumn : MEDIA_COLUMNS) {
            baseMediaProjection.add(mediaColumn);
            basePdcCoverProjection.add(mediaColumn);
            basePdcGroupProjection.add(mediaColumn);
        }
        baseMediaProjection.add(SomcMediaStoreWrapper.getDateTakenColumnName());
        basePdcCoverProjection.add(SomcMediaStoreWrapper.getDateTakenColumnName());
        basePdcGroupProjection.add(SomcMediaStoreWrapper.getDateTakenColumnName());

        // The base array must be taken before the vendor columns are appended to this same list.
        // Swapping these two lines would put vendor columns into the base projection.
        BASE_MEDIA_PROJECTION = baseMediaProjection.toArray(
                new String[baseMediaProjection.size()]);
        SOMC_MEDIA_PROJECTION = toArrayWithSomcMediaColumns(baseMediaProjection);

        // The cover columns follow date taken, giving 18 base cover entries. Vendor columns, when
        // present, come after them.
        for (String pdcCoverColumn : PDC_COVER_COLUMNS) {
            basePdcCoverProjection.add(pdcCoverColumn);
        }
        BASE_PDC_COVER_PROJECTION = basePdcCoverProjection.toArray(
                new String[basePdcCoverProjection.size()]);
        SOMC_PDC_COVER_PROJECTION = toArrayWithSomcMediaColumns(basePdcCoverProjection);

        for (String pdcGroupColumn : PDC_GROUP_COLUMNS) {
            basePdcGroupProjection.add(pdcGroupColumn);
        }
        BASE_PDC_GROUP_PROJECTION = basePdcGroupProjection.toArray(
                new String[basePdcGroupProjection.size()]);
        SOMC_PDC_GROUP_PROJECTION = toArrayWithSomcMediaColumns(basePdcGroupProjection);
    }

    private static String[] toArrayWithSomcMediaColumns(ArrayList<String> projection) {
        // Appends straight to the caller's list in the fixed order hash, type, link path, rating,
        // skipping any the wrapper reports missing. For example, with only type and rating
        // available, 16 base columns become 18.
        addColumnIfAvailable(projection, "somchash",
                SomcMediaStoreWrapper.isFileHashAvailable());
        addColumnIfAvailable(projection, "somctype",
                SomcMediaStoreWrapper.isFileTypeAvailable());
        addColumnIfAvailable(projection, "filelinkpath",
                SomcMediaStoreWrapper.isFileLinkPathAvailable());
        addColumnIfAvailable(projection, "userrating",
                SomcMediaStoreWrapper.isUserRatingAvailable());
        return projection.toArray(new String[projection.size()]);
    }

    private static void addColumnIfAvailable(List<String> projection, String column,
            boolean isColumnAvailable) {
        if (isColumnAvailable) {
            projection.add(column);
        }
    }

    private SomcMediaStoreHelper() {
    }

    /**
     * Returns the content URI.
     * @return The SomcMediaStore content URI, or the MediaStore one if it is not available.
     */
    public static Uri getContentUri() {
        // A null vendor URI means that store is absent, so the standard external files URI is used
        // instead.
        Uri contentUri = getSomcMediaStoreContentUri();
        if (contentUri == null) {
            contentUri = getMediaStoreContentUri();
        }
        return contentUri;
    }

    @Nullable
    public static Uri getSomcMediaStoreContentUri() {
        return SomcMediaStoreWrapper.getContentUri();
    }

    public static Uri getMediaStoreContentUri() {
        return MediaStore.Files.getContentUri("external");
    }

    public static String[] getProjection() {
        if (SomcMediaStoreWrapper.isSomcMediaStoreAvailable()) {
            // Returns a copy, so a caller that edits the array cannot change the static projection
            // later callers get.
            return SOMC_MEDIA_PROJECTION.clone();
        } else {
            return BASE_MEDIA_PROJECTION.clone();
        }
    }

    public static String[] getPdcProjection() {
        if (SomcMediaStoreWrapper.isSomcMediaStoreAvailable()) {
            return SOMC_PDC_COVER_PROJECTION.clone();
        } else {
            return BASE_PDC_COVER_PROJECTION.clone();
        }
    }

    public static String[] getPdcGroupProjection() {
        if (SomcMediaStoreWrapper.isSomcMediaStoreAvailable()) {
            return SOMC_PDC_GROUP_PROJECTION.clone();
        } else {
            return BASE_PDC_GROUP_PROJECTION.clone();
        }
    }
}
