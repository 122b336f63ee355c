package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Map which can be notified its content changed with an {@link Listener}.
 * It is designed for using by adapter to work with {@link RecyclerView}:
 * <ol>
 *     <li>Define an adapter to extend SortedMapAdapter</li>
 *     <li>Set a {@link Callback} to relate with {@link SortedList} </li>
 *     <li>Set the adapter to the input RecyclerView</li>
 *     <li>Use it like a normal {@link Map} Object</li>
 *     <li>The content of the map will be keep in the order defined by the callback</li>
 * </ol>
 *
 * @param <K> type of the key in the map
 * @param <V> type of the element in the map
 * @param <VH> type of the {@link RecyclerView.ViewHolder} for the adapter
 */
public abstract class SortedMapAdapter<K, V, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements Map<K, V> {

    /**
     * Field initializers run before the constructor body, so the wrapper already exists when the
     * SortedList is created with it. The wrapper forwards every list event to the adapter's notify
     * methods, the Callback and the Listeners.
     */
    private final Wrapper<V> mWrapper = new Wrapper<>(this);
    private final SortedList<V> mList;
    /**
     * The map holds key membership and is the source for size(). The sorted list holds the same
     * values in callback order, and every mutator updates both.
     */
    private final Map<K, V> mMap;
    private RecyclerView mRecyclerView;

    /**
     * Creates a adapter for the given class.
     * The adapter would then keep sorted when items are added and added orders when items updated.
     * @param klass type of the element in the list, basically it should be the same type of V.
     *             It is used when instance a new SortedList for sorting internally.
     */
    public SortedMapAdapter(@NonNull Class<V> klass) {
        Objects.requireNonNull(klass);
        mList = new SortedList<>(klass, mWrapper);
        mMap = new HashMap<>();
    }

    /**
     * Set callback for handling sorting and notification. The list would automatically re-order
     * and callback {@link Callback#onInsert(int, int)} will be called after the list is initialized.
     * @param callback callback function to exact items order and notify element changed.
     */
    public void setCallback(Callback<? super V> callback) {
        // The list is cleared before the callback changes and then refilled, so every value is
        // re-sorted under the new ordering. Observers see removals followed by insertions.
        mList.clear();
        mWrapper.setCallback(callback);
        mList.addAll(mMap.values());
    }

    /**
     * Add internal listener to detect list changes.
     * It is suggested to register the listener after the adapter is initialized, i.e.
     * the adapter is set to a RecyclerView; otherwise, it may be not work properly if the order
     * in the internal sorted list mess up until adapter is set to RecyclerView.
     * @param listener listener instance to received changed event.
     */
    public void addListener(@NonNull Listener listener) {
        mWrapper.addListener(listener);
    }

    /**
     * Check if there is given listener already registered in this adapter.
     * @param listener instance of the listener to check.
     * @return true if the given listener exists, vice versa.
     */
    public boolean hasListener(@NonNull Listener listener) {
        return mWrapper.hasListener(listener);
    }

    /**
     * Remove internal listener by given instance. If the instance is found in current list
     * then that instance would not get further notification and be removed.
     * @param listener instance of the listener to remove.
     */
    public void removeListener(@NonNull Listener listener) {
        mWrapper.removeListener(listener);
    }

