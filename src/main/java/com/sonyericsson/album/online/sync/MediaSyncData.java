/*
 * Describes one medium inside an album for syncing. initialize copies the values reported online.
 * SyncData.loadFromDatabase runs queryDatabase to find an existing row with the same online id in
 * the same album and keeps its _id. getContentValues then produces the full row for insert or
 * update. The album's database id is the row's parent key, so it must be resolved before either
 * the query or the values are used.
 */
package com.sonyericsson.album.online.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.sonyericsson.album.online.socialengine.provider.Media;

/**
 * Class that gathers media sync data for database entry {@link com.sonyericsson.album.online.socialengine.provider.Media}.
 */
class MediaSyncData extends SyncData {

    /**
     * Online ids are matched within one album, so the same online id under another album selects a
     * different row.
     */
    private static final String EXISTING_MEDIA_SELECTION = "ref_album=? AND " +
            Media.withTableName("online_id")
            + "=?";

    private int mRotation;
    private int mWidth;
    private int mHeight;

    private long mDateCreated;
    private long mDateUpdated;

    private String mOwnerName;
    private String mOwnerThumb;
    private String mMimeType;
    private String mImageUrl;
    private String mThumbUrl;
    private String mContentUrl;

    private AlbumSyncData mAlbum;

    MediaSyncData() {
    }

    void initialize(AlbumSyncData album, String mediumId, String title, String mediumUrl,
            String thumbUrl, String contentUrl, String mimeType, int width, int height,
            long dateCreated, long dateUpdated, int rotation, String ownerName, String ownerThumb) {
        // Sets online id and title in the base class; mDatabaseId is left as it was until
        // loadFromDatabase runs.
        super.initialize(mediumId, title);
        mAlbum = album;
        mImageUrl = mediumUrl;
        mThumbUrl = thumbUrl;
        mContentUrl = contentUrl;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
        mDateCreated = dateCreated;
        mDateUpdated = dateUpdated;
        mRotation = rotation;
        mOwnerName = ownerName;
        mOwnerThumb = ownerThumb;
    }

    // Over-riding implementations of abstract methods

    @Override
    Cursor queryDatabase(ContentResolver cr) {
        // Only _id is fetched because the database id is the single value
        // SyncData.loadFromDatabase takes from an existing row.
        return cr.query(Media.URI, new String[] {
                Media.withTableName("_id")
        }, EXISTING_MEDIA_SELECTION, new String[] {
                String.valueOf(mAlbum.mDatabaseId), mOnlineId
        }, null);
    }

    /**
     * Empty because nothing beyond the database id is read back for media.
     */
    @Override
    void loadData(Cursor cl) {
    }

    @Override
    ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("ref_album", mAlbum.mDatabaseId);
        values.put("online_id", mOnlineId);
        values.put("title", mTitle);
        values.put("width", mWidth);
        values.put("height", mHeight);
        values.put("mime_type", mMimeType);
        values.put("date_created", mDateCreated);
        values.put("date_updated", mDateUpdated);
        values.put("rotation", mRotation);
        values.put("owner_name", mOwnerName);
        values.put("owner_thumb", mOwnerThumb);
        values.put("image_url", mImageUrl);
        values.put("thumb_url", mThumbUrl);
        values.put("content_url", mContentUrl);
        values.put("content_url_hash", "");
        return values;
    }

}
