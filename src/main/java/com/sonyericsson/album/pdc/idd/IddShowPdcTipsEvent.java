/*
 * Reports how long the tips view was shown and how it was closed, as an AlbumShowPdcTips event
 * sent through the DataSenderManager singleton. trackEvent passes closedBy through
 * IddUtil.formatStringData before the event is built, so the payload holds that formatted string
 * rather than the raw argument.
 */
package com.sonyericsson.album.pdc.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.IddUtil;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddShowPdcTipsEvent extends BaseEvent {

    private static final String TYPE = "AlbumShowPdcTips";

    @SerializedName("data")
    private final Data mShowPdcTipsData;

    private IddShowPdcTipsEvent(final long elapsedTime, final String closedBy) {
        super(TYPE);
        mShowPdcTipsData = new Data(elapsedTime, closedBy);
    }

    /**
     * send IDD event
     * @param elapsedTime Elapsed time since display the TIPS view
     * @param closedBy Tips closed by.
     */
    public static void trackEvent(final long elapsedTime, final String closedBy) {
        IddShowPdcTipsEvent event = new IddShowPdcTipsEvent(elapsedTime,
                IddUtil.formatStringData(closedBy));
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * A primitive long, so unlike the boxed fields of the other events this value can never be
         * null.
         */
        @SerializedName("elapsed_time")
        private final long mElapsedTime;

        @SerializedName("closed_by")
        private final String mClosedBy;

        Data(final long elapsedTime, final String closedBy) {
            super();
            mElapsedTime = elapsedTime;
            mClosedBy = closedBy;
        }
    }
}
