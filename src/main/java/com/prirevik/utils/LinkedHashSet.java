package com.prirevik.utils;

import java.util.Iterator;

/**
 * A hash set whose entries are kept in linked list order.
 *
 * Do not put null values in this collection.
 */
public class LinkedHashSet<V>
        extends LinkedHashBase<V, V>
        implements Iterable<V> {

    /**
     * Adds an item to the Set. If the item was already in the set, it's moved
     * to the tail so that it is the most recently used item.
     *
     * @param value the object to add
     */
    public V addOrMoveToTail(V value) {
        // Key and value are the same object, so a lookup can hand back the exact stored instance.
        return super.putOrMoveToTail(value, value);
    }

    /**
     * Adds an item to the Set. If the item was already in the set, it's moved
     * to the Head so that it is the least recently used item.
     *
     * @param value the object to add
     */
    public V addOrMoveToHead(V value) {
        // Same as addOrMoveToTail, except the entry is put at or moved to the head.
        return super.putOrMoveToHead(value, value);
    }

    /**
     * Checks membership of a value in the set.
     *
     * @param candidate the candidate to check membership for.
     * @return true if the value is in the set, otherwise false.
     */
    public boolean contains(V candidate) {
        return super.containsKey(candidate);
    }

    /**
     * Gets the value that was used to add an equivalent candidate.
     *
     * @param candidate the candidate to check membership for.
     *
     * @return the value that was used for add, otherwise null.
     */
    public V getValue(V candidate) {
        // Returns the stored instance, which may be a different object that only equals the
        // candidate.
        return super.get(candidate);
    }
    
    /**
     * Returns null when the set is empty.
     */
    public V getTail(){
        return getTailValue();
    }

    /**
     * Returns null when the set is empty.
     */
    public V getHead() {
        return getHeadValue();
    }

    class SetIterator extends Cursor2<V, V>
            implements Iterator<V> {

        private SetIterator(Node<V, V> last, Node<V, V> next, LinkedListBase<V, V> list) {
            super(last, next);
        }

        @Override
        public boolean hasNext() {
            return super.hasNext();
        }

        @Override
        public V next() {
            // Values come out in order from head to tail.
            Node<V, V> n = super.advance();
            return n.value;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove unimplemented");
        }

    }

    @Override
    public SetIterator iterator() {
        // The cursor follows live node links, so changes made to the set during iteration are seen
        // by the iterator.
        return new SetIterator(null, mHead, this);
    }

}
