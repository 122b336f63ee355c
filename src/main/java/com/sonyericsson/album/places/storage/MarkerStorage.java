package com.sonyericsson.album.places.storage;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.OverlayDimensions;
import com.sonyericsson.album.places.storage.jobs.Job;
import com.sonyericsson.album.places.storage.jobs.JobExecutor;
import com.sonyericsson.album.places.storage.quadtree.QuadCollection;
import com.sonyericsson.album.places.storage.quadtree.QuadTree;
import com.sonyericsson.album.places.storage.quadtree.SynchronizedQuadCollection;
import com.sonyericsson.album.util.MapUtils;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds the geotagged media markers in a quadtree keyed by their load position, and the clusters
 * most recently built from them.
 */
public class MarkerStorage {

    private enum State {
        ALIVE,
        DEAD
    }

    /**
     * Starts dirty so the owner knows a first invalidate() is needed before any markers exist.
     */
    private boolean mIsDirty = true;

    private int mStorageSize = 0;

    private JobExecutor mExecutor;

    private ClusterHolder mClusterHolder;

    private QuadCollection<MarkerItem> mQtree;

    private List<Uri> mUris;

    private Context mContext;

    private State mState = State.ALIVE;

    /**
     * Create an empty {@link MarkerStorage}.
     * @param context
     */
    public MarkerStorage(Context context) {
        // An empty URI list makes load() query the places properties rather than a URI selection.
        init(context, new ArrayList<Uri>());
    }

    /**
     * Creates a {@link MarkerStorage} and filters markers based on URIs.
     * @param context
     * @param uris A list of interesting URIs.
     */
    public MarkerStorage(Context context, List<Uri> uris) {
        init(context, uris);
    }

    private void init(Context context, List<Uri> uris) {
        mUris = uris;
        mContext = context;
        mClusterHolder = new ClusterHolder();
        mQtree = SynchronizedQuadCollection.newInstance(new QuadTree<MarkerItem>(MapUtils.getWorldRect(null)));
        mExecutor = new JobExecutor();
    }

    /**
     * Reset the data content, forces a new load.
     */
    public void invalidate() {
        // Cleared before reloading. A setDirty() call that arrives during the reload therefore
        // survives it.
        mIsDirty = false;
        mExecutor.cancel();
        // load() swaps in a new quadtree. Jobs built earlier keep the tree they were given.
        mStorageSize = load();
    }

    /**
     * Set the current cluster holder for this {@link MarkerStorage}.
     * @param holder the current cluster holder.
     */
    public void setClusterHolder(ClusterHolder holder) {
        switch (mState) {
            case ALIVE:
                mClusterHolder = holder;
                break;
            // Once clear() has run, the holder it emptied is kept and no new one is accepted.
            case DEAD:
                Logger.d("Storage is DEAD: Ignoring setting new cluster holder.");
                break;
            default:
                throw new IllegalStateException("Marker storage state not recognized: " + mState);
        }
    }

    /**
     * Execute a pixel clustering job.
     * @param pixelThreshold
     * @param zoomLevel
     * @param width
     * @param height
     * @param center
     * @param dimensions
     * @param callback
     */
    public void executePixelClustering(int pixelThreshold,
                                       byte zoomLevel,
                                       int width,
                                       int height,
                                       GeoPoint center,
                                       OverlayDimensions dimensions,
                                       Job.Callback callback) {

        // The job captures the current mQtree, so it is unaffected by a later reload.
        ClusterJob job = new PixelClusteringJob(mQtree, pixelThreshold, zoomLevel, width, height, center, dimensions);
        job.setCallback(callback);

        mExecutor.execute(job, true);
    }

    /**
     * Get a clustered item from the quadtree.
     * @param distance
     * @param dimensions
     * @return Clustered items.
     */
    public ClusterHolder doDistanceClustering(int distance, OverlayDimensions dimensions) {
        // Runs on the caller's thread and clusters only markers inside the given bounds.
        List<MarkerItem> items = mQtree.get(dimensions.NORTH, dimensions.WEST, dimensions.SOUTH, dimensions.EAST);
        return ClusterHelper.clusterItems(items, false, distance);
    }

    /**
     * Get the size of a cluster.
     * @param id of the cluster anchor.
     * @return size of the cluster.
     */
    public int getSize(int id) {
        final MarkerCluster cluster = mClusterHolder.getCluster(id);
        // An unknown cluster id counts as size 0 rather than an error.
        return cluster != null ? cluster.size() : 0;
    }

    /**
     * Check if the storage is empty.
     */
    public boolean isEmpty() {
        return mStorageSize == 0;
    }

    /**
     * @return the amount of markers in this {@link MarkerStorage}.
     */
    public int size() {
        return mStorageSize;
    }

    /**
     * Get a {@link MarkerItem} by marker id.
     * @param id of the marker to get.
     * @return MarkerItem, if found. Otherwise null.
     */
    public MarkerItem getMarker(int id) {
        // An empty storage answers null without touching the tree.
        if (!isEmpty()) {
            return mQtree.getObject(id);
        }

        return null;
    }

    /**
     * Get the {@link MarkerCluster} from the holder.
     * @param id
     * @return A {@link MarkerCluster} or null if none exists for the ID
     */
    public MarkerCluster getCluster(int id) {
        return mClusterHolder.getCluster(id);
    }

