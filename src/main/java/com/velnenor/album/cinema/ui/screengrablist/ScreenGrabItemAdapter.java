/*
 * Binds screen grab images in a sorted list, showing a thumbnail, a flag icon and, when an
 * ItemChoiceHelper is set, the checked state with a 1-based selection number. Thumbnails are
 * cached under the file path plus orientation. On a miss, an ImageThumbnailLoader for the media id
 * is submitted, and its callback caches the result and finds the item's current position before
 * asking for a rebind. Items are ordered by modified date, newest first, then by descending id.
 * The choice helper is attached and detached with the RecyclerView.
 */
package com.velnenor.album.cinema.ui.screengrablist;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.app.MemoryCacheManager;
import com.velnenor.album.cinema.common.widget.CheckableConstraintLayout;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.Thumbnail;

/**
 * The Adapter of screen grabs.
 */
class ScreenGrabItemAdapter
        extends SortedMapAdapter<String, ScreenGrabItem, ScreenGrabItemAdapter.ScreenGrabItemViewHolder>
        implements SortedMapAdapter.Callback<ScreenGrabItem> {
    /**
     * Pixel size handed to every thumbnail loader.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    private final LazyLoaderManager mLoaderManager;
    /**
     * Read while binding and written by load callbacks, under keys from getThumbnailCacheKey.
     */
    private final MemoryCacheManager mCacheManager;

    /**
     * When null, binding leaves the checked state and selection number untouched.
     */
    @Nullable private ItemChoiceHelper mItemChoiceHelper;

    /**
     * Constructor of ScreenGrabItemAdapter.
     *
     * @param loaderManager The LazyLoaderManager that runs the thumbnail loading tasks.
     * @param cacheManager  The MemoryCacheManager that used to cache the loaded Thumbnail.
     */
    public ScreenGrabItemAdapter(LazyLoaderManager loaderManager, MemoryCacheManager cacheManager) {
        super(ScreenGrabItem.class);
        setCallback(this);
        mLoaderManager = loaderManager;
        mCacheManager = cacheManager;
    }

    /**
     * Set item choice helper.
     *
     * @param itemChoiceHelper The ItemChoiceHelper that needs to set.
     */
    public void setItemChoiceHelper(@Nullable ItemChoiceHelper itemChoiceHelper) {
        // Only stores the helper. It is attached in onAttachedToRecyclerView, so a helper set
        // after attachment is not attached to this adapter.
        mItemChoiceHelper = itemChoiceHelper;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.attachToAdapter(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (mItemChoiceHelper != null) {
            // Detached before the base class handles the detach, the reverse of the attach order.
            mItemChoiceHelper.detachFromAdapter();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ScreenGrabItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ScreenGrabItemViewHolder holder, int position) {
        ScreenGrabItem item = get(position);

        // Item choice
        if (mItemChoiceHelper != null) {
            // An unchecked item yields NO_POSITION. Otherwise the order is shown plus one, so
            // order 0 displays as "1".
            int order = mItemChoiceHelper.getCheckedItemOrder(position);
            boolean checked = (order != RecyclerView.NO_POSITION);
            holder.frame.setChecked(checked);
            // A null text clears a number left from an earlier bind.
            holder.selection_order.setText(checked ? String.valueOf(order + 1) : null);
        }

        // Flag
        holder.flag.setVisibility(item.flagged ? View.VISIBLE : View.INVISIBLE);

        // Orientation is part of the key, so a rotated image misses the cache and gets a new
        // thumbnail.
        Thumbnail thumbnail = mCacheManager.get(getThumbnailCacheKey(item));
        // Clears the image left from an earlier bind when the cache has nothing.
        holder.thumbnail.setImageDrawable(thumbnail);
        // Reset so that onViewRecycled only cancels a loader started by this bind.
        holder.loader = null;
        if (thumbnail == null) {
            // No thumbnail in cache, so load bitmap
            holder.loader = getLoader(item);
            // getLoader never returns null, so every miss submits a load. The request is keyed by
            // file path, while the cache key also includes orientation.
            mLoaderManager.submit(item.filePath, holder.loader, getLoaderCallbacks(item, position));
        } else {
            // Cached thumbnail found, choose its scale type.
            holder.thumbnail.setScaleType(thumbnail.corrupted ?
                    ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onViewRecycled(@NonNull ScreenGrabItemViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder.loader != null) {
            holder.loader.cancelLoading(false);
            holder.loader = null;
        }
    }

    @Override
    public int compare(ScreenGrabItem o1, ScreenGrabItem o2) {
        // Arguments are swapped to sort descending: dates 300 and 200 put the 300 item first.
        // Equal dates put the higher id first.
        int result = Long.compare(o2.dateModified, o1.dateModified);
        if (result == 0) {
            result = Long.compare(o2.id, o1.id);
        }
        return result;
    }

    @Override
    public boolean areContentsTheSame(ScreenGrabItem item1, ScreenGrabItem item2) {
        // A change of path, orientation or flag state counts as changed contents, so the row is
        // rebound.
        return TextUtils.equals(item1.filePath, item2.filePath)
                && item1.orientation == item2.orientation
                && item1.flagged == item2.flagged;
    }

    @Override
    public boolean areItemsTheSame(ScreenGrabItem item1, ScreenGrabItem item2) {
        // Identity is the file path, the same key the loader uses for the result map.
        return TextUtils.equals(item1.filePath, item2.filePath);
    }

    @Override
    public void onChange(int position, int count) {
        // Do nothing
    }

    @Override
    public void onInsert(int position, int count) {
        // Do nothing
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        // Do nothing
    }

    @Override
    public void onRemove(int position, int count) {
        // Do nothing
    }

    private ImageThumbnailLoader getLoader(ScreenGrabItem item) {
        // Loads by media id rather than by file path.
        return new ImageThumbnailLoader(getContext(), item.id, THUMBNAIL_SIZE);
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(ScreenGrabItem item, final int position) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadComplete(LazyLoader loader, Thumbnail result) {
                // Stored under the same key that binding looks up, so the rebind finds it.
                mCacheManager.put(getThumbnailCacheKey(item), result);
                // The position is looked up again, since the list may have changed since binding.
                int current = findPosition(item);
                // NO_POSITION means the item left the list before the load finished, so no row is
                // refreshed.
                if (current != RecyclerView.NO_POSITION) {
                    notifyItemChanged(current);
                }
            }
        };
    }

    /**
     * Linear scan matching on file path through areItemsTheSame. It returns the first match, or
     * NO_POSITION when none matches.
     */
    private int findPosition(ScreenGrabItem item) {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            if (areItemsTheSame(get(i), item)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private String getThumbnailCacheKey(ScreenGrabItem item) {
        // For example, path /a/b.jpg with orientation 90 gives the key /a/b.jpg_90.
        return new StringBuilder().append(item.filePath).append('_').append(item.orientation).toString();
    }

    /**
     * ViewHolder of screen grabs.
     */
    protected static class ScreenGrabItemViewHolder extends RecyclerView.ViewHolder
            implements ItemClickHelper.Clickable {
        public final CheckableConstraintLayout frame;
        public final ImageView thumbnail;
        public final TextView selection_order;
        public final ImageView flag;

        /**
         * Loader from the latest bind, cancelled when the holder is recycled.
         */
        private LazyLoader<Thumbnail> loader;

        /**
         * Call this method to inflate only one ScreenGrabItemViewHolder.
         *
         * @param inflater The layout inflater.
         * @param root     the parent view.
         * @return a ScreenGrabItemViewHolder
         */
        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup root) {
            return new ScreenGrabItemViewHolder(inflater.inflate(R.layout.list_item_screen_grab, root, false));
        }
        /**
        * Constructor of ScreenGrabItemViewHolder.
        *
        * @param frame    The root view of item.
        */
        public ScreenGrabItemViewHolder(View frame) {
            super(frame);
            // The layout's root view must be a CheckableConstraintLayout, or this cast fails.
            this.frame = (CheckableConstraintLayout) frame;
            thumbnail = (ImageView) frame.findViewById(R.id.img_thumbnail);
            selection_order = (TextView) frame.findViewById(R.id.txt_selection_order);
            flag = (ImageView) frame.findViewById(R.id.img_flag);
        }

        @Override
        public void onBindListener(
                View.OnTouchListener l,
                View.OnClickListener c,
                View.OnLongClickListener cl) {
            // Click and long-click listeners are wired. The touch listener is not used.
            itemView.setOnClickListener(c);
            itemView.setOnLongClickListener(cl);
        }
        @Override
        public void onUnbindListener() {
            // Removes both listeners set in onBindListener.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }
}
