/*
 * Answers an aggregator query without reading any provider: it builds a one-row cursor from the
 * key map given at construction. The HIGH_RES_URI value fills both the file-path and high-res URI
 * columns. The MIME type decides whether the media type is video or image, and date_modified is
 * the current time in seconds. equals and hashCode depend on the key map alone, so two executors
 * with equal maps count as the same.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.ContentResolver;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.provider.MediaStore.Files;

import com.sonyericsson.album.aggregator.CursorWrapper;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryExecutor;
import com.sonyericsson.album.aggregator.TinyCursor;

import java.util.EnumMap;

public class HttpDataQueryExecutor implements QueryExecutor {

    /**
     * Stored as given with no copy, so later changes the caller makes to the map change query
     * results, equals and hashCode.
     */
    private final EnumMap<PropertyKeys, String> mKeys;

    public HttpDataQueryExecutor(EnumMap<PropertyKeys, String> keys) {
        mKeys = keys;
    }

    @Override
    public TinyCursor query(ContentResolver resolver, QueryData request,
            CancellationSignal signal) {
        // MIME_TYPE must be in the map; a null value makes startsWith below throw
        // NullPointerException.
        String mimeType = mKeys.get(PropertyKeys.MIME_TYPE);
        String referencedUri = mKeys.get(PropertyKeys.HIGH_RES_URI);
        // Only types starting with "video/" count as video. "video/mp4" gives MEDIA_TYPE_VIDEO,
        // while "image/jpeg" or any other type gives MEDIA_TYPE_IMAGE.
        int mType = mimeType.startsWith("video/") ? Files.FileColumns.MEDIA_TYPE_VIDEO : Files.FileColumns.MEDIA_TYPE_IMAGE;
        // Seconds since the epoch, read on every call, so each query returns a new date.
        long date = System.currentTimeMillis() / 1000;
        // Column names that DummyAggregatorIndicesMap points its indices at; renaming one here
        // breaks that mapping.
        String[] aggregatedNames = new String[] {
                PropertyKeys.FILE_PATH.name(),
                PropertyKeys.HIGH_RES_URI.name(),
                PropertyKeys.MIME_TYPE.name(),
                "media_type",
                "date_modified"
        };
        MatrixCursor cursor = new MatrixCursor(aggregatedNames, 1);
        // Values go in the same order as aggregatedNames.
        cursor.addRow(new Object[]{
                referencedUri, referencedUri, mimeType, mType, date
        });
        // The cursor is labelled with the request's URI; resolver and signal play no part in the
        // result.
        return new CursorWrapper(request.getUri(), cursor);
    }

    /**
     * Two executors are equal when they are the same class and hold equal key maps; this is
     * consistent with hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HttpDataQueryExecutor that = (HttpDataQueryExecutor)o;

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
