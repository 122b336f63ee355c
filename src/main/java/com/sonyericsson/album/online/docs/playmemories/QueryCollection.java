/*
 * Serves one document-provider directory from a PlayMemories items query whose URI, selection,
 * arguments and sort order are built once in the constructor from a content type. Every public
 * call opens a fresh cursor through query with its own projection and closes it in a finally
 * block, so no cursor is kept between calls. The last-modified time, the representative item and
 * the child documents all come from that same query, and a null cursor yields 0 or null instead of
 * an error.
 */
package com.sonyericsson.album.online.docs.playmemories;

import android.content.Context;
import android.database.Cursor;
import android.provider.DocumentsContract.Document;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.QueryData;
import com.sonyericsson.album.online.playmemories.PlayMemoriesQueryPropertiesBuilder;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * A virtual collection of the online items that one content type selects.
 */
class QueryCollection implements VirtualCollection {

    /**
     * Passed to DocsItemUtil.getDocumentCursor for the child rows: thumbnails are supported, and
     * grid layout and last-modified order are preferred.
     */
    private static final int FLAGS = Document.FLAG_SUPPORTS_THUMBNAIL
            | Document.FLAG_DIR_PREFERS_GRID | Document.FLAG_DIR_PREFERS_LAST_MODIFIED;

    private final Context mContext;

    private final String mId;

    private final int mNameRes;

    private final QueryData mQueryData;

    /**
     * @param context the context
     * @param id the collection's document id
     * @param contentType the content type that selects the items
     * @param nameRes the string resource of the display name
     */
    QueryCollection(Context context, String id, ContentTypes contentType, int nameRes) {
        mContext = context;
        mId = id;
        mNameRes = nameRes;
        // The query parameters are fixed here, so a collection always selects the same content
        // type; only the projection changes per call.
        mQueryData = new PlayMemoriesQueryPropertiesBuilder().contentType(contentType)
                .build().getQueryData();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getDisplayName() {
        return mContext.getString(mNameRes);
    }

    @Override
    public long getLastModified() {
        // Starting at 0 makes a null or empty query report 0; otherwise the largest DATE_MODIFIED
        // of all rows wins, e.g. rows 100, 250 and 180 give 250.
        long lastModified = 0;
        Cursor cursor = query(DocsItemUtil.ITEMS_PROJECTION);
        if (cursor != null) {
            try {
                // Throws when the projection lacks the column; the finally block still closes the
                // cursor.
                int modifiedIx = cursor.getColumnIndexOrThrow(Items.Columns.DATE_MODIFIED);
                while (cursor.moveToNext()) {
                    lastModified = Math.max(lastModified, cursor.getLong(modifiedIx));
                }
            } finally {
                cursor.close();
            }
        }
        return lastModified;
    }

    @Override
    public DocsItem getRepresentativeItem() {
        Cursor cursor = query(DocsItemUtil.ITEM_THUMBNAIL_PROJECTION);
        if (cursor == null) {
            return null;
        }
        try {
            return DocsItemUtil.getDocsItem(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor getChildDocuments(String parentDocumentId, String[] projection) {
        Cursor cursor = query(DocsItemUtil.ITEMS_PROJECTION);
        if (cursor == null) {
            return null;
        }
        try {
            // The query cursor is closed after the conversion, and also when the conversion
            // throws.
            return DocsItemUtil.getDocumentCursor(cursor, projection, FLAGS);
        } finally {
            cursor.close();
        }
    }

    /**
     * Shared by all three queries above, which differ only in the projection.
     */
    private Cursor query(String[] projection) {
        return QueryWrapper.query(mContext.getContentResolver(), mQueryData.getUri(), projection,
                mQueryData.getSelection(), mQueryData.getSelectionArgs(),
                mQueryData.getSortOrder());
    }
}
