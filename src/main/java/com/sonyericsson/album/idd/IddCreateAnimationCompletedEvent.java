/*
 * Reports that creating an animation finished. The static trackEvent, the only way to build the
 * event, sends one event with the elapsed time, total count and trigger label through
 * DataSenderManager.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddCreateAnimationCompletedEvent extends BaseEvent {

    private static final String TYPE = "AlbumCreateAnimationCompleted";

    private static final String TRIGGER_CREATION = "creation";

    private static final String TRIGGER_SHARE = "share";

    /**
     * true maps to "share" and false to "creation". For example, trackEvent(800, 5, true) sends
     * elapsed_time 800, total_num 5 and trigger share.
     */
    public static void trackEvent(long animationTime, int totalNum, boolean trigger) {
        Data data;
        if (trigger) {
            data = new Data(animationTime, totalNum, TRIGGER_SHARE);
        } else {
            data = new Data(animationTime, totalNum, TRIGGER_CREATION);
        }
        IddCreateAnimationCompletedEvent event = new IddCreateAnimationCompletedEvent(data);
        DataSenderManager.getInstance().sendEvent(event);
    }

    @SerializedName("data")
    private final Data mData;

    private IddCreateAnimationCompletedEvent(Data data) {
        super(TYPE);
        mData = data;
    }

    /**
     * Payload nested under data. Unlike the cancel event, it carries no processed count.
     */
    private static class Data {

        @SerializedName("elapsed_time")
        private long mElapsedTime;

        @SerializedName("total_num")
        private final int mTotalNum;

        @SerializedName("trigger")
        private final String mTrigger;

        Data(long elapsedTime, int totalNum, String trigger) {
            this.mElapsedTime = elapsedTime;
            this.mTotalNum = totalNum;
            this.mTrigger = trigger;
        }
    }
}
