/*
 * Supplies square thumbnail views for a horizontal gallery of one marker cluster's items. getView
 * reuses or creates an ImageView, tags it with the item id and hands it to ImageManager, which
 * shows a cached bitmap or a placeholder until an asynchronous decode finishes. Each getView may
 * also pre-cache a window of items in the scroll direction. Replacing the cluster evicts the
 * bitmap cache.
 */
package com.sonyericsson.album.places;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.storage.MarkerCluster;
import com.velnenor.picnic.ImageCache;

/**
 * Adapter for images gallery in places. Displays images in a horizontal gallery.
 */
public class GalleryAdapter extends BaseAdapter {

    private final Context mContext;

    private final BitmapQuality mThumbQuality;

    private MarkerCluster mCluster;

    private final int mThumbDisplaySize;

    private ImageManager mImageManager;

    /**
     * Position where pre-caching last ran; -1 means it has not run yet.
     */
    private int mLastPreCachePos = -1;

    /**
     * Ctor.
     *
     * @param context The context, must be an activity.
     * @param decoder The picnic implementation.
     * @param overlay Overlay to indicate a video item.
     * @param thumbQuality Quality to display when scrolling
     */
    public GalleryAdapter(final Context context, final ImageCache decoder, final Bitmap overlay,
            BitmapQuality thumbQuality) {
        mContext = context;
        mThumbQuality = thumbQuality;
        mImageManager = new ImageManager(overlay, mContext, decoder, mThumbQuality);
        Resources r = mContext.getResources();
        // Thumbnail side is the carousel height minus spacing on both sides, e.g. 100 px height
        // and 5 px spacing give a 90 px square.
        mThumbDisplaySize = r.getDimensionPixelSize(R.dimen.places_gallery_carousel_height) -
                r.getDimensionPixelSize(R.dimen.places_gallery_carousel_spacing) * 2;
    }

    /**
     * Sets the cluster that this gallery should represent.
     *
     * @param cluster The cluster to use as a base.
     */
    protected void setCluster(final MarkerCluster cluster) {
        mCluster = cluster;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCluster == null ? 0 : mCluster.size();
    }

    @Override
    public MarkerItem getItem(final int position) {
        return mCluster.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Evicts bitmaps of the previous cluster; setCluster reaches this on every cluster change.
        mImageManager.release();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ImageView thumb = (ImageView)convertView;
        if (convertView == null) {
            thumb = new ImageView(mContext);
        }

        if (mCluster != null) {
            MarkerItem item = mCluster.get(position);
            if (item != null) {
                // ImageManager compares this tag when a decode completes, so a view recycled for
                // another item is left alone.
                thumb.setTag(item.getId());
                mImageManager.displayImage(item, mThumbQuality, thumb);
                thumb.setLayoutParams(new Gallery.LayoutParams(mThumbDisplaySize, mThumbDisplaySize));
            }
        }
        thumb.setBackgroundColor(Color.BLACK);
        preCacheRequest(position, mThumbQuality);
        return thumb;
    }

    private void preCacheRequest(int position, BitmapQuality quality) {
        // Runs only after moving more than CACHE_QUARTER (5) from the last run, or at position 0.
        // E.g. last 10, position 16: the forward loop requests items 21 to 26, capped at count.
        if (mLastPreCachePos + ImageManager.CACHE_QUARTER < position ||
                mLastPreCachePos - ImageManager.CACHE_QUARTER > position || position == 0) {
            int count = getCount();
            if (mLastPreCachePos < position) {
                for (int i = position + ImageManager.CACHE_QUARTER;
                    i <= position + ImageManager.CACHE_HALF && i < count; i++) {
                    mImageManager.preCache(mCluster.get(i), i, quality);
                }
            } else {
                // Stops above index 0, so the backward loop never requests item 0; e.g. last 10,
                // position 4 starts at -1 and requests nothing.
                for (int i = position - ImageManager.CACHE_QUARTER; i >= position - ImageManager.CACHE_HALF
                    && i > 0; i--) {
                    mImageManager.preCache(mCluster.get(i), i, quality);
                }
            }
            // Later calls measure their distance from this position.
            mLastPreCachePos = position;
        }
    }

    /**
     * Releases the adapter from memory.
     */
    public void destroy() {
        // The null check makes repeated destroy calls do nothing.
        if (mImageManager != null) {
            mImageManager.destroy();
            mImageManager = null;
        }
    }
}
