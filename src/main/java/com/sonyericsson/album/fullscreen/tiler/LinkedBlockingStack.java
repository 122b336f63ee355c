/*
 * Makes a LinkedBlockingDeque behave as a last-in first-out BlockingQueue, so consumers such as a
 * thread pool work queue take the newest element first. Insertions (add, offer, put) go through
 * the deque's queue methods, which append at the tail. Every single-element retrieval (remove,
 * poll, take, element, peek) reads that same tail. The remaining methods delegate unchanged, so
 * iteration and drainTo keep the deque's head-first, oldest-first order.
 */
package com.sonyericsson.album.fullscreen.tiler;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A basic stack implementation that wraps a {@link java.util.concurrent.LinkedBlockingDeque}.
 */
public class LinkedBlockingStack<T> implements BlockingQueue<T> {
    /**
     * Built with the default constructor, so its capacity is Integer.MAX_VALUE and inserts do not
     * block in practice.
     */
    private final LinkedBlockingDeque<T> mStack = new LinkedBlockingDeque<T>();

    @Override
    public T remove() {
        // Throws NoSuchElementException when empty, where poll returns null instead.
        return mStack.removeLast();
    }

    @Override
    public T poll() {
        return mStack.pollLast();
    }

    @Override
    public T element() {
        // Reads the newest element without removing it, and throws when empty.
        return mStack.getLast();
    }

    @Override
    public T peek() {
        return mStack.peekLast();
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        return mStack.addAll(collection);
    }

    @Override
    public void clear() {
        mStack.clear();
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mStack.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mStack.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates oldest to newest, which is the reverse of the order take returns elements.
        return mStack.iterator();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mStack.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return mStack.retainAll(collection);
    }

    @Override
    public int size() {
        return mStack.size();
    }

    @Override
    public Object[] toArray() {
        return mStack.toArray();
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        return mStack.toArray(array);
    }

    @Override
    public boolean add(T object) {
        // Appends at the tail, the end every retrieval method reads, which gives the LIFO order.
        return mStack.add(object);
    }

    @Override
    public boolean offer(T object) {
        return mStack.offer(object);
    }

    @Override
    public void put(T object) throws InterruptedException {
        mStack.put(object);
    }

    @Override
    public boolean offer(T object, long timeout, TimeUnit unit) throws InterruptedException {
        return mStack.offer(object, timeout, unit);
    }

    @Override
    public T take() throws InterruptedException {
        // Blocks until an element exists, then returns the most recently inserted one.
        return mStack.takeLast();
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return mStack.pollLast(timeout, unit);
    }

    @Override
    public int remainingCapacity() {
        // Integer.MAX_VALUE minus the current size, because the deque is unbounded.
        return mStack.remainingCapacity();
    }

    @Override
    public boolean remove(Object object) {
        return mStack.remove(object);
    }

    @Override
    public boolean contains(Object object) {
        return mStack.contains(object);
    }

    @Override
    public int drainTo(Collection<? super T> collection) {
        // Drains from the head, so the collection receives elements oldest first, unlike take.
        return mStack.drainTo(collection);
    }

    @Override
    public int drainTo(Collection<? super T> collection, int maxElements) {
        return mStack.drainTo(collection, maxElements);
    }
}
