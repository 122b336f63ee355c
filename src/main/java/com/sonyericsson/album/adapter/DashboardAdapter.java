/*
 * Turns the rows of a dashboard cursor into UI items and list items, and writes a new order back
 * to the content provider. After each cursor load, setColumnIxs caches the column indexes.
 * getView, getAlbumItem and getIdentity then move the one shared cursor to a row and read those
 * indexes, so they need a loaded cursor and each call leaves the cursor at its own row. A row's
 * identity comes from its file plus its title and subtitle, or from its child name alone when it
 * has no file. updateOrder rewrites the position column in the order given.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.DashboardItemFactory;
import com.sonyericsson.album.dashboard.provider.Dashboard;
import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;

import java.util.List;

/**
 * Adapter presenting the dashboard items. The data is
 * provided in a {@link android.database.Cursor}.
 */
public class DashboardAdapter extends CursorAdapter {

    // Column indexes of the dashboard cursor
    private int mDashboardTypeChildIdIx;
    /**
     * These indexes hold only for the cursor they were read from; setColumnIxs sets them again
     * after every load.
     */
    private int mDashboardTypeUIx;
    private int mDashboardTypeChildNameIx;
    private int mIconUriColumnIx;
    private int mFileUriColumnIx;
    private int mFileDateColumnIx;
    private int mFileMimeTypeColumnIx;
    private int mFileRotationColumnIx;
    private int mPositionColumnIx;
    private int mTitleColumnIx;
    private int mSubtitleColumnIx;
    private int mVisibleColumnIx;
    private int mEnabledColumnIx;

    /**
     * Instantiates a new DashboardAdapter.
     *
     * @param items            The requester used for the items provided from the adapter.
     * @param pools            List of item pools; one pool for each item view type.
     * @param context          The context.
     * @param cursorParameters The cursor parameters.
     */
    public DashboardAdapter(UiItemRequester items, ItemPools pools, Context context, CursorInfo cursorParameters) {
        super(items, pools, context, cursorParameters);
        registerContentObserver(Dashboard.CONTENT_URI);
    }

    @Override
    protected void onCursorLoaded() {
        // do nothing
    }

    /**
     * Set column ixs.
     */
    @Override
    protected void setColumnIxs() {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // projection must contain all thirteen names.
        mDashboardTypeChildIdIx = mCursor.getColumnIndexOrThrow("type_child_id");
        mDashboardTypeChildNameIx = mCursor.getColumnIndexOrThrow("type_child_name");
        mDashboardTypeUIx = mCursor.getColumnIndexOrThrow("type");
        mIconUriColumnIx = mCursor.getColumnIndexOrThrow("icon_uri");
        mFileUriColumnIx = mCursor.getColumnIndexOrThrow("file_uri");
        mFileDateColumnIx = mCursor.getColumnIndexOrThrow("file_date");
        mFileMimeTypeColumnIx = mCursor.getColumnIndexOrThrow("file_mime_type");
        mFileRotationColumnIx = mCursor.getColumnIndexOrThrow("file_rotation");
        mTitleColumnIx = mCursor.getColumnIndexOrThrow("title");
        mSubtitleColumnIx = mCursor.getColumnIndexOrThrow("sub_title");
        mPositionColumnIx = mCursor.getColumnIndexOrThrow("position");
        mVisibleColumnIx = mCursor.getColumnIndexOrThrow("visible");
        mEnabledColumnIx = mCursor.getColumnIndexOrThrow("enabled");
    }

    @Override
    public UiItem getView(int position, UiItem item, int requestedQuality) {
        if (item == null) {
            // A pooled item is taken only when the caller passes none to reuse.
            item = mPools.getItem(5);
        }
        // The cursor is shared with getAlbumItem and getIdentity, so every read below must come
        // after this move.
        mCursor.moveToPosition(position);

        item.setRequestedQuality(requestedQuality);
        item.setIndex(position);
        String title = mCursor.getString(mTitleColumnIx);
        int rotation = mCursor.getInt(mFileRotationColumnIx);
        String subTitle = mCursor.getString(mSubtitleColumnIx);
        String iconUri = mCursor.getString(mIconUriColumnIx);
        String fileUri = mCursor.getString(mFileUriColumnIx);
        long fileDate = mCursor.getLong(mFileDateColumnIx);
        String mimeType = mCursor.getString(mFileMimeTypeColumnIx);
        // IMAGE is the default; only a mime type that starts with "video", such as "video/mp4",
        // yields VIDEO.
        com.sonyericsson.album.util.MediaType mediaType = com.sonyericsson.album.util.MediaType.IMAGE;
        if (mimeType == null) {
            // Without a known mime type the file is treated as a jpeg image
            mimeType = "image/jpeg";
        } else {
            if (mimeType.startsWith("video")) {
                mediaType = com.sonyericsson.album.util.MediaType.VIDEO;
            }
        }
        AlbumItem albumItem = AlbumItem.newLocalInstance(fileUri, mimeType, fileDate, rotation, mediaType);
        long dashboardItemIdentity = albumItem.getIdentity();
        // The identity is built from the file's identity together with the title and subtitle, not
        // from the file alone.
        item.setIdentity(DashboardUtils.calculateDashboardIdentity(dashboardItemIdentity, title, subTitle));
        int drawableResId = 0;
        item.setupItem(mediaType, drawableResId);
        mDisplayItemRequester.requestDashboardImage(fileUri, mimeType, albumItem.getIdentity(),
                albumItem.getMediaType(), albumItem.isDrm(), item, albumItem.getRotation(), title, subTitle, iconUri);

        return item;
    }

