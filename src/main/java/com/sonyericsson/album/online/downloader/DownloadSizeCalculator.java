/*
 * Defines how a download's size summary is computed: a subclass implements calculate, which
 * returns an immutable DownloadSizeInfo holding an item count, a total size and a maximum size.
 */
package com.sonyericsson.album.online.downloader;

public abstract class DownloadSizeCalculator {

    static class DownloadSizeInfo {

        private final int mCount;

        private final long mTotalSize;

        private final long mMaxSize;

        DownloadSizeInfo(int count, long totalSize, long maxSize) {
            mCount = count;
            mTotalSize = totalSize;
            mMaxSize = maxSize;
        }

        public int getCount() {
            return mCount;
        }

        public long getTotalSize() {
            return mTotalSize;
        }

        public long getMaxSize() {
            return mMaxSize;
        }
    }

    abstract DownloadSizeInfo calculate();
}
