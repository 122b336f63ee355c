// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): what a player opens.
package com.draratro.walkman.media;

import android.net.Uri;

/**
 * What a player opens: a content Uri with an optional selection, and the column names to read.
 */
public class PlayListSelectionInfo {

    private final Uri mUri;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private String mIdColumn;
    private String mDataColumn;
    private String mMimeTypeColumn;

    /**
     * @param uri The content
     * @param selection The where clause, or null
     * @param selectionArgs Its arguments, or null
     * @param sortOrder The sort order, or null
     */
    public PlayListSelectionInfo(Uri uri, String selection, String[] selectionArgs,
            String sortOrder) {
        mUri = uri;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * @param idColumn Column of the media id
     * @param dataColumn Column of the media data
     * @param mimeTypeColumn Column of the MIME type
     */
    public void setColumnName(String idColumn, String dataColumn, String mimeTypeColumn) {
        mIdColumn = idColumn;
        mDataColumn = dataColumn;
        mMimeTypeColumn = mimeTypeColumn;
    }
}
