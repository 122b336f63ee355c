/*
 * Adapts an unbounded LinkedBlockingDeque to the BlockingQueue interface so that consumers receive
 * the most recently inserted element first. Every insertion goes to the deque's tail, and
 * retrievals, peeks and iteration also work from the tail, so the tail acts as the top of a stack.
 * All thread safety comes from the wrapped deque.
 */
package com.sonyericsson.album.faceeditor.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class BlockingLifoQueue<T> implements BlockingQueue<T> {

    /**
     * The tail holds the newest element and is the top of the stack; the head holds the oldest
     * element, which only peekFirst exposes.
     */
    private final BlockingDeque<T> mDeque;

    public BlockingLifoQueue() {
        // Created without a capacity, so the deque is bounded only by Integer.MAX_VALUE; in
        // practice offer succeeds and put does not block.
        mDeque = new LinkedBlockingDeque<T>();
    }

    @Override
    public boolean add(T e) {
        mDeque.addLast(e);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return mDeque.contains(o);
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        return mDeque.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        return mDeque.drainTo(c, maxElements);
    }

    @Override
    public boolean offer(T e) {
        return mDeque.offerLast(e);
    }

    @Override
    public boolean offer(T e, long timeout, TimeUnit unit)
            throws InterruptedException {
        return mDeque.offerLast(e, timeout, unit);
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout for an element and returns null if none arrives; for example,
        // after put(a) and then put(b), this returns b.
        return mDeque.pollLast(timeout, unit);
    }

    @Override
    public void put(T e) throws InterruptedException {
        mDeque.putLast(e);
    }

    @Override
    public int remainingCapacity() {
        return mDeque.remainingCapacity();
    }

    @Override
    public boolean remove(Object o) {
        return mDeque.remove(o);
    }

    @Override
    public T take() throws InterruptedException {
        return mDeque.takeLast();
    }

    @Override
    public T element() {
        return mDeque.getLast();
    }

    @Override
    public T peek() {
        return mDeque.peekLast();
    }

    /**
     * Not part of BlockingQueue; returns the oldest element, which would be taken last, or null
     * when the queue is empty.
     */
    public T peekFirst() {
        return mDeque.peekFirst();
    }

    @Override
    public T poll() {
        return mDeque.pollLast();
    }

    @Override
    public T remove() {
        return mDeque.removeLast();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Appends in c's iteration order, so after addAll([a, b]) the next take returns b.
        for (T element : c) {
            mDeque.add(element);
        }
        return true;
    }

    @Override
    public void clear() {
        mDeque.clear();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return mDeque.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return mDeque.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // Descending order makes iteration follow removal order, newest first, matching take and
        // poll.
        return mDeque.descendingIterator();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return mDeque.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return mDeque.retainAll(c);
    }

    @Override
    public int size() {
        return mDeque.size();
    }

    @Override
    public Object[] toArray() {
        return mDeque.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mDeque.toArray(array);
    }
}
