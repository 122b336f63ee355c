/*
 * Keeps a fixed pool of entries that live in two linked structures at once: buckets chained by key
 * hash for lookup, and a doubly linked list ordered by use. Lookups move the entry they find to
 * the tail of the list. Puts take the entry at the head, the least recently used one, give it the
 * new key and move it to the tail, so the pool never grows. Ids and objects are loaded once, in
 * list order, by setIds or setObjects.
 */
package com.prirevik.tile;

import java.util.ArrayList;

/**
 * A hashtable cache for tiles. The cache consists of a hashtable of buckets and a linked
 * list of entries ordered by use. The first entry in the list is the least recently used and
 * is the one reused when a new element is put into the table; used entries are moved to the end
 * of the list.
 */
final class HashTable {
	// Number of buckets
	private final int mNumBuckets;
	// Table of buckets
	private final HashTable.Entry[] mBuckets;
	// Size of table
	private final int mSize;
	// Linked list of entries, first element is the next to be reused
	private HashTable.Entry mFirstInList;
	// Linked list of entries, last element is the most recently used
	private HashTable.Entry mLastInList;


	/**
	 * One pooled slot; isInBucket records whether the slot is currently linked into a bucket
	 * chain.
	 */
	private class Entry {
		int id;
		long key;
		Object value;
		boolean isInBucket;
		Entry nextInBucket;
		Entry nextInList;
		Entry prevInList;
	}

	/**
	 * Size must be at least 1, since the head and tail are read from the first and last slots. The
	 * slots start in array order, all outside any bucket.
	 */
	public HashTable(int numBuckets, int size) {
		mNumBuckets = numBuckets;
		mBuckets = new Entry[numBuckets];

		mSize = size;
		int i;
		for (i = 0; i < numBuckets; i++)
			mBuckets[i] = null;

		Entry[] contents = new Entry[size];

		for (i = 0; i < size; i++) {
			contents[i] = new Entry();
		}

		for (i = 0; i < size; i++) {
			contents[i].isInBucket = false;
			contents[i].nextInList = i < size - 1 ? contents[i + 1] : null;
			contents[i].prevInList = i > 0 ? contents[i - 1] : null;

		}
		mFirstInList = contents[0];
		mLastInList = contents[contents.length - 1];
	}

	/**
	 * Assigns ids to the slots from head to tail, so the first id goes to the slot that will be
	 * reused first.
	 */
	public void setIds(int[] ids) {
		if (ids.length > mSize)
			throw new IllegalArgumentException(
				"Number of values larger than size of table");

		Entry e = mFirstInList;

		for (int i = 0; i < mSize; i++) {
			Entry temp = e.nextInList;
			e.id = ids[i];
			e = temp;
		}
	}

	public void setObjects(Object[] values) {
		if (values.length > mSize)
			throw new IllegalArgumentException(
				"Number of objects larger than size of the table");

		Entry e = mFirstInList;

		for (int i = 0; i < mSize; i++) {
			Entry temp = e.nextInList;
			e.value = values[i];
			e = temp;
		}
	}

	/**
	 * Unlinks every slot from the buckets and hands back the non-null values. Ids and list order
	 * are kept.
	 */
	public ArrayList<Object> clear() {
		ArrayList<Object> retVal = new ArrayList<Object>();

		Entry e = mFirstInList; // first element in the list

		for (int i = 0; i < mSize; i++) {
			Entry temp = e.nextInList;
			e.isInBucket = false;
			e.nextInBucket = null;
			if (e.value != null) {
				retVal.add(e.value);
				e.value = null;
			}
			e = temp;
		}

		for (int i = 0; i < mNumBuckets; i++)
			mBuckets[i] = null;
		
		return retVal;
	}

	public int getOldestElement() {
		return mFirstInList.id;
	}

	/**
	 * A matching entry counts only if it has a value or a non-zero id; an entry with id 0 and no
	 * value reads as absent.
	 */
	public boolean hasElement(long key) {
		Entry e = null;

		for (e = mBuckets[hashKey(key)]; e != null && e.key != key; e = e.nextInBucket)
			;

		return e != null ? (e.value != null || e.id != 0) : false;
	}

