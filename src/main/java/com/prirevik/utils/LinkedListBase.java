/*
 * Keeps a doubly linked list of Node objects between mHead and mTail, with mSize counting the
 * linked nodes, and reuses unlinked nodes through a singly linked freelist threaded on their next
 * fields. Nodes enter the list through getFromFreelistOrCreate plus addNodeAfter or addNodeBefore,
 * and removeNode or clear hand them back to the freelist while it has room. Cursor2 walks from
 * mHead along next links, and the find methods use it for linear searches.
 */
package com.prirevik.utils;

/**
 * A base class for implementing different types of LinkedLists that have head
 * and tail nodes.
 */
class LinkedListBase<K, V> {

    protected Node<K, V> mHead = null;
    protected Node<K, V> mTail = null;
    /**
     * Freelist head; nodes here are chained only through next, with key, value and prev cleared.
     */
    protected Node<K, V> mFreelist = null;
    protected int mFreelistSize = 0;
    protected int mFreelistLimit = 32000;
    // Keep track of the number of elements for fast size access
    // you can override size() if needed for it to deviate.
    protected int mSize = 0;

    LinkedListBase() {
        mHead = null;
        mTail = null;
        mFreelist = null;
    }

    /**
     * Pushes a released node onto the freelist and nulls its key and value so they are no longer
     * referenced; once the freelist holds mFreelistLimit nodes, the node is simply dropped.
     */
    protected final void addToFreelist(Node<K, V> node) {
        if (mFreelistSize < mFreelistLimit) {
            node.value = null;
            node.key = null;
            node.prev = null;
            node.next = mFreelist;
            mFreelist = node;
            mFreelistSize++;
        }
    }

    /**
     * Pops the freelist head if there is one, otherwise allocates, then overwrites all four fields
     * so no old links survive reuse.
     */
    protected final Node<K, V> getFromFreelistOrCreate(Node<K, V> prev,
            Node<K, V> next, K key, V value) {
        Node<K, V> element = this.mFreelist;
        if (mFreelist != null) {
            mFreelist = mFreelist.next;
            mFreelistSize--;
        }

        if (element == null) {
            element = new Node<K, V>();
        }
        element.value = value;
        element.key = key;
        element.next = next;
        element.prev = prev;
        return element;
    }

    protected final Node<K, V> addAfter(K key, V value, Node<K, V> after) {
        Node<K, V> node = getFromFreelistOrCreate(null, null, key, value);
        addNodeAfter(node, after);
        return node;
    }

    protected final Node<K, V> addBefore(K key, V value, Node<K, V> before) {
        Node<K, V> node = getFromFreelistOrCreate(null, null, key, value);
        addNodeBefore(node, before);
        return node;
    }

    /**
     * Precondition: after is a node of this list, or null only when the list is empty, in which
     * case node becomes both head and tail; otherwise after.next would be read on null.
     */
    protected final void addNodeAfter(Node<K, V> node, Node<K, V> after) {
        if (node == after) {
            throw new RuntimeException("node == after");
        }

        mSize++;
        if (after == mTail) {
            mTail = node;
            if (after == null) {
                mHead = node;
                return;
            }
        }
        node.next = after.next;
        node.prev = after;
        if (after.next != null) {
            after.next.prev = node;
        }
        after.next = node;
    }

    /**
     * Mirror of addNodeAfter: before must be a list node, or null only on an empty list.
     */
    protected final void addNodeBefore(Node<K, V> node, Node<K, V> before) {
        if (node == before) {
            throw new RuntimeException("node == before");
        }
        mSize++;
        if (before == mHead) {
            mHead = node;
            if (before == null) {
                mTail = node;
                return;
            }
        }
        node.prev = before.prev;
        node.next = before;
        if (before.prev != null) {
            before.prev.next = node;
        }
        before.prev = node;
    }

    /**
     * Joins the node's neighbours and moves head or tail past it; the node's own prev and next are
     * left as they were, so callers must relink or clear them.
     */
    private static final <K, V> void unlinkNode(Node<K, V> node, LinkedListBase<K, V> from) {
        if (node != null) {
            if (node.prev != null) {
                node.prev.next = node.next;
            }
            if (node.next != null) {
                node.next.prev = node.prev;
            }
            if (node == from.mHead) {
                from.mHead = node.next;
            }
            if (node == from.mTail) {
                from.mTail = node.prev;
            }
        }
    }

    /**
     * Unlinks and recycles the node, so callers must not use it afterwards because its key and
     * value may already be nulled.
     */
    protected void removeNode(Node<K, V> node) {
        unlinkNode(node, this);
        addToFreelist(node);
        mSize--;
    }

