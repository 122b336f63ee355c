/*
 * Binds the project picker list, where each row shows a thumbnail of the project's latest file,
 * the project name and its clip count, or a separate layout for the new-project entry. Thumbnails
 * are looked up in a memory cache keyed by the latest file path. On a miss, a loader chosen by
 * MIME type is submitted to the lazy loader manager, and its callback stores the result in the
 * cache and asks the list to rebind the row, which then finds it in the cache. Rows are ordered by
 * latest file timestamp, newest first, with the directory name breaking ties. Recycling a row
 * cancels its pending load.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.MimeTypeFilter;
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
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;

import java.io.File;

/**
 * The Adapter of project picker.
 */
class ProjectPickerItemAdapter
        extends SortedMapAdapter<String, ProjectPickerItem, ProjectPickerItemAdapter
        .ProjectPickerItemViewHolder>
        implements SortedMapAdapter.Callback<ProjectPickerItem> {
    /**
     * Pixel size handed to every thumbnail loader this adapter creates.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    /**
     * Runs the thumbnail loads; each request is submitted under the item's latest file path.
     */
    private final LazyLoaderManager mThumbnailLoaderManager;
    /**
     * Shared between binding, which reads it, and the load callbacks, which fill it, both keyed by
     * the latest file path.
     */
    private final MemoryCacheManager mCacheManager;

    /**
    * Constructor of ProjectPickerItemAdapter.
    *
    * @param loaderManager             The LazyLoaderManager used for loading Thumbnails.
    * @param mediumThumbnailLoaderManager Not used.
    * @param memoryCache               The MemoryCacheManager used for caching Thumbnails.
    */
    public ProjectPickerItemAdapter(LazyLoaderManager loaderManager, LazyLoaderManager mediumThumbnailLoaderManager,
                                MemoryCacheManager memoryCache) {
        super(ProjectPickerItem.class);
        // The adapter is its own callback, so the compare and sameness methods below are the ones
        // the base adapter is given.
        setCallback(this);
        mThumbnailLoaderManager = loaderManager;
        mCacheManager = memoryCache;
    }

    @NonNull
    @Override
    public ProjectPickerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
        return ProjectPickerItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectPickerItemViewHolder holder, int position) {
        // Items are read in the order set by compare.
        ProjectPickerItem item = get(position);

        Thumbnail thumbnail = mCacheManager.get(item.latestDataPath);
        // Setting the drawable even when it is null clears any image left from an earlier bind of
        // a recycled holder.
        holder.thumbnail.setImageDrawable(thumbnail);
        // Reset so that onViewRecycled only cancels a loader started by this bind.
        holder.thumbnailLoader = null;
        if (thumbnail == null) {
            // No thumbnail in cache, so load bitmap
            holder.thumbnailLoader = getLoader(item);
            // getLoader gives null for types other than video or image, and then no load is
            // submitted.
            if (holder.thumbnailLoader != null) {
                // The callback built for this item caches the result and refreshes the item's row.
                mThumbnailLoaderManager.submit(item.latestDataPath, holder.thumbnailLoader, getLoaderCallbacks(item));
            }
        } else {
            // Cached thumbnail found, choose its scale type.
            holder.thumbnail.setScaleType(thumbnail.corrupted ?
                    ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        // Set on the placeholder entry that ProjectPickerItemLoader adds for starting a new
        // project.
        if (item.isNewProjectPickerItem) {
            holder.project_layout.setVisibility(View.GONE);
            holder.new_project_layout.setVisibility(View.VISIBLE);
        } else {
            holder.new_project_layout.setVisibility(View.GONE);
            holder.project_layout.setVisibility(View.VISIBLE);
            holder.project_name.setText(item.projectDirectoryName);
            // The count both picks the plural form and fills it in, so 1 clip and 3 clips get
            // different strings.
            holder.number_of_clips.setText(getContext().getResources().getQuantityString(R.plurals.cine_arch_panel_number_clip_txt,
                    item.numberOfClips, item.numberOfClips));
        }
    }

    @Override
    public void onViewRecycled(@NonNull ProjectPickerItemViewHolder holder) {
        super.onViewRecycled(holder);

        // A bound holder keeps its loader only while its load is pending, so this stops work for a
        // row that is being reused.
        if (holder.thumbnailLoader != null) {
            holder.thumbnailLoader.cancelLoading(false);
            holder.thumbnailLoader = null;
        }
    }

    @Override
    public int compare(ProjectPickerItem o1, ProjectPickerItem o2) {
        // Arguments are swapped to sort descending: timestamps 200 and 100 give Long.compare(100,
        // 200) = -1, so the 200 item comes first. Equal timestamps fall back to ascending name
        // order.
        int result = Long.compare(o2.latestDataTimestamp, o1.latestDataTimestamp);
        if (result == 0) {
            result = o1.projectDirectoryName.compareTo(o2.projectDirectoryName);
        }
        return result;
    }

    @Override
    public boolean areContentsTheSame(ProjectPickerItem item1, ProjectPickerItem item2) {
        // The latest file path and the clip count are compared, so a row counts as changed when
        // either differs.
        return TextUtils.equals(item1.latestDataPath, item2.latestDataPath)
                && item1.numberOfClips == item2.numberOfClips;
    }

    @Override
    public boolean areItemsTheSame(ProjectPickerItem item1, ProjectPickerItem item2) {
        // Identity is the project directory path, so a project whose latest file changed is the
        // same item with new contents.
        return TextUtils.equals(item1.projectDirectoryPath, item2.projectDirectoryPath);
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

    /**
     * Builds a file Uri from the latest file path and returns a video or image thumbnail loader
     * according to the latest file's MIME type, or null for any other type.
     */
    private LazyLoader<Thumbnail> getLoader(ProjectPickerItem item) {
        LazyLoader<Thumbnail> loader = null;
        if (MimeTypeFilter.matches(item.latestDataType, "video/*")) {
            loader = new VideoThumbnailLoader(getContext(), Uri.fromFile(new File(item.latestDataPath)), THUMBNAIL_SIZE);
        } else if (MimeTypeFilter.matches(item.latestDataType, "image/*")) {
            loader = new ImageThumbnailLoader(getContext(), Uri.fromFile(new File(item.latestDataPath)), THUMBNAIL_SIZE);
        }
        return loader;
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(ProjectPickerItem item) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadComplete(LazyLoader loader, Thumbnail result) {
                // Stored under the same key that onBindViewHolder looks up.
                mCacheManager.put(item.latestDataPath, result);
                // The position is found from the item at completion time, and the rebind this
                // triggers reads the thumbnail from the cache.
                notifyItemChanged(indexOfValue(item));
            }
        };
    }

    /**
     * ViewHolder of ProjectPickerItem.
     */
    protected static class ProjectPickerItemViewHolder extends RecyclerView.ViewHolder implements ItemClickHelper.Clickable {
        public final ImageView thumbnail;
        public final TextView project_name;
        public final TextView number_of_clips;

        public final View project_layout;
        public final View new_project_layout;

        /**
         * The loader started by the latest bind. It is null when the thumbnail came from the cache
         * or no loader fits the type.
         */
        private LazyLoader<Thumbnail> thumbnailLoader;

        /**
         * Call this method to inflate only one ProjectPickerItemViewHolder.
         *
         * @param inflater The layout inflater.
         * @param root     the parent view.
         * @return a ProjectPickerItemViewHolder
         */
        public static ProjectPickerItemViewHolder inflate(LayoutInflater inflater, ViewGroup root) {
            // Inflated without attaching to the parent, since RecyclerView attaches item views
            // itself.
            return new ProjectPickerItemViewHolder(inflater.inflate(R.layout.list_item_project_picker, root, false));
        }

        private ProjectPickerItemViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
            project_name = (TextView) view.findViewById(R.id.txt_project_name);
            number_of_clips = (TextView) view.findViewById(R.id.txt_number_of_clips);
            project_layout = view.findViewById(R.id.project_layout);
            new_project_layout = view.findViewById(R.id.new_project_layout);

        }

        @Override
        public void onBindListener(
                View.OnTouchListener l, View.OnClickListener c, View.OnLongClickListener cl) {
            // Only the click listener is used. Touch and long-click listeners are not wired for
            // project rows.
            itemView.setOnClickListener(c);
        }

        @Override
        public void onUnbindListener() {
            // Removes the listener set in onBindListener.
            itemView.setOnClickListener(null);
        }
    }
}
