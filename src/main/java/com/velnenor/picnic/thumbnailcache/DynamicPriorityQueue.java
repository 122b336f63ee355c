package com.velnenor.picnic.thumbnailcache;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A priority queue for elements whose priority may change while they wait in the queue. Unlike
 * {@link java.util.PriorityQueue}, which orders the elements when they are added, the order is
 * decided when an element is taken: {@link #peek()} and {@link #poll()} compare all elements with
 * the comparator at that moment and return the smallest. Among equal elements the one added first
 * is taken first.
 *
 * @param <T> the type of the elements.
 */
class DynamicPriorityQueue<T> extends AbstractQueue<T> {

    private final ArrayList<T> mElements = new ArrayList<T>();

    private final Comparator<? super T> mComparator;

    /**
     * Creates an empty queue.
     *
     * @param comparator decides the order in which elements are taken.
     */
    public DynamicPriorityQueue(Comparator<? super T> comparator) {
        mComparator = comparator;
    }

    @Override
    public boolean offer(T element) {
        if (element == null) {
            throw new NullPointerException("Null elements are not allowed.");
        }
        mElements.add(element);
        return true;
    }

    @Override
    public T poll() {
        int index = indexOfFirst();
        return index < 0 ? null : mElements.remove(index);
    }

    @Override
    public T peek() {
        int index = indexOfFirst();
        return index < 0 ? null : mElements.get(index);
    }

    @Override
    public boolean remove(Object element) {
        return mElements.remove(element);
    }

    @Override
    public Iterator<T> iterator() {
        return mElements.iterator();
    }

    @Override
    public int size() {
        return mElements.size();
    }

    private int indexOfFirst() {
        int size = mElements.size();
        if (size == 0) {
            return -1;
        }
        int best = 0;
        T bestElement = mElements.get(0);
        for (int i = 1; i < size; i++) {
            T element = mElements.get(i);
            if (mComparator.compare(element, bestElement) < 0) {
                best = i;
                bestElement = element;
            }
        }
        return best;
    }
}
