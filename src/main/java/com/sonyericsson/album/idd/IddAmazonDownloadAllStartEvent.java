/*
 * Reports the start of a download-all with the item count, the total size and whether the download
 * was started. trackEvent takes the size in bytes but converts it with toMegaByteSize before
 * building the event, so the payload's size field is in whole megabytes. It then hands the event
 * to the DataSenderManager singleton.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IddAmazonDownloadAllStartEvent.
 */
public class IddAmazonDownloadAllStartEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonDownloadAllStart";
    @SerializedName("data")
    private final Data mData;

    /**
     * Receives the size already converted to megabytes, which is why it takes an int while
     * trackEvent takes a long.
     */
    private IddAmazonDownloadAllStartEvent(final int numOfDownloadContent,
                                          final int sizeOfDownloadContent,
                                          final boolean startDownloadAll) {
        super(TYPE);
        mData = new Data(numOfDownloadContent, sizeOfDownloadContent, startDownloadAll);
    }

    /**
     * Integer division truncates toward zero. For example, 5,000,000 bytes gives 4 (about 4.77
     * MiB), and anything under 1,048,576 bytes gives 0.
     */
    private static int toMegaByteSize(long sizeBytes) {
        return (int)(sizeBytes / (1024 * 1024));
    }

    /**
     * TrackEvent
     *
     * @param numOfDownloadContent number of contents to download
     * @param sizeOfDownloadContent total size of the contents in bytes
     * @param startDownloadAll whether download all was started
     */
    public static void trackEvent(final int numOfDownloadContent,
                                  final long sizeOfDownloadContent,
                                  final boolean startDownloadAll) {
        IddAmazonDownloadAllStartEvent
            event = new IddAmazonDownloadAllStartEvent(numOfDownloadContent,
                toMegaByteSize(sizeOfDownloadContent), startDownloadAll);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("num_of_download_content")
        private final int mNumOfDownloadContent;

        /**
         * Holds megabytes, not bytes, because trackEvent converts the size before construction.
         */
        @SerializedName("size_of_download_content")
        private final int mSizeOfDownloadContent;

        @SerializedName("start_download_all")
        private final boolean mStartDownloadAll;

        Data(final int numOfDownloadContent,
             final int sizeOfDownloadContent,
             final boolean startDownloadAll) {
            mNumOfDownloadContent = numOfDownloadContent;
            mSizeOfDownloadContent = sizeOfDownloadContent;
            mStartDownloadAll = startDownloadAll;
        }
    }

}
