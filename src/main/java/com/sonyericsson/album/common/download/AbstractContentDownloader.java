package com.sonyericsson.album.common.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.download.provider.DownloadContract;

/**
 * Bridge for download manager.
 */

public abstract class AbstractContentDownloader {
    protected final DownloadManager mManager;
    protected final Context mContext;
    protected final ContentResolver mResolver;

    /**
     * @param context Application context.
     */
    public AbstractContentDownloader(@NonNull Context context) {
        mManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /**
     * Execution.
     *
     * @return true if request is successful.
     */
    public boolean execute() {
        return execute(getRequestInfo());
    }


    /**
     * @return Information to specify a download.
     */
    protected abstract ReservedMetadata getRequestInfo();

    /**
     * @param info Reserved metadata related to the download(ex, file name and date modified).
     * @return An instance of {@link DownloadManager.Request}
     */
    protected abstract DownloadManager.Request createRequest(ReservedMetadata info);

    /**
     * The info from getRequestInfo must be non-null, because validation dereferences it.
     */
    private boolean execute(ReservedMetadata info) {
        if (!validateParameter(info)) {
            return false;
        }
        DownloadManager.Request request = createRequest(info);
        if (request == null) {
            return false;
        }
        // Metadata is not saved here; subclasses call saveMetadata in afterDownloadRequest,
        // otherwise the complete handler finds no row and skips its callback.
        long enqueueId = mManager.enqueue(request);
        afterDownloadRequest(enqueueId, info);
        return true;
    }

    /**
     * A Uri and a file name are required; all other fields may stay at their defaults.
     */
    private boolean validateParameter(ReservedMetadata info) {
        return info.getUri() != null && info.getFileName() != null;
    }

    /**
     * Save metadata for the specified enqueue id.
     *
     * @param enqueueId Download manager's enqueue id.
     * @param metadata Reserved metadata to save.
     */
    protected void saveMetadata(long enqueueId, ReservedMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("enqueue_id", enqueueId);
        // Stored so DownloadCancelTask can find every download enqueued under this identifier. The
        // Uri and destination directory are not persisted.
        values.put("enqueue_identifier", metadata.getEnqueueIdentifier());
        values.put("file_name", metadata.getFileName());
        values.put("date_modified", metadata.getDateModified());
        values.put("rating", metadata.getRating());
        values.put("date_taken", metadata.getDateTaken());
        values.put("rotation", metadata.getRotation());
        mResolver.insert(DownloadContract.ReservedDownloadContentInfo.getContentUri(mContext),
                values);
    }

    /**
     * Executed just after the request is registered to the download manager.
     *
     * @param enqueueId Download manager's enqueue id.
     * @param info Reserved metadata related to the download(ex, file name and date modified).
     */
    protected void afterDownloadRequest(long enqueueId, ReservedMetadata info) {
        // default implementation does nothing.
    }
}
