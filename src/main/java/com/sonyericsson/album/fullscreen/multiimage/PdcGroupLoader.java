package com.sonyericsson.album.fullscreen.multiimage;

import android.content.Context;

import com.sonyericsson.album.adapter.AlbumItemAdapter;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.fullscreen.imagenode.ItemAdapterLoader;
import com.sonyericsson.album.list.AlbumItem;

import java.util.List;

/**
 * Fetches image data from PDC and creates an adapter for it.
 */
public class PdcGroupLoader extends ItemAdapterLoader {

    private final Context mContext;

    private final LoadListener mListener;

    private final String mBucketId;

    private final String mFileUri;

    /**
     * Creates a new instance of this class.
     * @param context The Android context.
     * @param bucketId The bucket ID of the group of images to load.
     * @param fileUri the file Uri of the image that should be focused
     * when loading is complete, and set visible. It must be part of bucket.
     * @param listener Used when a valid ItemAdapter has been fetched.
     */
    public PdcGroupLoader(Context context, String bucketId, String fileUri, LoadListener listener) {
        // The application context is kept so the loader holds no reference to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mBucketId = bucketId;
        mFileUri = fileUri;
        mListener = listener;
    }

    @Override
    protected ItemAdapter doInBackground(Void... params) {
        List<AlbumItem> pdcItems = PdcQueryHelper.createAlbumItems(
                mContext, mFileUri, mBucketId);

        // An empty result yields a null adapter, and onPostExecute passes that null on to the
        // listener.
        if (pdcItems.isEmpty()) {
            return null; // Aggregation failed.
        }
        ItemAdapter adapter = new AlbumItemAdapter(pdcItems);
        return adapter;
    }

    @Override
    protected void onPostExecute(ItemAdapter adapter) {
        // Called for a null adapter too. The listener is not null-checked here, unlike in
        // BurstGroupLoader.
        mListener.onItemAdapterLoaded(adapter);
    }

}
