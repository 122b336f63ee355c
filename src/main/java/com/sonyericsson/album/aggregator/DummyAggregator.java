/*
 * Presents one media item, given by its file path, high-res URI and MIME type, through the
 * cursor-like Aggregator interface as a fixed single-row source. The constructors derive the media
 * type from the MIME type and stamp the modification time once. The typed getters then answer from
 * these fields through switch statements, and exists decides which indices count as present. The
 * defaulting getters consult exists first, the OrThrow getters delegate to the plain ones, and the
 * position methods accept only row 0.
 */
package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.util.Utils;

/**
 * Aggregator holding the information of a single item only.
 */
public class DummyAggregator implements Aggregator {

    /**
     * Id used when the caller supplies none; getLong(ID) then returns -1.
     */
    private static final int NO_IX = -1;

    private final String mFilePath;

    private final String mMimeType;

    private final int mMediaType;

    private final String mHighResUri;

    private final long mDateModified;

    private final long mId;

    /**
     * Creates a dummy aggregator with specified single item in it.
     *
     * @param filePath The file path of the item.
     * @param highResUri The high-res URI of the item.
     * @param mimeType The MIME type of the item
     */
    protected DummyAggregator(final String filePath, final String highResUri, final String mimeType) {
        this(NO_IX, filePath, highResUri, mimeType);
    }

    /**
     * Creates a dummy aggregator with specified single item in it.
     *
     * @param id The ID of the media item, or NO_IX/negative for non-existing.
     * @param filePath The file path of the item.
     * @param highResUri The high-res URI of the item.
     * @param mimeType The MIME type of the item
     */
    protected DummyAggregator(final long id, final String filePath, final String highResUri, final String mimeType) {
        mFilePath = filePath;
        mMimeType = mimeType;
        // mimeType must be non-null because startsWith is called on it; "video/mp4" gives media
        // type 3, while "image/jpeg" or an empty string gives 1.
        if (mMimeType.startsWith("video/")) {
            mMediaType = 3;
        } else {
            mMediaType = 1;
        }
        mHighResUri = highResUri;
        // Whole seconds taken once at construction, so 12345 ms is stored as 12 and every later
        // read returns that same value.
        mDateModified = System.currentTimeMillis() / 1000;
        mId = id;

    }

    @Override
    public int getInt(final Indices indice) {
        // Zero is the answer for any index without an int field, so unlisted indices read as 0
        // rather than failing.
        int result = 0;
        switch (indice) {
            case MEDIA_TYPE:
                result = mMediaType;
                break;
            case IS_DRM:
                // The empty check skips the DRM lookup when there is no path, leaving IS_DRM at 0;
                // otherwise it is 1 only when DrmManager reports the file as DRM.
                if (!TextUtils.isEmpty(mFilePath) && DrmManager.isDrm(mFilePath)) {
                    result = 1;
                }
                break;
            default:
                // DO NOTHING
        }
        return result;
    }

    @Override
    public int getInt(final Indices indice, final int defaultValue) {
        // Indices that exists rejects return defaultValue, while MEDIA_TYPE and IS_DRM always go
        // through getInt.
        return exists(indice) ? getInt(indice) : defaultValue;
    }

    @Override
    public int getIntOrThrow(final Indices indice) {
        // Does not throw: any index, even one that exists rejects, yields the plain getInt result.
        return getInt(indice);
    }

    @Override
    public boolean getIntBoolean(final Indices indice) {
        return Utils.intToBoolean(getInt(indice));
    }

    @Override
    public boolean getIntBoolean(final Indices indice, final boolean defaultValue) {
        return exists(indice) ? getIntBoolean(indice) : defaultValue;
    }

    @Override
    public boolean getIntBooleanOrThrow(final Indices indice) {
        return getIntBoolean(indice);
    }

    @Override
    public double getDouble(final Indices indice) {
        // No double data is held, so every index gives 0; the defaulting variant therefore returns
        // 0 for an existing index and the caller's default otherwise.
        return 0;
    }

    @Override
    public double getDouble(final Indices indice, final double defaultValue) {
        return exists(indice) ? getDouble(indice) : defaultValue;
    }

    @Override
    public double getDoubleOrThrow(final Indices indice) {
        return getDouble(indice);
    }

    @Override
    public float getFloat(final Indices indice) {
        return 0;
    }

    @Override
    public float getFloat(final Indices indice, final float defaultValue) {
        return exists(indice) ? getFloat(indice) : defaultValue;
    }

    @Override
    public float getFloatOrThrow(final Indices indice) {
        return getFloat(indice);
    }

    @Override
    public long getLong(final Indices indice) {
        // ID gives the constructor id (-1 when none was given) and DATE_MODIFIED the seconds
        // timestamp; other indices give 0.
        long value = 0;
        switch (indice) {
            case ID:
                value = mId;
                break;
            case DATE_MODIFIED:
                value = mDateModified;
                break;
            default:
                // DO NOTHING
        }
        return value;
    }

    @Override
    public long getLong(final Indices indice, final long defaultValue) {
        return exists(indice) ? getLong(indice) : defaultValue;
    }

    @Override
    public long getLongOrThrow(final Indices indice) {
        return getLong(indice);
    }

    @Override
    public String getString(final Indices indice) {
        // Unlisted indices give an empty string, while listed ones can give null when the
        // constructor received null.
        String value = "";
        switch (indice) {
            case DATA:
                value = mFilePath;
                break;
            case MIME_TYPE:
                value = mMimeType;
                break;
            case HIGH_RES_URI:
                value = mHighResUri;
                break;
            default:
                // DO NOTHING
        }
        return value;
    }

    @Override
    public String getString(final Indices indice, final String defaultValue) {
        // The default wins both when exists rejects the index and when the stored field is null,
        // e.g. DATA with a null file path exists yet yields defaultValue.
        String result = defaultValue;
        if (exists(indice)) {
            String value = getString(indice);
            if (value != null) {
                result = value;
            }
        }
        return result;
    }

    @Override
    public String getStringOrThrow(final Indices indice) {
        return getString(indice);
    }

    @Override
    public int getSize() {
        return 1;
    }

    /**
     * Closing has no effect and isClosed stays false, so the item can still be read afterwards.
     */
    @Override
    public void close() {
        // unused
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean moveToPosition(final int position) {
        // Only row 0 exists; any other position, including negative ones, reports failure.
        return position == 0;
    }

    @Override
    public boolean exists(final Indices indice) {
        // Presence starts as true so that the six fixed fields fall through the empty cases as
        // present.
        boolean result = true;
        switch (indice) {
            case MEDIA_TYPE:
            case IS_DRM:
            case ID:
            case DATE_MODIFIED:
            case DATA:
            case MIME_TYPE:
                break;
            case HIGH_RES_URI:
                // HIGH_RES_URI is present only when non-null, so getString(HIGH_RES_URI, default)
                // returns the default for a missing URI.
                result = mHighResUri != null;
                break;
            // Any index not listed above is absent, which sends the defaulting getters to their
            // defaultValue.
            default:
                result = false;
        }
        return result;
    }

    @Override
    public Bundle getExtras() {
        return Bundle.EMPTY;
    }

    @Override
    public Uri getUri() {
        return Uri.EMPTY;
    }

    @Override
    public boolean isEmpty() {
        // Never empty, matching the single row reported by getSize.
        return false;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // getSize() - 1 is 0, so this always succeeds, just like moveToFirst.
        return moveToPosition(getSize() - 1);
    }
}
