/*
 * Builds up to three dashboard tiles from the device media store: one for camera shots, one for
 * primary storage and one for the memory card. sync runs three queries against the
 * MediaStoreFilesWrapper content URI, each sorted newest first. A tile is created only when its
 * query returns rows; the first row supplies the thumbnail path, date, rotation and MIME type.
 * DashboardArrayList silently drops the null result of an empty or failed query, so absent sources
 * simply produce no tile. The constructor registers the image and video content URIs in the
 * inherited mUriDatas list.
 */
package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardPlugin;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;

/**
 * Contains and handles local and monitored UriDatas for local items as well as
 * dashboard items from local items.
 */
public class LocalDashboardPlugin extends AbstractDashboardPlugin implements ContentChangeObserverListener {

    /**
     * Values handed to setPosition, one per tile kind: camera, primary storage and memory card.
     */
    private static final int ORIGINAL_CAMERA_POSITION = 100;
    private static final int ORIGINAL_INTERNAL_POSITION = 101;
    private static final int ORIGINAL_EXTERNAL_POSITION = 102;
    /**
     * Chosen by syncCamera when the extended media store is not available; every column read by
     * setItemData and its helpers is present.
     */
    private static final String[] PROJECTION_IMAGES_AND_VIDEOS_BASIC = new String[] {
        "_data",
        "date_modified",
        "orientation",
        "mime_type"
    };
    /**
     * Same as the basic projection plus somctype, which the no-burst selection filters on; used
     * only when MediaStoreFilesWrapper reports the extended store.
     */
    private static final String[] PROJECTION_IMAGES_AND_VIDEOS_EXTENDED = new String[] {
        "_data",
        "date_modified",
        "orientation",
        "mime_type",
        "somctype"
    };
    /**
     * Leading clause of both bucket selections, which append further clauses after " AND ".
     */
    private static final String SELECTION_TYPES = "datetaken not null";
    /**
     * Appended directly to the camera path selection, so it starts with " AND ".
     */
    private static final String IMAGES_AND_VIDEOS_SELECTION = " AND datetaken NOT NULL";
    // Excludes burst shots (somctype 129)
    private static final String IMAGES_AND_VIDEOS_NO_BURSTS_SELECTION = " AND datetaken NOT NULL AND somctype<>129";
    /**
     * Newest datetaken first, with ties broken by higher _id, so moveToFirst lands on the tile's
     * thumbnail row.
     */
    private static final String BUCKET_ORDER_LATEST = "datetaken DESC, _id DESC";
    /**
     * Same ordering as the bucket order, applied to the camera query.
     */
    private static final String CAMERA_ORDER = "datetaken DESC,_id DESC";

    /**
     * syncBucket looks up only _data, date_modified, orientation and mime_type from this
     * projection, by name.
     */
    private static final String[] PROJECTION_MEDIA = new String[] {
        "media_type",
        "bucket_id",
        "bucket_display_name",
        "_data",
        "mime_type",
        "date_modified",
        "orientation",
        "is_drm"
    };

