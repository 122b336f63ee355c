package com.sonyericsson.album.aggregator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is an {@link Aggregator} wrapper that keeps track of the number of references to it and in
 * cooperation with the {@link AggregatorCache} it will be safe to unload this when all other
 * interested parties has closed the {@link Aggregator} if the release method has been called.
 * <p/>
 * This is a very restricted version of a ref counted object.
 * It eliminates all use cases except for our specific use case. The normal way this would be
 * handled as an external ref counter that counts, increase and decrease the ref counting for the
 * object. A separate listener could also be added to handle listening for close.
 * This implementation uses the {@link AggregatorWrapper}'s {@link AggregatorWrapper#close()} to
 * decrease the counting. This implementation as well does not keep track of the creator and the
 * creator is not allowed to hold onto a reference to this once it is released. Neither does it keep
 * track of the number of clients or the same client to keep the usage more restricted. Other parts
 * of the code interact to create the needed pattern that we did not want to write as a pure
 * ref counter.
 */
public class CachedAggregator extends AggregatorWrapper {

    /**
     * Counts handed-out references. It starts at 0, so every holder, including the one returned by
     * cache(), must come from addRef().
     */
    private final AtomicInteger mAggregatorRefCount = new AtomicInteger(0);
    private final AtomicBoolean mIsCacheReleased = new AtomicBoolean(false);
    private final AtomicBoolean mIsDestroyed = new AtomicBoolean(false);

    /**
     * This class will wrap the given all method calls to the given {@link Aggregator}
     * {@param aggregator} and will not close it.
     * <p/>
     * It will only decrease the ref count until it reaches 0 at which time the wrapped object
     * {@param aggregator} will close.
     *
     * @param aggregator the aggregator to wrap.
     */
    public CachedAggregator(Aggregator aggregator) {
        super(aggregator);
    }

    /**
     * Gets a reference to the Aggregator, do not close the Aggregator you get from the returning
     * object, that should be done by using {@link #close()} from this class.
     *
     * @return a reference to the internal {@link Aggregator} this instance wrap.
     */
    public Aggregator get() {
        // Throws once the wrapped aggregator has been closed.
        checkNotClosed();
        return mAggregator;
    }

    /**
     * Adds one to the reference counter.
     */
    public void addRef() {
        checkNotClosed();
        mAggregatorRefCount.incrementAndGet();
    }

    /**
     * Releases the {@link CachedAggregator}. It will not be destroyed until the reference counter
     * has hit 0.
     */
    public void release() {
        checkNotClosed();
        // If no references are out, this closes the wrapped aggregator immediately.
        mIsCacheReleased.set(true);
        doClose();
    }

    @Override
    public void close() {
        checkNotClosed();
        // This closes only this reference. For example, two addRef() calls, then release(), then
        // one close() leaves the count at 1 and the aggregator open; the second close() closes it.
        mAggregatorRefCount.decrementAndGet();
        doClose();
    }

    private void doClose() {
        boolean doClose = false;
        synchronized (this) {
            // The only way to close is if someone has released this and the ref counter has
            // hit 0, only closing once it self. (Just to make sure to be safe).
            if (mIsCacheReleased.get() && mAggregatorRefCount.get() == 0) {
                // getAndSet lets only one caller close, even when release() and close() race.
                doClose = !mIsDestroyed.getAndSet(true);
            }
        }
        if (doClose) {
            // Called outside the lock. The wrapped aggregator is closed exactly once here.
            super.close();
        }
    }
}
