/*
 * Downloads an Amazon Drive image node into the thumbnail cache when the cached copy is missing or
 * stale, and hands back a read lock on the committed file. Tasks come from a bounded pool through
 * obtain, get their URI and key from setParameters, and may also get a cancellation, force mode
 * and listener before call runs. call runs doInBackground, which resolves the node through content
 * provider queries in findAssetNode and getNodeProperties and then streams it through download;
 * every checked failure is turned into a PicnicException with an error type. With a listener the
 * outcome goes to its callbacks and call returns null; without one the lock is returned to the
 * caller. Once the setup checks pass, call recycles the task, so it must not be touched after call
 * returns.
 */
package com.sonyericsson.album.amazon.picnic.downloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.clouddrive.exceptions.AuthorizationException;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.picnic.AmazonDriveCacheConfig;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Async background task for downloading thumbnails from Amazon Drive.
 */
class AmazonDriveDownloadTask implements Callable<DataReadLock> {
    private static final int MAX_OBJECTS_IN_POOL = 50;
    private static final String MIME_TYPE_IMAGE = "image/";
    private static final String MIME_TYPE_JPEG = "image/jpeg";

    /**
     * Shared by all tasks: obtain takes instances from it and recycle puts them back.
     */
    private static final ObjectPool<AmazonDriveDownloadTask> POOL =
            new AmountLimitedObjectPool<>(new ObjectPool.Factory<AmazonDriveDownloadTask>() {
                @Override
                public AmazonDriveDownloadTask create() {
                    return new AmazonDriveDownloadTask();
                }
            }, MAX_OBJECTS_IN_POOL);

    /**
     * Column read from each child row of the requested node.
     */
    private static final String[] ASSETS_PROJECTION = new String[] {
        "node_id",
    };

    /**
     * All three columns must be non-null for getNodeProperties to accept a node.
     */
    private static final String[] PROPS_PROJECTION = new String[] {
        "node_id",
        "content_type",
        "content_md5",
    };

    private Context mContext;
    private AmazonDriveCacheConfig mCacheConfig;
    private AmazonDriveCacheDomain mCacheDomain;
    private Uri mContentUri = null;
    private String mCacheKey;
    private Map<String, String> mCacheMeta;
    private boolean mIsForceModeEnabled;
    private Cancellation mCancellation;
    private AmazonDriveDownloaderListener mListener;

    /**
     * Reused per instance: cleared before each getWriteStream and then passed again to commit.
     */
    private final Map<String, String> mDataWriteLockParams = new HashMap<>();
    /**
     * These two holders are reused across runs, so the NodeProps returned by findAssetNode is only
     * valid until this task instance runs again.
     */
    private final NodeProps mOriginNodeProps = new NodeProps();
    private final NodeProps mAssetNodeProps = new NodeProps();

    @Override
    public DataReadLock call() throws PicnicException {
        // Runs before the try, so a missing required field throws NullPointerException without the
        // task being recycled.
        ensureTaskSetup();

        try {
            if (mCancellation != null) {
                // Paired with clearInterruptThread in the finally block, so the setting covers
                // only this call.
                mCancellation.setInterruptThread();
            }

            if (mListener != null) {
                DataReadLock result = null;

                // Only PicnicException goes to handleFailed; unchecked exceptions still propagate
                // out of call.
                try {
                    result = doInBackground();
                    handleCompleted(result);
                } catch (PicnicException e) {
                    handleFailed(e);
                }

                // The result has already been handed to the listener.
                return null;
            } else {
                return doInBackground();
            }
        } finally {
            if (mCancellation != null) {
                mCancellation.clearInterruptThread();
            }

            // Must come after the listener callbacks, because they read mContentUri and mCacheKey,
            // which recycle sets to null.
            recycle();
        }
    }

    /**
     * Does nothing when no cancellation was set.
     */
    private void checkCancellationStatus() throws PicnicException {
        if (mCancellation != null) {
            mCancellation.throwIfCancelled();
        }
    }

    /**
     * Best effort: any Throwable from close is swallowed.
     */
    private void close(DataReadLock dataReadLock) {
        if (dataReadLock != null) {
            try {
                dataReadLock.close();
            } catch (Throwable ignore) {
                // No worries, we'll continue anyway
            }
        }
    }

