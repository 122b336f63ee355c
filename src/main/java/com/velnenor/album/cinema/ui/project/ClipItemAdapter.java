/*
 * Shows a project's contents as a RecyclerView list backed by a sorted map. The list holds at most
 * one screen-grab summary row, stored under a fixed key, plus one row per video clip. Each row's
 * thumbnail is first looked up in the shared memory cache. On a miss, a lazy loader is submitted,
 * and its callback caches the result and re-notifies that row, so the next bind finds it in the
 * cache. syncTo keeps the screen-grab entry when the clip map is replaced. The optional choice
 * helper follows the adapter's attachment to a RecyclerView, and recycled holders cancel their
 * pending loads.
 */
package com.velnenor.album.cinema.ui.project;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.app.MemoryCacheManager;
import com.velnenor.album.cinema.common.widget.CheckableConstraintLayout;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.common.widget.ItemClickHelper.Clickable;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.ProjectInfo;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for clip item list.
 */
class ClipItemAdapter
        extends SortedMapAdapter<String, ComparableItem, ClipItemAdapter.BaseItemViewHolder> {
    /** A view type for {@link ScreenGrabItem}. */
    public static final int VIEW_TYPE_SCREEN_GRAB_ITEM = 0;

    /** A view type for {@link ClipItem}. */
    public static final int VIEW_TYPE_CLIP_ITEM = 1;

    /**
     * Map key of the single screen-grab entry; syncTo and setScreenGrabItem both look the entry up
     * under this key.
     */
    private static final String KEY_SCREEN_GRAB_ITEM = "screen_grab";
    /**
     * Requested thumbnail size, passed to both the video and the image thumbnail loaders.
     */
    private static final int THUMBNAIL_SIZE = 512;
    /**
     * Unit sizes used to split a clip duration. For example, 3723450 ms gives 1 h, 2 min, 3 s and
     * 45 hundredths.
     */
    private static final int CENTIS_IN_MILLIS = 10;
    private static final int SECOND_IN_MILLIS = 1000;
    private static final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;
    private static final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;

    /**
     * Runs thumbnail loads in the background and reports each result through the callbacks built
     * below.
     */
    private final LazyLoaderManager mLoaderManager;
    /**
     * Thumbnail cache shared across binds: clips are keyed by file path, and the screen grab by
     * path plus orientation.
     */
    private final MemoryCacheManager mCacheManager;
    @Nullable
    private ItemChoiceHelper mItemChoiceHelper;
    @Nullable
    private ProjectInfo mProjectInfo;

    /**
     * The value class goes to the base sorted-map adapter; the two managers are kept for binding
     * and loading.
     */
    public ClipItemAdapter(LazyLoaderManager loaderManager, MemoryCacheManager cacheManager) {
        super(ComparableItem.class);
        mLoaderManager = loaderManager;
        mCacheManager = cacheManager;
    }

    /**
     * Sets a {@link ItemChoiceHelper} that tracks the checked items of this adapter.
     */
    public void setItemChoiceHelper(@Nullable ItemChoiceHelper helper) {
        // Only stored here, so a helper set after the adapter is already attached is not attached
        // until the next onAttachedToRecyclerView.
        mItemChoiceHelper = helper;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The helper is attached to this adapter only while it is attached to a RecyclerView, and
        // it is released again on detach.
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.attachToAdapter(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.detachFromAdapter();
        }
    }

    /**
     * The view type is chosen from the item's runtime class. Any ComparableItem that is neither a
     * screen grab nor a clip makes this throw.
     */
    @Override
    public int getItemViewType(int pos) {
        ComparableItem item = get(pos);

        if (item instanceof ScreenGrabItem) {
            return VIEW_TYPE_SCREEN_GRAB_ITEM;
        } else if (item instanceof ClipItem) {
            return VIEW_TYPE_CLIP_ITEM;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type gets its own layout and holder class, and onBindViewHolder relies on this
        // pairing when it casts the holder.
        switch (viewType) {
            case VIEW_TYPE_SCREEN_GRAB_ITEM:
                return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
            case VIEW_TYPE_CLIP_ITEM:
                return ClipItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int pos) {
        // Dispatches on the holder's view type to the typed private overloads below.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_SCREEN_GRAB_ITEM:
                onBindViewHolder((ScreenGrabItemViewHolder) holder, pos);
                break;
            case VIEW_TYPE_CLIP_ITEM:
                onBindViewHolder((ClipItemViewHolder) holder, pos);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void onBindViewHolder(@NonNull ScreenGrabItemViewHolder holder, int pos) {
        // Screen grab item is disabled while any choice mode is active.
        boolean enabled = mItemChoiceHelper == null
                || mItemChoiceHelper.getChoiceMode() == 0;
        // With no helper, the row is always enabled.
        holder.itemView.setEnabled(enabled);

        ScreenGrabItem item = (ScreenGrabItem) get(pos);

        Thumbnail thumbnailCache = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(item));
        // A null cache hit still clears the image, so a recycled holder does not keep showing
        // another item's thumbnail.
        holder.thumbnail.setImageDrawable(thumbnailCache);
        // Any loader from a previous bind is forgotten here; only the loader started for this item
        // is kept for cancellation on recycle.
        holder.loader = null;

        if (thumbnailCache == null) {
            holder.loader = getLoader(item);
            // The load is submitted under the file path, while its result is cached under path
            // plus orientation, which is the same key the lookup above uses.
            mLoaderManager.submit(
                    item.latestScreenGrabFilePath,
                    holder.loader,
                    getLoaderCallbacks(item));
        } else {
            // The scale type is set only on a cache hit: corrupted thumbnails are centred
            // unscaled, and valid ones fill the frame by cropping.
            holder.thumbnail.setScaleType(
                    thumbnailCache.corrupted ? ScaleType.CENTER : ScaleType.CENTER_CROP);
        }

        // The count picks the plural form and also fills the number in the text.
        holder.number_of_items.setText(
                getContext().getResources().getQuantityString(
                        R.plurals.cine_arch_panel_number_grab_txt,
                        item.numberOfScreenGrabs,
                        item.numberOfScreenGrabs));
    }

    private void onBindViewHolder(@NonNull ClipItemViewHolder holder, int pos) {
        ClipItem item = (ClipItem) get(pos);

        if (mItemChoiceHelper != null) {
            // An order of -1 means the row is not checked. Otherwise the order is zero-based, so
            // the first checked clip shows "1". Without a helper, the checked state and the order
            // text are left untouched.
            int order = mItemChoiceHelper.getCheckedItemOrder(pos);
            boolean checked = (order != -1);
            holder.frame.setChecked(checked);
            holder.selection_order.setText(checked ? String.valueOf(order + 1) : null);
        }

        // Cinema clips show only the three characters following the file name prefix.
        if (item.title.startsWith("MOV_CINEMA_CLIP_")
                && item.title.length() >= 19) {
            // The length check keeps the substring in range. For example, "MOV_CINEMA_CLIP_042"
            // shows "042", since the prefix is 16 characters long.
            holder.title.setText(item.title.substring(16, 19));
        } else {
            holder.title.setText(item.title);
        }

        long hours = item.duration / HOUR_IN_MILLIS;
        long minutes = item.duration % HOUR_IN_MILLIS / MINUTE_IN_MILLIS;
        long seconds = item.duration % MINUTE_IN_MILLIS / SECOND_IN_MILLIS;
        long centis = item.duration % SECOND_IN_MILLIS / CENTIS_IN_MILLIS;
        // With a known frame rate, the last field becomes the frame number within the current
        // second, rounded up, instead of hundredths. For example, at 24 fps a 450 ms remainder
        // gives 11.
        if (mProjectInfo != null && mProjectInfo.mFpsValue > 0) {
            long remainder = item.duration % SECOND_IN_MILLIS;
            double frameDuration = SECOND_IN_MILLIS / mProjectInfo.mFpsValue;
            centis = (int) Math.ceil((double) remainder / frameDuration);
        }
        holder.txt_taken_date.setText(
                getContext().getString(
                        R.string.cine_arch_dnt_clip_taken_date_format_txt,
                        item.dateTaken));
        holder.txt_duration.setText(
                getContext().getString(
                        R.string.cine_arch_dnt_clip_duration_format_txt,
                        hours,
                        minutes,
                        seconds,
                        centis));

        // INVISIBLE rather than GONE keeps the flag's space in the layout, so unflagged rows line
        // up with flagged ones.
        holder.flag.setVisibility(item.flagged ? View.VISIBLE : View.INVISIBLE);

        // Clip thumbnails are cached and loaded under the clip's file path, and the loader reads
        // the clip by its media id.
        Thumbnail thumbnailCache = (Thumbnail) mCacheManager.get(item.filePath);
        holder.thumbnail.setImageDrawable(thumbnailCache);
        holder.loader = null;

        if (thumbnailCache == null) {
            holder.loader = getLoader(item);
            mLoaderManager.submit(
                    item.filePath,
                    holder.loader,
                    getLoaderCallbacks(item));
        } else {
            holder.thumbnail.setScaleType(
                    thumbnailCache.corrupted ? ScaleType.CENTER : ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onViewRecycled(@NonNull BaseItemViewHolder holder) {
        super.onViewRecycled(holder);

        // Cancels the load still pending for this holder, if any, and drops the reference so a
        // later bind starts clean.
        if (holder.loader != null) {
            holder.loader.cancelLoading(false);
            holder.loader = null;
        }
    }

    @Override
    public void syncTo(@NonNull Map<? extends String, ? extends ComparableItem> src) {
        // The incoming map holds only clips, so the current screen-grab entry is copied into it
        // before the base sync. Otherwise that sync would drop the entry.
        ScreenGrabItem screenGrabItem = (ScreenGrabItem) get(KEY_SCREEN_GRAB_ITEM);

        if (screenGrabItem != null) {
            // Works on a copy, so the caller's map is left unchanged.
            Map<String, ComparableItem> map = new HashMap<>(src);
            map.put(KEY_SCREEN_GRAB_ITEM, screenGrabItem);
            super.syncTo(map);
        } else {
            super.syncTo(src);
        }
    }

    public void setProjectInfo(@Nullable ProjectInfo projectInfo) {
        mProjectInfo = projectInfo;
    }

    public void setScreenGrabItem(@Nullable ScreenGrabItem item) {
        // A null item removes the screen-grab row; otherwise the item is put under the fixed key
        // and its row is re-notified at its sorted position.
        if (item == null) {
            remove(KEY_SCREEN_GRAB_ITEM);
        } else {
            put(KEY_SCREEN_GRAB_ITEM, item);
            notifyItemChanged(indexOfValue(item));
        }
    }

    /**
     * Video thumbnails are loaded by media id.
     */
    private VideoThumbnailLoader getLoader(ClipItem item) {
        return new VideoThumbnailLoader(getContext(), item.id, THUMBNAIL_SIZE);
    }

    /**
     * The screen-grab image is loaded from its file path, turned into a file URI.
     */
    private ImageThumbnailLoader getLoader(ScreenGrabItem item) {
        return new ImageThumbnailLoader(getContext(),
                Uri.fromFile(new File(item.latestScreenGrabFilePath)), THUMBNAIL_SIZE);
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ClipItem item) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadComplete(LazyLoader loader, Thumbnail result) {
                // Stores the result under the same key that onBindViewHolder looks up. The item's
                // current position is then re-notified, so the rebind shows the cached thumbnail.
                mCacheManager.put(item.filePath, result);
                notifyItemChanged(indexOfValue(item));
            }
        };
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ScreenGrabItem item) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadComplete(LazyLoader loader, Thumbnail result) {
                mCacheManager.put(getThumbnailCacheKey(item), result);
                notifyItemChanged(indexOfValue(item));
            }
        };
    }

    /**
     * Including the orientation makes a rotated grab under an unchanged path miss the cache and
     * load again, for example path "/p/g.jpg" with orientation 90 gives "/p/g.jpg_90".
     */
    private String getThumbnailCacheKey(ScreenGrabItem item) {
        return item.latestScreenGrabFilePath + "_" + item.latestScreenGrabOrientation;
    }

    protected abstract static class BaseItemViewHolder
            extends RecyclerView.ViewHolder {
        /**
         * The thumbnail load started by the last bind, or null when the bind hit the cache;
         * onViewRecycled cancels it.
         */
        public LazyLoader<Thumbnail> loader;

        public BaseItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for a clip row. Its root view is the checkable frame that shows the selection state.
     */
    protected static class ClipItemViewHolder
            extends BaseItemViewHolder
            implements Clickable {
        public final CheckableConstraintLayout frame;
        public final ImageView thumbnail;
        public final TextView selection_order;
        public final TextView title;
        public final TextView txt_taken_date;
        public final TextView txt_duration;
        public final ImageView flag;

        private ClipItemViewHolder(View itemView) {
            super(itemView);

            frame = (CheckableConstraintLayout) itemView;
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            selection_order = (TextView) itemView.findViewById(R.id.txt_selection_order);
            title = (TextView) itemView.findViewById(R.id.txt_title);
            txt_taken_date = (TextView) itemView.findViewById(R.id.txt_taken_date);
            txt_duration = (TextView) itemView.findViewById(R.id.txt_duration);
            flag = (ImageView) itemView.findViewById(R.id.img_flag);
        }

        public static ClipItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            // The parent is used only for layout parameters; the RecyclerView attaches the view
            // itself.
            View itemView = inflater.inflate(R.layout.list_item_clip, parent, false);
            return new ClipItemViewHolder(itemView);
        }

        @Override
        public void onBindListener(
                View.OnTouchListener onTouchListener,
                View.OnClickListener onClickListener,
                View.OnLongClickListener onLongClickListener) {
            // The touch listener is ignored; only click and long click are wired to the row.
            itemView.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }

    protected static class ScreenGrabItemViewHolder
            extends BaseItemViewHolder
            implements Clickable {
        public final ImageView thumbnail;
        public final TextView number_of_items;

        private ScreenGrabItemViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            number_of_items = (TextView) itemView.findViewById(R.id.txt_number_of_items);
        }

        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View itemView = inflater.inflate(
                    R.layout.list_item_project_screen_grab, parent, false);
            return new ScreenGrabItemViewHolder(itemView);
        }

        @Override
        public void onBindListener(
                View.OnTouchListener onTouchListener,
                View.OnClickListener onClickListener,
                View.OnLongClickListener onLongClickListener) {
            // Only click is wired for the screen-grab row; long click and touch listeners are not
            // set.
            itemView.setOnClickListener(onClickListener);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }
}
