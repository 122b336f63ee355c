package com.sonyericsson.album.amazon.picnic.downloader;

import com.amazon.clouddrive.handlers.ProgressListener;

/**
 * No-op implementation of {@link ProgressListener} provided by the Amazon sdk.
 */
class AmazonCloudDriveProgressListener implements ProgressListener {

    /**
     * Progress reports are discarded; nothing here reacts to partial downloads.
     */
    @Override
    public void onProgress(long bytesProcessed, long bytesTotal) {
        // No-op
    }
}