    /**
     * Parses the URI, picks the image node, and downloads it unless the cache is current and force
     * mode is off. For ".../abc?lw=640" the node id is "abc" and the view box is 640; without "lw"
     * it is 0, and "lw=x" fails with BAD_PATH.
     */
    private DataReadLock doInBackground() throws PicnicException {
        checkCancellationStatus();
        final String uniqueId = mContentUri.getLastPathSegment();
        final int viewBox;

        try {
            String viewBoxParam = mContentUri.getQueryParameter("lw");
            viewBox = viewBoxParam != null ? Integer.parseInt(viewBoxParam) : 0;
        } catch (NumberFormatException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.BAD_PATH,
                    "Illegal uri parameter defined.", e));
        }

        AmazonDriveCacheInfo info = null;

        try {
            final NodeProps assetNode = findAssetNode(uniqueId);
            info = AmazonDriveCacheUtils.obtain(mContentUri.toString(), mCacheKey,
                    assetNode.contentType, assetNode.contentMd5);

            // Force mode skips the freshness check, so the node is downloaded again even if
            // nothing changed.
            if (mIsForceModeEnabled || !AmazonDriveCacheUtils.isContentUnchanged(mCacheDomain,
                    mCacheKey, info, mCacheMeta)) {
                // The view box is only applied to JPEG content
                final boolean requireJpeg = MIME_TYPE_JPEG.equals(info.getContentType());
                checkCancellationStatus();
                return download(assetNode.nodeId, requireJpeg ? viewBox : 0, info);
            }
        } catch (AuthorizationException e) {
            Logger.w("The Amazon user account does not have permission to perform the action.", e);
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.AUTH_ERROR,
                    e.getMessage(), e));
        } catch (CloudDriveException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                    e.getMessage(), e));
        } catch (InterruptedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING,
                    e.getMessage(), e));
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    e.getMessage(), e));
        } catch (SQLiteException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                    e.getMessage(), e));
        } finally {
            // Runs on every path, including after download has returned its lock.
            if (info != null) {
                info.recycle();
            }
        }

        // Reached only when the cached content is unchanged and force mode is off.
        return null;
    }

    /**
     * Streams the node into a cache write lock, commits it, and opens a read lock on the written
     * file. The write is aborted only if commit never returned. A cancellation after commit keeps
     * the committed entry.
     */
    @NonNull
    private DataReadLock download(String nodeId, int viewBox,
            AmazonDriveCacheInfo info) throws InterruptedException, CloudDriveException,
            PicnicException, IOException {
        DataReadLock dataReadLock;
        CachedImage cachedImage = null;
        // The map belongs to this instance and still holds values from the previous run.
        mDataWriteLockParams.clear();
        DataWriteLock dataWriteLock = mCacheDomain.getWriteStream(info, mDataWriteLockParams);

        // Download the node from Amazon Drive into the cache write stream
        try (OutputStream output = dataWriteLock.getOutput()) {
            DownloadFileRequest req = new DownloadFileRequest(nodeId, output);

            // A view box of 0 means no view box is requested.
            if (viewBox > 0) {
                req.setViewBox(viewBox);
            }

            AmazonCloudDriveClientHolder.get(mContext)
                .downloadFile(req, new AmazonCloudDriveProgressListener());

            // Reached only if downloadFile returned without throwing.
            cachedImage = dataWriteLock.commit(mDataWriteLockParams);
            checkCancellationStatus();
            dataReadLock = new FileDataReadLock(
                    cachedImage.getFile(),
                    PicnicIO.openRead(dataWriteLock.getOutputFile()),
                    cachedImage.getImageRecord().getMimeType(),
                    cachedImage.getMetadata());
        } finally {
            // A null cachedImage means the download or the commit failed.
            if (cachedImage == null) {
                dataWriteLock.abort();
            }
        }

        return dataReadLock;
    }

    /**
     * Listener, cancellation, cache meta and force mode are optional and are not checked.
     */
    private void ensureTaskSetup() {
        Objects.requireNonNull(mContext, "context must not be null.");
        Objects.requireNonNull(mCacheConfig, "config must not be null.");
        Objects.requireNonNull(mCacheDomain, "domain must not be null.");
        Objects.requireNonNull(mContentUri, "uri must not be null.");
        Objects.requireNonNull(mCacheKey, "key must not be null.");
    }

    /**
     * Loads the requested node, then returns the first child whose content type starts with
     * "image/", falling back to the node itself if it is an image. A "video/mp4" node with an
     * "image/jpeg" child yields the child; an "image/jpeg" node with no image child yields itself.
     * A node without properties, or with no image at all, fails with BAD_PATH.
     */
    @NonNull
    private NodeProps findAssetNode(String uniqueId)
            throws CloudDriveException, InterruptedException, PicnicException {
        final ContentResolver resolver = mContext.getContentResolver();

        if (!getNodeProperties(resolver, uniqueId, mOriginNodeProps)) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.BAD_PATH,
                    "Not a content: " + mContentUri));
        }

        Uri uri = AmazonDriveContract.Nodes.getChildrenUri(mContext, uniqueId);

        // A null cursor is treated the same as having no children.
        try (Cursor query = resolver.query(uri, ASSETS_PROJECTION, null, null, null)) {
            if (query != null) {
                final int idIndex = query.getColumnIndex("node_id");

                while (query.moveToNext()) {
                    final String nodeId = query.getString(idIndex);

                    // Is the asset an image? If so mimeType is set, id is never null
                    if (getNodeProperties(resolver, nodeId, mAssetNodeProps)) {
                        if (mAssetNodeProps.contentType.startsWith(MIME_TYPE_IMAGE)) {
                            return mAssetNodeProps;
                        }
                    }
                }
            }
        }

        // mOriginNodeProps was filled by the first lookup above, so contentType is non-null here.
        if (mOriginNodeProps.contentType.startsWith(MIME_TYPE_IMAGE)) {
            // Fallback - use the original node (could be an image without thumbnails)
            return mOriginNodeProps;
        }

        throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.BAD_PATH,
                "No thumbnail assets found: " + mContentUri));
    }

    /**
     * Reads only the first row, and fills props only when id, type and MD5 are all non-null. On a
     * false return props keeps its earlier values.
     */
    private boolean getNodeProperties(ContentResolver resolver, String nodeId, NodeProps props) {
        try (Cursor query = resolver.query(
                    AmazonDriveContract.Props.getContentUri(mContext, nodeId), PROPS_PROJECTION,
                    null, null, null)) {
            if (query != null && query.moveToFirst()) {
                final String id = query.getString(query.getColumnIndex(
                            "node_id"));
                final String mimeType = query.getString(query.getColumnIndex(
                                "content_type"));
                final String md5 = query.getString(query.getColumnIndex(
                        "content_md5"));

                if (id != null && mimeType != null && md5 != null) {
                    props.nodeId = id;
                    props.contentType = mimeType;
                    props.contentMd5 = md5;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * If the listener returns normally the lock is left open for it; if it throws, the lock is
     * closed here instead.
     */
    private void handleCompleted(DataReadLock dataReadLock) {
        try {
            if (mListener != null) {
                mListener.onCompleted(mContentUri.toString(), mCacheKey, dataReadLock);
            }
        } catch (Throwable t) {
            Logger.w("Exception from listener caught - execution will continue.", t);
            close(dataReadLock);
        }
    }

    /**
     * Listener exceptions are logged and swallowed so that call still recycles the task.
     */
    private void handleFailed(PicnicException e) {
        try {
            if (mListener != null) {
                mListener.onFailed(mContentUri.toString(), mCacheKey, e);
            }
        } catch (Throwable t) {
            Logger.w("Exception from listener caught - execution will continue.", t);
        }
    }

    /**
     * Sets only context, config and domain; setParameters must be called before the task runs, or
     * ensureTaskSetup throws.
     */
    static AmazonDriveDownloadTask obtain(@NonNull Context context,
            @NonNull AmazonDriveCacheConfig config, @NonNull AmazonDriveCacheDomain domain) {
        AmazonDriveDownloadTask task = POOL.get();
        task.mContext = context;
        task.mCacheConfig = config;
        task.mCacheDomain = domain;
        return task;
    }

    Cancellation getCancellation() {
        return mCancellation;
    }

    // Note that recycled objects are put back into a pool and
    // should never be stored in a regular field.
    void recycle() {
        mContext = null;
        mCacheConfig = null;
        mCacheDomain = null;
        mContentUri = null;
        mCacheKey = null;
        mCacheMeta = null;
        mIsForceModeEnabled = false;
        mCancellation = null;
        mListener = null;
        POOL.recycle(this);
    }

    void setCancellation(Cancellation cancellation) {
        mCancellation = cancellation;
    }

    void setForceMode(boolean state) {
        mIsForceModeEnabled = state;
    }

    void setListener(AmazonDriveDownloaderListener listener) {
        mListener = listener;
    }

    /**
     * meta may be null and is passed on to the cache freshness check.
     */
    void setParameters(@NonNull Uri contentUri, @NonNull String cacheKey,
            @Nullable Map<String, String> meta) {
        mContentUri = contentUri;
        mCacheKey = cacheKey;
        mCacheMeta = meta;
    }

    @Override
    public String toString() {
        return super.toString() + "{uri=\"" + mContentUri + "\", key=\"" + mCacheKey + "\"}";
    }

    /**
     * getNodeProperties sets all three fields together or leaves them unchanged.
     */
    private static class NodeProps {
        private String nodeId;
        private String contentType;
        private String contentMd5;
    }
}
