/*
 * Holds the arguments for one content query: the content URI, the projection, the selection with
 * its arguments, and the sort order. The URI, the selection and the sort order can be replaced
 * after construction. The projection and the selection arguments are fixed once the object is
 * built.
 */
package com.sonyericsson.album.list;

import android.net.Uri;

/**
 * A class that contain a version of the arguments that will be sent into a
 * CursorLoader to load a specific set of items.
 */
public class CursorInfo {

    private Uri mContentUri;

    private String[] mProjection;

    private String mSelection;

    private String[] mSelectionArgs;

    private String mSortOrder;

    /**
     * Both arrays are stored by reference. A later change to the caller's array is therefore seen
     * through getProjection and getSelectionArgs.
     */
    public CursorInfo(final Uri baseUri, final String[] baseProjection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        mContentUri = baseUri;
        mProjection = baseProjection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public void setContentUri(final Uri contentUri) {
        mContentUri = contentUri;
    }

    public String[] getProjection() {
        return mProjection;
    }

    public String getSelection() {
        return mSelection;
    }

    public void setSelection(final String selection) {
        mSelection = selection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

}
