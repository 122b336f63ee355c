/*
 * Builds an analytics event of type AlbumSavePdcImage whose payload lists the indexes of the saved
 * images, and hands it to the DataSenderManager singleton. The constructor is private, so
 * trackEvent is the only way to create and send one.
 */
package com.sonyericsson.album.pdc.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

import java.util.List;

public class IddSavePdcImageEvent extends BaseEvent {

    private static final String TYPE = "AlbumSavePdcImage";

    @SerializedName("data")
    private final Data mPdcSaveImageData;

    private IddSavePdcImageEvent(final List<Integer> savedIndex) {
        super(TYPE);
        mPdcSaveImageData = new Data(savedIndex);
    }

    /**
     * send IDD event
     * @param savedIndex Array of index of saved images
     */
    public static void trackEvent(final List<Integer> savedIndex) {
        IddSavePdcImageEvent event = new IddSavePdcImageEvent(savedIndex);
        DataSenderManager.getInstance().sendEvent(event);
    }

    /**
     * Payload written under the "data" key; the caller's list reference is kept as is, not copied,
     * and appears under "saved_index".
     */
    private static class Data {

        @SerializedName("saved_index")
        private final List<Integer> mSavedIndex;

        Data(final List<Integer> savedIndex) {
            super();
            mSavedIndex = savedIndex;
        }
    }
}
