/*
 * Binds project rows to grid cells that show a thumbnail, the project name and a clip count, with
 * the newest project first. Binding reads thumbnails and project info from a shared memory cache.
 * On a miss it submits a lazy load, and the load's callback stores the result in the cache and
 * asks for the item to be rebound wherever it now sits. That rebind then finds the cache entry.
 * Each view holder keeps its pending loaders so recycling can cancel them.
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
import com.velnenor.album.cinema.ui.common.ProjectInfo;
import com.velnenor.album.cinema.ui.common.ProjectInfoLoader;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;

import java.io.File;

class ProjectListItemAdapter extends
        SortedMapAdapter<String, ProjectListItem, ProjectListItemAdapter.ProjectListItemViewHolder> implements
        SortedMapAdapter.Callback<ProjectListItem> {

    /**
     * Queue for thumbnail loads, keyed by the path of the project's latest media.
     */
    private final LazyLoaderManager mThumbnailLoaderManager;
    /**
     * Separate queue for project info loads, keyed by the project directory path.
     */
    private final LazyLoaderManager mInfoLoaderManager;
    /**
     * Shared cache holding two kinds of entry: thumbnails under the key from getThumbnailCacheKey,
     * and ProjectInfo under the project directory path.
     */
    private final MemoryCacheManager mCacheManager;

    /**
     * Passed as the size argument to both thumbnail loaders.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    public ProjectListItemAdapter(LazyLoaderManager thumbnailLoaderManager,
                                  LazyLoaderManager infoLoaderManager,
                                  MemoryCacheManager cacheManager) {
        super(ProjectListItem.class);
        // The adapter is its own callback, so its compare and equality methods drive ordering and
        // change detection in SortedMapAdapter.
        setCallback(this);

        mThumbnailLoaderManager = thumbnailLoaderManager;
        mInfoLoaderManager = infoLoaderManager;
        mCacheManager = cacheManager;
    }

    @Override
    @NonNull
    public ProjectListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ProjectListItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectListItemViewHolder holder, int position) {

        ProjectListItem item = get(position);

        /* THUMBNAIL */
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(item));
        // Setting the cached drawable, or null on a miss, clears whatever a recycled holder showed
        // for its previous item.
        holder.thumbnail.setImageDrawable(thumbnail);
        // Cleared before any new load, so onViewRecycled only cancels a loader that belongs to
        // this binding.
        holder.thumbnailLoader = null;
        if (thumbnail == null) {
            // Thumbnail not found in cache. Read the thumbnail from storage.
            holder.thumbnailLoader = getLoader(item);
            // getLoader returns null for types that are neither video nor image; then nothing is
            // submitted and the cell stays blank.
            if (holder.thumbnailLoader != null) {
                mThumbnailLoaderManager.submit(item.latestDataPath, holder.thumbnailLoader, getLoaderCallbacks(item, position));
            }
        } else {
            // A corrupted thumbnail is centred without scaling, while a good one is cropped to
            // fill the cell.
            holder.thumbnail.setScaleType(thumbnail.corrupted ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }

        /* PROJECT INFO */
        ProjectInfo info = (ProjectInfo) mCacheManager.get(item.projectDirectoryPath);
        holder.project_name.setText(item.projectDirectoryName);
        holder.infoLoader = null;
        // Only whether the cache holds an entry decides if a load is submitted; no ProjectInfo
        // field is bound here.
        if (info == null) {
            // ProjectInfo not found in cache. Read the ProjectInfo from storage.
            holder.infoLoader = getInfoLoader(item);
            mInfoLoaderManager.submit(item.projectDirectoryPath, holder.infoLoader, getInfoLoaderCallbacks(item, position));
        }
        // The plural form is chosen by the clip count, which also fills the number into the text,
        // so 1 selects the singular wording and 3 the plural.
        holder.number_of_clips.setText(getContext().getResources().getQuantityString(R.plurals.cine_arch_panel_number_clip_txt,
                item.numberOfClips, item.numberOfClips));
    }

    @Override
    public void onViewRecycled(@NonNull ProjectListItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels loads still pending for the item this holder showed, so cells scrolled away
        // don't keep queue work going. Nulling the fields stops a second cancel.
        if (holder.thumbnailLoader != null) {
            holder.thumbnailLoader.cancelLoading(false);
            holder.thumbnailLoader = null;
        }
        if (holder.infoLoader != null) {
            holder.infoLoader.cancelLoading(false);
            holder.infoLoader = null;
        }
    }

    @Override
    public void onInsert(int position, int count) {
        // Ignore
    }

    @Override
    public void onRemove(int position, int count) {
        // Ignore
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        // Ignore
    }

    @Override
    public void onChange(int position, int count) {
        // Ignore
    }

    @Override
    public int compare(ProjectListItem lhs, ProjectListItem rhs) {
        // The arguments are swapped so larger timestamps sort first: an item at 200 comes before
        // one at 100. Equal times fall back to ascending directory name.
        int result = Long.compare(rhs.latestDataTimestamp, lhs.latestDataTimestamp);
        return (result == 0) ? lhs.projectDirectoryName.compareTo(rhs.projectDirectoryName) : result;
    }

    @Override
    public boolean areContentsTheSame(ProjectListItem item1, ProjectListItem item2) {
        // Compares the fields that change what the cell shows or which thumbnail key it uses; a
        // difference here makes the row rebind.
        return TextUtils.equals(item1.latestDataPath, item2.latestDataPath)
                && item1.latestDataOrientation == item2.latestDataOrientation
                && item1.numberOfClips == item2.numberOfClips
                && TextUtils.equals(item1.projectDirectoryName, item2.projectDirectoryName);
    }

    @Override
    public boolean areItemsTheSame(ProjectListItem item1, ProjectListItem item2) {
        // Identity is the project directory path, so a project stays the same row even when its
        // contents change.
        return TextUtils.equals(item1.projectDirectoryPath, item2.projectDirectoryPath);
    }

    private LazyLoader<Thumbnail> getLoader(ProjectListItem item) {
        // Picks a loader from the MIME type of the latest media, matching any video subtype or any
        // image subtype.
        if (MimeTypeFilter.matches(item.latestDataType, "video/*")) {
            return new VideoThumbnailLoader(getContext(), Uri.fromFile(new File(item.latestDataPath)), THUMBNAIL_SIZE);
        } else if (MimeTypeFilter.matches(item.latestDataType, "image/*")) {
            return new ImageThumbnailLoader(getContext(), Uri.fromFile(new File(item.latestDataPath)), THUMBNAIL_SIZE);
        } else {
            return null;
        }
    }

    private ProjectInfoLoader getInfoLoader(ProjectListItem item) {
        // Project info is read from a .project_info file inside the project directory.
        return new ProjectInfoLoader(getContext(), new File(item.projectDirectoryPath, ".project_info"));
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ProjectListItem item, final int position) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {

            @Override
            public void onLoadComplete(LazyLoader<Thumbnail> loader, Thumbnail thumbnail) {
                // Stored before the rebind below, so the rebind finds the thumbnail in the cache
                // instead of loading it again.
                mCacheManager.put(getThumbnailCacheKey(item), thumbnail);
                // The position from bind time may be out of date after rows move, so the item is
                // looked up again by directory path. If the item is gone, no rebind is requested.
                int current = indexOfItem(item);
                if (current != RecyclerView.NO_POSITION) {
                    notifyItemChanged(current);
                }
            }
        };
    }

    private String getThumbnailCacheKey(ProjectListItem item) {
        // Orientation is part of the key, so each orientation of the same file gets its own entry:
        // /x.jpg at 90 gives /x.jpg_90.
        return item.latestDataPath + "_" + item.latestDataOrientation;
    }

    private int indexOfItem(ProjectListItem item) {
        // Linear scan that matches with areItemsTheSame, so its cost grows with the number of
        // rows.
        for (int i = 0; i < getItemCount(); i++) {
            if (areItemsTheSame(get(i), item)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private LazyLoaderManager.LazyLoaderCallbacks<ProjectInfo> getInfoLoaderCallbacks(final ProjectListItem item, final int position) {
        return new LazyLoaderManager.LazyLoaderCallbacks<ProjectInfo>() {

            @Override
            public void onLoadComplete(LazyLoader<ProjectInfo> loader, ProjectInfo info) {
                // Cached under the directory path, which is the key onBindViewHolder checks.
                mCacheManager.put(item.projectDirectoryPath, info);
                int current = indexOfItem(item);
                if (current != RecyclerView.NO_POSITION) {
                    notifyItemChanged(current);
                }
            }
        };
    }

    protected static class ProjectListItemViewHolder extends RecyclerView.ViewHolder implements ItemClickHelper.Clickable {
        public final ImageView thumbnail;
        public final TextView project_name;
        public final TextView number_of_clips;

        /**
         * Loaders are kept per holder so onViewRecycled can cancel them. They are null when
         * nothing is pending or the cache already had the value.
         */
        private LazyLoader<Thumbnail> thumbnailLoader;
        private LazyLoader<ProjectInfo> infoLoader;

        public static ProjectListItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            return new ProjectListItemViewHolder(inflater.inflate(R.layout.list_item_project_list, parent, false));
        }

        private ProjectListItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            project_name = itemView.findViewById(R.id.txt_project_name);
            number_of_clips = itemView.findViewById(R.id.txt_number_of_clips);
        }

        /**
         * Only the click listener is attached; the touch and long-click listeners are ignored, and
         * onUnbindListener removes the click listener again.
         */
        @Override
        public void onBindListener(View.OnTouchListener touch, View.OnClickListener click, View.OnLongClickListener longClick) {
            itemView.setOnClickListener(click);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }
}
