/*
 * Supplies the cells of the burst thumbnail strip, backed by an ItemAdapter that the fragment
 * shares with it. Each cell gets a thumbnail loaded through ImageManager, a "position of total"
 * accessibility label, and a badge shown when the item is selected. On phones, thumbnails load at
 * high quality, and only for items whose file URI is in a path list the fragment fills as
 * fullscreen images load. Other devices load low quality thumbnails at once. The request returned
 * by displayImage is stored as the cell's tag so that a recycled cell can cancel it.
 */
package com.sonyericsson.album.actionlayer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.places.ImageManager;

import java.util.List;

class ManualBurstItemAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ItemAdapter mAdapter;
    private final ImageManager mImageManager;
    private final boolean mIsPhone;
    private final BitmapQuality mThumbQuality;
    private final Context mContext;
    /**
     * Owned and filled by the fragment. This adapter only reads it, when deciding whether a phone
     * may load a thumbnail.
     */
    private final List<String> mFullscreenImageLoadedPath;

    ManualBurstItemAdapter(@NonNull Context context, @NonNull ItemAdapter adapter,
            List<String> fullscreenImageLoadedPath) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mAdapter = adapter;
        mIsPhone = DeviceType.fromConfiguration(context.getResources().getConfiguration())
                          .equals(DeviceType.PHONE);

        // Phones use high quality thumbnails. Since these load only after the fullscreen image has
        // loaded, the cost is limited to items already viewed.
        mThumbQuality = mIsPhone ? BitmapQuality.HIGH : BitmapQuality.LOW;
        mImageManager = new ImageManager(null, context, AlbumCache.getInstance(context),
                mThumbQuality);

        mFullscreenImageLoadedPath = fullscreenImageLoadedPath;
    }

    @Override
    public int getCount() {
        // A closed backing adapter is reported as empty, so the list shows no cells instead of
        // reading from it.
        if (mAdapter.isClosed()) {
            return 0;
        }
        return mAdapter.getSize();
    }

    @Override
    public Object getItem(int i) {
        return mAdapter.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are stable only while the item order is
        // unchanged.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View base = convertView;
        if (base == null) {
            base = mInflater.inflate(R.layout.manual_burst_list_item_view, parent, false);
        } else {
            // The tag holds the request that loadThumbnail stored for this cell's previous item.
            // Canceling it keeps that image from landing in the reused cell.
            Object tag = base.getTag();
            if (tag != null) {
                mImageManager.cancelImageRequest((Long)tag);
            }
        }
        ImageView thumbnailView = (ImageView)base.findViewById(R.id.thumbnail);
        thumbnailView.setTag(position);
        // Clears the old bitmap so a recycled cell shows nothing until its new thumbnail arrives,
        // or stays blank on a phone whose fullscreen image has not loaded.
        thumbnailView.setImageBitmap(null);
        // The label is 1-based. Position 0 in a burst of 5 reads as 1 and 5.
        thumbnailView.setContentDescription(
                mContext.getResources().getString(
                        R.string.album_accessibility_film_roll_photo_txt, position + 1,
                        mAdapter.getSize()));
        loadThumbnail(position, base, thumbnailView);

        // The badge is set on every bind, so calling getView again on a visible cell refreshes its
        // selection state.
        boolean isSelected = mAdapter.isSelected(position);
        ImageView selectedIndicator = (ImageView)base.findViewById(R.id.badge);
        if (isSelected) {
            selectedIndicator.setVisibility(View.VISIBLE);
        } else {
            selectedIndicator.setVisibility(View.GONE);
        }
        return base;
    }

    private AlbumItem getAlbumItem(int position) {
        Object item = mAdapter.getItem(position);
        if (item instanceof AlbumItem) {
            return ((AlbumItem) item);
        }
        return null;
    }

    private void loadThumbnail(int position, View base, ImageView thumbnailView) {

        AlbumItem albumItem = getAlbumItem(position);
        // Items that are not AlbumItems get no thumbnail and leave the cell's tag unchanged.
        if (albumItem == null)
            return;

        // Phones only load thumbnails whose fullscreen image has already been loaded.
        if (mIsPhone) {
            // Until the fragment's loadThumbnail adds this URI, a phone cell stays blank and sets
            // no new tag.
            if (mFullscreenImageLoadedPath.contains(albumItem.getFileUri())) {
                base.setTag(mImageManager.displayImage(albumItem, mThumbQuality, thumbnailView,
                        3));
            }
        } else {
            base.setTag(mImageManager.displayImage(albumItem, mThumbQuality, thumbnailView,
                    2));
        }

    }
}
