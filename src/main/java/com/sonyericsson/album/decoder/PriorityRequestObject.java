package com.sonyericsson.album.decoder;

import com.velnenor.picnic.thumbnailcache.RequestOrder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Superclass for creating requests that have a priority. The corresponding
 * request thread will include
 * a priority value and when comparing priority the same values as defined in
 * {@link PicnicRequestPriority} can be used.
 */
public abstract class PriorityRequestObject implements PicnicRequestPriority {

    /**
     * Request priority to give to the corresponding image decoding task. When greater, the task
     * will get evaluated before other tasks with lesser priority.
     */
    @RequestPriority
    protected abstract int getRequestPriority();

    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestPriority {
    }

    /**
     * A higher priority sorts first. For example, priorities 4 and 1 give 1 - 4 = -3, so r0 goes
     * first. An object that is not a PriorityRequestObject counts as UNKNOWN (0), so it follows
     * any positive priority.
     */
    @Override
    public int compare(RequestOrder.RequestInfo r0, RequestOrder.RequestInfo r1) {
        Object rObj0 = r0.mRequestObject;
        Object rObj1 = r1.mRequestObject;
        int priority0 = rObj0 instanceof PriorityRequestObject ? ((PriorityRequestObject) rObj0)
                .getRequestPriority() : PicnicRequestPriorityBase.UNKNOWN;
        int priority1 = rObj1 instanceof PriorityRequestObject ? ((PriorityRequestObject) rObj1)
                .getRequestPriority() : PicnicRequestPriorityBase.UNKNOWN;
        return priority1 - priority0;
    }
}
