/*
 * Wraps a media cursor so callers can use column names that are translated per media type into the
 * underlying raw names. Two reads are adjusted: an empty string in one configured column falls
 * back to a substitute text, with any remaining empty string reported as null. An integer read of
 * the smfmf_versions column is replaced by a value derived from two state columns of the same row.
 */
package com.sonyericsson.mediaproxy.content.genie;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

/**
 * Genie cursor implementation.
 */
public class GenieCursor extends CursorWrapper {

    private static final int SMFMF_NONE = -1;
    private static final int SMFMF_V1 = 1;
    private static final int SMFMF_V2 = 2;

    private final int mType;
    private UnknownInfo mUnknown;

    /**
     * Create a genie cursor.
     *
     * @param mediaType Media type
     * @param cursor The cursor
     * @param unknownInfo Unknown string and it's column, used in {@link #getString(int)}
     */
    public GenieCursor(int mediaType, Cursor cursor, UnknownInfo unknownInfo) {
        super(cursor);
        mType = mediaType;
        mUnknown = unknownInfo;
    }

    @Override
    public int getColumnIndex(String columnName) {
        String rawColumnName = GenieConvertUtil.convToRawColumnName(mType, columnName);
        // Names with no raw mapping for this media type report -1, the same as a missing column.
        return rawColumnName != null ? super.getColumnIndex(rawColumnName) : -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        String rawColumnName = GenieConvertUtil.convToRawColumnName(mType, columnName);
        if (rawColumnName != null) {
            return super.getColumnIndexOrThrow(rawColumnName);
        }
        // Reached when the name has no raw mapping; the exception carries no message.
        throw new IllegalArgumentException();
    }

    @Override
    public String getString(int columnIndex) {
        String s = super.getString(columnIndex);
        // Example: with UnknownInfo column 3, a null or empty value in column 3 becomes the
        // UnknownInfo string, while empty values in other columns are not replaced.
        if (TextUtils.isEmpty(s) &&
                mUnknown != null &&
                columnIndex == mUnknown.getColumnIndex()) {
            s = mUnknown.getString();
        }
        // If the substitute is itself empty, null is still returned.
        return TextUtils.isEmpty(s) ? null : s;
    }

    @Override
    public int getInt(int columnIndex) {
        // Compared against the raw column index, so the caller must pass the index found for the
        // raw name smfmf_versions.
        if (columnIndex == super.getColumnIndex("smfmf_versions")) {
            // Calculate SMFMF version id.
            return getSmfmfVersion();
        }
        return super.getInt(columnIndex);
    }

    /**
     * Returns SMFMF_V2 when both smfmf_12tonev1_state and smfmf_12tonev2_state are 1, and SMFMF_V1
     * when only the first is 1. It returns SMFMF_NONE whenever the first is anything else, without
     * reading the second.
     */
    private int getSmfmfVersion() {
        int ver = SMFMF_NONE;
        int columnIndex = super.getColumnIndex("smfmf_12tonev1_state");
        if (super.getInt(columnIndex) == 1) {
            columnIndex = super.getColumnIndex("smfmf_12tonev2_state");
            if (super.getInt(columnIndex) == 1) {
                ver = SMFMF_V2;
            } else {
                ver = SMFMF_V1;
            }
        }
        return ver;
    }

    static class UnknownInfo {

        private final String mString;
        private int mColumnIndex;

        UnknownInfo(String unknown, int column) {
            mString = unknown;
            mColumnIndex = column;
        }

        String getString() {
            return mString;
        }

        int getColumnIndex() {
            return mColumnIndex;
        }
    }
}
