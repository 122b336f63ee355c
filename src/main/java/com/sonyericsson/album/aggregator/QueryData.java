package com.sonyericsson.album.aggregator;

import android.net.Uri;

import java.util.Arrays;

/**
 * Query information holder.
 */
public class QueryData {

    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mGroup;
    private final String mHaving;
    private final String mSortOrder;
    private final int mLimit;

    /**
     * Creates a new QueryData.
     *
     * @param uri The query base URI.
     * @param projection An analog to regular ContentResolver query projections. The cursors which
     *            will be returned from the QueryExecutor will follow this structure.
     * @param selection An analog to regular ContentResolver query.
     * @param selectionArgs An analog to regular ContentResolver query.
     * @param group An analog to regular ContentResolver query.
     * @param having An analog to regular ContentResolver query.
     * @param sortOrder An analog to regular ContentResolver query.
     * @param limit A SQL limit for the query.
     */
    public QueryData(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String group, String having, String sortOrder, int limit) {
        mUri = uri;
        // Arrays are copied on the way in and on the way out, so callers cannot change the stored
        // query. A null array stays null.
        mProjection = projection != null ? projection.clone() : null;
        mSelection = selection;
        mSelectionArgs = selectionArgs != null ? selectionArgs.clone() : null;
        mGroup = group;
        mHaving = having;
        mSortOrder = sortOrder;
        mLimit = limit;
    }

    /**
     * Creates a new QueryData without grouping and without a limit.
     *
     * @param uri The query base URI.
     * @param projection The columns of the returned cursors.
     * @param selection An analog to regular ContentResolver query.
     * @param selectionArgs An analog to regular ContentResolver query.
     * @param sortOrder An analog to regular ContentResolver query.
     */
    public QueryData(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        this(uri, projection, selection, selectionArgs, null, null, sortOrder, 0);
    }

    /**
     * Creates a new QueryData without grouping, limited by an SQL limit clause.
     *
     * @param uri The query base URI.
     * @param projection The columns of the returned cursors.
     * @param selection An analog to regular ContentResolver query.
     * @param selectionArgs An analog to regular ContentResolver query.
     * @param sortOrder An analog to regular ContentResolver query.
     * @param limit A limit clause such as "LIMIT 5000", or null for no limit.
     */
    public QueryData(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
        this(uri, projection, selection, selectionArgs, null, null, sortOrder, parseLimit(limit));
    }

    /*
     * "LIMIT 5000" and "5000" both give 5000; no clause gives 0, which means no limit.
     */
    private static int parseLimit(String limit) {
        if (limit == null) {
            return 0;
        }
        String count = limit.trim();
        if (count.regionMatches(true, 0, "LIMIT", 0, "LIMIT".length())) {
            count = count.substring("LIMIT".length()).trim();
        }
        return count.isEmpty() ? 0 : Integer.parseInt(count);
    }

    /**
     * Gets the current uri..
     *
     * @return The uri.
     * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Gets the current projection.
     *
     * @return The projection.
     * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
     */
    public String[] getProjection() {
        // Each call returns a fresh copy.
        return mProjection != null ? mProjection.clone() : null;
    }

    /**
     * Gets the current selection String.
     *
     * @return The selection String.
     * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
     */
    public String getSelection() {
        return mSelection;
    }

    /**
     * Gets the current selection arguments.
     *
     * @return The selection arguments.
     * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
     */
    public String[] getSelectionArgs() {
        return mSelectionArgs != null ? mSelectionArgs.clone() : null;
    }

    /**
     * Gets the current GROUP BY.
     *
     * @return The GROUP BY.
     */
    public String getGroup() {
        return mGroup;
    }

    /**
     * Gets the current HAVING.
     *
     * @return The HAVING.
     */
    public String getHaving() {
        return mHaving;
    }

    /**
     * Gets the sort order.
     *
     * @return The sort order.
     * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
     */
    public String getSortOrder() {
        return mSortOrder;
    }

    /**
     * Gets the SQL limit.
     *
     * @return The SQL limit.
     */
    public int getLimit() {
        return mLimit;
    }

    private Object[] toArray() {
        // Shared by equals and hashCode, so a new field must be added here to take part in both.
        // The int limit is boxed.
        return new Object[] {mLimit, mProjection, mSelection, mSelectionArgs, mGroup, mHaving,
                mSortOrder, mUri};
    }

    @Override
    public String toString() {
        // Prints the selection arguments as well as the query shape.
        String str = "\n--- Query data ---\n";
        str += "URI: " + mUri + "\n";
        str += "Projection: " + Arrays.toString(mProjection) + "\n";
        str += "Selection: " + mSelection + "\n";
        str += "Selection args: " + Arrays.toString(mSelectionArgs) + "\n";
        str += "Group: " + mGroup + "\n";
        str += "Having: " + mHaving + "\n";
        str += "Sort order: " + mSortOrder + "\n";
        str += "Limit: " + mLimit + "\n";
        str += "\n---\n";
        return str;
    }

    @Override
    public int hashCode() {
        // deepHashCode hashes array contents, so equal but distinct projection arrays give the
        // same hash.
        return Arrays.deepHashCode(toArray());
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets subclasses compare equal and makes a null argument return false.
        // deepEquals compares the arrays by content.
        return this == o
                || o instanceof QueryData && Arrays.deepEquals(toArray(), ((QueryData) o).toArray());
    }
}
