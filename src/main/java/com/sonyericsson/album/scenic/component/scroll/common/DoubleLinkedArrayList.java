package com.sonyericsson.album.scenic.component.scroll.common;

import com.sonyericsson.album.util.Preconditions;

/**
 * Dynamic size double linked list implemented with an array with optimized constant memory
 * allocation.
 */
public class DoubleLinkedArrayList<E> {

    /**
     * Circular buffer. The size live elements occupy consecutive slots from indexOfFirstElem,
     * wrapping from the last slot to slot 0.
     */
    private final Object[] ele;
    private final int lastAvailableIndex;
    private int indexOfFirstElem;
    private int indexOfLastElem;
    private int size;

    /**
     * C'tor.
     *
     * @param capacity maximum size in the linked array.
     */
    public DoubleLinkedArrayList(int capacity) {
        ele = new Object[capacity];
        lastAvailableIndex = capacity - 1;
    }

    /**
     * Adds a new element to the beginning of this list.
     *
     * @param element the element to add.
     */
    public void addFirst(E element) {
        // No capacity check is made here; size must stay at most capacity or a new element reuses
        // a live slot.
        if (size == 0) {
            indexOfFirstElem = 0;
            indexOfLastElem = 0;
        } else if (indexOfFirstElem == 0) {
            // Wraps backwards. With capacity 4 and the first element at slot 0, the new first goes
            // to slot 3.
            indexOfFirstElem = lastAvailableIndex;
        } else {
            indexOfFirstElem--;
        }
        size++;
        ele[indexOfFirstElem] = element;
    }

    /**
     * Adds a new element to the end of this list.
     *
     * @param element the element to add.
     */
    public void addLast(E element) {
        if (size == 0) {
            indexOfFirstElem = 0;
            indexOfLastElem = 0;
        } else if (indexOfLastElem == lastAvailableIndex) {
            indexOfLastElem = 0;
        } else {
            indexOfLastElem++;
        }
        size++;
        ele[indexOfLastElem] = element;
    }

    /**
     * Removes and returns the first element from this list.
     *
     * @return the first element from this list.
     */
    public E removeFirst() {
        // Only valid on a non-empty list. The vacated slot keeps its reference until a later add
        // overwrites it.
        E result = (E)ele[indexOfFirstElem];
        size--;
        indexOfFirstElem = (indexOfFirstElem == lastAvailableIndex) ? 0 : (indexOfFirstElem + 1);
        return result;
    }

    /**
     * Removes and returns the last element from this list.
     *
     * @return the last element from this list.
     */
    public E removeLast() {
        E result = (E)ele[indexOfLastElem];
        size--;
        indexOfLastElem = (indexOfLastElem == 0) ? lastAvailableIndex : (indexOfLastElem - 1);
        return result;
    }

    /**
     * Checks whether this list is empty.
     *
     * @return <code>true</code> if this list is empty.
     */
    public boolean isEmpty() {
        return (size == 0);
    }

    /**
     * Returns the element at the specified position in this list.
     *
     * @param index index of the element to return
     * @return the element at the specified position in this list
     * @throws IndexOutOfBoundsException if the index is out of range
     *             <code>(index &lt; 0 || index &gt;= size())</code>
     */
    public E get(int index) {
        Preconditions.checkElementIndex(index, size);
        // Maps the logical index onto the ring. With capacity 4, first at slot 3, and index 2,
        // this reads slot (3 + 2) % 4 = 1.
        return (E)ele[(indexOfFirstElem + index) % ele.length];
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return the number of elements in this list
     */
    public int size() {
        return size;
    }
}
