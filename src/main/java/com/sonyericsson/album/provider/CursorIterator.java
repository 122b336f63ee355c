/*
 * Pages through a content query. Each next() runs a fresh query whose sort order carries a "LIMIT
 * offset, count" clause and returns that page's cursor, which is left open for the caller. The
 * offset grows by the limit on every call. Iteration ends once a page comes back null or with
 * fewer rows than the limit.
 */
package com.sonyericsson.album.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * CursorIterator
 */
public class CursorIterator implements Iterator<Cursor> {

    private final ContentResolver mResolver;
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    private final int mLimit;
    /**
     * Offset of the page most recently requested; it starts at minus the limit so the first next()
     * lands on 0.
     */
    private int mStartLimit;
    /**
     * Starts true, so the first next() always queries even when the result turns out empty.
     */
    private boolean mHasNext;


    /**
     * Constructor
     *
     * @param resolver
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @param limit Must be greater than zero
     */
    public CursorIterator(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int limit) {

        Preconditions.checkGreaterThan(limit, 0, "There is no limit set");
        mResolver = resolver;
        mUri = uri;
        // Projection and selection arguments are cloned so later changes to the caller's arrays
        // cannot alter the following pages.
        mProjection = projection != null ? projection.clone() : null;
        mSelection = selection;
        mSelectionArgs = selectionArgs != null ? selectionArgs.clone() : null;
        mSortOrder = sortOrder;
        mLimit = limit;
        mStartLimit -= limit;
        mHasNext = true;
    }

    @Override
    public boolean hasNext() {
        return mHasNext;
    }

    @Override
    public Cursor next() {
        if (!mHasNext) {
            throw new NoSuchElementException();
        }
        mStartLimit += mLimit;
        // With no sort order given, rows are ordered by _ID ascending so the pages split one fixed
        // order.
        String sortOrder = mSortOrder == null ? BaseColumns._ID +" ASC" : mSortOrder;
        // With a limit of 100, the first call appends " LIMIT 0, 100" and the second " LIMIT 100,
        // 100".
        sortOrder += mLimit > 0 ? " LIMIT " + String.valueOf(mStartLimit) +", "+ mLimit : "";

        Cursor cursor = QueryWrapper.query(mResolver, mUri, mProjection, mSelection, mSelectionArgs, sortOrder);
        // Only a full page keeps iteration going. When the total is an exact multiple of the
        // limit, the last next() returns an empty cursor.
        mHasNext = cursor != null && cursor.getCount() == mLimit;
        return cursor;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
