/*
 * Reports which images of a burst were saved. Unlike the other events here, it is built first with
 * the public constructor and sent later. trackEvent sets the keep-others flag on the given
 * instance and then sends it.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

import java.util.List;

public class IddSaveBurstImageEvent extends BaseEvent {

    private static final String TYPE = "AlbumSaveBurstImage";

    public static void trackEvent(IddSaveBurstImageEvent iddSaveBurstImageEvent,
            boolean selectKeepOthers) {
        iddSaveBurstImageEvent.setKeepOthers(selectKeepOthers);
        DataSenderManager.getInstance().sendEvent(iddSaveBurstImageEvent);
    }

    @SerializedName("data")
    private final Data mData;

    /**
     * saved_num is the size of the index list. For example, totalNum 10 with indexes [0, 3, 7]
     * gives saved_num 3 and total_num 10. The list reference is kept as is, so later changes to it
     * show in the event.
     */
    public IddSaveBurstImageEvent(int totalNum, List<Integer> savedIndex) {
        super(TYPE);
        mData = new Data(savedIndex.size(), totalNum, savedIndex);
    }

    private void setKeepOthers(boolean selectKeepOthers) {
        mData.setKeepOthers(selectKeepOthers);
    }

    private static class Data {

        @SerializedName("saved_num")
        private final int mSaveNum;

        @SerializedName("total_num")
        private final int mTotalNum;

        @SerializedName("saved_index")
        private final List<Integer> mSavedIndex;

        /**
         * Not final, and false until trackEvent sets it.
         */
        @SerializedName("keep_others")
        private boolean mKeepOthers;

        Data(int saveNum, int totalNum, List<Integer> savedIndex) {
            mSaveNum = saveNum;
            mTotalNum = totalNum;
            mSavedIndex = savedIndex;
        }

        void setKeepOthers(boolean selectKeepOthers) {
            mKeepOthers = selectKeepOthers;
        }
    }
}