	/**
	 * A hit also marks the entry as most recently used, which moves it away from reuse; a miss
	 * returns -1.
	 */
	public int getId(long key) {
		Entry e = null;

		for (e = mBuckets[hashKey(key)]; e != null && e.key != key; e = e.nextInBucket)
			;

		if (e != null) {
			moveCellToFront(e);

			return e.id;
		} else
			return -1;
	}

	public Object getObject(long key) {
		Entry e = null;

		for (e = mBuckets[hashKey(key)]; e != null && e.key != key; e = e.nextInBucket)
			;

		if (e != null) {
			moveCellToFront(e);

			return e.value;
		} else
			return null;
	}

	/**
	 * Only unlinks the entry from its bucket. It stays in the use list with its id and value and
	 * is reused in turn.
	 */
	public void remove(long key) {
		if (hasElement(key)) {
			Entry e = null;

			for (e = mBuckets[hashKey(key)]; e != null && e.key != key; e = e.nextInBucket)
			;

			if (e != null) {
				removeCellFromBucket(e, hashKey(key));
			}
		}
	}
	
	/**
	 * Negative keys are negated first, so the index is in 0..mNumBuckets-1; with 20 buckets, key
	 * 47 and key -27 both map to 7.
	 */
	private int hashKey(long key) {
		return key < 0 ? (int) (-key % mNumBuckets) : (int) (key % mNumBuckets);
	}

	/**
	 * Reuses the least recently used slot under the new key and returns that slot's id for the
	 * caller to reuse.
	 */
	public int putElement(long key) {
		Entry temp = mFirstInList;
		moveCellToFront(temp);

		int newHashKey = hashKey(key);
		int oldHashKey = hashKey(temp.key);

		if (!temp.isInBucket) {
			addCellToBucket(temp, newHashKey);
		}

		if (oldHashKey != newHashKey) {
			removeCellFromBucket(temp, oldHashKey);
			addCellToBucket(temp, newHashKey);
		}

		temp.key = key;

		return temp.id;
	}

	/**
	 * Like putElement, but always relinks the slot into the new key's bucket and returns the
	 * slot's previous value for reuse.
	 */
	public Object putObject(long key) {
		Entry temp = mFirstInList;

		int newHashKey = hashKey(key);
		int oldHashKey = hashKey(temp.key);

		if (!temp.isInBucket) {
			addCellToBucket(temp, newHashKey);
		} else {
			removeCellFromBucket(temp, oldHashKey);
			addCellToBucket(temp, newHashKey);
		}

		moveCellToFront(temp);
		temp.key = key;

		return temp.value;
	}

	/**
	 * New cells are appended to the end of the chain.
	 */
	private void addCellToBucket(Entry cell, int hashKey) {
		Entry next = mBuckets[hashKey];

		if (next == null) {
			mBuckets[hashKey] = cell;
		} else {
			for (next = mBuckets[hashKey]; next.nextInBucket != null; next = next.nextInBucket)
				;

			next.nextInBucket = cell;
		}
		// add element
		cell.isInBucket = true;
		cell.nextInBucket = null;

	}

	/**
	 * If the cell heads the chain, the head moves to its successor; otherwise its predecessor is
	 * relinked past it.
	 */
	private void removeCellFromBucket(Entry cell, int hashKey) {
		cell.isInBucket = false;
		Entry next = mBuckets[hashKey];

		if (cell == next)
			mBuckets[hashKey] = cell.nextInBucket;

		for (; next != null
				&& next.nextInBucket != cell; next = next.nextInBucket)
			;

		if (next != null)
			next.nextInBucket = cell.nextInBucket;
	}

	/**
	 * Moves the cell to the tail of the use list, the most recently used end. A cell already at
	 * the tail stays where it is.
	 */
	private void moveCellToFront(Entry cell) {
		if (cell != mLastInList) {
			Entry prev = cell.prevInList;
			Entry next = cell.nextInList;

			if (cell == mFirstInList)
				mFirstInList = next;

			if (prev != null)
				prev.nextInList = next;

			if (next != null)
				next.prevInList = prev;

			mLastInList.nextInList = cell;
			cell.prevInList = mLastInList;
			cell.nextInList = null;
			mLastInList = cell;
		}
	}
}
