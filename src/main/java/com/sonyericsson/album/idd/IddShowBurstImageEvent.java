package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * A BaseEvent(AlbumShowBurstImage) that includes all the data.
 */
public class IddShowBurstImageEvent extends BaseEvent {

    private static final String TYPE = "AlbumShowBurstImage";

    @SerializedName("data")
    private final Data mData;


    private IddShowBurstImageEvent(int totalNum) {

        super(TYPE);
        mData = new Data(totalNum);
    }

    /**
     * Build an IddShowBurstImageEvent with a set of burst data or details and send it to IDD.
     *
     * @param totalNum The total number of images.
     */
    public static void trackEvent(int totalNum) {
        // Unlike other events, totalNum does not go through formatIntegerData, so zero and
        // negative counts are sent as they are.
        IddShowBurstImageEvent event = new IddShowBurstImageEvent(totalNum);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {


        @SerializedName("total_num")
        private final int mTotalNum;

        /**
         * This takes an int boxed by the constructor, so unboxing here never sees null.
         */
        Data(Integer totalNum) {
            mTotalNum = totalNum;
        }
    }

}
