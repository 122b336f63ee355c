/*
 * Shows the media of one online album from a cursor described by a CursorInfo. setColumnIxs
 * resolves every column index by name, and these indexes are only valid for the cursor they were
 * resolved against. getView, getIdentity, getAlbumItem and getViewAspectRatio each move the shared
 * cursor to a position and then read columns, so no caller can rely on the cursor position
 * afterwards. The album's plugin, online id, type and database id are fixed at construction and
 * copied into each AlbumItem's metadata. Content observers cover both the cursor's content URI and
 * the album's own row.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.online.PluginInfo;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.Media;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;

public class OnlineCursorAdapter extends CursorAdapter implements FullscreenAdapter {

    protected int mUriColumnIx;

    protected int mContentUrlColumnIx;

    private int mHighResUriColumnIx;

    private int mDatePublishedColumnIx;

    protected int mMimeTypeColIx;

    private int mOnlineIdColumnIx;

    private final long mAlbumDatabaseId;

    private final int mAlbumType;

    private final String mAlbumOnlineId;

    private final PluginInfo mPluginInfo;

    protected int mIdColumnIx;

    protected int mDateTakenColIx;

    protected int mOrientationColIx;

    protected int mWidthColIx;

    protected int mHeightColIx;

    private int mOwnerIx;

    private int mOwnerThumbIx;

    private int mSummaryColumnIx;

    /**
     * Create an OnlineCursorAdapter loading data from given cursorInfo,
     * using given UiItemRequester and ItemPools.
     *
     * @param displayItemRequester The display item requester
     * @param displayItemPools     The display item pools
     * @param context              The context
     * @param cursorInfo           The cursor info to use for loading data
     * @param pluginInfo           The plugin info for the plugin providing the cursor
     * @param onlineAlbumId        The online album id of the online album
     * @param type                 The local album type
     * @param databaseId           The album database id
     */
    public OnlineCursorAdapter(UiItemRequester displayItemRequester, ItemPools displayItemPools,
            Context context, CursorInfo cursorInfo, PluginInfo pluginInfo,
            String onlineAlbumId, int type, long databaseId) {
        super(displayItemRequester, displayItemPools, context, cursorInfo);
        registerContentObserver(mContentUri);
        // Observes the album row by appending its database id, so id 42 watches Albums.URI/42.
        registerContentObserver(Uri.withAppendedPath(Albums.URI, Long.toString(databaseId)));
        mPluginInfo = pluginInfo;
        mAlbumOnlineId = onlineAlbumId;
        mAlbumType = type;
        mAlbumDatabaseId = databaseId;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public UiItem getView(int position, UiItem view, int quality) {
        if (view == null) {
            view = mPools.getItem(1);
        }
        view.setRequestedQuality(quality);
        view.setIndex(position);
        mCursor.moveToPosition(position);
        final String uri = mCursor.getString(mUriColumnIx);
        // The date column holds seconds and is multiplied by 1000 to give milliseconds: 1500
        // becomes 1,500,000. Combined with the thumb URL, it gives the same identity that
        // getIdentity computes for the same row.
        long identity = Utils.calculateIdentity(mCursor.getLong(mDatePublishedColumnIx) * 1000L,
                0, uri);
        String mimeType = mCursor.getString(mMimeTypeColIx);
        MediaType mediaType = MediaType.IMAGE;
        // Any MIME type that does not begin with "video" is requested as an image.
        if (mimeType.startsWith("video")) {
            mediaType = MediaType.VIDEO;
        }
        // Online items are always requested as non-DRM, with rotation 0 and no burst cover.
        mDisplayItemRequester.requestImage(uri, mimeType, identity, mediaType, false, view,
                position == 0, 0, false);
        view.setIdentity(identity);
        return view;
    }

    @Override
    public long getIdentity(int position) {
        mCursor.moveToPosition(position);
        final String uri = mCursor.getString(mUriColumnIx);
        long datePublished = mCursor.getLong(mDatePublishedColumnIx);
        long identity = Utils.calculateIdentity(datePublished * 1000L,
                0, uri);
        return identity;
    }

    @Override
    protected void onCursorLoaded() {

    }

    @Override
    public AlbumItem getAlbumItem(int position) {
        mCursor.moveToPosition(position);
        String mimeType = mCursor.getString(mMimeTypeColIx);
        // The item's media type comes from a MIME type beginning with "image": anything else
        // becomes VIDEO here. Thumb, high-resolution and content URLs are passed together with the
        // summary, owner fields and the album's fixed metadata.
        AlbumItem item = AlbumItem.newOnlineInstance(mCursor.getString(mUriColumnIx),
                mCursor.getString(mHighResUriColumnIx), mCursor.getString(mContentUrlColumnIx),
                mimeType, mCursor.getLong(mDatePublishedColumnIx),
                mCursor.getInt(mOrientationColIx), mimeType.startsWith("image") ? MediaType.IMAGE :
                        MediaType.VIDEO, new OnlineMetadata(mCursor.getString(mSummaryColumnIx),
                        mPluginInfo, mAlbumOnlineId, mAlbumType, mCursor.getString(mOnlineIdColumnIx)
                        , mCursor.getString(mOwnerIx), mCursor.getString(mOwnerThumbIx),
                        mAlbumDatabaseId));
        // The item's content URI is Media.URI with the row's _id appended.
        item.setContentUri(ContentUris.withAppendedId(Media.URI, mCursor.getLong(mIdColumnIx)));
        item.setDateTaken(mCursor.getLong(mDateTakenColIx));
        return item;
    }

    @Override
    public int getAlbumItemCount() {
        // Returns -1 before loading finishes, 0 when loaded but no cursor is present, and the
        // cursor row count otherwise.
        return mHasLoadedContent ? mCursor != null ? mCursor.getCount() : 0 : -1;
    }

    @Override
    public int getFullscreenPosition(int cursorPosition) {
        return cursorPosition;
    }

    @Override
    public float getViewAspectRatio(int index) {
        float aspectRatio = 1;
        mCursor.moveToPosition(index);
        float width = mCursor.getFloat(mWidthColIx);
        float height = mCursor.getFloat(mHeightColIx);
        // If values are bad (e.g. 0), use square ratio
        if (width != 0 && height != 0) {
            int orientation = mCursor.getInt(mOrientationColIx);
            // Rotations of 0 and 180 keep width/height, and any other value swaps them. For
            // example, 4000x3000 at 90 gives 3000/4000 = 0.75.
            switch (orientation) {
                case 0:
                case 180:
                    aspectRatio = width / height;
                    break;
                default:
                    aspectRatio = height / width;
                    break;
            }
        }
        return aspectRatio;
    }

    @Override
    protected void setColumnIxs() {
        // Each lookup throws IllegalArgumentException if the cursor lacks that column, so every
        // named column must be present.
        mUriColumnIx = mCursor.getColumnIndexOrThrow("thumb_url");
        mHighResUriColumnIx = mCursor.getColumnIndexOrThrow("image_url");
        mIdColumnIx = mCursor.getColumnIndexOrThrow("_id");
        mSummaryColumnIx = mCursor.getColumnIndexOrThrow("title");
        mOnlineIdColumnIx = mCursor.getColumnIndexOrThrow("online_id");
        mMimeTypeColIx = mCursor.getColumnIndexOrThrow("mime_type");
        mDateTakenColIx = mCursor.getColumnIndexOrThrow("date_created");
        // The published-date index reuses date_created, so identities and dates taken come from
        // the same column.
        mDatePublishedColumnIx = mDateTakenColIx;
        mOrientationColIx = mCursor.getColumnIndexOrThrow("rotation");
        mWidthColIx = mCursor.getColumnIndexOrThrow("width");
        mHeightColIx = mCursor.getColumnIndexOrThrow("height");
        mOwnerIx = mCursor.getColumnIndexOrThrow("owner_name");
        mOwnerThumbIx = mCursor.getColumnIndexOrThrow("owner_thumb");
        mContentUrlColumnIx = mCursor.getColumnIndexOrThrow("content_url");
    }

    @Override
    public String getAnalyticsPage() {
        // Uses the plugin id as the analytics page, or null when no plugin info was given.
        return mPluginInfo != null ? mPluginInfo.getPluginId() : null;
    }

}
