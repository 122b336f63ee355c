/*
 * Reports a multi-image display: trackEvent packs the total count, the shuttered index and the
 * trigger's string form into an AlbumShowPdcMultiImage event and sends it through the
 * DataSenderManager singleton. The enum is turned into its string at construction, so the payload
 * carries only "motion", "face" or null.
 */
package com.sonyericsson.album.pdc.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddShowPdcMultiImageEvent extends BaseEvent {

    private static final String TYPE = "AlbumShowPdcMultiImage";

    @SerializedName("data")
    private final Data mPdcMultiImageData;

    private IddShowPdcMultiImageEvent(final int totalNum, final int shutteredIndex,
            final IddTriggerType trigger) {
        super(TYPE);
        // A null trigger argument throws NullPointerException here, while IddTriggerType.NONE
        // yields a null mTrigger.
        mPdcMultiImageData = new Data(totalNum, shutteredIndex, trigger.getString());
    }

    /**
     * send IDD event
     * @param totalNum Number of generated image
     * @param shutteredIndex shuttered index
     * @param trigger trigger detect type
     */
    public static void trackEvent(final int totalNum, final int shutteredIndex, final IddTriggerType trigger) {
        IddShowPdcMultiImageEvent event = new IddShowPdcMultiImageEvent(totalNum, shutteredIndex, trigger);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("total_num")
        private final Integer mTotalNum;

        /**
         * Written under the "shuttered_index" key whatever the Java field is called, so renaming
         * the field does not change the payload.
         */
        @SerializedName("shuttered_index")
        private final Integer mShutterdIndex;

        @SerializedName("trigger")
        private final String mTrigger;

        Data(final Integer totalNum, final Integer index, final String trigger) {
            super();
            mTotalNum = totalNum;
            mShutterdIndex = index;
            mTrigger = trigger;
        }
    }
}
