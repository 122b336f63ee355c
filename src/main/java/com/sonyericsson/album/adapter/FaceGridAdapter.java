/*
 * Shows the images of one face cluster in a grid, backed by a Storage built off the main thread. A
 * LoadDataTask asks FaceUtils for the image ids in the album's cluster, then builds and
 * initializes a Storage over the album's content URI and those ids. On the main thread it swaps
 * that Storage in and notifies listeners. Changes to media images, face metadata or clustering
 * trigger loads through startNewLoadTask, which runs at most one task at a time and queues one
 * follow-up reload. Until the first load completes the size methods report -1.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.UriData;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.List;

/**
 * This is an adapter used to view the images of one face cluster in a grid.
 */
public class FaceGridAdapter extends BaseAdapter implements FullscreenAdapter {

    /**
     * Replaced only on the main thread in onPostExecute; the previous instance is deinitialized
     * before the swap.
     */
    private Storage mStorage;
    private AsyncTask<Boolean, Void, Void> mLoadTask;
    private FaceAlbum mFaceAlbum;

    /**
     * Creates a FaceGridAdapter.
     *
     * @param displayItemRequester an instance implementing {@link UiItemRequester}.
     * @param pools a pool of UI items.
     * @param context the context.
     * @param album The album to load data from.
     */
    public FaceGridAdapter(UiItemRequester displayItemRequester, ItemPools pools,
            Context context, Album album) {
        super(displayItemRequester, pools, context);
        // The cast requires a FaceAlbum; any other Album throws ClassCastException here.
        mFaceAlbum = (FaceAlbum)album;
        registerContentObserver(new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        registerContentObserver(new UriData(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, true));
        registerContentObserver(new UriData(FaceRecognitionStore.Images.Clustering.CONTENT_URI, true));
    }

    @Override
    protected void startNewLoadTask(boolean reload) {
        // Requests made while a task runs collapse into one flag, e.g. three reload requests
        // during a load lead to exactly one follow-up reload.
        if (!mLoadTaskIsActive) {
            mLoadTask = new LoadDataTask();
            mLoadTask.execute(reload);
            mLoadTaskIsActive = true;
        } else {
            mOneMoreReloadNeeded = true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mStorage != null) {
            mStorage.deinit();
        }
        if (mLoadTask != null) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which releases
            // the storage the task was building.
            mLoadTask.cancel(true);
        }
    }

    @Override
    public UiItem getView(int position, UiItem view, int requestedQuality) {
        UiItem uiItem = view;
        if (view == null) {
            // Pool 1 matches the view type getItemViewType reports for every position.
            uiItem = mPools.getItem(1);
        }
        uiItem.setRequestedQuality(requestedQuality);
        uiItem.setIndex(position);
        // The RequestInfo is handed back with releaseRequestInfo once its fields are read, so it
        // must not be kept beyond this method.
        RequestInfo requestInfo = mStorage.getRequestInfo(position);
        // The boolean after the target view is true only for the first position.
        mDisplayItemRequester.requestImage(requestInfo.mFilePath,
                requestInfo.mMimeType, requestInfo.mIdentity,
                requestInfo.mMediaType, requestInfo.mIsDrm, (GridItem)uiItem, position == 0,
                requestInfo.mRotation, false);
        uiItem.setIdentity(requestInfo.mIdentity);
        mStorage.releaseRequestInfo(requestInfo);
        return uiItem;
    }

    @Override
    public long getIdentity(int position) {
        return mStorage.getIdentity(position);
    }

    @Override
    public AlbumItem getAlbumItem(int position) {
        return mStorage.createAlbumItem(position);
    }

    @Override
    public int getFullscreenPosition(int gridViewPos) {
        // The grid has no dividers, so positions map one to one.
        return gridViewPos;
    }

    @Override
    public int getAlbumItemCount() {
        return mHasLoadedContent ? mStorage.getSize() : -1;
    }

    @Override
    public int getSize() {
        return mHasLoadedContent ? mStorage.getSize() : -1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return mStorage.createAlbumItem(position);
    }

    @Override
    public float getViewAspectRatio(int index) {
        return mStorage.getAspectRatio(index);
    }

    @Override
    public String getAnalyticsPage() {
        return "FACES";
    }

    /**
     * Private class to get data.
     */
    private class LoadDataTask extends AsyncTask<Boolean, Void, Void> {

        private Storage mTmpStorage;
        private boolean mIsReload;

        @Override
        protected Void doInBackground(Boolean... reload) {
            mIsReload = reload[0];
            // Runs off the main thread; the new storage stays private to the task until
            // onPostExecute publishes it.
            long clusterId = mFaceAlbum.getAlbumId();
            List<Integer> imageIdList
                    = FaceUtils.getImageIdListBySpecifiedClusterId(mContext.getContentResolver(),
                    clusterId, true);
            mTmpStorage = StorageFactory.createStorage(mContext,
                    mFaceAlbum.getContentUri(), imageIdList);
            mTmpStorage.init();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // After the adapter stops running, the new storage is not swapped in but released, and
            // listeners are still notified.
            if (mRunning) {
                // The old storage is deinitialized before the new one takes its place and has its
                // cursor swapped in.
                if (mStorage != null) {
                    mStorage.deinit();
                }
                mStorage = mTmpStorage;
                mStorage.swapCursor();
                mHasLoadedContent = true;
            } else if (mTmpStorage != null) {
                mTmpStorage.swapCursor();
                mTmpStorage.deinit();
            }
            notifyListeners(mIsReload);
            mLoadTaskIsActive = false;
            // A reload requested during this load starts now, always as a reload.
            if (mOneMoreReloadNeeded) {
                mOneMoreReloadNeeded = false;
                mLoadTask = new LoadDataTask();
                mLoadTask.execute(true);
                mLoadTaskIsActive = true;
            }
        }

        @Override
        protected void onCancelled() {
            // Null when cancelled before doInBackground assigned it.
            if (mTmpStorage != null) {
                mTmpStorage.swapCursor();
                mTmpStorage.deinit();
            }
        }
    }
}
