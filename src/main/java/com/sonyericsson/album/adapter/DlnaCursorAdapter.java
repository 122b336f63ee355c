/*
 * Lists one DLNA folder from a cursor. Rows whose class column is "container" are shown as
 * sub-folders, and all other rows are shown as image or video items. getView, getIdentity and
 * getAlbumItem each move the shared cursor to a position and branch on the class column, using
 * column indices that setColumnIxs fills from the loaded cursor. Item rows become AlbumItem
 * objects through getItemFromCursor, which parses the date and builds a content URI under the
 * device's base URI. Container rows become a DlnaAlbum whose CursorInfo browses that child folder,
 * and onCursorLoaded turns an error reported in the cursor extras into an error for listeners.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.playon.PlayOnAvailabilityManager;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.DateFormatter;
import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;
import com.velnenor.mediacontent.ContentPlugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter that presents the content of one folder on a DLNA device.
 */
public class DlnaCursorAdapter extends CursorAdapter implements FullscreenAdapter {

    private static final long DUMMY_DATE = 1L;

    /**
     * Column indices filled by setColumnIxs once the cursor is loaded; a column absent from the
     * cursor gives -1.
     */
    private int mColIndexId;
    private int mColIndexData;
    private int mColIndexThumbnail;
    private int mColIndexMime;
    private int mColIndexDateTaken;
    private int mColIndexTitle;
    private int mColIndexClass;
    private final String mDeviceId;
    private final String mDeviceIconUri;
    private SimpleDateFormat mFormatter;
    private final boolean mIs3BoxPushAvailable;
    private DateFormatter mDateFormatter;
    private Uri mBaseUri;

    /**
     * Constructor.
     *
     * @param displayItemRequester an instance implementing {@link UiItemRequester}.
     * @param pools a pool of UI items.
     * @param context the context.
     * @param deviceId the id of the Dlna device being browsed
     * @param deviceIconUri the icon of the device
     * @param cursorInfo the CursorInfo for the images to be shown
     */
    public DlnaCursorAdapter(UiItemRequester displayItemRequester, ItemPools pools,
            Context context, String deviceId, String deviceIconUri, CursorInfo cursorInfo) {
        super(displayItemRequester, pools, context, cursorInfo);
        mDeviceId = deviceId;
        mDeviceIconUri = deviceIconUri;
        // Date and time with second granularity
        mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        mDateFormatter = new DateFormatter(mContext);
        // Read once here; every item built by getItemFromCursor is marked pushable only when this
        // is true.
        mIs3BoxPushAvailable = PlayOnAvailabilityManager.is3BoxPushSuppported(context);
        // Base for each item's content URI; getItemFromCursor appends the row id to it.
        mBaseUri = ContentPlugin.Items.getUri("com.velnenor.dlna.provider.cds", "image", mDeviceId);
        registerContentObserver(mContentUri);
    }

    @Override
    public UiItem getView(int position, UiItem convertView, int requestedQuality) {
        UiItem uiItem = convertView;

        // A recycled view is reused as is; otherwise a new one comes from pool 4, the same type
        // getItemViewType reports for every position.
        if (convertView == null) {
            uiItem = mPools.getItem(4);
        }
        uiItem.setRequestedQuality(requestedQuality);
        uiItem.setIndex(position);
        // Positions the shared cursor, so every following read in this method comes from that row.
        mCursor.moveToPosition(position);
        String title = mCursor.getString(mColIndexTitle);
        String clazz = mCursor.getString(mColIndexClass);
        if ("container".equals(clazz)) {
            ((ListUiItem)uiItem).setupAsFolder(title, null, 0, null, null, mDisplayItemRequester);
            // Folders get the title's hash as identity, and a null title gives 0; getIdentity
            // derives folder ids the same way so both agree.
            uiItem.setIdentity((title != null) ? (long)(title.hashCode()) : 0L);
        } else {
            AlbumItem item = getItemFromCursor(mCursor);
            String subTitle = null;
            // parseDate returns 0 for a missing or unparsable date, so such items show no
            // subtitle.
            if (item.getDateTaken() > 0L) {
                subTitle = mDateFormatter.getDateTime(item.getDateTaken());
            }
            ((ListUiItem)uiItem).setupAsItem(item.getTitle(), subTitle, item, mDisplayItemRequester);
            uiItem.setIdentity(item.getIdentity());
        }

        // Finally return the result
        return uiItem;
    }

    @Override
    public int getAlbumItemCount() {
        // Returns -1 before the first load finishes, 0 if loading produced no cursor, otherwise
        // the row count with folders included.
        return mHasLoadedContent ? (mCursor != null) ? mCursor.getCount() : 0 : -1;
    }

    @Override
    public long getIdentity(int position) {
        long id = 0L;
        mCursor.moveToPosition(position);
        String clazz = mCursor.getString(mColIndexClass);
        if ("container".equals(clazz)) {
            String title = mCursor.getString(mColIndexTitle);
            // Must match the identity getView sets on folder rows, so both hash the title.
            id = (title != null) ? (long)(title.hashCode()) : 0;
        } else {
            String thumbnail = mCursor.getString(mColIndexThumbnail);
            // Items without a thumbnail keep identity 0.
            if (thumbnail != null) {
                id = Utils.calculateIdentity(1000L, 0, thumbnail);
            }
        }
        return id;
    }

