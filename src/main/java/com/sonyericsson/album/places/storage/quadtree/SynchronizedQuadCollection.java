package com.sonyericsson.album.places.storage.quadtree;

import com.sonyericsson.album.util.Preconditions;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A {@link QuadCollection} that synchronizes calls to a contained {@link QuadCollection} by using
 * its own {@link ReadWriteLock}.
 *
 * @param <T> The data type to work with.
 */
public final class SynchronizedQuadCollection<T> implements QuadCollection<T> {

    /**
     * Only calls made through this wrapper take mLock. Calls made on the delegate directly are not
     * covered.
     */
    private final QuadCollection<T> mQuadCollection;
    /**
     * The read lock lets get, size and getObject run together. put and clear take the write lock
     * because put may split nodes and rebuild the item lists that readers walk.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Private, so instances come only from newInstance().
     */
    private SynchronizedQuadCollection(QuadCollection<T> quadCollection) {
        mQuadCollection = quadCollection;
    }

    /**
     * Assigns a new instance of a {@link SynchronizedQuadCollection}.
     * @param collection The {@link QuadCollection} to delegate calls to.
     * @param <T> The data type to work with.
     * @return the new {@link SynchronizedQuadCollection} instance created.
     */
    public static <T> QuadCollection<T> newInstance(QuadCollection<T> collection) {
        Preconditions.checkNotNull(collection);
        return new SynchronizedQuadCollection<T>(collection);
    }

    @Override
    public boolean put(int id, int lat, int lon, T object) {
        mLock.writeLock().lock();
        try {
            return mQuadCollection.put(id, lat, lon, object);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        mLock.writeLock().lock();
        try {
            mQuadCollection.clear();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public List<T> get(int latNorth, int lonWest, int latSouth, int lonEast) {
        mLock.readLock().lock();
        try {
            // The returned list is used after the read lock is released. QuadTree.get builds a new
            // list on every call, so that list is not part of the tree.
            return mQuadCollection.get(latNorth, lonWest, latSouth, lonEast);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public int size() {
        mLock.readLock().lock();
        try {
            return mQuadCollection.size();
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public T getObject(int id) {
        mLock.readLock().lock();
        try {
            return mQuadCollection.getObject(id);
        } finally {
            mLock.readLock().unlock();
        }
    }
}
