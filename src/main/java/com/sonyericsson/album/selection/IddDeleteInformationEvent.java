/*
 * Turns DeleteContentsMetadataForIdd into a serializable event and hands it to the shared sender.
 * trackEvent is the only way to create one, since the constructor is private. It builds the event,
 * whose nested Data copies every metadata getter into fields keyed by SerializedName. It then
 * passes the event to DataSenderManager's single instance.
 */
package com.sonyericsson.album.selection;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddDeleteInformationEvent extends BaseEvent {

    /**
     * Event type name passed to BaseEvent's constructor.
     */
    private static final String TYPE = "DeleteInformationEvent";

    /**
     * Nests every reported value under the data key of the serialized event.
     */
    @SerializedName("data")
    private final Data mData;

    private static class Data {
        @SerializedName("null_parent_num")
        private final int mNullParentCount;
        @SerializedName("is_mediastore_content_before")
        private final Boolean mIsMediaStoreContentBefore;
        @SerializedName("is_somcmediastore_content_before")
        private final Boolean mIsSomcMediaStoreContentBefore;
        @SerializedName("storage")
        private final String mStorageName;
        @SerializedName("parent_value")
        private final long mParentId;
        @SerializedName("has_child_entry")
        private final Boolean mHasChildEntry;
        @SerializedName("is_filesystem_content_before")
        private final Boolean mIsFileSystemContentBefore;
        @SerializedName("return_value")
        private final int mDeletedCount;
        @SerializedName("is_filesystem_content_after")
        private final Boolean mIsFileSystemContentAfter;
        @SerializedName("is_mediastore_content_after")
        private final Boolean mIsMediaStoreContentAfter;
        @SerializedName("sqlite_exception")
        private final String mSqliteExceptionMessage;

        /**
         * Values are read once here, so later calls on the metadata do not reach a built event; an
         * unset null-parent count arrives as 0, while unset flags stay null.
         */
        Data(DeleteContentsMetadataForIdd metadataForIdd) {
            mNullParentCount = metadataForIdd.getNullParentCount();
            mIsMediaStoreContentBefore = metadataForIdd.isMediaStoreContentBefore();
            mIsSomcMediaStoreContentBefore = metadataForIdd.isSomcMediaStoreContentBefore();
            mStorageName = metadataForIdd.getStorageName();
            mParentId = metadataForIdd.getParentId();
            mHasChildEntry = metadataForIdd.hasChildEntry();
            mIsFileSystemContentBefore = metadataForIdd.isFileSystemContentBefore();
            mDeletedCount = metadataForIdd.getDeletedCount();
            mIsFileSystemContentAfter = metadataForIdd.isFileSystemContentAfter();
            mIsMediaStoreContentAfter = metadataForIdd.isMediaStoreContentAfter();
            mSqliteExceptionMessage = metadataForIdd.getSqliteExceptionMessage();
        }
    }

    private IddDeleteInformationEvent(DeleteContentsMetadataForIdd metadataForIdd) {
        super(TYPE);
        mData = new Data(metadataForIdd);
    }

    public static void trackEvent(DeleteContentsMetadataForIdd metadataForIdd) {
        // A null metadata object sends nothing and raises no error.
        if (metadataForIdd != null) {
            IddDeleteInformationEvent event =
                    new IddDeleteInformationEvent(metadataForIdd);
            DataSenderManager.getInstance().sendEvent(event);
        }
    }
}
