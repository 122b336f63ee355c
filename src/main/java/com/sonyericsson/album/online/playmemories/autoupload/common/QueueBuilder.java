/*
 * Builds the list of local image content uris that still need uploading. A QueueCreator is driven
 * through a fixed chain: addSelection picks the MediaStore filter, optionally narrowed to one
 * image; addProjection decides whether the hash is read from MediaStore or computed from the file
 * size; addResult queries local images newest first and keeps those whose hash is neither among
 * online items nor in the deleted-items table; cleanUp then handles the deleted-items table. The
 * steps share state through the creator's fields, so they must run in that order.
 */
package com.sonyericsson.album.online.playmemories.autoupload.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.mediaprovider.SomcMediaStore;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.online.playmemories.provider.DeletedItems;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.util.HashCreator;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for building the upload queue.
 */
public final class QueueBuilder {

    /**
     * Keeps non-private, non-GIF rows with media_type 1 whose path contains a DCIM or PlayMemories
     * Mobile folder.
     */
    public static final String VANILLA_MEDIASTORE_UPLOAD_SELECTION =
            PrivateHelper.IS_NOT_PRIVATE_LOCAL
                    + " AND mime_type<>'image/gif'"
                    + " AND media_type = 1"
                    + " AND ("
                    + "_data LIKE '%/DCIM/%'"
                    + " OR "
                    + "_data LIKE '%/PlayMemories Mobile/%')";
    /**
     * Narrows the vanilla filter by excluding the listed somctype values and rows flagged as DRM;
     * a NULL is_drm still passes.
     */
    public static final String SONY_MEDIASTORE_UPLOAD_SELECTION =
            VANILLA_MEDIASTORE_UPLOAD_SELECTION
                    + " AND somctype != 129"
                    + " AND somctype != 2"
                    + " AND somctype != 4"
                    + " AND somctype != 130"
                    + " AND (is_drm IS NULL OR is_drm != 1)";

    /**
     * Only online items that have a hash take part in matching.
     */
    private static final String ITEMS_SELECTION = "hash_code IS NOT NULL";

    /**
     * Shared by all builds and only used when MediaStore supplies no hash; once replaced through
     * the two-argument createUploadQueue it stays in use for every later call.
     */
    private static HashCreator sHashCreator = new HashCreator();

    private QueueBuilder() {
    }

    /**
     * The given creator stays installed after this returns.
     */
    public static List<Uri> createUploadQueue(Context context, HashCreator hashCreator) {
        sHashCreator = hashCreator;

        return createUploadQueue(context);
    }

    public static List<Uri> createUploadQueue(Context context) {
        QueueCreator creator = new QueueCreator(context);
        return creator
                .addSelection(null)
                .addProjection()
                .addResult()
                .cleanUp()
                .create();
    }

    /**
     * Restricts the scan to the image whose id is the trigger uri's last segment, which also makes
     * cleanUp skip the deleted-items table.
     */
    public static List<Uri> createUploadQueue(Context context, Uri triggerUri) {
        QueueCreator creator = new QueueCreator(context);
        return creator
                .addSelection(triggerUri)
                .addProjection()
                .addResult()
                .cleanUp()
                .create();
    }

