/*
 * Orders queued image requests: a request object that implements PicnicRequestPriority decides
 * first, checked on the first request and then the second. If that yields zero, the request ids
 * break the tie.
 */
package com.sonyericsson.album.decoder;

import com.velnenor.picnic.thumbnailcache.RequestOrder;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Decides the order of image loading.
 */
public class RequestComparator implements Comparator<RequestOrder.RequestInfo>, Serializable {

    private static final long serialVersionUID = -1914891833846411038L;

    @Override
    public int compare(RequestOrder.RequestInfo r0, RequestOrder.RequestInfo r1) {
        int priority = 0;
        Object rObj0 = r0.mRequestObject;
        Object rObj1 = r1.mRequestObject;

        if (rObj0 instanceof PicnicRequestPriority) {
            priority = ((PicnicRequestPriority) rObj0).compare(r0, r1);
        } else if (rObj1 instanceof PicnicRequestPriority) {
            priority = ((PicnicRequestPriority) rObj1).compare(r0, r1);
        }

        // Tie-break r1 minus r0 puts the larger id first; ids 5 and 9 give 4, so id 9 sorts ahead.
        if (priority == 0) {
            priority = (int) (r1.mRequestId - r0.mRequestId);
        }
        return priority;
    }

}
