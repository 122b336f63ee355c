/*
 * Builds the devices list of remote media sources, each shown as a folder: remote-share hosts come
 * first, but only when the plugin is present and the permission is granted, then DLNA servers.
 * Each source is read from its content provider during a background load. Changes are detected two
 * ways: a content observer on the remote-share provider URI, registered at construction, and a
 * CursorLoaderTask that hands its DLNA device cursor to mContentChangeObserver. registerObserver
 * and unregisterObserver start and stop the DLNA path, and close also calls unregisterObserver.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.DevicesListItem;
import com.sonyericsson.album.list.DlnaListItem;
import com.sonyericsson.album.list.ListItemTypes;
import com.sonyericsson.album.list.RemoteShareListItem;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.RuntimePermissions;
import com.velnenor.mediacontent.ContentPlugin;
import com.velnenor.remotefileaccess.RemoteShareContract;

/**
 * Adapter for the devices shown in the devices list: DLNA servers and Remote Share hosts.
 */
public class DevicesListAdapter extends BaseListAdapter<DevicesListItem> implements ObservableAdapter {

    /**
     * CursorLoaderTask queries this URI to obtain a cursor to observe; addDLNAItems builds the
     * same device URI again inline.
     */
    private static final Uri DLNA_DEVICE_PROVIDER_URI = ContentPlugin.Devices.getUri("com.velnenor.dlna.provider.cds");

    private static final Uri REMOTE_SHARE_PROVIDER_URI =
            Uri.parse("content://com.velnenor.remotefileaccess.provider.media");

    /**
     * Field initializers run after the super constructor, so mContext is read here once the base
     * class has set it. The flag is fixed for the adapter's lifetime and gates both the observer
     * registration and the remote-share query.
     */
    private final boolean mIsRemoteShareAvailable = RemoteShareUtils.isRemoteSharePluginAvailable(mContext);

    /**
     * Null until registerObserver first runs. It is kept after cancellation so that
     * registerObserver can use its status to decide whether a new task is needed.
     */
    private CursorLoaderTask mLoaderTask = null;

    /**
     * Constructor.
     *
     * @param context The current context
     * @param itemRequester the object setting quality to positions
     * @param previewPool Thumbnail preview UiItem pool
     */
    public DevicesListAdapter(Context context, UiItemRequester itemRequester, ItemPools previewPool) {
        super(context, itemRequester, previewPool);
        if (mIsRemoteShareAvailable) {
            // Passing true makes the observer also fire for URIs below the provider root, not just
            // the root itself.
            registerContentObserver(REMOTE_SHARE_PROVIDER_URI, true);
        }
        String noDevicesAvailable = context.getResources().getString(R.string.album_toast_no_devices_txt);
        // Inherited result used when the loaded list is empty; it carries the localized no-devices
        // text.
        mEmptyAdapterResult = new AdapterResult(AdapterResult.Status.EMPTY, noDevicesAvailable);
    }

    @Override
    public void close() {
        super.close();
        // Cancels the DLNA cursor loader and drops cursor observers, so no change callbacks reach
        // a closed adapter.
        unregisterObserver();
    }

    @Override
    public void displayItem(int requestedPosition, UiItem item, int requestedQuality, int maxQuality) {
        super.displayItem(requestedPosition, item, requestedQuality, maxQuality);
        DevicesListItem albumListItem = getItem(requestedPosition);
        if (albumListItem != null) {
            ListItemTypes type = albumListItem.getListType();
            // Only DEVICES items are set up as folders; the cast below relies on every item of
            // that type being an Album.
            if (type == ListItemTypes.DEVICES) {
                Album album = (Album)albumListItem;
                ((ListUiItem)item).setupAsFolder(requestedPosition, album.getTitle(), album.getSubTitle(),
                        album.getPreviewItem(), mDisplayItemRequester, albumListItem.getDeviceIconUri());
                item.setIdentity(album.getIdentity());
            }
        }
    }