    private static Set<String> getOnlineItems(ContentResolver cr) {
        Set<String> items = new HashSet<String>();
        String[] projection = { "hash_code" };
        String selection = ITEMS_SELECTION;
        String[] args = null;
        Cursor cursor = QueryWrapper.query(cr,
                Items.CONTENT_URI,
                projection,
                selection,
                args);
        if (cursor != null) {
            try {
                int hashcodeColumn = cursor.getColumnIndex("hash_code");
                while (cursor.moveToNext()) {
                    // Duplicate hashes collapse into a single set entry.
                    items.add(cursor.getString(hashcodeColumn));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    private static Map<String, Integer> getOnlineDeletedItems(ContentResolver cr) {
        Map<String, Integer> deletedItems = new HashMap<String, Integer>();
        Cursor cursor = QueryWrapper.query(cr,
                DeletedItems.CONTENT_URI,
                new String[] {
                        "_id",
                        "hash_code"
                });

        if (cursor != null) {
            try {
                int hashcodeColumn = cursor.getColumnIndex("hash_code");
                int idColumn = cursor.getColumnIndex("_id");
                while (cursor.moveToNext()) {
                    // If a hash occurs in several rows, the id from the last row read overwrites
                    // the earlier ones, so only that id can later be deleted by cleanUp.
                    deletedItems.put(
                            cursor.getString(hashcodeColumn),
                            cursor.getInt(idColumn));
                }
            } finally {
                cursor.close();
            }
        }
        return deletedItems;
    }

    private static class QueueCreator {
        private final Context mContext;
        private final ContentResolver mResolver;
        private final List<Uri> mResult;
        private String mSelection;
        private String[] mProjection;
        private Map<String, Integer> mOnlineDeletedItems;
        private boolean mIsFileHashAvailable;
        private boolean mIsFullScan;

        private QueueCreator(Context context) {
            mContext = context;
            mResolver = context.getContentResolver();
            mResult = new ArrayList<Uri>();
        }

        private List<Uri> create() {
            return mResult;
        }

        private QueueCreator addSelection(Uri triggerUri) {
            boolean isSony = SomcMediaStore.isFileTypeAvailable();
            String selection;
            if (isSony) {
                selection = SONY_MEDIASTORE_UPLOAD_SELECTION;
            } else {
                selection = VANILLA_MEDIASTORE_UPLOAD_SELECTION;
            }

            if (triggerUri != null) {
                String imageId = triggerUri.getLastPathSegment();

                // The segment is appended unquoted, so the trigger uri must end in a numeric id;
                // e.g. a uri ending in /42 gives the filter in parentheses followed by AND _id=42.
                selection = "(" + selection + ") AND _id=" + imageId;
            }

            mSelection = selection;
            // A single-image query sees at most one row, so the deleted entries left over say
            // nothing about the other images and cleanUp must not act on them.
            mIsFullScan = triggerUri == null;

            return this;
        }

        private QueueCreator addProjection() {
            mIsFileHashAvailable = SomcMediaStore.isFileHashAvailable();
            if (mIsFileHashAvailable) {
                // Only one of somchash or _size is projected; the other column's index becomes -1
                // in addResult and is never read.
                mProjection = new String[] { "_id", "somchash" };
            } else {
                mProjection = new String[] { "_id", "_size" };
            }

            return this;
        }

        private QueueCreator addResult() {
            // Kept in a field because matching removes entries from it, and cleanUp deletes
            // whatever is left.
            mOnlineDeletedItems = getOnlineDeletedItems(mResolver);

            // get list of all online items
            Uri defaultImages = SomcMediaStoreHelper.getContentUri();
            Set<String> onlineItems = getOnlineItems(mResolver);

            Cursor mediaStoreCursor = QueryWrapper.query(mResolver,
                    defaultImages,
                    mProjection,
                    mSelection,
                    null,
                    "datetaken DESC");

            if (mediaStoreCursor != null) {
                try {
                    int idColumn = mediaStoreCursor.getColumnIndex("_id");
                    int sizeColumnIndex = mediaStoreCursor.getColumnIndex("_size");
                    int hashColumn = mediaStoreCursor.getColumnIndex("somchash");

                    while (mediaStoreCursor.moveToNext()) {
                        long id = mediaStoreCursor.getLong(idColumn);

                        Uri uri = ContentUris.withAppendedId(defaultImages, id);

                        String hashCode;
                        if (mIsFileHashAvailable) {
                            hashCode = mediaStoreCursor.getString(hashColumn);
                        } else {
                            // Hash code should be regenerated if the Media
                            // Store does not return a hash code
                            long size = mediaStoreCursor.getLong(sizeColumnIndex);
                            hashCode = sHashCreator.createHash(mResolver, uri, size);
                        }

                        // Both removals always run, so a hash found in both sources is cleared
                        // from both.
                        Integer deletedItemId = mOnlineDeletedItems.remove(hashCode);
                        // remove item from online sources
                        // as a side effect, the set will contain items that
                        // should be deleted online
                        boolean isRemoved = onlineItems.remove(hashCode);

                        // For example, a hash present only in the deleted-items table is skipped
                        // and its row then survives cleanUp; a hash in neither source is queued,
                        // in date-taken-descending order.
                        if (!isRemoved && deletedItemId == null) {
                            // no match was found
                            mResult.add(uri);
                        }
                    }
                } finally {
                    mediaStoreCursor.close();
                }
            }

            return this;
        }

        /**
         * Deletes the deleted-items rows whose hash matched no local image during addResult,
         * only when addResult scanned all local images.
         */
        private QueueCreator cleanUp() {
            // clean up deleted items table
            if (mIsFullScan && mOnlineDeletedItems.size() > 0) {
                // For example, remaining ids 3 and 7 give _id IN (3,7); the size check above keeps
                // the IN list from being empty.
                String selection = "_id IN (" + TextUtils.join(",", mOnlineDeletedItems.values()) + ")";

                mResolver.delete(
                        DeletedItems.CONTENT_URI,
                        selection,
                        null);
            }

            return this;
        }
    }
}
