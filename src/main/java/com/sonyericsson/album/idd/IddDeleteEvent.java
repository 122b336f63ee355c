/*
 * Reports a batch delete. trackEvent wraps the given IddDeleteContents list in a Data payload and
 * sends one event. The payload totals the size and count of every item but lists at most the first
 * MAX_SENDING_CONTENTS_NUM items.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

import java.util.ArrayList;
import java.util.List;

public class IddDeleteEvent extends BaseEvent {

    private static final String TYPE = "AlbumDelete";

    private static final int MAX_SENDING_CONTENTS_NUM = 30;

    public static void trackEvent(List<IddDeleteContents> list) {
        IddDeleteEvent event = new IddDeleteEvent(list);
        DataSenderManager.getInstance().sendEvent(event);
    }

    @SerializedName("data")
    private final Data mDeleteData;

    private IddDeleteEvent(List<IddDeleteContents> list) {
        super(TYPE);
        mDeleteData = new Data(list);
    }

    private static class Data {

        @SerializedName("total_size")
        private final int mTotalSize;

        @SerializedName("total_num")
        private final int mCount;

        @SerializedName("contents")
        List<IddDeleteContents> mContents;

        Data(List<IddDeleteContents> list) {
            int size = 0;
            List<IddDeleteContents> contentList = new ArrayList<>();

            // Size and count cover the whole list, while contents keep only indexes below 30. For
            // example, 45 items give total_num 45, total_size summed over all 45, and 30 entries
            // in contents.
            for (int i = 0; i < list.size(); i++) {
                IddDeleteContents contents = list.get(i);
                size += contents.getSize();
                if (i < MAX_SENDING_CONTENTS_NUM) {
                    contentList.add(contents);
                }
            }
            mTotalSize = size;
            mCount = list.size();
            mContents = new ArrayList<>(contentList);
        }
    }
}