    private AlbumItem getItemFromCursor(Cursor cursor) {
        String title = cursor.getString(mColIndexTitle);
        String id = cursor.getString(mColIndexId);
        String data = cursor.getString(mColIndexData);
        String thumbnail = cursor.getString(mColIndexThumbnail);
        String mime = cursor.getString(mColIndexMime);
        // Stays 0 when the column is null or does not match the expected pattern.
        long dateMilli = parseDate(cursor.getString(mColIndexDateTaken));
        OnlineMetadata metaData = new OnlineMetadata(title, null, id, 1,
                mDeviceId, "", mDeviceIconUri, 0L);
        // Null columns get defaults: an empty data path, "image/jpeg" as mime type, and the data
        // path used as the thumbnail.
        data = data != null ? data : "";
        mime = mime != null ? mime : "image/jpeg";
        thumbnail = thumbnail != null ? thumbnail : data;
        // Any mime type not starting with "image", for example "video/mp4" or "audio/mpeg", is
        // typed as video.
        AlbumItem albumItem = AlbumItem.newOnlineInstance(thumbnail, data, data, mime, 1L, 0,
                mime.startsWith("image")
                        ? MediaType.IMAGE : MediaType.VIDEO, metaData);
        albumItem.setDateTaken(dateMilli);
        albumItem.setIsSharable(false);
        albumItem.setIsEnabledForDownload(false);

        // Set uri with basic data for fullscreen view
        Uri contentUri = mBaseUri.buildUpon().appendEncodedPath(id).build();
        albumItem.setContentUri(contentUri);
        if (mIs3BoxPushAvailable) {
            albumItem.setIsPushable(true);
        }
        return albumItem;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row, folder or item, uses the list item view type, matching the pool used in
        // getView.
        return 4;
    }

    @Override
    public ListItem getAlbumItem(int position) {
        mCursor.moveToPosition(position);
        String clazz = mCursor.getString(mColIndexClass);
        ListItem listItem = null;
        if ("container".equals(clazz)) {
            String title = mCursor.getString(mColIndexTitle);
            String id = mCursor.getString(mColIndexId);
            // A folder row becomes an album whose CursorInfo queries the same provider for this
            // device, narrowed to the folder's id, so opening it browses one level down.
            Album dlnaAlbum = new DlnaAlbum(title, mDeviceId, mDeviceIconUri);
            CursorInfo cursorInfo = new CursorInfo(ContentPlugin.Items.getUri(
                    "com.velnenor.dlna.provider.cds", "image", mDeviceId, id),
                    DlnaUtils.getDlnaItemProjection(),
                    null,
                    null,
                    "class");
            dlnaAlbum.setCursorInfo(cursorInfo);
            // Set to true without checking what the child folder contains.
            dlnaAlbum.setHasSubFolders(true);
            listItem = dlnaAlbum;
        } else {
            listItem = getItemFromCursor(mCursor);
        }
        return listItem;
    }

    private long parseDate(String date) {
        long dateMilli = 0L;
        if (date != null) {
            try {
                // The pattern needs a 'T' between the date and a seconds-precision time, read in
                // the default time zone; parse(String) ignores text after the seconds, so a
                // trailing zone offset is dropped rather than failing.
                Date parsedDate = mFormatter.parse(date);
                if (parsedDate != null) {
                    dateMilli = parsedDate.getTime();
                } else {
                    Log.e("Album", "Could not parse date " + date);
                }
            } catch (ParseException e) {
                Log.e("Album", "Could not parse date " + date);
            }
        }
        return dateMilli;
    }

    @Override
    public int getFullscreenPosition(int gridViewPos) {
        // Folders and items share one position space with no dividers, so grid and fullscreen
        // positions are the same.
        return gridViewPos;
    }

    @Override
    protected void setColumnIxs() {
        // getColumnIndex returns -1 for a missing column; the thumbnail column name comes from
        // DlnaUtils.
        mColIndexId = mCursor.getColumnIndex("_id");
        mColIndexDateTaken = mCursor.getColumnIndex("datetaken");
        mColIndexMime = mCursor.getColumnIndex("mimetype");
        mColIndexTitle = mCursor.getColumnIndex("title");
        mColIndexThumbnail = mCursor.getColumnIndex(DlnaUtils.getDlnaImageThumbnailColumn());
        mColIndexData = mCursor.getColumnIndex("_data");
        mColIndexClass = mCursor.getColumnIndex("class");
    }

    @Override
    protected void onCursorLoaded() {
        // Reset on every load so an earlier error does not carry over.
        mStatus = 0;
        if (mCursor != null) {
            Bundle extras = mCursor.getExtras();
            // Check type
            int type = extras.getInt("type");
            if (type == 1) {
                // Get error message
                String errorMessage = extras.getString("message");
                // An error type without a message sets no error status and notifies nobody.
                if (errorMessage != null) {
                    // Notify listeners
                    mStatus = -1;
                    ErrorInfo errorInfo =
                            new ErrorInfo(0,
                                    null,
                                    errorMessage);
                    sendErrorToListeners(errorInfo);
                }
            }
        }
    }

    @Override
    public String getAnalyticsPage() {
        return "DLNA_SERVER";
    }
}
