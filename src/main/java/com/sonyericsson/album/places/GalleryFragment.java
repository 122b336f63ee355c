package com.sonyericsson.album.places;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.places.overlay.ResourceFactory;
import com.sonyericsson.album.places.storage.MarkerCluster;
import com.velnenor.picnic.ImageCache;

/**
 * This fragments displays a gallery of images.
 */
public class GalleryFragment extends Fragment {
    /** The first position in the gallery. */
    private static final int START_POS = 0;

    /** The id of this fragment. */
    public static final String FRAGMENT_ID = "gallery";

    private MarkerCluster mCluster;

    private ImageCache mDecoder;

    private GalleryAdapter mAdapter;

    private GalleryWidget mView;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    /**
     * Creates a gallery using the picnic ImageCache for source access.
     *
     * @param decoder Instance of the picnic ImageCache.
     *
     * @return The newly created fragment.
     */
    public static Fragment newInstance(final ImageCache decoder) {
        GalleryFragment fragment = new GalleryFragment();
        // The decoder is held only in this instance, not in the arguments bundle.
        fragment.mDecoder = decoder;
        return fragment;
    }

    /**
     * Set onClick listener object.
     *
     * @param onItemClickListener Function to be executed every time the user
     *            taps on the image.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        // The listener is kept so onCreateView can attach it when the view is created later.
        mOnItemClickListener = onItemClickListener;
        if (mView != null) {
            mView.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * Set onLongClick listener object.
     *
     * @param onItemLongClickListener Function to be executed every time the user
     *            long click on an image.
     */
    public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
        if (mView != null) {
            mView.setOnItemLongClickListener(mOnItemLongClickListener);
        }
    }

    /**
     * Sets the cluster manually. If the adapter already exists it is updated as well.
     *
     * @param cluster The cluster to be used as the base for the gallery.
     */
    public void setCluster(final MarkerCluster cluster) {
        mCluster = cluster;
        // The cluster can come in after the view and adapter have been created.
        // When they do it is a change in the same logical unit so force the adapter to update.
        if (mAdapter != null) {
            mAdapter.setCluster(mCluster);
        }
    }

    /**
     * Moves the gallery selection to the first item.
     */
    public void moveToFirst() {
        if (mView != null) {
            mView.setSelection(START_POS);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Context context = getActivity();
        // Phones get MEDIUM_LOW thumbnails; every other device type gets LOW.
        BitmapQuality thumbQuality = DeviceType.fromConfiguration(context.getResources()
                .getConfiguration()).equals(DeviceType.PHONE) ?
                BitmapQuality.MEDIUM_LOW : BitmapQuality.LOW;
        mAdapter = new GalleryAdapter(context, mDecoder,
                ResourceFactory.getCarouselVideoOverlay(context.getResources()), thumbQuality);
        mView = (GalleryWidget) inflater.inflate(R.layout.gallery_carousel, container, false);
        mView.setAdapter(mAdapter);
        mView.setOnItemClickListener(mOnItemClickListener);
        mView.setOnItemLongClickListener(mOnItemLongClickListener);
        // This is set after setAdapter so the gallery is told about the change. The cluster may
        // still be null here; it is applied when setCluster arrives.
        mAdapter.setCluster(mCluster);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter removed, GalleryWidget ignores taps. Clearing the cluster makes the
        // count 0 and evicts cached bitmaps. The adapter itself is kept until onDestroy.
        mView.setAdapter(null);
        mView.setOnItemClickListener(null);
        mView.setOnItemLongClickListener(null);
        mAdapter.setCluster(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This drops the adapter's reference to the decoder so it does not hold the adapter in
        // memory.
        mAdapter.destroy();
        mOnItemClickListener = null;
        mOnItemLongClickListener = null;
    }

    /**
     * Gets the id of the cluster used by the gallery.
     *
     * @return The id of the cluster.
     */
    public int getClusterId() {
        // Requires a cluster holding at least one item; the id of its first item stands for the
        // cluster.
        return mCluster.get(0).getId();
    }
}
