/*
 * Reports that creating an animation started, with a total count and a trigger label, sent once
 * per trackEvent call. Unlike the completed and cancelled events, this one chooses the trigger
 * label in the constructor instead of in trackEvent.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddCreateAnimationStartedEvent extends BaseEvent {

    private static final String TYPE = "AlbumCreateAnimationStarted";

    private static final String TRIGGER_CREATION = "creation";

    private static final String TRIGGER_SHARE = "share";

    public static void trackEvent(int totalNum, boolean trigger) {
        IddCreateAnimationStartedEvent event = new IddCreateAnimationStartedEvent(totalNum,
                trigger);
        DataSenderManager.getInstance().sendEvent(event);
    }

    @SerializedName("data")
    private final Data mData;

    /**
     * true stores "share" and false stores "creation". mData is final, so exactly one branch must
     * set it.
     */
    private IddCreateAnimationStartedEvent(int totalNum, boolean trigger) {
        super(TYPE);

        if (trigger) {
            mData = new Data(totalNum, TRIGGER_SHARE);
        } else {
            mData = new Data(totalNum, TRIGGER_CREATION);
        }
    }

    /**
     * Payload nested under data, holding total_num and trigger.
     */
    private static class Data {

        @SerializedName("total_num")
        private final int mTotalNum;

        @SerializedName("trigger")
        private final String mTrigger;

        Data(int totalNum, String trigger) {
            this.mTotalNum = totalNum;
            this.mTrigger = trigger;
        }
    }
}
