/*
 * Reports the state found while preparing a download-all: whether a download folder exists and,
 * optionally, whether it was deleted. trackEvent builds the event and passes it to the
 * DataSenderManager singleton. Both values end up in a nested Data object under the "data" key.
 */
package com.sonyericsson.album.idd;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IddAmazonDownloadAllPrepareEvent.
 */
public class IddAmazonDownloadAllPrepareEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonDownloadAllPrepare";
    @SerializedName("data")
    private final Data mData;

    private IddAmazonDownloadAllPrepareEvent(final boolean hasDownloadFolder,
            final Boolean isDownloadFolderDeleted) {
        super(TYPE);
        mData = new Data(hasDownloadFolder, isDownloadFolderDeleted);
    }

    /**
     * TrackEvent
     *
     * @param hasDownloadFolder whether a download folder exists
     * @param isDownloadFolderDeleted whether the download folder was deleted, or null
     */
    public static void trackEvent(final boolean hasDownloadFolder,
            @Nullable final Boolean isDownloadFolderDeleted) {
        IddAmazonDownloadAllPrepareEvent
                event = new IddAmazonDownloadAllPrepareEvent(hasDownloadFolder,
                        isDownloadFolderDeleted);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("has_download_folder")
        private final boolean mHasDownloadFolder;

        /**
         * This is a boxed Boolean so the deleted state can be absent. A null passed to trackEvent
         * is stored here unchanged, unlike the primitive has-folder flag, which always holds true
         * or false.
         */
        @SerializedName("is_download_folder_deleted")
        private final Boolean mIsDownloadFolderDeleted;

        Data(final boolean hasDownloadFolder,
                final Boolean isDownloadFolderDeleted) {
            mHasDownloadFolder = hasDownloadFolder;
            mIsDownloadFolderDeleted = isDownloadFolderDeleted;
        }
    }

}