    /**
     * Constructor
     */
    public LocalDashboardPlugin() {
        super(3);
        // Image and video content URIs are kept in the inherited list alongside this plugin's
        // content-change listener role.
        mUriDatas.add(new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        mUriDatas.add(new UriData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Override
    public AbstractDashboardItem[] sync(Context context) {
        // Each sync method returns null when its query yields nothing, and this list's add ignores
        // null, so the result holds from zero to three tiles.
        DashboardArrayList dashboardArrayList = new DashboardArrayList();
        dashboardArrayList.add(syncCamera(context, "local.camera"));
        // Primary storage tile: title and icon switch to memory-card variants when primary storage
        // is removable.
        dashboardArrayList.add(syncBucket(context, getInternalMediaSelection(context),
                        getInternalBucketTitle(context), "local_internal",
                        getInternalBucketIconRes(), ORIGINAL_INTERNAL_POSITION));
        dashboardArrayList.add(syncBucket(context, getExternalMediaSelection(context),
                        getExternalBucketTitle(context), "local_external",
                        R.drawable.tiles_memorycard_indicator, ORIGINAL_EXTERNAL_POSITION));
        // Sized after filtering, so the returned array never contains null slots.
        AbstractDashboardItem[] retVal = new AbstractDashboardItem[dashboardArrayList.size()];
        dashboardArrayList.toArray(retVal);
        return retVal;
    }

    private int getInternalBucketIconRes() {
        // A removable primary storage is shown as a memory card, otherwise as phone memory.
        return Environment.isExternalStorageRemovable()
                ? R.drawable.tiles_memorycard_indicator
                : R.drawable.tiles_phonememory_indicator;
    }

    /**
     * Follows the same removable-storage rule as the icon, so the title and icon always agree.
     */
    private String getInternalBucketTitle(Context context) {
        return Environment.isExternalStorageRemovable()
                ? context.getResources().getString(R.string.album_divider_memorycard_albums_txt)
                : context.getString(R.string.album_divider_internalmemory_albums_txt);
    }

    private String getExternalBucketTitle(Context context) {
        return context.getResources().getString(R.string.album_divider_memorycard_albums_txt);
    }

    /**
     * Returns null when the cursor is null or empty, so the caller drops the camera tile.
     */
    private AbstractDashboardItem syncCamera(Context context, String typeChildName) {
        boolean useSomcExtensions = MediaStoreFilesWrapper.isSemcMediaStoreAvailable();
        String[] projection = (useSomcExtensions
                ? PROJECTION_IMAGES_AND_VIDEOS_EXTENDED
                : PROJECTION_IMAGES_AND_VIDEOS_BASIC);
        // Example with the extended store: the camera path selection followed by " AND datetaken
        // NOT NULL AND somctype<>129"; without it, the somctype clause is omitted because that
        // column does not exist.
        String selection = StoragePaths.getInstance(context).getCameraSelection() + (useSomcExtensions
                ? IMAGES_AND_VIDEOS_NO_BURSTS_SELECTION
                : IMAGES_AND_VIDEOS_SELECTION);
        AbstractDashboardItem item = null;
        Cursor cursor = context.getContentResolver().query(MediaStoreFilesWrapper.getContentUri(),
                projection, selection, null, CAMERA_ORDER);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    item = new LocalDashboardItem(
                            context.getResources().getString(R.string.album_divider_camera_albums_txt), typeChildName);
                    // The subtitle is the row count, i.e. every matching image and video,
                    // excluding bursts when the extended store is used.
                    item.setCountSubtitle(getDashboardCountFromCursor(cursor));
                    item.setDashboardIconUri("android.resource://" + context.getPackageName() + "/" + R.drawable.thumbnail_default_camera);
                    item.setPosition(ORIGINAL_CAMERA_POSITION);
                    // Must run before the finally block closes the cursor; it reads the first
                    // (newest) row.
                    setItemData(cursor, item);                    
                }
            } finally {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Does nothing for an empty cursor. Otherwise it reads row 0, and the MIME type picks the
     * branch: a value starting with "video" takes the video path, while anything else, including
     * null, is treated as an image.
     */
    private void setItemData(Cursor cursor, AbstractDashboardItem item) {
        if (getDashboardCountFromCursor(cursor) > 0) {
            cursor.moveToFirst();
            // Looked up with getColumnIndexOrThrow, so a projection lacking this column throws
            // IllegalArgumentException rather than reading a wrong column.
            long dateMod = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));
            item.setFileDate(dateMod);
            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
            if(mimeType != null && mimeType.startsWith("video")){
            	setVideoItemData(cursor, item);
            }else{
            	setImageItemData(cursor, item);	
            }
        }
    }

    /**
     * Reads the cursor's current row; the caller has already moved to the first row. Orientation
     * is required here, so the projection must contain it.
     */
    private void setImageItemData(Cursor imageCursor, AbstractDashboardItem item) {
        String imagePath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        item.setFileUri(imagePath);
        int orientation = imageCursor.getInt(imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
        item.setFileRotation(orientation);
        String mimeType = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
        item.setFileMimeType(mimeType);
    }
    
    /**
     * Videos get path and MIME type only; no rotation is set on the item.
     */
    private void setVideoItemData(Cursor videoCursor, AbstractDashboardItem item) {
        String videoPath = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        item.setFileUri(videoPath);
        String mimeType = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
        item.setFileMimeType(mimeType);
    }

    /**
     * Null and empty cursors both give 0, which lets setItemData guard with a single check.
     */
    private int getDashboardCountFromCursor(Cursor cursor) {
        return (cursor != null && cursor.getCount() > 0 ? cursor.getCount() : 0);
    }

    /**
     * Unlike the camera path, columns are looked up with getColumnIndex, which returns -1 rather
     * than throwing for a missing column. The title, icon and position come from the caller so
     * that one method serves both storage tiles.
     */
    private AbstractDashboardItem syncBucket(Context context, String selection, String title,
            String typeChildName, int dashboardIconRes, int position) {
        LocalDashboardItem item = null;
        // Routed through the protected factory method, so a subclass can supply its own cursor.
        Cursor cursor = createBucketMediaCursor(context, PROJECTION_MEDIA,
            selection, BUCKET_ORDER_LATEST);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    item = new LocalDashboardItem(title, typeChildName);
                    int orientationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                    int dateModifiedIndex =
                        cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    int mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    // Choose data as fileUri
                    int fileUriIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                    // Set data to dashboard item
                    cursor.moveToFirst();
                    // The count covers every row matching the storage selection, not just the
                    // thumbnail row.
                    item.setCountSubtitle(cursor.getCount());
                    item.setFileUri(cursor.getString(fileUriIndex));
                    item.setFileDate(cursor.getInt(dateModifiedIndex));
                    item.setFileRotation(cursor.getInt(orientationIndex));
                    item.setFileMimeType(cursor.getString(mimeTypeIndex));
                    item.setPosition(position);
                    item.setDashboardIconUri("android.resource://" + context.getPackageName() + "/" + dashboardIconRes);
                }
            } finally {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Creates bucket cursor based on bucket selection and column order.
     * @param context The context.
     * @param projection The projection.
     * @param selectionQuery The query.
     * @param columnOrder The order.
     * @return Created cursor.
     */
    protected Cursor createBucketMediaCursor(Context context, String[] projection,
            String selectionQuery, String columnOrder) {
        return context.getContentResolver().query(MediaStoreFilesWrapper.getContentUri(),
                projection, selectionQuery, null, columnOrder);
    }

    /**
     * Different media types from internal memory.
     * @param context The application context
     */
    private static String getInternalMediaSelection(Context context) {
        // Result for primary path P, card path E and camera clause C: "datetaken not null AND
        // _data LIKE 'P%' AND NOT (C OR _data LIKE 'E%')". The card clause removes files whose
        // path also starts with P, so they appear only on the memory-card tile.
        String internalPath = StoragePaths.getInstance(context).getSdCardPath();
        String externalPath = StoragePaths.getInstance(context).getExtCardPath();
        String cameraSelection = StoragePaths.getCameraSelectionFromPath(internalPath);
        String internalMediaSelection =
                MediaStore.Images.Media.DATA + " LIKE '" + internalPath + "%'";
        String externalMediaSelection =
                MediaStore.Images.Media.DATA + " LIKE '" + externalPath + "%'";
        return SELECTION_TYPES + " AND " + internalMediaSelection + " AND NOT (" + cameraSelection
                + " OR " + externalMediaSelection + ")";
    }

    /**
     * Different media types from external memory.
     * @param context The application context
     */
    private static String getExternalMediaSelection(Context context) {
        String externalPath = StoragePaths.getInstance(context).getExtCardPath();
        String cameraSelection = StoragePaths.getCameraSelectionFromPath(externalPath);
        String externalMediaSelection =
                MediaStore.Images.Media.DATA + " LIKE '" + externalPath + "%'";
        // Result: "datetaken not null AND _data LIKE 'E%' AND NOT " followed by the camera clause
        // for E, inserted as-is.
        return SELECTION_TYPES + " AND " + externalMediaSelection + " AND NOT " + cameraSelection;
    }

    /**
     * Internal ArrayList for LocalDashboardItems.
     */
    public static class DashboardArrayList extends ArrayList<AbstractDashboardItem> {
        /**
         * Needed because ArrayList is Serializable.
         */
        private static final long serialVersionUID = -8983353457098495107L;

        @Override
        public boolean add(AbstractDashboardItem object) {
            // Null is rejected with false instead of stored, so callers can add sync results
            // without checking them first.
            if (object != null) {
                return super.add(object);
            }
            return false;
        }
    }

}
