package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ImageRequestConfig;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Defines the ordering of the image retrieval request queue.
 */
public class RequestOrder {

    /**
     * Selects which queue implementation create() builds.
     */
    private static enum Mode {
        FIFO,
        LIFO,
        PRIORITY,
        DYNAMIC_PRIORITY,
    }

    private final Mode mMode;
    private final Comparator<RequestInfo> mCustomComparator;

    /**
     * Simple object containing the info given to a custom comparator for comparing two
     * RetrievalRequests.
     */
    public static class RequestInfo {
        /**
         * These fields are filled only for the length of one compare call and cleared afterwards.
         * A comparator must not keep references to these objects.
         */
        public ImageRequestConfig mConfig;
        public String mRequestUri;
        public String mRequestKey;
        public boolean mIsPrefetch;
        public Object mRequestObject;
        public long mRequestId;
    }

    //
    // Public static factory methods
    //

    /**
     * Creates a <em>stack</em> configuration for retrieval requests.
     * <p>
     * When a stack is used, the most recent request is always processed first.
     *
     * @return the created configuration instance
     */
    static public RequestOrder createStack() {
        return new RequestOrder(Mode.LIFO);
    }

    /**
     * Creates a <em>queue</em> configuration for retrieval requests.
     * <p>
     * When a queue is used, the retrieval requests are queued and processed in the order they
     * were requested.
     *
     * @return the created configuration instance
     */
    static public RequestOrder createQueue() {
        return new RequestOrder(Mode.FIFO);
    }

    /**
     * Creates a <em>priority queue</em> configuration for retrieval requests.
     * <p>
     * When a priority queue is used, the retrieval requests are queued and processed in the order
     * specified by the passed <code>prioritySpec</code>. A value less than 0 means that the first
     * object is processed before the second object.
     * <p>
     * When two retrieval requests have equal priority, the order is undefined.
     *
     * @param prioritySpec a decision function determining processing order
     * @return the created configuration instance
     */
    static public RequestOrder createPriorityQueue(Comparator<RequestInfo> prioritySpec) {
        return new RequestOrder(Mode.PRIORITY, prioritySpec);
    }

    /**
     * Creates a <em>dynamic priority queue</em> configuration for retrieval requests.
     * <p>
     * A <code>dynamic priority queue</code> works like a priority queue, backed by a
     * {@link DynamicPriorityQueue}. The <code>prioritySpec</code> should return the same result
     * comparing two RequestInfo objects no matter the other elements currently in the queue, in
     * order to make predictable results.
     *
     * @param prioritySpec a decision function determining processing order
     * @return the created configuration instance
     */
    static public RequestOrder createDynamicPriorityQueue(Comparator<RequestInfo> prioritySpec) {
        return new RequestOrder(Mode.DYNAMIC_PRIORITY, prioritySpec);
    }

    /**
     * FIFO and LIFO order by arrival, so they have no comparator.
     */
    private RequestOrder(Mode mode) {
        mMode = mode;
        mCustomComparator = null;
    }

    private RequestOrder(Mode mode, Comparator<RequestInfo> customComparator) {
        mMode = mode;
        mCustomComparator = customComparator;
    }

    //
    // Internal methods
    //

    Queue<RetrievalRequest> create() {
        // Every call returns a new, empty queue. The priority modes also get their own wrapper, so
        // two queues never share its reusable RequestInfo objects.
        switch (mMode) {
        case FIFO:
            return new ArrayDeque<RetrievalRequest>();
        case LIFO:
            return new LifoQueue<RetrievalRequest>();
        case PRIORITY:
            // 10 is only the initial capacity; the queue grows as needed.
            return new PriorityQueue<>(10, createRequestComparator());
        case DYNAMIC_PRIORITY:
            return new DynamicPriorityQueue<>(createRequestComparator());
        default:
            // Not reached with the current modes.
            return null;
        }
    }

    private Comparator<RetrievalRequest> createRequestComparator() {
        return new ComparatorWrapper(mCustomComparator);
    }

    /**
     * Adapts the public RequestInfo comparator to RetrievalRequest. It reuses two RequestInfo
     * objects so that a comparison allocates nothing. For that reason one wrapper must not be used
     * by two threads at once.
     */
    private static class ComparatorWrapper implements Comparator<RetrievalRequest> {

        private final RequestInfo mLhsInfo = new RequestInfo();
        private final RequestInfo mRhsInfo = new RequestInfo();

        private final Comparator<RequestInfo> mCustomComparator;

        public ComparatorWrapper(Comparator<RequestInfo> customComparator) {
            mCustomComparator = customComparator;
        }

        @Override
        public int compare(RetrievalRequest lhs, RetrievalRequest rhs) {
            setInfo(mLhsInfo, lhs);
            setInfo(mRhsInfo, rhs);

            // The PRIORITY modes need a non-null prioritySpec. It is first used here, not in the
            // factory.
            int res = mCustomComparator.compare(mLhsInfo, mRhsInfo);

            // Clearing drops the references to config, request object and strings, so the wrapper
            // does not keep finished requests reachable.
            clearInfo(mLhsInfo);
            clearInfo(mRhsInfo);

            return res;
        }

        private static void setInfo(RequestInfo info, RetrievalRequest req) {
            info.mConfig = req.getRequestImageConfig();
            info.mRequestUri = req.getRequestPath();
            info.mRequestKey = req.getRequestCacheKey();
            info.mIsPrefetch = req.isPrefetch();
            info.mRequestObject = req.getRequestObject();
            info.mRequestId = req.getRequestId();
        }

        private static void clearInfo(RequestInfo info) {
            info.mConfig = null;
            info.mRequestUri = null;
            info.mRequestKey = null;
            info.mIsPrefetch = false;
            info.mRequestObject = null;
            info.mRequestId = 0L;
        }
    }
}
