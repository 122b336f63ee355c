package com.sonyericsson.album.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic reference counting class.
 * Keeps a reference to an instance of T with number of references pointing to T.
 */
public abstract class Ref<T> {
    /**
     * Starts at 1 because the constructor's caller owns the first reference.
     */
    private final AtomicInteger count = new AtomicInteger(1);
    private T mT;

    /**
     * Class constructor.
     *
     * @param t The instance to reference count.
     */
    public Ref(T t) {
        mT = t;
    }

    /**
     * Returns the reference to the instance this class holds.
     *
     * @return the instance.
     */
    public T get() {
        return mT;
    }

    /**
     * Increase the number of references that are using this instance.
     *
     * @return Itself (to enable assignment)
     */
    public Ref<T> incRef() {
        // A result of 1 means the count was 0 and the instance was already recycled, so it cannot
        // be revived.
        if (count.incrementAndGet() == 1) {
            throw new IllegalStateException("Reference was already 0.");
        }
        return this;
    }

    /**
     * Decrease the number of references that are using this instance.
     */
    public void decRef() {
        // The last release recycles the instance. Later calls to get() return null.
        if (count.decrementAndGet() == 0) {
            recycle(mT);
            mT = null;
        }
    }

    /**
     * Assign a new reference to an old reference.
     * Decrements the old reference pointer if not null.
     *
     * @param ref The old reference, will get decremented.
     * @param newRef The new reference, will get incremented.
     * @return The new reference.
     */
    public static <T, K extends Ref<T>> K assign(K ref, K newRef) {
        // Increment before decrement. If ref and newRef are the same object with count 1, this
        // order never lets the count reach 0, so the instance is not recycled.
        Ref.incRef(newRef);
        Ref.decRef(ref);
        return newRef;
    }

    /**
     * Decrements the reference if not null.
     *
     * @param ref The reference to decrement.
     * @return null.
     */
    public static <T, K extends Ref<T>> K decRef(K ref) {
        if (ref != null) {
            ref.decRef();
        }
        // Returns null so callers can clear their field in one statement: x = Ref.decRef(x).
        return null;
    }

    /**
     * Increments the reference if not null.
     *
     * @param ref The reference to increment.
     * @return The given reference.
     */
    public static <T, K extends Ref<T>> K incRef(K ref) {
        if (ref != null) {
            ref.incRef();
        }
        return ref;
    }

    /**
     * Called when the last local reference has dropped.
     * This function will always be called on the thread disposing the last reference.
     *
     * @param t The instance that has this Ref.
     */
    protected abstract void recycle(T t);
}
