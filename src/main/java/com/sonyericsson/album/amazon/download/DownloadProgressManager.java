/*
 * Holds the running totals of a download batch that the notification helper reads: finished bytes
 * and items, failures, batch totals, and partial byte counts of files still being fetched, keyed
 * by node id. Callers fill the totals and counters through setters and record or drop partial
 * sizes per node. init resets everything for a new batch, and copy gives an independent snapshot.
 */
package com.sonyericsson.album.amazon.download;

import java.util.HashMap;

class DownloadProgressManager {
    private long mCompletedDownloadingFileSize;

    private long mCompletedDownloadingContentsCount;

    /**
     * Maps a node id to the bytes received so far for that node. A second put for the same id
     * replaces the value, so each node counts once, with its latest size.
     */
    private final HashMap<String, Long> mDownloadSizeHolder = new HashMap<>();

    private long mTotalFileSize;

    private long mTotalContentsCount;

    private long mFailedDownloadingContentsCount;

    /**
     * Immutable record pairing a transaction id and a node id with a downloaded byte count.
     */
    static class ProgressMetadata {
        private final long mTransactionId;

        private final String mNodeId;

        private final long mDownloadedSize;

        ProgressMetadata(long transactionId, String nodeId, long downloadedSize) {
            mTransactionId = transactionId;
            mNodeId = nodeId;
            mDownloadedSize = downloadedSize;
        }

        long getDownloadedSize() {
            return mDownloadedSize;
        }

        String getNodeId() {
            return mNodeId;
        }

        long getTransactionId() {
            return mTransactionId;
        }
    }

    void init() {
        // Zeroes every counter and empties the partial-size map, so totals from a previous batch
        // cannot carry into the next.
        mDownloadSizeHolder.clear();
        mCompletedDownloadingFileSize = 0;
        mCompletedDownloadingContentsCount = 0;
        mTotalFileSize = 0;
        mTotalContentsCount = 0;
        mFailedDownloadingContentsCount = 0;
    }

    DownloadProgressManager copy() {
        DownloadProgressManager copied = new DownloadProgressManager();
        // The entries go into the copy's own map, so a later put or remove on either instance does
        // not show in the other. The Long values are immutable.
        copied.mDownloadSizeHolder.putAll(mDownloadSizeHolder);
        copied.mCompletedDownloadingFileSize = mCompletedDownloadingFileSize;
        copied.mCompletedDownloadingContentsCount = mCompletedDownloadingContentsCount;
        copied.mTotalFileSize = mTotalFileSize;
        copied.mTotalContentsCount = mTotalContentsCount;
        copied.mFailedDownloadingContentsCount = mFailedDownloadingContentsCount;
        return copied;
    }

    void addDownloadedFileSizeInProgress(String nodeId, long size) {
        mDownloadSizeHolder.put(nodeId, size);
    }

    void removeDownloadedFileSizeInProgress(String nodeId) {
        mDownloadSizeHolder.remove(nodeId);
    }

    long getInProgressDownloadedSize() {
        long size = 0;
        // Sums the partial sizes of all tracked nodes: entries of 30 and 20 give 50, and an empty
        // map gives 0.
        for(long value : mDownloadSizeHolder.values()) {
            size += value;
        }
        return size;
    }

    long getCompletedDownloadingFileSize() {
        return mCompletedDownloadingFileSize;
    }

    void setCompletedDownloadingFileSize(long completedDownloadingFileSize) {
        mCompletedDownloadingFileSize = completedDownloadingFileSize;
    }

    long getCompletedDownloadingContentsCount() {
        return mCompletedDownloadingContentsCount;
    }

    void setCompletedDownloadingContentsCount(long completedDownloadingContentsCount) {
        mCompletedDownloadingContentsCount = completedDownloadingContentsCount;
    }

    long getTotalFileSize() {
        return mTotalFileSize;
    }

    void setTotalFileSize(long totalFileSize) {
        mTotalFileSize = totalFileSize;
    }

    long getTotalContentsCount() {
        return mTotalContentsCount;
    }

    void setTotalContentsCount(long totalContentsCount) {
        mTotalContentsCount = totalContentsCount;
    }

    long getFailedDownloadingContentsCount() {
        return mFailedDownloadingContentsCount;
    }

    void setFailedDownloadingContentsCount(long failedDownloadingContentsCount) {
        mFailedDownloadingContentsCount = failedDownloadingContentsCount;
    }
}
