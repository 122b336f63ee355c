/*
 * Reports an edit with the item's MIME type, sending one event per trackEvent call.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddEditEvent extends BaseEvent {

    private static final String TYPE = "AlbumEdit";

    public static void trackEvent(String mimeType) {
        IddEditEvent event = new IddEditEvent(mimeType);
        DataSenderManager.getInstance().sendEvent(event);
    }

    @SerializedName("data")
    private final Data mEditData;

    private IddEditEvent(String mimeType) {
        super(TYPE);
        // The payload is null when IddUtil.formatStringData returns null for the MIME type.
        // Otherwise Data holds the raw mimeType, not the formatted one.
        mEditData = IddUtil.formatStringData(mimeType) != null
                ? new Data(mimeType) : null;
    }

    private static class Data {

        @SerializedName("mime_type")
        private final String mMime;

        Data(String mime) {
            this.mMime = mime;
        }
    }
}
