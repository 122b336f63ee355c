/*
 * Reports which image was shown as the best one: trackEvent wraps the index in an
 * AlbumShowPdcBestImage event and passes it straight to the DataSenderManager singleton.
 */
package com.sonyericsson.album.pdc.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddShowPdcBestImageEvent extends BaseEvent {

    private static final String TYPE = "AlbumShowPdcBestImage";

    @SerializedName("data")
    private final Data mPdcBestImageData;

    private IddShowPdcBestImageEvent(final int index) {
        super(TYPE);
        mPdcBestImageData = new Data(index);
    }

    /**
     * send IDD event
     * @param index best image index
     */
    public static void trackEvent(final int index) {
        IddShowPdcBestImageEvent event = new IddShowPdcBestImageEvent(index);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("index")
        private final Integer mIndex;

        /**
         * The int from the outer constructor is boxed to Integer here and written under the
         * "index" key.
         */
        Data(final Integer index) {
            super();
            mIndex = index;
        }
    }
}