    @Override
    public void registerObserver() {
        // Starts a loader only when none exists or the previous one has finished, so repeated
        // calls while a query is pending do not stack tasks.
        if (mLoaderTask == null || mLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoaderTask = new CursorLoaderTask(DLNA_DEVICE_PROVIDER_URI);
            mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void unregisterObserver() {
        if (mLoaderTask != null) {
            // Passing true interrupts a running query, whose cursor is then closed in onCancelled.
            // If the task had already finished, the next line removes the observer on its cursor.
            mLoaderTask.cancel(true);
            mContentChangeObserver.unregisterObserversForCursor();
        }
    }

    @Override
    public int getSelectableItemCount() {
        return 0; // DevicesListItems aren't selectable
    }

    @Override
    protected void initDataInBackground(CancellationSignal cs) {
        // Remote-share hosts are added before DLNA servers, so they appear first. Only the
        // remote-share query receives the cancellation signal.
        if (mIsRemoteShareAvailable && isPermissionGranted(mContext)) {
            addRemoteShareItems(cs);
        }
        if (DependencyManager.isAvailable(mContext, AlbumDependency.DLNA_BROWSE)) {
            addDLNAItems();
        }
    }

    private boolean isPermissionGranted(Context context) {
        // The permission set comes from AlbumRuntimePermissions under a fixed key, and every
        // permission in it must be granted.
        String[] wcidPermission = AlbumRuntimePermissions.get(context, 7);
        return RuntimePermissions.arePermissionsGranted(context, wcidPermission);
    }

    @Override
    protected void startNewLoadTask(boolean reload, Uri uri) {
        // Only one LoadDataTask runs at a time. A request that arrives during a load just sets
        // mIsReloadNeeded; its reload and uri arguments are not kept.
        if (!mIsLoadTaskActive) {
            mIsLoadTaskActive = true;
            mLoadTask = new LoadDataTask(reload, uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mIsReloadNeeded = true;
        }
    }

    private void addDLNAItems() {
        Cursor cursor = QueryWrapper.query(mContext.getContentResolver(),
                ContentPlugin.Devices.getUri("com.velnenor.dlna.provider.cds"));
        if (cursor != null) {
            try {
                int numberOfItems = cursor.getCount();
                int idIdx = cursor.getColumnIndex("device_id");
                int nameIdx = cursor.getColumnIndex(DlnaUtils.getDlnaDeviceNameColumnName());
                int iconIdx = cursor.getColumnIndex("uri_icon");

                // moveToNext starts before the first row, so the loop visits each row exactly
                // once.
                if (numberOfItems > 0) {
                    while (cursor.moveToNext()) {
                        String deviceId = cursor.getString(idIdx);
                        String deviceName = cursor.getString(nameIdx);
                        // Null or empty names fall back to the localized unknown-device label, so
                        // every folder has a title.
                        if (TextUtils.isEmpty(deviceName)) {
                            deviceName = mContext.getResources().getString(R.string.album_dlna_device_unknown_txt);
                        }
                        String iconUri = cursor.getString(iconIdx);

                        DlnaListItem listItem = new DlnaListItem(deviceName, deviceId, iconUri);
                        addItem(listItem);
                    }
                }
            } finally {
                // Runs even when reading a row or addItem throws, so the cursor is never left
                // open.
                cursor.close();
            }
        }
    }

    private void addRemoteShareItems(CancellationSignal cs) {
        Cursor cursor = QueryWrapper.query(mContext.getContentResolver(),
                RemoteShareContract.Hosts.getUri(), cs);
        if (cursor != null) {
            try {
                int numberOfItems = cursor.getCount();
                // Hosts are read by the _id and name columns, unlike DLNA devices, which use
                // device_id and a name column supplied by DlnaUtils.
                int idIdx = cursor.getColumnIndex("_id");
                int nameIdx = cursor.getColumnIndex("name");
                int iconIdx = cursor.getColumnIndex("uri_icon");

                if (numberOfItems > 0) {
                    while (cursor.moveToNext()) {
                        String deviceId = cursor.getString(idIdx);
                        String deviceName = cursor.getString(nameIdx);
                        if (TextUtils.isEmpty(deviceName)) {
                            // Reuses the same unknown-device label as the DLNA path.
                            deviceName = mContext.getResources().getString(R.string.album_dlna_device_unknown_txt);
                        }
                        String iconUri = cursor.getString(iconIdx);

                        RemoteShareListItem listItem = new RemoteShareListItem(deviceName, deviceId, iconUri);
                        addItem(listItem);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs the DLNA device query off the main thread only to get a cursor to observe; its rows are
     * not read here.
     */
    private class CursorLoaderTask extends AsyncTaskWrapper<Void, Void, Cursor> {

        private final Uri mUri;

        private CursorLoaderTask(Uri uri) {
            mUri = uri;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return QueryWrapper.query(mContext.getContentResolver(), mUri);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                // A cursor that arrives after cancellation is never observed, so it is closed here
                // instead of being left open.
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (cursor != null) {
                // The cursor is not closed here; its changes are reported through
                // mContentChangeObserver. A null result leaves no observer registered.
                mContentChangeObserver.registerObserverForCursor(cursor);
            }
        }
    }

}
