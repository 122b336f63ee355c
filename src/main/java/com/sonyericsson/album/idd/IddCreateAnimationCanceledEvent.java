/*
 * Reports that creating an animation was cancelled. trackEvent packs the elapsed time and counts
 * into a Data payload, labels the trigger and sends one event through DataSenderManager. The
 * constructor is private, so trackEvent is the only way to build it.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddCreateAnimationCanceledEvent extends BaseEvent {

    private static final String TYPE = "AlbumCreateAnimationCanceled";

    private static final String TRIGGER_CREATION = "creation";

    private static final String TRIGGER_SHARE = "share";

    /**
     * true records "share" and false records "creation". totalNum is stored as processed_num and
     * totalImages as total_num. For example, trackEvent(1200, 3, 10, false) sends elapsed_time
     * 1200, processed_num 3, total_num 10 and trigger creation.
     */
    public static void trackEvent(long animationTime, int totalNum, int totalImages,
            boolean trigger) {
        Data data;
        if (trigger) {
            data = new Data(animationTime, totalNum, totalImages, TRIGGER_SHARE);
        } else {
            data = new Data(animationTime, totalNum, totalImages, TRIGGER_CREATION);
        }
        IddCreateAnimationCanceledEvent event = new IddCreateAnimationCanceledEvent(data);
        DataSenderManager.getInstance().sendEvent(event);
    }

    @SerializedName("data")
    private final Data mData;

    private IddCreateAnimationCanceledEvent(Data data) {
        super(TYPE);
        mData = data;
    }

    private static class Data {

        @SerializedName("elapsed_time")
        private long mElapsedTime;

        @SerializedName("processed_num")
        private final int mProcessedNum;

        @SerializedName("total_num")
        private final int mTotalNum;

        @SerializedName("trigger")
        private final String mTrigger;

        Data(long elapsedTime, int processedNum, int totalNum, String trigger) {
            this.mElapsedTime = elapsedTime;
            this.mProcessedNum = processedNum;
            this.mTotalNum = totalNum;
            this.mTrigger = trigger;
        }
    }
}
