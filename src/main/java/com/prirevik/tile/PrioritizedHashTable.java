/*
 * Maps long keys to a fixed pool of reusable objects and reuses the cell that has waited longest
 * at the lowest priority. Cells sit in doubly linked lists, one per priority, ordered from least
 * to most recently moved. Once a cell has a key, it is also in a singly linked bucket chain chosen
 * by hashKey. putObject takes a head from the lowest non-empty list up to the requested priority.
 * Lookups that pass a priority move the found cell to the tail of that list through
 * changePriority, which also keeps the per-priority counts. Build the table, then fill it with
 * setObjects before putting keys.
 */
package com.prirevik.tile;

import com.prirevik.tile.producer.TileKey;

import java.util.ArrayList;

final class PrioritizedHashTable {
	private final int mNumBuckets;
	/**
	 * Head of each priority's list, indexed 0 to highestPriority; a null head means no cell has
	 * that priority.
	 */
	private final Entry[] mPriorityManager;
	private final Entry[] mBuckets;
	private final int mSize;
	/**
	 * Per-priority counts: setObjects raises priority 0 and changePriority moves them;
	 * getAvailableSize sums them.
	 */
	private final int[] mUsedTracker;

	public PrioritizedHashTable(int numBuckets, int size, int highestPriority) {
		mNumBuckets = numBuckets;
		mBuckets = new Entry[numBuckets];
		mSize = size;
		for (int i = 0; i < numBuckets; i++) {
			mBuckets[i] = null;
		}
		// size must be at least one, because the head of list 0 is cells[0].
		Entry[] cells = new Entry[size];
		for (int i = 0; i < size; i++) {
			cells[i] = new Entry();
		}
		for (int i = 0; i < size; i++) {
			cells[i].isInBucket = false;
			cells[i].priority = 0;
			// All cells start in one list at priority 0 in array order, so setObjects and the
			// first puts use them front to back.
			cells[i].nextInList = i < size - 1 ? cells[i + 1] : null;
			cells[i].prevInList = i > 0 ? cells[i - 1] : null;
		}
		mPriorityManager = new Entry[highestPriority + 1];
		mUsedTracker = new int[highestPriority + 1];
		mPriorityManager[0] = cells[0];
	}

	public void setObjects(Object[] values) {
		if (values.length > mSize) {
			throw new IllegalArgumentException(
					"Number of objects larger than size of the table");
		}
		// Cells that already hold an object are skipped, so a second call fills the empty cells
		// after them.
		Entry cell = mPriorityManager[0];
		while (cell.value != null)
			cell = cell.nextInList;
		for (int i = 0; i < values.length; i++) {
			Entry next = cell.nextInList;
			cell.value = values[i];
			cell = next;
			mUsedTracker[0]++;
		}
	}

	/**
	 * Unlinks each cell reached through the priority lists, hands back the objects they held and
	 * sets every count to zero.
	 */
	public ArrayList<Object> clear() {
		ArrayList<Object> retVal = new ArrayList<Object>();
		for (int i = 0; i < mPriorityManager.length; i++) {
			Entry cell = mPriorityManager[i];
			while (cell != null) {
				Entry next = cell.nextInList;
				cell.nextInList = null;
				if (cell.value != null) {
					retVal.add(cell.value);
					cell.value = null;
				}
				cell.isInBucket = false;
				cell.prevInList = null;
				cell.nextInBucket = null;
				cell = next;
			}
			mUsedTracker[i] = 0;
		}
		return retVal;
	}

	public void remove(long key) {
		int hash = hashKey(key);
		Entry cell = mBuckets[hash];
		// Different keys can share a chain, so only an exact key match ends the walk.
		while (cell != null && cell.key != key) {
			cell = cell.nextInBucket;
		}
		if (cell == null) {
			return;
		}
		removeCellFromBucket(cell, hash);
		// The removed cell keeps its object and goes to the tail of priority 0, so putObject
		// reuses it after older priority-0 cells.
		changePriority(cell, 0);
	}