    /**
     * Get a MarkerCluster given its grid path.
     * @param gridPath
     * @return a MarkerCluster instance.
     */
    public MarkerCluster getCluster(String gridPath) {
        final int id = mClusterHolder.getId(gridPath);
        // -1 is the holder's not-found value and is treated as a caller error.
        if (id == -1) {
            throw new IllegalArgumentException("Could not find marker cluster with path: " + gridPath);
        } else {
            return getCluster(id);
        }
    }

    /**
     * Close the {@link MarkerStorage}.
     */
    public void clear() {
        // Marking DEAD first lets a load() still running on another thread stop at its next row.
        mState = State.DEAD;
        mStorageSize = 0;
        mExecutor.quit();
        mQtree.clear();
        mClusterHolder.clear();
    }

    public List<Uri> getUris() {
        return mUris;
    }

    public List<MarkerItem> getMarkerItems(MediaType type) {
        List<MarkerItem> mediaItems = new ArrayList<MarkerItem>();
        // Walks the current clusters rather than the tree, so only clustered markers are returned.
        for (Integer i : mClusterHolder.keySet()) {
                for (MarkerItem m : mClusterHolder.getCluster(i)) {
                    if (m.getType() == type) {
                        mediaItems.add(m);
                    }
                }
        }
        return mediaItems;
    }

    /**
     * Load all items to the QuadTree.
     * @return the number of items in this {@link MarkerStorage}.
     */
    private int load() {
        mQtree = SynchronizedQuadCollection.newInstance(new QuadTree<MarkerItem>(MapUtils.getWorldRect(null)));
        Properties[] properties;
        // A non-empty URI list limits loading to those items, and an empty one loads all places
        // items.
        if (mUris.size() > 0) {
            properties = PropertiesCreator.getSelectedUrisProperties(this.mContext, mUris);
        } else {
            properties = PropertiesCreator.getPlacesProperties(this.mContext);
        }
        Aggregator aggregator = null;
        try {
            aggregator = AggregatorFactory.newAggregator(mContext.getContentResolver(), null, properties);
            int size = aggregator.getSize();
            // The ALIVE check lets clear() end a long load early. The markers already put stay
            // counted.
            for (int i = 0; i < size && mState == State.ALIVE; i++) {
                aggregator.moveToPosition(i);
                long id = aggregator.getLong(Indices.ID);
                double latitude = aggregator.getDouble(Indices.LATITUDE);
                double longitude = aggregator.getDouble(Indices.LONGITUDE);
                long dateTaken = aggregator.getLong(Indices.DATE_TAKEN);
                // The modified date is stored in seconds and is converted to milliseconds.
                long dateMsFromEpoch = aggregator.getLong(Indices.DATE_MODIFIED) * 1000L;
                String path = aggregator.getString(Indices.DATA);
                String mimeType = aggregator.getString(Indices.MIME_TYPE);
                // Any MIME type that does not start with "image" is treated as video.
                boolean isImage = mimeType.startsWith("image");

                int filetype = aggregator.getInt(Indices.FILE_TYPE, 0);
                String bucketId = aggregator.getString(Indices.BUCKET_ID);
                int width = aggregator.getInt(Indices.WIDTH, 0);

                boolean isDrm = false;
                // The DRM and hash columns are optional and are read only when present.
                if (aggregator.exists(Indices.IS_DRM)) {
                    isDrm = Utils.intToBoolean(aggregator.getInt(Indices.IS_DRM));
                }

                Uri uri;
                if (isImage) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                uri = ContentUris.withAppendedId(uri, id);
                // Coordinates are scaled to microdegrees and truncated toward zero, e.g. 59.3293°
                // becomes 59329300.
                GeoPoint point = new GeoPoint((int) (latitude * 1E06), (int) (longitude * 1E06));

                int orientation = 0;
                if (isImage) {
                    // Orientation is read for images only, and videos keep 0.
                    orientation = aggregator.getInt(Indices.ORIENTATION);
                }

                MediaType type = (isImage ? MediaType.IMAGE : MediaType.VIDEO);

                String hash = null;
                if (aggregator.exists(Indices.FILE_HASH)) {
                    hash = aggregator.getString(Indices.FILE_HASH);
                }
                // The marker id is the row position i, not the media id, and it is also the
                // quadtree key.
                final MarkerItem item = new MarkerItem(type, i, path, mimeType,
                        uri, orientation, dateMsFromEpoch, dateTaken, point, isDrm, hash, filetype, bucketId, width);

                mQtree.put(i, point.getLatitudeE6(), point.getLongitudeE6(), item);
            }
        } catch (AggregatorException e) {
            // On failure the markers put so far are kept and counted.
            Logger.e("Failed to add items to PlayMemories list!", e);
        } finally {
            if (aggregator != null) {
                // Closed on every path, including failure and an early stop.
                aggregator.close();
            }
        }
        // The returned count becomes mStorageSize, which isEmpty() and size() report.
        return mQtree.size();
    }

    public Set<Integer> getClusterIds() {
        return mClusterHolder.keySet();
    }

    public int getNoOfClusters() {
        return mClusterHolder.keySet().size();
    }

    public void setDirty() {
        this.mIsDirty = true;
    }

    public boolean isDirty() {
        return this.mIsDirty;
    }
}
