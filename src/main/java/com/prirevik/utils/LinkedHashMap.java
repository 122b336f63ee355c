package com.prirevik.utils;

import java.util.Iterator;

/**
 * A hash map whose entries are kept in linked list order. The number of
 * entries can be limited: putting at the tail is refused once the limit is
 * reached, and putting at the head removes the tail entry when the limit is
 * exceeded.
 */
public class LinkedHashMap<K, V> extends LinkedHashBase<K, V>
        implements Iterable<LinkedHashMap.MapPair<K, V>> {

    /**
     * Defaults to no limit; the no-argument constructor passes the same value.
     */
    int maxSize = Integer.MAX_VALUE;

    public LinkedHashMap(int maxSize) {
        super();
        this.maxSize = maxSize;
    }

    public LinkedHashMap() {
        this(Integer.MAX_VALUE);
    }

    /**
     * Small helper class, for easy iteration of the map
     */
    public static class MapPair<K, V> {

        public K key;
        public V value;

        public MapPair(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Equality and hash use only the key and ignore the value, so two pairs with the same key
         * but different values are equal.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MapPair)) {
                return false;
            }
            return key.equals(((MapPair<K, V>) (o)).key);
        }

        public boolean equals(MapPair<K, V> o) {
            return key.equals(o.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "(" + key + ", " + value + ")";
        }
    }

    class MapIterator extends Cursor2<K, V>
            implements Iterator<MapPair<K, V>> {

        private MapIterator(Node<K, V> last, Node<K, V> next, LinkedListBase<K, V> list) {
            super(last, next);
        }

        @Override
        public boolean hasNext() {
            return super.hasNext();
        }

        @Override
        public MapPair<K, V> next() {
            Node<K, V> n = super.advance();
            V value = n.value;
            K key = n.key;
            // The pair is a new object, so assigning to its fields does not change the map.
            return new MapPair<K, V>(key, value);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove unimplemented");
        }
    }

    @Override
    public MapIterator iterator() {
        return new MapIterator(null, mHead, this);
    }

    @Override
    public V putOrMoveToTail(K key, V value) {
        V res = null;
        // At the limit nothing is inserted and nothing is moved, even for a key already present,
        // and null is returned.
        if (size() < maxSize) {
            res = super.putOrMoveToTail(key, value);
        }
        return res;
    }

    @Override
    public V putOrMoveToHead(K key, V value) {
        V res = super.putOrMoveToHead(key, value);
        // A new key put at the head can take the size one past the limit, so the tail entry is
        // evicted to bring it back.
        if ((size() > maxSize)) {
            super.removeTail();
        }
        return res;
    }

}
