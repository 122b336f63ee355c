/*
 * Builds a one-row cursor of default properties from the supplied key map: the file path and MIME
 * type, a media type derived from the MIME prefix, the current time as modification date, and a
 * DRM flag. Equality and hash code depend only on the key map, so executors built from equal maps
 * are interchangeable.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.ContentResolver;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.CursorWrapper;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryExecutor;
import com.sonyericsson.album.aggregator.TinyCursor;
import com.sonyericsson.album.drm.DrmManager;

import java.util.EnumMap;

/**
 * Query executor used to generate a {@link TinyCursor} containing default
 * properties for the item with the data specified in the supplied
 * {@link PropertyKeys}.
 */
public class UnknownDataQueryExecutor implements QueryExecutor {

    /**
     * query reads FILE_PATH and MIME_TYPE from this map; MIME_TYPE must be present because
     * startsWith is called on it.
     */
    private final EnumMap<PropertyKeys, String> mKeys;

    public UnknownDataQueryExecutor(EnumMap<PropertyKeys, String> keys) {
        mKeys = keys;
    }

    @Override
    public TinyCursor query(ContentResolver contentResolver, QueryData queryData,
                            CancellationSignal cancellationSignal) {
        String data = mKeys.get(PropertyKeys.FILE_PATH);
        String mimeString = mKeys.get(PropertyKeys.MIME_TYPE);
        int mediaType;
        // For example, "video/mp4" gives MEDIA_TYPE_VIDEO, while "image/jpeg" or "audio/mpeg" fall
        // back to MEDIA_TYPE_IMAGE.
        if (mimeString.startsWith("video/")) {
            mediaType = FileColumns.MEDIA_TYPE_VIDEO;
        } else { // Fall back to generic image "type".
            mediaType = FileColumns.MEDIA_TYPE_IMAGE;
        }
        // Integer division converts milliseconds to whole seconds, so 5999 ms becomes 5.
        long dateModified = System.currentTimeMillis() / 1000;
        // A null or empty path skips the DRM check and yields 0.
        int isDrm = (!TextUtils.isEmpty(data) && DrmManager.isDrm(data)) ? 1 : 0;
        // The path and MIME columns are named after the enum constants, and the initial capacity
        // is 1 because exactly one row is added.
        MatrixCursor cursor = new MatrixCursor(
                new String[] {
                        PropertyKeys.FILE_PATH.name(),
                        PropertyKeys.MIME_TYPE.name(),
                        FileColumns.MEDIA_TYPE,
                        FileColumns.DATE_MODIFIED,
                        "is_drm"
                },
                1
        );
        cursor.addRow(new Object[] { data, mimeString, mediaType, dateModified, isDrm });
        return new CursorWrapper(queryData.getUri(), cursor);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        UnknownDataQueryExecutor that = (UnknownDataQueryExecutor) obj;

        // The key map is the only state compared, which keeps equals consistent with hashCode.
        if (!mKeys.equals(that.mKeys)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mKeys.hashCode();
    }
}
