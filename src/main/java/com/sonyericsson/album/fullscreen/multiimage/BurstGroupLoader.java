/*
 * Builds a grid item adapter for the images of one burst bucket and reports it to a load listener.
 * doInBackground creates the adapter and attaches a result listener, and onPostExecute then
 * resumes it. The listener is told about the adapter only when the adapter reports READY, not when
 * this loader finishes.
 */
package com.sonyericsson.album.fullscreen.multiimage;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.fullscreen.imagenode.ItemAdapterLoader;

/**
 * Loads an adapter with the items from a burst group.
 */
public class BurstGroupLoader extends ItemAdapterLoader {

    private final Context mContext;

    private final String mBucketId;

    private final LoadListener mListener;

    /**
     * Creates a new instance of this class.
     * @param context The current Android context.
     * @param bucketId The bucket ID of the burst group.
     * @param listener The response listener
     */
    public BurstGroupLoader(@NonNull final Context context, final String bucketId,
            final LoadListener listener) {
        mContext = context;
        mBucketId = bucketId;
        mListener = listener;
    }

    @Override
    protected ItemAdapter doInBackground(Void... params) {
        // The properties come only from the context and bucket ID, so the adapter holds just that
        // bucket's items.
        final ItemAdapter adapter = GridAdapterFactory.createAdapter(
                mContext, BurstPropertiesFactory.newProperties(mContext, mBucketId));

        adapter.addAdapterListener(new AdapterListener() {
            @Override
            public void onAdapterResult(AdapterResult result) {
                // Statuses other than READY are dropped, and a null listener turns this callback
                // into a no-op.
                if (result.getStatus() == AdapterResult.Status.READY && mListener != null) {
                    mListener.onItemAdapterLoaded(adapter);
                }
            }

            // Content changes and first-item events are ignored by this loader.
            @Override
            public void onContentChange(Uri contentUri) {
            }

            @Override
            public void onFirstItemsReady() {
            }
        });
        return adapter;
    }

    @Override
    protected void onPostExecute(ItemAdapter adapter) {
        // The adapter is resumed only after its result listener was attached, so a READY result
        // reported after this call is forwarded.
        adapter.resume();
    }

}