    /**
     * Relocates a node that is already counted, so the decrement offsets the increment in
     * addNodeAfter and size is unchanged; a node moved after itself stays put.
     */
    public final void moveNodeAfter(Node<K, V> node, Node<K, V> after) {
        if (node != after) {
            unlinkNode(node, this);
            addNodeAfter(node, after);
            mSize--;
        }
    }

    public final void moveNodeBefore(Node<K, V> node, Node<K, V> before) {
        if (node != before) {
            unlinkNode(node, this);
            addNodeBefore(node, before);
            mSize--;
        }
    }

    public V getTailValue() {
        return mTail == null ? null : mTail.value;
    }

    public V getHeadValue() {
        return mHead == null ? null : mHead.value;
    }

    public K getTailKey() {
        return mTail == null ? null : mTail.key;
    }

    public K getHeadKey() {
        return mHead == null ? null : mHead.key;
    }

    public int size() {
        return mSize;
    }

    /**
     * Clears the list and adds as many nodes as fit to the freelist.
     */
    public void clear() {
        if (mHead != null) {
            // clear nodes from the head while the freelist has room for them
            Node<K, V> currentNode = mHead;
            Node<K, V> lastNode = null;
            // The first pass clears nodes from the head but keeps their next links, so the taken
            // run already forms a chain for the freelist. For example, with 31998 nodes on the
            // freelist and 5 in the list, only the first two are taken.
            while (mFreelistSize < mFreelistLimit && currentNode != null) {
                currentNode.key = null;
                currentNode.value = null;
                currentNode.prev = null;
                Node<K, V> nextNode = currentNode.next;
                mFreelistSize++;
                lastNode = currentNode;
                currentNode = nextNode;
            }

            // put the cleared nodes in front of the freelist
            if (mHead != currentNode) {
                lastNode.next = mFreelist;
                mFreelist = mHead;
            }

            // clean the nodes that didn't fit into the freelist so they're
            // eligible for gc
            while (currentNode != null) {
                Node<K, V> nextNode = currentNode.next;
                currentNode.prev = null;
                currentNode.next = null;
                currentNode.key = null;
                currentNode.value = null;
                currentNode = nextNode;
            }
            mTail = null;
            mHead = null;
            mSize = 0;
        }
    }

    /**
     * Forward-only cursor: nextNode is what advance returns next, lastNode is what it returned
     * last, and advance returns null at the end.
     */
    static class Cursor2<K, V> {

        Node<K, V> lastNode;
        Node<K, V> nextNode;

        protected Cursor2(Node<K, V> last, Node<K, V> next) {
            reset(last, next);
        }

        protected void reset(Node<K, V> last, Node<K, V> next) {
            lastNode = last;
            nextNode = next;
        }

        boolean hasNext() {
            return nextNode != null;
        }

        Node<K, V> advance() {
            if (nextNode == null) {
                return null;
            } else {
                lastNode = nextNode;
                nextNode = nextNode.next;
                return lastNode;
            }
        }

        void remove() {
            throw new UnsupportedOperationException("remove unimplemented");
        }
    }

    Cursor2<K, V> cursor() {
        Cursor2<K, V> cursor = new Cursor2<K, V>(null, mHead);
        return cursor;
    }

    Cursor2<K, V> cursor(Cursor2<K, V> cursor) {
        cursor.reset(null, mHead);
        return cursor;
    }

    /**
     * Scans every node without stopping at a hit, so with duplicate values the match nearest the
     * tail wins; returns null if none matches. Stored values must be non-null because equals is
     * called on them.
     */
    Node<K, V> findNodeByValue(V value) {
        Node<K, V> match = null;
        Cursor2<K, V> cursor = this.cursor();
        while (cursor.hasNext()) {
            Node<K, V> candidate = cursor.advance();
            if (candidate.value.equals(value)) {
                match = candidate;
            }
        }
        return match;
    }

    /**
     * Same scan on keys: returns the last match or null, and needs non-null keys.
     */
    Node<K, V> findNodeByKey(K key) {
        Node<K, V> match = null;
        Cursor2<K, V> cursor = this.cursor();
        while (cursor.hasNext()) {
            Node<K, V> candidate = cursor.advance();
            if (candidate.key.equals(key)) {
                match = candidate;
            }
        }
        return match;
    }

    protected static final class Node<K, V> {

        Node<K, V> prev = null;
        Node<K, V> next = null;
        V value = null;
        K key = null;
        private static final long serialVersion = 2L;

        Node() {
        }

        Node(Node<K, V> p, Node<K, V> n, V thisValue, K thisTemplate) {
            prev = p;
            next = n;
            value = thisValue;
        }
    }
}