	public boolean hasObject(long key, int priority) {
		Entry cell = mBuckets[hashKey(key)];
		while (cell != null && cell.key != key) {
			cell = cell.nextInBucket;
		}
		// A cell with a key but no object counts as absent here and keeps its priority.
		if (cell != null && cell.value != null) {
			changePriority(cell, priority);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasObject(long key) {
		Entry cell = mBuckets[hashKey(key)];
		while (cell != null && cell.key != key) {
			cell = cell.nextInBucket;
		}
		// Unlike the two-argument form, any key match counts, with or without an object, and the
		// priority is left alone.
		if (cell != null) {
			return true;
		} else {
			return false;
		}
	}

	public Object getObject(long key, int priority) {
		Entry cell = mBuckets[hashKey(key)];
		while (cell != null && cell.key != key) {
			cell = cell.nextInBucket;
		}
		Object value;
		if (cell != null) {
			// The cell moves to the given priority even when its object is null.
			changePriority(cell, priority);
			value = cell.value;
		} else {
			value = null;
		}
		return value;
	}
	
	public Object getObject(long key) {
		Entry cell = mBuckets[hashKey(key)];
		while (cell != null && cell.key != key) {
			cell = cell.nextInBucket;
		}
		return cell != null ? cell.value : null;
	}
	

	public Object putObject(long key, int priority) {
		Object o = null;
		Entry cell = null;
		int i = 0;
		// Takes the head of the lowest non-empty list among priorities 0..priority. For example,
		// with list 0 empty and list 1 holding A then B, a put at priority 2 reuses A. A null
		// result means no cell at or below priority was found.
		while (i <= priority && cell == null) {
			cell = mPriorityManager[i];
			i++;
		}

		if (cell != null) {
			int newHash = hashKey(key);
			// Computed before key is overwritten, so the cell can leave the chain of its previous
			// key.
			int oldHash = hashKey(cell.key);
			if (!cell.isInBucket) {
				// A cell never put, or unlinked by remove, has no chain to leave.
				addCellToBucket(cell, newHash);
				changePriority(cell, priority);
			} else if (cell.priority <= priority) {
				removeCellFromBucket(cell, oldHash);
				addCellToBucket(cell, newHash);
				changePriority(cell, priority);
			} else {
				return o;
			}
			// The key changes only after the bucket move; the returned object still holds whatever
			// the previous key left in it.
			cell.key = key;
			o = cell.value;
		}
		return o;
	}

	public int setPriority(int imageKey, int priority) {
		int retVal = 0;
		// Image key 0 is ignored and reports no changes.
		if (imageKey == 0)
			return retVal;
		for (int i = 0; i < mPriorityManager.length; i++) {
			// The target list is skipped, so cells appended to its tail here are not walked again.
			if (i == priority)
				continue;
			Entry cell = mPriorityManager[i];
			while (cell != null) {

				int cellImageKey = TileKey.getImageKey(cell.key);
				// Saved first because changePriority relinks the cell into another list.
				Entry next = cell.nextInList;
				if (cellImageKey == imageKey && cell.priority != priority) {
					changePriority(cell, priority);
					retVal++;
				}
				cell = next;
			}
		}
		return retVal;
	}

	private int hashKey(long key) {
		if (key < 0) {
			// Negative keys are negated first because Java's % keeps the dividend's sign; with 20
			// buckets, keys 45 and -45 both give 5.
			return (int) (-key % mNumBuckets);
		} else {
			return (int) (key % mNumBuckets);
		}
	}

	private void addCellToBucket(Entry cell, int hashKey) {
		Entry first = mBuckets[hashKey];
		if (first == null) {
			mBuckets[hashKey] = cell;
		} else {
			while (first.nextInBucket != null) {
				first = first.nextInBucket;
			}
			first.nextInBucket = cell;
		}
		cell.isInBucket = true;
		// The cell becomes the chain's tail, so any stale next link from an earlier chain is
		// cleared.
		cell.nextInBucket = null;
	}

	private void removeCellFromBucket(Entry cell, int hashKey) {
		cell.isInBucket = false;
		Entry first = mBuckets[hashKey];

		// A head cell is replaced by its successor; the predecessor search below then finds no
		// match and changes nothing.
		if (cell == first) {
			mBuckets[hashKey] = cell.nextInBucket;
		}
		while (first != null && first.nextInBucket != cell) {
			first = first.nextInBucket;
		}
		if (first != null) {
			first.nextInBucket = cell.nextInBucket;
		}
	}

	private void changePriority(Entry cell, int priority) {
	    // Already last in the list of its priority, nothing to move
	    if (cell.nextInList == null && cell.priority == priority) return;
	    
		Entry prev = cell.prevInList;
		Entry next = cell.nextInList;

		// A cell without a predecessor was the head of its old list, so the head passes to its
		// successor.
		if (prev != null) {
			prev.nextInList = next;
		} else {
			mPriorityManager[cell.priority] = next;
		}
		if (next != null) {
			next.prevInList = prev;
		}
		// Same priority: move cell to the end of its list
		if (cell.priority == priority) {
			// next is non-null here, because the early return already handled a same-priority cell
			// that is last.
			while (next.nextInList != null) {
				next = next.nextInList;
			}
			next.nextInList = cell;
			cell.prevInList = next;
			cell.nextInList = null;
		} else {
			// New priority: append cell to the end of that list
			next = mPriorityManager[priority];
			if (next != null) {
				// These checks only log; the cell is appended either way.
				if (next.prevInList != null) {
					LogUtil.e("Error in prioritized list, first object for priority is not first in list");
				}

				while (next.nextInList != null) {
					next = next.nextInList;
					if (next.priority != priority) {
						LogUtil.e("Error in prioritized list, entry in list: "
								+ priority + " has priority " + next.priority);
					}
				}
				next.nextInList = cell;
				cell.prevInList = next;
				cell.nextInList = null;
			} else {
				mPriorityManager[priority] = cell;
				cell.prevInList = null;
				cell.nextInList = null;
			}
			// Counts change only on a real priority change; a same-priority move leaves them as
			// they are.
			mUsedTracker[cell.priority]--;
			mUsedTracker[priority]++;
		}

		cell.priority = priority;
	}

	public int getAvailableSize(int priority) {
		int retVal = 0;
		// Counts 3, 1, 2 with priority 1 give 4, the cells a put at priority 1 could reuse.
		for (int i = 0; i <= priority; i++) {
			retVal += mUsedTracker[i];
		}
		return retVal;
	}

	/**
	 * One pool cell; priority names the list it is in, and key and nextInBucket matter only while
	 * isInBucket is true.
	 */
	private class Entry {
		Object value;
		boolean isInBucket;
		long key;
		Entry nextInBucket;
		Entry nextInList;
		Entry prevInList;
		int priority;
	}

	/**
	 * For checking that the table is sane
	 * 
	 *  Counts objects in table, compares the count to the table size
	 *  and to the available size and prints the result
	 */
	
	public void printCacheStatus() {
		
		int numberOfCountedObjects = 0;
		for (int i = 0; i < mPriorityManager.length; i++) {
			int elementsInCurrentPriority = 0;
			Entry cell = mPriorityManager[i];

			while (cell != null) {
	
				elementsInCurrentPriority++;
			
				// Only the upper 32 bits of the key are logged.
				long cellKey = cell.key >> 32;
				LogUtil.d("cellKey " + cellKey + " prio " + cell.priority);
				
				cell = cell.nextInList;
				if(cell != null && cell.priority != i) {
					LogUtil.w("prio " + cell.priority + " found in list " + i);				
				}
			}
			if(elementsInCurrentPriority != 0) {
				LogUtil.d("********Priority: " + i + ": " + elementsInCurrentPriority + " objects");
			}

			numberOfCountedObjects += elementsInCurrentPriority;
		}

		if(numberOfCountedObjects != mSize) {
			LogUtil.d("********mSize " + mSize + " != numberOfCountedObjects " + numberOfCountedObjects);
		}

		int nbrAvailable = getAvailableSize(mPriorityManager.length - 1);
		if(mSize != nbrAvailable) {
			LogUtil.d("********mSize " + mSize + " != available " + nbrAvailable);
		}
	}
}
