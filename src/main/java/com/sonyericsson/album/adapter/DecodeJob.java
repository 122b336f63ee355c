package com.sonyericsson.album.adapter;

import com.sonyericsson.album.decoder.PicnicRequestPriority;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.util.MediaType;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.thumbnailcache.RequestOrder;

/**
 * Data to associate with each image put in the Picnic decoder, for
 * sorting.
 */
public class DecodeJob implements PicnicRequestPriority {
    /**
     * This variable defines the job id which is used to match jobs from the
     * Picnic decoder.
     */
    public long mJobId;
    /**
     * This variable defines the UiItem the job belongs to.
     */
    public UiItem mItem;
    /**
     * This variable defines the type of the media for the Job.
     */
    public MediaType mMediaType;
    /**
     * This variable defines the quality which was requested from PicNic.
     */
    public int mRequestedQuality;
    /**
     * This variable defines the quality used in the last decode job on this
     * item.
     */
    public int mUsedQuality;
    /**
     * This variable defines the width of the original image used in the decode
     * job.
     */
    public int mOriginalWidth;
    /**
     * This variable defines the height of the original image used in the decode
     * job.
     */
    public int mOriginalHeight;
    /**
     * This variable defines the decoded image result from the job. This is used
     * for cleanup if the item has been removed.
     */
    public DecodedImage mImage;

    /**
     * Orders Picnic requests by the owning items' image load priority. Returns 0, meaning equal,
     * unless both request objects are DecodeJobs, and both of those need a non-null mItem.
     */
    @Override
    public int compare(RequestOrder.RequestInfo info, RequestOrder.RequestInfo info2) {
        Object obj1 = info.mRequestObject;
        Object obj2 = info2.mRequestObject;
        if (obj1 instanceof DecodeJob && obj2 instanceof DecodeJob) {
            DecodeJob req = ((DecodeJob) obj1);
            DecodeJob otherReq = ((DecodeJob) obj2);
            return req.mItem.compareImageLoadPriority(otherReq.mItem);
        }
        return 0;
    }
}
