/*
 * Immutable value holding the arguments of a content-resolver query: URI, projection, selection,
 * selection arguments, sort order, limit, and whether batch loading is supported. Both arrays are
 * cloned when the object is built and again when read, so neither a caller's array nor a returned
 * copy can change the stored query. equals and hashCode cover all seven fields, comparing arrays
 * by content, so two separately built queries with the same arguments compare equal and hash
 * alike.
 */
package com.sonyericsson.album.aggregator.properties;

import android.net.Uri;

import java.util.Arrays;

public class QueryData {

    /**
     * Shared placeholder: the empty URI, every other argument null, and batch loading off.
     */
    public static final QueryData EMPTY = new QueryData(Uri.EMPTY, null, null, null, null, null, false);

    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final String mLimit;
    private final boolean mIsBatchLoadingSupported;

    public QueryData(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String
            limit) {
        // Without an explicit flag, batch loading defaults to supported.
        this(uri, projection, selection, selectionArgs, sortOrder, limit, true);
    }

    public QueryData(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String
            limit, boolean isBatchLoadingSupported) {
        mUri = uri;
        // A null array stays null instead of becoming an empty array, and equals and hashCode
        // treat the two differently.
        mProjection = (projection != null) ? projection.clone() : null;
        mSelection = selection;
        mSelectionArgs = (selectionArgs != null) ? selectionArgs.clone() : null;
        mSortOrder = sortOrder;
        mLimit = limit;
        mIsBatchLoadingSupported = isBatchLoadingSupported;
    }

    public QueryData(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This short form leaves the limit null and batch loading on.
        this(uri, projection, selection, selectionArgs, sortOrder, null, true);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QueryData other = (QueryData) obj;
        if (mIsBatchLoadingSupported != other.mIsBatchLoadingSupported)
            return false;
        if (mLimit == null) {
            if (other.mLimit != null)
                return false;
        } else if (!mLimit.equals(other.mLimit))
            return false;
        // Arrays.equals compares elements in order, so the same columns in another order make the
        // queries unequal.
        if (!Arrays.equals(mProjection, other.mProjection))
            return false;
        if (mSelection == null) {
            if (other.mSelection != null)
                return false;
        } else if (!mSelection.equals(other.mSelection))
            return false;
        if (!Arrays.equals(mSelectionArgs, other.mSelectionArgs))
            return false;
        if (mSortOrder == null) {
            if (other.mSortOrder != null)
                return false;
        } else if (!mSortOrder.equals(other.mSortOrder))
            return false;
        if (mUri == null) {
            if (other.mUri != null)
                return false;
        } else if (!mUri.equals(other.mUri))
            return false;
        return true;
    }

    public String getLimit() {
        return mLimit;
    }

    public String[] getProjection() {
        // A fresh copy on every call; changing it does not affect this query.
        return (mProjection != null) ? mProjection.clone() : null;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return (mSelectionArgs != null) ? mSelectionArgs.clone() : null;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same values Boolean.hashCode gives for true and false.
        result = prime * result + (mIsBatchLoadingSupported ? 1231 : 1237);
        result = prime * result + ((mLimit == null) ? 0 : mLimit.hashCode());
        result = prime * result + Arrays.hashCode(mProjection);
        result = prime * result + ((mSelection == null) ? 0 : mSelection.hashCode());
        result = prime * result + Arrays.hashCode(mSelectionArgs);
        result = prime * result + ((mSortOrder == null) ? 0 : mSortOrder.hashCode());
        result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
        return result;
    }

    public boolean isBatchLoadingSupported() {
        return mIsBatchLoadingSupported;
    }

    @Override
    public String toString() {
        // Each field goes on its own line, and null fields print as "null".
        String uri = "URI: " + mUri + "\n";
        String projection = "Projection: " + Arrays.toString(mProjection) + "\n";
        String selection = "Selection: " + mSelection + "\n";
        String selectionArgs = "Selection args: " + Arrays.toString(mSelectionArgs) + "\n";
        String sortOrder = "Sort order: " + mSortOrder + "\n";
        String limit = "Limit: " + mLimit + "\n";
        String batchLoadSupport = "Batch loading supported: " + mIsBatchLoadingSupported + "\n";

        StringBuilder s = new StringBuilder();
        s.append("\n--- Query data ---\n");
        s.append(uri);
        s.append(projection);
        s.append(selection);
        s.append(selectionArgs);
        s.append(sortOrder);
        s.append(limit);
        s.append(batchLoadSupport);
        s.append("\n---\n");
        return s.toString();
    }
}