    @Override
    public ListItem getAlbumItem(int position) {
        mCursor.moveToPosition(position);
        // When the factory returns null, no fields are copied and null is returned, and
        // updateOrder skips that row.
        AbstractDashboardItem item = DashboardItemFactory.create(mCursor.getString(mTitleColumnIx),
                mCursor.getInt(mDashboardTypeUIx), mCursor.getString(mDashboardTypeChildNameIx),
                mContext);
        if (item != null) {
            item.setDashboardSubTitle(mCursor.getString(mSubtitleColumnIx));
            item.setFileUri(mCursor.getString(mFileUriColumnIx));
            item.setFileDate(mCursor.getLong(mFileDateColumnIx));
            item.setFileMimeType(mCursor.getString(mFileMimeTypeColumnIx));
            item.setFileRotation(mCursor.getInt(mFileRotationColumnIx));
            item.setDashboardTypeChildId(mCursor.getInt(mDashboardTypeChildIdIx));
            item.setPosition(mCursor.getInt(mPositionColumnIx));
            item.setVisible(mCursor.getInt(mVisibleColumnIx));
            item.setEnabled(mCursor.getInt(mEnabledColumnIx));
        }
        return item;
    }

    @Override
    public String getAnalyticsPage() {
        return "DASHBOARD";
    }

    @Override
    public long getIdentity(int position) {
        mCursor.moveToPosition(position);

        long identity;
        String fileName = mCursor.getString(mFileUriColumnIx);
        if (fileName != null) {
            long fileDate = mCursor.getLong(mFileDateColumnIx);
            int fileRotation = mCursor.getInt(mFileRotationColumnIx);
            // The stored date is multiplied by 1000 before the identity is computed, so a stored
            // 1400 is passed on as 1400000.
            long fileIdentity = Utils.calculateIdentity(fileDate * 1000, fileRotation, fileName);

            String title = mCursor.getString(mTitleColumnIx);
            String subTitle = mCursor.getString(mSubtitleColumnIx);

            identity = DashboardUtils.calculateDashboardIdentity(fileIdentity, title, subTitle);
        } else {
            // With no file, only the child name is used, and date and rotation are passed as zero,
            // so two such rows with the same child name get the same identity.
            String dashboardTypeChildName = mCursor.getString(mDashboardTypeChildNameIx);
            identity = Utils.calculateIdentity(0, 0, dashboardTypeChildName);
        }
        return identity;
    }

    /**
     * Index i in the list is the new position and the value at i is the current cursor row. For
     * example [2, 0, 1] gives row 2 position 0, row 0 position 1 and row 1 position 2. A null or
     * empty list does nothing, and each row is updated in its own call.
     */
    public void updateOrder(List<Integer> positions) {
        if (positions != null && positions.size() > 0) {
            // One ContentValues is reused, and "position" is its only key, so each put replaces
            // the value of the row before.
            ContentValues cv = new ContentValues();
            for (int i = 0; i < positions.size(); i++) {
                int position = i;
                ListItem item = getAlbumItem(positions.get(i));


                if (item != null) {
                    String dashboardTypeChildName = ((AbstractDashboardItem) item).getDashboardTypeChildName();
                    int dashboardType = ((AbstractDashboardItem) item).getDashboardType();
                    cv.put("position", position);

                    // Rows are matched by type and child name, so every stored row sharing both
                    // values gets the same position.
                    mContext.getContentResolver().update(mContentUri, cv,
                            "type = ? AND type_child_name = ? ",
                                    new String[] {String.valueOf(dashboardType), dashboardTypeChildName});
                }
            }
        }
    }
}
