// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on one list of the media database.
 */
public class QueryCondition {

    /** Authority of the media database provider. */
    static final String AUTHORITY = "com.draratro.walkman.mediadb";

    private final String mVolume;
    private final String mList;
    private final List<Selection> mSelections = new ArrayList<Selection>();
    private SortOrder mSortOrder;
    private int mLimit = -1;
    private int mWindowWidth = -1;

    QueryCondition(String volume, String list) {
        mVolume = volume;
        mList = list;
    }

    /**
     * Adds a selection, joined to the others with AND.
     * @param selection The selection
     */
    public void addSelection(Selection selection) {
        mSelections.add(selection);
    }

    /**
     * @param sortOrder The sort order
     */
    public void setSortOrder(SortOrder sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * @param limit The most rows to return
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * @param windowWidth The cursor window width
     */
    public void setWindowWidth(int windowWidth) {
        mWindowWidth = windowWidth;
    }

    /**
     * Describes this query as content resolver arguments.
     * @return The arguments
     */
    public ResolverArgs createResolverArgs() {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (Selection selection : mSelections) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(").append(selection.getClause()).append(")");
            for (Object arg : selection.getArgs()) {
                args.add(String.valueOf(arg));
            }
        }
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(mVolume).appendEncodedPath(mList);
        if (mLimit >= 0) {
            builder.appendQueryParameter("limit", String.valueOf(mLimit));
        }
        return new ResolverArgs(builder.build(), where.length() == 0 ? null : where.toString(),
                args.toArray(new String[args.size()]),
                mSortOrder == null ? null : mSortOrder.toString());
    }

    /**
     * A query as content resolver arguments.
     */
    public static class ResolverArgs {
        private final Uri mUri;
        private final String mSelection;
        private final String[] mSelectionArgs;
        private final String mSortOrder;

        ResolverArgs(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
            mUri = uri;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mSortOrder = sortOrder;
        }

        /**
         * @return The URI of the list
         */
        public Uri getUri() {
            return mUri;
        }

        /**
         * @return The where clause, or null
         */
        public String getSelection() {
            return mSelection;
        }

        /**
         * @return The where arguments
         */
        public String[] getSelectionArgs() {
            return mSelectionArgs;
        }

        /**
         * @return The sort order, or null
         */
        public String getSortOrder() {
            return mSortOrder;
        }
    }
}