    @Override
    public int getItemCount() {
        // The count comes from the map, so it matches key membership.
        return size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The reference is cleared before super so getContext() returns null once detaching
        // starts.
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
      *@return Returns the current associated RecyclerView,
      * or null if the adapter is currently not attached to any.
      */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * @return the current Context, or null if the adapter is currently not attached to any.
     */
    public Context getContext() {
        return mRecyclerView != null ? mRecyclerView.getContext() : null;
    }

    @Override
    public void clear() {
        // Both are cleared together so the map and the list never differ in content.
        mMap.clear();
        mList.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    /**
     * Use given key to get position of the item of this key in internal list
     * @param key the key of the item
     * @return returns position of the item with given key, -1 if there is no
     *      item in list contains key of the given one.
     */
    public int indexOfKey(K key) {
        return indexOfValue(mMap.get(key));
    }

    /**
     * Use given value to get position of this value item in the internal list.
     * @param value the value of the item which is desired to get position of it
     * @return returns position of the item with given value, -1 if there is no
     *      item in list has the given value.
     */
    public int indexOfValue(V value) {
        // The result depends on the callback's ordering. It is -1 when the value is not in the
        // list.
        return mList.indexOf(value);
    }

    @Override
    public V get(Object key) {
        return mMap.get(key);
    }

    /**
     * Retrieves the item in the internal list using the given index.
     * @param index order of the item in internal list
     * @return the item object
     */
    public V get(int index) {
        return mList.get(index);
    }

    @Override
    public V put(K key, V value) {
        // A new key adds the value. The same instance under the same key changes nothing and sends
        // no event. A different instance replaces the old one in place, and updateItemAt() may
        // then move it to its new sorted position.
        V old = mMap.put(key, value);
        if (old == null) {
            mList.add(value);
        } else if (old != value) {
            mList.updateItemAt(mList.indexOf(old), value);
        }
        return old;
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> map) {
        Objects.requireNonNull(map);
        // Batching lets consecutive changes be coalesced. finally ends the batch even if a put()
        // throws.
        mList.beginBatchedUpdates();
        try {
            // Entries are put in the current callback's order. With no callback every comparison
            // is 0, and because Collections.sort is stable the map's iteration order is kept.
            List<? extends Entry<? extends K, ? extends V>> entryList = entryList(map);
            for (Entry<? extends K, ? extends V> entry : entryList) {
                put(entry.getKey(), entry.getValue());
            }
        } finally {
            mList.endBatchedUpdates();
        }
    }

    @Override
    public V remove(Object key) {
        V value = mMap.remove(key);
        if (value != null) {
            mList.remove(value);
        }
        return value;
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @NonNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(mMap).entrySet();
    }

    @NonNull
    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(mMap.keySet());
    }

    @NonNull
    @Override
    public Collection<V> values() {
        return Collections.unmodifiableCollection(mMap.values());
    }

    /**
     * Merge content of this map with the input. Elements that have the same key would be updated if
     * it is found with an new element, {@link Listener#onChanged(int, int)} will be invoked in
     * this case and its index in the list may be changed too.
     * Old items that is not found in input can be removed, an
     * {@link Listener#onRemoved(int, int)} would be trigger for the removed item.
     * New items will be put in the map as it is inserted by  {@link #putAll(Map)} method, an
     * {@link Listener#onInserted(int, int)} may be trigger in this case.
     * @param map with new content to merge the local map
     */
    public void syncTo(@NonNull Map<? extends K, ? extends V> map) {
        Objects.requireNonNull(map);

        // The input is copied so it is never modified. Removing matched keys from the copy leaves
        // only new keys for the second loop.
        Map<K, V> dump = new HashMap<>(map);

        // If this map is empty everything is new. If the input is empty everything is removed.
        // Neither case needs matching.
        if (isEmpty()) {
            putAll(dump);
            return;
        } else if (dump.isEmpty()) {
            clear();
            return;
        }

        mList.beginBatchedUpdates();
        try {
            // The loop iterates a sorted snapshot because remove() changes mMap during the loop.
            // Iterating mMap directly would throw ConcurrentModificationException.
            List<? extends Entry<? extends K, ? extends V>> entries = entryList(mMap);
            for (Entry<? extends K, ? extends V> old : entries) {
                K key = old.getKey();
                // A key the input maps to null counts as absent and is removed. For example,
                // {a=null} against {a=x} removes a.
                V value = dump.remove(key);
                if (value != null) {
                    // If the value is the same instance, put() does nothing. Only a different
                    // instance produces a change or a move.
                    put(key, value);

                } else {
                    remove(key);
                }
            }

            // Whatever remains in the copy are keys this map did not have, so each one is
            // inserted.
            for (Entry<? extends K, ? extends V> extra : entryList(dump)) {
                put(extra.getKey(), extra.getValue());
            }
        } finally {
            mList.endBatchedUpdates();
        }
    }

    private List<? extends Entry<? extends K, ? extends V>> entryList(Map<? extends K, ? extends V> map) {
        return entryList(map, new Comparator<V>() {
            @Override
            public int compare(V o1, V o2) {
                // The callback is read at sort time. Without a callback all values compare equal.
                return mWrapper.mCallback == null ? 0 : mWrapper.mCallback.compare(o1, o2);
            }
        });
    }

    private static <K, V> List<Entry<K, V>> entryList(Map<K, V> map, Comparator<? super V> comparator) {
        List<Entry<K, V>> entryList = new ArrayList<>(map.entrySet());
        Collections.sort(entryList, new EntryComparator<K, V>(comparator));
        return entryList;
    }

    /**
     * The interface for sorted list changes, it will be called when the the list changes.
     */
    public interface Listener {
        /**
         * Called when the range of items in the data set have changed.
         * <p>
         * This is an item change event, not a structural change event. It indicates that any
         * reflection of the data in the given position range is out of date and should be updated.
         * The items in the given range retain the same identity (i.e. the order of these items has
         * not changed) but the contents of those items may have changed.
         * <p>
         * This event does not specify what about an item has changed, it is up to the callee
         * to check the backing dataset for the new data.
         *
         * @param position Position of the item that has changed
         * @param count Number of items that have changed in the dataset
         *
         * @see RecyclerView.Adapter#notifyItemRangeChanged(int, int)
         */
        void onChanged(int position, int count);

        /**
         * Called when an item range is inserted into the dataset.
         * <p>
         * This is a structural change event. Representations of other existing items in the data
         * set are still considered up to date and will not be rebound, though their positions may
         * be altered.
         *
         * @param position  Position of the item that has been added
         * @param count Number of items inserted
         *
         * @see RecyclerView.Adapter#notifyItemRangeInserted(int, int)
         */
        void onInserted(int position, int count);

        /**
         * Called when an item range is removed from the data set.
         * <p>
         * This is a structural change event. Representations of other existing items in the data
         * set are still considered up to date and will not be rebound, though their positions may
         * be altered.
         *
         * @param position Position of the item that has been removed
         * @param count Number of items removed
         *
         * @see RecyclerView.Adapter#notifyItemRangeRemoved(int, int)
         */
        void onRemoved(int position, int count);

        /**
         * Called when an item range is moved within the dataset.
         * <p>
         * This is a structural change event. Representations of other existing items in the data
         * set are still considered up to date and will not be rebound, though their positions may
         * be altered.
         * @param fromPosition Previous position of the item.
         * @param toPosition New position of the item.
         *
         * @see RecyclerView.Adapter#notifyItemMoved(int, int)
         */
        void onMoved(int fromPosition, int toPosition);

    }

    /**
     * The interface is for compare operation and event callback of the sorted list.
     * <p>
     * This implementation is the combination of {@link SortedList.Callback} and ListUpdateCallback.
     * You may want to use other implementations of ListUpdateCallback if you wrap
     * SortedList with its utilities.
     *
     * @param <I> type of the element in the sorted list.
     */
    public interface Callback<I> {

        /**
         * Similar to {@link Comparator#compare(Object o1, Object o2)}, should compare two and return,
         * how they should be ordered. Basically, "less" items will be positioned in front of "greater"
         * items.
         * @param o1 first item to compare
         * @param o2 second item to compare
         * @return a negative integer, zero, or a positive integer as the first argument
         * is less than, equal to, or greater than the second.
         */
        int compare(I o1, I o2);


        /**
         * Called by the SortedList when the contents of items in the given range have changed.
         * @param position The first changed item position.
         * @param count    The number of changed items.
         *
         * @see SortedList#updateItemAt(int, Object)
         */
        void onChange(int position, int count);

        /**
         * Called by the SortedList when an item is inserted at the given position.
         *
         * @param position The position of the newly inserted item.
         * @param count    The number of items that have been added.
         */
        void onInsert(int position, int count);

        /**
         * Called by the SortedList when an item is removed at the given position.
         *
         * @param position The position of the item which has been removed.
         * @param count    The number of items which have been removed.
         */
        void onRemove(int position, int count);

        /**
         * Called by the SortedList when an item changes its position in the list.
         *
         * @param fromPosition The previous position of the item before the move.
         * @param toPosition   The new position of the item.
         */
        void onMove(int fromPosition, int toPosition);

        /**
         * Called by the SortedList to decide whether two objects represent the same Item.
         * <p>
         * This method is to be used for detecting a call from compare, or for looking up items
         * being edited via {@link SortedList#updateItemAt(int, Object)} operation.
         * @see SortedList.Callback#areItemsTheSame(Object, Object)
         */
        boolean areItemsTheSame(I oldItem, I newItem);

        /**
         * Called by the SortedList to decide whether the contents of two objects are same.
         * <p>
         * This method is to be used for detecting update changes.
         *
         * @param oldItem old item to compare
         * @param newItem new item to compare
         * @return {@code true} if the contents of the items are the same,
         * {@code false} otherwise.
         *
         * @see SortedList.Callback#areContentsTheSame
         */
        boolean areContentsTheSame(I oldItem, I newItem);

    }

    /**
     * For each list event the user Callback runs first, then SortedListAdapterCallback notifies
     * the adapter, then every Listener is called in the order it was added.
     */
    private static class Wrapper<I> extends SortedListAdapterCallback<I> {

        private Callback<? super I> mCallback;
        private List<Listener> mListeners;

        public Wrapper(RecyclerView.Adapter adapter) {
            super(adapter);
            mListeners = new ArrayList<>();
        }

        public void setCallback(Callback<? super I> callback) {
            mCallback = callback;
        }

        public void addListener(Listener listener) {
            // Duplicates are skipped, using equals(), so a listener is never notified twice for
            // one event.
            if (!hasListener(listener)) {
                mListeners.add(listener);
            }
        }

        public boolean hasListener(Listener listener) {
            return mListeners.contains(listener);
        }

        public void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        @Override
        public boolean areContentsTheSame(I oldItem, I newItem) {
            // Without a callback, contents are never the same, so every update is reported as a
            // change. Items are then the same only when they are the same instance.
            return (mCallback != null) && mCallback.areContentsTheSame(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(I item1, I item2) {
            return mCallback != null ? mCallback.areItemsTheSame(item1, item2) : item1 == item2;
        }

        @Override
        public int compare(I o1, I o2) {
            // Without a callback every comparison is 0, so all items rank as equal.
            return mCallback == null ? 0 : mCallback.compare(o1, o2);
        }

        @Override
        public void onInserted(int position, int count) {
            if (mCallback != null) {
                mCallback.onInsert(position, count);
            }
            super.onInserted(position, count);
            for (Listener l : mListeners) {
                l.onInserted(position, count);
            }

        }

        @Override
        public void onRemoved(int position, int count) {
            if (mCallback != null) {
                mCallback.onRemove(position, count);
            }
            super.onRemoved(position, count);
            for (Listener l : mListeners) {
                l.onRemoved(position, count);
            }
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            if (mCallback != null) {
                mCallback.onMove(fromPosition, toPosition);
            }
            super.onMoved(fromPosition, toPosition);
            for (Listener l : mListeners) {
                l.onMoved(fromPosition, toPosition);
            }
        }

        @Override
        public void onChanged(int position, int count) {
            if (mCallback != null) {
                mCallback.onChange(position, count);
            }
            super.onChanged(position, count);
            for (Listener l : mListeners) {
                l.onChanged(position, count);
            }
        }
    }

    private static class EntryComparator<K, V> implements Comparator<Entry<? extends K, ? extends V>> {

        private Comparator<? super V> mComparator;

        public EntryComparator(Comparator<? super V> comparator) {
            mComparator = comparator;
        }

        @Override
        public int compare(Entry<? extends K, ? extends V> lhs, Entry<? extends K, ? extends V> rhs) {
            // A null comparator makes all entries equal, which keeps their input order under a
            // stable sort.
            return mComparator == null ? 0 : mComparator.compare(lhs.getValue(), rhs.getValue());
        }
    }
}
