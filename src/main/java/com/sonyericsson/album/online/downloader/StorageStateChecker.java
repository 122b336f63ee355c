/*
 * Decides on a background thread where a download fits, adding 64 MB headroom to the sizes.
 * Internal storage is checked first. The SD card transfer folder is tried only when internal
 * storage can hold the largest file but not the total. The result goes to a listener once the
 * background work is done.
 */
package com.sonyericsson.album.online.downloader;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.folders.FileTransferHelper;
import com.sonyericsson.album.folders.StorageUtil;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.io.File;

class StorageStateChecker {

    /** 64MB */
    static final long DOWNLOAD_RESERVED_BYTES = 64 * 1024 * 1024;

    enum StorageState {
        DOWNLOADABLE_IN_INTERNAL_STORAGE,
        DOWNLOADABLE_IN_SD_CARD,
        NO_FREE_SPACE_FOR_DOWNLOAD
    }

    void checkStorageFreeSpaceForDownload(final Context context,
                                          final DownloadSizeCalculator.DownloadSizeInfo sizeInfo,
                                          final DownloadableStorageCheckListener listener) {
        // The check runs on the shared thread pool; onPostExecute delivers the result on the main
        // thread.
        new AsyncTaskWrapper<Void, Void, StorageState>() {
            @Override
            protected StorageState doInBackground(final Void... params) {
                return checkStorageFreeSpace(context, sizeInfo);
            }

            @Override
            protected void onPostExecute(final StorageState result) {
                listener.onStorageChecked(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private StorageState checkStorageFreeSpace(final Context context,
                                               final DownloadSizeCalculator.DownloadSizeInfo info) {
        // Both limits include the reserve: a 100 MB largest file needs 164 MB free, and a 600 MB
        // total needs 664 MB.
        long maxSize = info.getMaxSize() + DOWNLOAD_RESERVED_BYTES;
        long totalSize = info.getTotalSize() + DOWNLOAD_RESERVED_BYTES;

        StorageState result;
        File internalStorage = DownloaderStorageUtil.getInternalDownloadDirectory(context);
        // If the folder is missing and cannot be created, the SD card is not tried either.
        if (!isDirectoryAvailable(internalStorage)) {
            result = StorageState.NO_FREE_SPACE_FOR_DOWNLOAD;
        } else {
            long freeSpace = internalStorage.getFreeSpace();
            // Check if single largest file is too large to download.
            if (maxSize > freeSpace) {
                result = StorageState.NO_FREE_SPACE_FOR_DOWNLOAD;
            } else if (freeSpace > totalSize) {
                result = StorageState.DOWNLOADABLE_IN_INTERNAL_STORAGE;
            } else {
                StorageState sdCardStorageState;
                StorageUtil.StorageState storageState = StorageUtil.getStorageState(context);
                // The SD card is considered only when StorageUtil reports MIXED_MOUNTED.
                if (!StorageUtil.StorageState.MIXED_MOUNTED.equals(storageState)) {
                    sdCardStorageState = StorageState.NO_FREE_SPACE_FOR_DOWNLOAD;
                } else {
                    File externalStorage = DownloaderStorageUtil.getSdCardTransferDirectory(context);
                    if (!isDirectoryAvailable(externalStorage)) {
                        sdCardStorageState = StorageState.NO_FREE_SPACE_FOR_DOWNLOAD;
                    } else {
                        // The SD card must hold the whole total plus the reserve.
                        if (FileTransferHelper.hasRequiredSpace(externalStorage, totalSize)) {
                            sdCardStorageState = StorageState.DOWNLOADABLE_IN_SD_CARD;
                        } else {
                            sdCardStorageState = StorageState.NO_FREE_SPACE_FOR_DOWNLOAD;
                        }
                    }
                }
                result = sdCardStorageState;
            }
        }
        return result;
    }

    private boolean isDirectoryAvailable(final File directory) {
        // Creates missing directories as a side effect.
        return directory.exists() || directory.mkdirs();
    }

    interface DownloadableStorageCheckListener {
        void onStorageChecked(StorageState state);
    }
}
