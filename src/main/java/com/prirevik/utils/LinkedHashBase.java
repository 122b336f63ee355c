/*
 * Pairs the linked list from LinkedListBase with a key-to-node HashMap, giving keyed lookup plus
 * head and tail order; each method here that unlinks a node also updates nodeMap so both
 * structures hold the same keys.
 */
package com.prirevik.utils;

import java.util.HashMap;

public class LinkedHashBase<K, V> extends LinkedListBase<K, V> {
    protected HashMap<K, Node<K, V>> nodeMap = new HashMap<K, Node<K, V>>();

    public V removeHead() {
        // An empty list gives null, which callers cannot tell apart from a stored null value.
        if (mHead == null) {
            return null;
        }

        K key = mHead.key;
        V value = mHead.value;
        super.removeNode(mHead);
        nodeMap.remove(key);

        return value;
    }

    public V removeTail() {
        if (mTail == null) {
            return null;
        }

        K key = mTail.key;
        V value = mTail.value;

        // The map's entry for the tail key must be the tail node itself, which the assert checks.
        Node<K, V> node = nodeMap.remove(key);
        assert (node == mTail);
        super.removeNode(mTail);

        return value;
    }

    public V remove(K key) {
        Node<K, V> node = nodeMap.get(key);
        V value = null;
        if (node == null) {
            return null;
        } else {
            value = node.value;
        }

        // Goes through the override below so the map entry is dropped along with the list link.
        removeNode(node);

        return value;
    }

    @Override
    protected void removeNode(Node<K, V> node) {
        if (node != null) {
            K key = node.key;
            super.removeNode(node);
            nodeMap.remove(key);
            assert(!nodeMap.containsKey(node));
        }
    }

    V putAndMoveToTail(K key, V value) {
        return putOrMoveToTail(key, value);
    }

    /**
     * An existing key keeps its node, which is moved behind the tail and given the new value;
     * either way the returned value is the one just stored, not the earlier one.
     */
    public V putOrMoveToTail(K key, V value) {
        Node<K, V> node = nodeMap.get(key);
        if (node != null) {
            moveNodeAfter(node, mTail);
            node.key = key;
            node.value = value;
        } else {
            node = addAfter(key, value, mTail);
            nodeMap.put(key, node);
        }

        return node.value;
    }

    public V putOrMoveToHead(K key, V value) {
        Node<K, V> node = nodeMap.get(key);
        if (node != null) {
            moveNodeBefore(node, mHead);
            node.value = value;
            node.key = key;
        } else {
            node = addBefore(key, value, mHead);
            nodeMap.put(key, node);
        }

        return node.value;
    }

    public V get(K key) {
        Node<K, V> node = this.nodeMap.get(key);
        V value = null;
        if (node != null) {
            value = node.value;
        }

        return value;
    }

    public K findKeyByValue(V value) {
        Node<K, V> node = findNodeByValue(value);

        return node == null ? null : node.key;
    }

    public boolean containsKey(K key) {
        return nodeMap.containsKey(key);
    }

    public boolean isEmpty() {
        return nodeMap.isEmpty();
    }

    @Override
    public void clear() {
        // Both must be cleared together or lookups would return nodes that are no longer linked.
        super.clear();
        nodeMap.clear();
    }
}
