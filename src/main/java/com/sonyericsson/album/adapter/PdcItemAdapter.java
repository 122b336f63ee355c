package com.sonyericsson.album.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.sonyericsson.album.fullscreen.imagenode.ItemAdapterLoader;
import com.sonyericsson.album.fullscreen.multiimage.PdcGroupLoader;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Item adapter which also observes PDC changes.
 */
public class PdcItemAdapter implements ItemAdapter, ItemAdapterLoader.LoadListener {

    /**
     * The observer, loader and backing adapter are owned here and released by close().
     */
    private final Context mContext;
    private final Observer mObserver;
    private final String mFileUri;
    private final String mBucketId;

    private ItemAdapter mItemAdapter;
    private PdcGroupLoader mPredictiveCaptureGroupLoader;
    private boolean mIsClosed;

    /**
     * Instantiates a new PdcItemAdapter
     *
     * @param context The context.
     * @param adapter The backing item adapter.
     * @param fileUri The file uri used when reloading the group.
     * @param bucketId The bucket id used when reloading the group.
     */
    public PdcItemAdapter(Context context, ItemAdapter adapter, String fileUri, String bucketId) {
        mContext = context;
        mItemAdapter = adapter;
        mFileUri = fileUri;
        mBucketId = bucketId;

        // onChange is delivered on the main looper, so the loader field is replaced on the main
        // thread.
        mObserver = new Observer(new Handler(Looper.getMainLooper()));
        // With descendants included, a change to any external image reloads the group.
        mContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
    }

    @Override
    public int getPosition(Uri uri) {
        // Once closed, every query answers as empty instead of reaching the closed backing
        // adapter.
        if (mIsClosed) {
            return 0;
        }
        return mItemAdapter.getPosition(uri);
    }

    @Override
    public int getSize() {
        if (mIsClosed) {
            return 0;
        }
        return mItemAdapter.getSize();
    }

    @Override
    public AlbumItem getItem(int position) {
        if (mIsClosed) {
            return null;
        }
        return (AlbumItem) mItemAdapter.getItem(position);
    }

    @Override
    public int getPosition(int position) {
        if (mIsClosed) {
            return 0;
        }
        return mItemAdapter.getPosition(position);
    }

    @Override
    public int getSelectableItemCount() {
        if (mIsClosed) {
            return 0;
        }
        return mItemAdapter.getSelectableItemCount();
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    @Override
    public void close() {
        // Unregistering first means no new reload starts while the rest is torn down.
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        if (mPredictiveCaptureGroupLoader != null) {
            // Any pending reload is cancelled and dropped.
            mPredictiveCaptureGroupLoader.cancel(true);
            mPredictiveCaptureGroupLoader = null;
        }
        if (mItemAdapter != null) {
            mItemAdapter.close();
        }
        mIsClosed = true;
    }

    @Override
    public void addAdapterListener(AdapterListener adapterListener) {
    }

    @Override
    public void removeAdapterListener(AdapterListener adapterListener) {
    }

    @Override
    public boolean isEmpty() {
        if (mIsClosed) {
            return true;
        }
        return mItemAdapter.isEmpty();
    }

    @Override
    public void onItemAdapterLoaded(ItemAdapter itemAdapter) {
        // The previous backing adapter is closed before it is replaced, since this adapter owns
        // it.
        if (mItemAdapter != null) {
            mItemAdapter.close();
        }

        mItemAdapter = itemAdapter;
        // A null result closes this adapter, after which all queries answer empty.
        if (mItemAdapter == null) {
            close();
        }
    }

    @Override
    public void setSelected(boolean selected, int position) {
    }

    @Override
    public boolean isSelected(int position) {
        return false;
    }

    @Override
    public void clearSelections() {
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    private class Observer extends ContentObserver {
        Observer(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes that arrive after close are ignored.
            if (!mIsClosed) {
                if (mPredictiveCaptureGroupLoader != null) {
                    // Cancel if there is a predictive loader running.
                    mPredictiveCaptureGroupLoader.cancel(true);
                    mPredictiveCaptureGroupLoader = null;
                }

                // Request the new predictive items.
                mPredictiveCaptureGroupLoader = new PdcGroupLoader(mContext, mBucketId, mFileUri,
                        PdcItemAdapter.this);
                // The loader reports back through onItemAdapterLoaded on this adapter.
                mPredictiveCaptureGroupLoader.execute();
            }
        }
    }
}
