/*
 * Backs a RecyclerView list that shows an optional screen-grab summary entry followed by cinema
 * video entries. Both kinds are kept in a String-keyed sorted map, with the screen grab under a
 * fixed key. The adapter is its own sort callback, so compare places the screen-grab entry ahead
 * of every cinema item. Binding reads thumbnails from the shared memory cache; on a miss it
 * submits a loader, whose callback stores the result in the cache and notifies the item's position
 * so the next bind finds it. Recycling a holder cancels its pending load, and an optional choice
 * helper drives checked state and selection numbers.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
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
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class CinemaItemAdapter
        extends SortedMapAdapter<String, ComparableItem, CinemaItemAdapter.BaseItemViewHolder>
        implements SortedMapAdapter.Callback<ComparableItem> {

    /**
     * Requested thumbnail size, passed to both the video and the image thumbnail loaders.
     */
    private static final int THUMBNAIL_SIZE = 1024;
    /**
     * Map key of the single screen-grab entry; syncTo and setScreenGrabItem both depend on it.
     */
    private static final String KEY_SCREEN_GRAB_ITEM = "screen_grab";

    public static final int VIEW_TYPE_SCREEN_GRAB_ITEM = 0;
    public static final int VIEW_TYPE_CINEMA_ITEM = 1;

    private final LazyLoaderManager mLoaderManager;
    private final MemoryCacheManager mCacheManager;
    /**
     * Optional. Set it before the adapter is attached to a RecyclerView, because only then does it
     * get attached. While it is null, cinema items show no checked state and the screen-grab entry
     * stays enabled.
     */
    private @Nullable ItemChoiceHelper mItemChoiceHelper;

    public CinemaItemAdapter(LazyLoaderManager loaderManager, MemoryCacheManager cacheManager) {
        super(ComparableItem.class);
        // Registers this adapter as the callback, so its compare and sameness checks order and
        // diff the map entries.
        setCallback(this);
        mLoaderManager = loaderManager;
        mCacheManager = cacheManager;
    }

    public void setItemChoiceHelper(@Nullable ItemChoiceHelper choiceHelper) {
        mItemChoiceHelper = choiceHelper;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mItemChoiceHelper != null) {
            // Attached only after the base attach has run.
            mItemChoiceHelper.attachToAdapter(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (mItemChoiceHelper != null) {
            // Detached before the base detach, the reverse of the attach order.
            mItemChoiceHelper.detachFromAdapter();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is neither type throws, so only these two kinds may be put into the map.
        ComparableItem item = get(position);
        if (item instanceof ScreenGrabItem) {
            return VIEW_TYPE_SCREEN_GRAB_ITEM;
        } else if (item instanceof CinemaItem) {
            return VIEW_TYPE_CINEMA_ITEM;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
        case VIEW_TYPE_SCREEN_GRAB_ITEM:
            return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
        case VIEW_TYPE_CINEMA_ITEM:
            return CinemaItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // Dispatches to the typed overloads; the cast holds because onCreateViewHolder builds each
        // holder class from the same view-type constant.
        switch (holder.getItemViewType()) {
        case VIEW_TYPE_SCREEN_GRAB_ITEM:
            onBindViewHolder((ScreenGrabItemViewHolder) holder, position);
            break;
        case VIEW_TYPE_CINEMA_ITEM:
            onBindViewHolder((CinemaItemViewHolder) holder, position);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * The entry is enabled only when no choice helper is set or its choice mode is 0, so it cannot
     * be tapped while items are being chosen.
     */
    private void onBindViewHolder(@NonNull ScreenGrabItemViewHolder holder, int position) {
        // Check ChoiceMode here to decide this View should be enabled/disabled.
        holder.itemView.setEnabled(mItemChoiceHelper == null
                || mItemChoiceHelper.getChoiceMode() == 0);

        ScreenGrabItem item = (ScreenGrabItem) get(position);

        // The key joins path and orientation, so a newer latest grab, or the same file at a new
        // orientation, misses the cache and loads a fresh thumbnail.
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(item));
        holder.thumbnail.setImageDrawable(thumbnail);

        // Cleared first so a reused holder does not keep the loader from its previous item; only a
        // cache miss sets a new one.
        holder.loader = null;
        if (thumbnail == null) {
            holder.loader = getLoader(item);
            // The load is keyed by the file path, but its result is cached under the combined key
            // that this bind reads.
            mLoaderManager.submit(item.latestScreenGrabFilePath, holder.loader, getLoaderCallbacks(item));
        } else {
            // Scale type is set only on a cache hit; a corrupted thumbnail is centred unscaled
            // instead of cropped.
            holder.thumbnail.setScaleType(
                    (thumbnail.corrupted) ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }

        // The count both selects the plural form and fills its placeholder.
        holder.number_of_items.setText(
                getContext().getResources().getQuantityString(
                        R.plurals.cine_arch_panel_number_grab_txt,
                item.numberOfScreenGrabs,
                item.numberOfScreenGrabs));
    }

    private void onBindViewHolder(@NonNull CinemaItemViewHolder holder, int position) {
        CinemaItem item = (CinemaItem) get(position);

        if (mItemChoiceHelper != null) {
            // An order of -1 means unchecked; otherwise it is shown 1-based, so order 0 displays
            // "1", and unchecked items have their text cleared.
            int selectionOrder = mItemChoiceHelper.getCheckedItemOrder(position);
            boolean checked = (selectionOrder != -1);
            holder.frame.setChecked(checked);
            holder.selection_order.setText(checked ? String.valueOf(selectionOrder + 1) : null);
        }

        // INVISIBLE rather than GONE, so the flag keeps its layout space.
        holder.flag.setVisibility(item.flagged ? View.VISIBLE : View.INVISIBLE);

        // Cinema thumbnails are cached under the file path, the same key their load callback
        // writes.
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(item.filePath);
        holder.thumbnail.setImageDrawable(thumbnail);

        holder.loader = null;
        if (thumbnail == null) {
            holder.loader = getLoader(item);
            mLoaderManager.submit(item.filePath, holder.loader, getLoaderCallbacks(item));
        } else {
            holder.thumbnail.setScaleType(
                    (thumbnail.corrupted) ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onViewRecycled(@NonNull BaseItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels the load started by the last bind and drops the reference, so a holder reused
        // for another item does not keep the old loader.
        if (holder.loader != null) {
            holder.loader.cancelLoading(false);
            holder.loader = null;
        }
    }

    @Override
    public void syncTo(@NonNull Map<? extends String, ? extends ComparableItem> input) {
        // The current screen-grab entry is copied into the map being synced, so the list keeps it
        // without relying on the input to hold it.
        ScreenGrabItem screenGrabItem = (ScreenGrabItem) get(KEY_SCREEN_GRAB_ITEM);
        if (screenGrabItem != null) {
            HashMap<String, ComparableItem> newInput
                    = new HashMap<String, ComparableItem>(input);
            newInput.put(KEY_SCREEN_GRAB_ITEM, screenGrabItem);
            super.syncTo(newInput);
        } else {
            super.syncTo(input);
        }
    }

    // Callback<ComparableItem>

    @Override
    public int compare(ComparableItem o1, ComparableItem o2) {
        // Same kinds use their own ordering. A screen grab compared with a cinema item gives -1
        // and the reverse gives 1, so the screen grab always sorts first; any other mix throws.
        if (o1.isSameTypeOf(o2)) {
            return o1.compareTo(o2);
        } else if (o1 instanceof ScreenGrabItem) {
            return -1;
        } else if (o1  instanceof CinemaItem){
            return 1;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public boolean areContentsTheSame(ComparableItem oldItem, ComparableItem newItem) {
        return oldItem.isSameContentOf(newItem);
    }

    @Override
    public boolean areItemsTheSame(ComparableItem item1, ComparableItem item2) {
        return (item1.isSameItemOf(item2));
    }

    @Override
    public void onInsert(int position, int count) {
        // do nothing.
    }

    @Override
    public void onChange(int fromPosition, int count) {
        // do nothing.
    }

    @Override
    public void onRemove(int fromPosition, int count) {
        // do nothing.
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        // do nothing.
    }

    /**
     * Passing null removes the entry.
     */
    public void setScreenGrabItem(@Nullable ScreenGrabItem item) {
        if (item == null) {
            remove(KEY_SCREEN_GRAB_ITEM);
            return;
        }

        put(KEY_SCREEN_GRAB_ITEM, item);

        // After the put, a change is notified at the item's current position so the entry is
        // rebound with its new count and thumbnail key.
        int position = indexOfValue(item);
        notifyItemChanged(position);
    }

    private VideoThumbnailLoader getLoader(CinemaItem item) {
        // Video thumbnails are loaded from the media id.
        return new VideoThumbnailLoader(getContext(), item.id, THUMBNAIL_SIZE);
    }

    private ImageThumbnailLoader getLoader(ScreenGrabItem item) {
        // Image thumbnails are loaded from a file Uri of the latest grab's path.
        Uri uri = Uri.fromFile(new File(item.latestScreenGrabFilePath));
        return new ImageThumbnailLoader(getContext(), uri, THUMBNAIL_SIZE);
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(
            final CinemaItem item) {

        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {

            @Override
            public void onLoadComplete(LazyLoader<Thumbnail> loader, Thumbnail bitmap) {
                // The position is looked up when loading finishes, not when it started, since the
                // item may have moved in the sorted map meanwhile.
                mCacheManager.put(item.filePath, bitmap);

                int position = CinemaItemAdapter.this.indexOfValue(item);
                notifyItemChanged(position);
            }
        };
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(
            final ScreenGrabItem item) {

        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {

            @Override
            public void onLoadComplete(LazyLoader<Thumbnail> loader, Thumbnail bitmap) {
                // Cached under the combined key, so the rebind triggered below hits the cache.
                mCacheManager.put(getThumbnailCacheKey(item), bitmap);

                int position = CinemaItemAdapter.this.indexOfValue(item);
                notifyItemChanged(position);
            }
        };
    }

    private String getThumbnailCacheKey(ScreenGrabItem item) {
        // A path p with orientation o gives the key "p_o".
        return item.latestScreenGrabFilePath + "_" + item.latestScreenGrabOrientation;
    }

    protected static abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Loader for the thumbnail still pending for the bound item; null when the thumbnail came
         * from the cache.
         */
        public LazyLoader<Thumbnail> loader;

        public BaseItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected static class CinemaItemViewHolder
            extends BaseItemViewHolder
            implements ItemClickHelper.Clickable {

        public final CheckableConstraintLayout frame;
        public final ImageView thumbnail;
        public final TextView selection_order;
        public final ImageView flag;

        public static CinemaItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_cinema, parent, false);
            return new CinemaItemViewHolder(view);
        }

        private CinemaItemViewHolder(View itemView) {
            super(itemView);

            // The layout root must be a CheckableConstraintLayout, or this cast throws.
            frame = (CheckableConstraintLayout) itemView;
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            selection_order = (TextView) itemView.findViewById(R.id.txt_selection_order);
            flag = (ImageView) itemView.findViewById(R.id.img_flag);
        }

        @Override
        public void onBindListener(View.OnTouchListener l,
                                   View.OnClickListener clickListener,
                                   View.OnLongClickListener longClickListener) {
            // The touch listener is not used; click and long click go on the whole item view.
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }

    protected static class ScreenGrabItemViewHolder
            extends BaseItemViewHolder
            implements ItemClickHelper.Clickable {

        public final ImageView thumbnail;
        public final TextView number_of_items;

        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_cinema_screen_grab, parent, false);
            return new ScreenGrabItemViewHolder(view);
        }

        private ScreenGrabItemViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            number_of_items = (TextView) itemView.findViewById(R.id.txt_number_of_items);
        }

        @Override
        public void onBindListener(View.OnTouchListener l,
                                   View.OnClickListener clickListener,
                                   View.OnLongClickListener longClickListener) {
            // Only click is bound, so the screen-grab entry has no long-press action.
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }
}
