/*
 * Merges several weighted banner aggregators, one per RandomBannerType, into a single cursor-like
 * aggregator and picks the current one by a weighted random draw. The constructor builds the
 * aggregator for a first, weight-chosen type straight away. It falls back to images or videos when
 * that type is empty. A background LoadAggregatorTask then builds the remaining types and appends
 * them to mAggregatorList under its lock. Each moveToNext removes the shown item's ID from every
 * aggregator, draws a new playable type and advances that aggregator, and every read or
 * positioning call goes to the matching aggregator through getCurrent.
 */
package com.sonyericsson.album.banner.aggregator;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.banner.RandomBannerType;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.TaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** {@hide} */
public class MergedWeightPlaylistAggregator extends PlaylistAggregator implements TaskMonitor.CancelListener {
    /**
     * Default passed when reading the current row's ID, so removeLastPlayedId always has a value
     * to remove.
     */
    private static final long INVALID_ID = -1;
    private final Context mContext;
    private final CancellationSignal mSignal;
    /**
     * Set only when initAggregator starts the background load; onCancelTask cancels the load
     * through this reference.
     */
    private AsyncTaskWrapper<Void, Void, Void> mLoadAggregatorTask = null;
    /**
     * Guarded by its own monitor because the background task appends to it and close clears it;
     * other code reads it inside a locked section or through getAggregatorList's snapshot.
     */
    private final List<WeightPlaylistAggregator> mAggregatorList = new ArrayList<WeightPlaylistAggregator>();
    /**
     * Null until the first moveToNext or getCurrent, which seed it from mFirstBannerType.
     */
    private RandomBannerType mRandomBannerType;
    /**
     * Stays RANDOM_IMAGE unless initAggregator first built a non-empty aggregator of another type.
     */
    private RandomBannerType mFirstBannerType = RandomBannerType.RANDOM_IMAGE;
    /**
     * Selects between each subclass's createWithLimit and createAll factories.
     */
    private boolean mIsUseLimit;
    /**
     * Read by the background task inside the list lock to decide whether its new aggregators are
     * closed instead of added.
     */
    private boolean mIsClosed;

    public MergedWeightPlaylistAggregator(Context context, CancellationSignal signal, boolean isUseLimit) {
        // super() passes a null aggregator and playlist, so this class overrides the playlist and
        // read methods to go through getCurrent instead.
        super();
        mContext = context;
        mSignal = signal;
        mIsUseLimit = isUseLimit;
        // Runs in the constructor so that at least one aggregator is in the list before any call
        // reaches getCurrent.
        initAggregator();
    }

    @Override
    public boolean moveToNext() {
        // Skipped on the first call, when nothing has been shown yet whose ID could be removed.
        if (mRandomBannerType != null) {
            removeLastPlayedId();
        }
        if (mRandomBannerType != null) {
            // Later calls draw a new type by weight, choosing only among aggregators that can
            // still play.
            RandomBannerType bannerType = getBannerContentTypeFromAggregator();
            Logger.d(LogCat.BANNER, "BannerType is changing to " + bannerType + " from " + mRandomBannerType);
            mRandomBannerType = bannerType;
        } else {
            mRandomBannerType = mFirstBannerType;
            Logger.d(LogCat.BANNER, "First BannerType is " + mRandomBannerType);
        }
        // If no aggregator of the chosen type has loaded yet, getCurrent falls back to the
        // RANDOM_IMAGE aggregator.
        return getCurrent().moveToNext();
    }

    @Override
    public int getOffsetPosition(int offset) {
        return getCurrent().getOffsetPosition(offset);
    }

    @Override
    public int getPlaylistPosition(int baseOffset) {
        return getCurrent().getPlaylistPosition(baseOffset);
    }

    @Override
    public int getPlaylistIndex() {
        return getCurrent().getPlaylistIndex();
    }

    @Override
    public void setPlaylistIndex(int index) {
        getCurrent().setPlaylistIndex(index);
    }

    @Override
    public Uri getUri() {
        return getCurrent().getUri();
    }

    @Override
    public int getInt(Indices index) {
        return getCurrent().getInt(index);
    }

    @Override
    public int getInt(Indices index, int defaultValue) {
        return getCurrent().getInt(index, defaultValue);
    }

    @Override
    public int getIntOrThrow(Indices index) throws IllegalArgumentException {
        return getCurrent().getIntOrThrow(index);
    }

    @Override
    public boolean getIntBoolean(Indices index) {
        return getCurrent().getIntBoolean(index);
    }

    @Override
    public boolean getIntBoolean(Indices index, boolean defaultValue) {
        return getCurrent().getIntBoolean(index, defaultValue);
    }

    @Override
    public boolean getIntBooleanOrThrow(Indices index) throws IllegalArgumentException {
        return getCurrent().getIntBooleanOrThrow(index);
    }

    @Override
    public double getDouble(Indices index) {
        return getCurrent().getDouble(index);
    }

    @Override
    public double getDouble(Indices index, double defaultValue) {
        return getCurrent().getDouble(index, defaultValue);
    }

    @Override
    public double getDoubleOrThrow(Indices index) throws IllegalArgumentException {
        return getCurrent().getDoubleOrThrow(index);
    }

    @Override
    public float getFloat(Indices index) {
        return getCurrent().getFloat(index);
    }

    @Override
    public float getFloat(Indices index, float defaultValue) {
        return getCurrent().getFloat(index, defaultValue);
    }

    @Override
    public float getFloatOrThrow(Indices index) throws IllegalArgumentException {
        return getCurrent().getFloatOrThrow(index);
    }

    @Override
    public long getLong(Indices index) {
        return getCurrent().getLong(index);
    }

    @Override
    public long getLong(Indices index, long defaultValue) {
        return getCurrent().getLong(index, defaultValue);
    }

    @Override
    public long getLongOrThrow(Indices index) throws IllegalArgumentException {
        return getCurrent().getLongOrThrow(index);
    }

    @Override
    public String getString(Indices index) {
        return getCurrent().getString(index);
    }

    @Override
    public String getString(Indices index, String defaultValue) {
        return getCurrent().getString(index, defaultValue);
    }

    @Override
    public String getStringOrThrow(Indices index) throws IllegalArgumentException {
        return getCurrent().getStringOrThrow(index);
    }

    @Override
    public int getSize() {
        // Sums over a snapshot, so aggregators added later by the background task raise the size
        // once they arrive.
        int size = 0;
        for (WeightPlaylistAggregator aggregator : getAggregatorList()) {
            size += aggregator.getSize();
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        // True only when every loaded aggregator is empty, or when none remain after close.
        return getSize() == 0;
    }

    @Override
    public synchronized void close() {
        // Set before the list lock is taken. If the background task holds the lock first, its
        // additions are already listed and are closed here; otherwise it sees the flag and closes
        // its own results.
        mIsClosed = true;
        synchronized (mAggregatorList) {
            for (WeightPlaylistAggregator aggregator: mAggregatorList) {
                aggregator.close();
            }
            mAggregatorList.clear();
        }
    }

    @Override
    public synchronized boolean isClosed() {
        return mIsClosed;
    }

    @Override
    public boolean moveToPosition(int position) {
        return getCurrent().moveToPosition(position);
    }

    @Override
    public boolean moveToFirst() {
        return getCurrent().moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return getCurrent().moveToLast();
    }

    @Override
    public boolean exists(Indices index) {
        return getCurrent().exists(index);
    }

    @Override
    public Bundle getExtras() {
        return getCurrent().getExtras();
    }

    @Override
    public Aggregator getAggregator() {
        // Returns a new aggregator from AggregatorFactory, not one of the merged aggregators.
        return AggregatorFactory.newAggregator();
    }

    private void initAggregator() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // types built below are removed from it.
        final List<RandomBannerType> queryTypes = new ArrayList<RandomBannerType>(
                Arrays.asList(RandomBannerType.values()));
        // Draws over all types, whether or not they have content, so the first banner follows the
        // configured weights.
        RandomBannerType initBannerType = initRandomBannerType();
        WeightPlaylistAggregator initAggregator;
        switch (initBannerType) {
        case RANDOM_IMAGE:
            // createDefaultAggregator adds the image aggregator, and also adds video when images
            // are empty.
            createDefaultAggregator(queryTypes);
            break;
        case RANDOM_VIDEO:
            initAggregator = createWeightPlaylistAggregator(RandomBannerType.RANDOM_VIDEO);
            queryTypes.remove(RandomBannerType.RANDOM_VIDEO);
            if (!initAggregator.isEmpty()) {
                mAggregatorList.add(initAggregator);
                mFirstBannerType = RandomBannerType.RANDOM_VIDEO;
            } else {
                // With no videos, the image aggregator is added even if empty; video stays out of
                // queryTypes, so the background task does not query it again.
                initAggregator.close();
                initAggregator = createWeightPlaylistAggregator(RandomBannerType.RANDOM_IMAGE);
                queryTypes.remove(RandomBannerType.RANDOM_IMAGE);
                mAggregatorList.add(initAggregator);
            }
            break;
        default:
            // Any other type is kept only when it has content; otherwise it is closed and the
            // image/video default applies.
            initAggregator = createWeightPlaylistAggregator(initBannerType);
            queryTypes.remove(initBannerType);
            if (!initAggregator.isEmpty()) {
                mAggregatorList.add(initAggregator);
                mFirstBannerType = initBannerType;
            } else {
                initAggregator.close();
                createDefaultAggregator(queryTypes);
            }
            break;
        }

        // queryTypes now holds only the types not yet built. The load starts only when TaskMonitor
        // reports no running task; otherwise the merged list keeps just the aggregators built
        // above.
        if (!TaskMonitor.isRunningTask()) {
            TaskMonitor.setNeedRestartTask(false);
            // Registers this so a cancel from TaskMonitor reaches onCancelTask; onPostExecute and
            // onCancelled unregister it.
            TaskMonitor.setCancelListener(this);
            mLoadAggregatorTask = new LoadAggregatorTask(queryTypes);
            mLoadAggregatorTask.execute();
        }
    }

    /**
     * Builds the aggregators for the remaining types off the calling thread and appends them to
     * the shared list in one locked step.
     */
    private class LoadAggregatorTask extends AsyncTaskWrapper<Void, Void, Void> {
        List<RandomBannerType> mQueryTypes;

        LoadAggregatorTask(List<RandomBannerType> types) {
            mQueryTypes = types;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Collects into a local list first, so the queries run without holding the list lock.
            List<WeightPlaylistAggregator> aggregatorList = new ArrayList<WeightPlaylistAggregator>();
            WeightPlaylistAggregator aggregator;
            for (RandomBannerType type : mQueryTypes) {
                aggregator = createWeightPlaylistAggregator(type);
                switch (type) {
                // An image aggregator is kept even when empty so that getCurrent's RANDOM_IMAGE
                // fallback can find one; other types are kept only when they have content.
                case RANDOM_IMAGE:
                    aggregatorList.add(aggregator);
                    break;
                default:
                    if (!aggregator.isEmpty()) {
                        aggregatorList.add(aggregator);
                    } else {
                        aggregator.close();
                    }
                    break;
                }
            }

            synchronized (mAggregatorList) {
                // If the signal was cancelled or close ran meanwhile, the new aggregators are
                // closed instead of being added to a list that is no longer closed again.
                if (mSignal.isCanceled() || mIsClosed) {
                    for (WeightPlaylistAggregator w: aggregatorList) {
                        w.close();
                    }
                } else {
                    for (WeightPlaylistAggregator w: aggregatorList) {
                        mAggregatorList.add(w);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Unregisters the cancel listener once the load finishes; onCancelled does the same on
            // cancellation.
            TaskMonitor.setCancelListener(null);
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            TaskMonitor.setCancelListener(null);
        }
    }

    /**
     * Resolves the aggregator for mRandomBannerType, else any RANDOM_IMAGE aggregator; with
     * neither in the list, as after close, it throws IllegalStateException.
     */
    private WeightPlaylistAggregator getCurrent() {
        if (mRandomBannerType == null) {
            mRandomBannerType = mFirstBannerType;
        }
        // Iterates a snapshot, so a concurrent append by the background task cannot disturb either
        // loop.
        List<WeightPlaylistAggregator> aggregatorList = getAggregatorList();
        for (WeightPlaylistAggregator aggregator : aggregatorList) {
            if (mRandomBannerType.equals(aggregator.getType())) {
                return aggregator;
            }
        }
        for (WeightPlaylistAggregator aggregator : aggregatorList) {
            if (RandomBannerType.RANDOM_IMAGE.equals(aggregator.getType())) {
                return aggregator;
            }
        }
        throw new IllegalStateException("Invalid state");
    }

    private RandomBannerType initRandomBannerType() {
        return getBannerContentTypeByWeight(Arrays.asList(RandomBannerType.values()));
    }

    /**
     * Lists the types whose aggregators are playable and draws one of them by weight.
     */
    private RandomBannerType getBannerContentTypeFromAggregator() {
        List<RandomBannerType> aggregatorBannerType = new ArrayList<RandomBannerType>();

        synchronized (mAggregatorList) {
            for (WeightPlaylistAggregator aggregator: mAggregatorList) {
                if (aggregator.isPlayable()) {
                    aggregatorBannerType.add(aggregator.getType());
                }
            }

            // When none is playable, each aggregator is reshuffled and checked again; if still
            // none, the weighted draw returns RANDOM_IMAGE.
            if (aggregatorBannerType.isEmpty()) {
                for (WeightPlaylistAggregator aggregator: mAggregatorList) {
                    aggregator.shuffle();
                    if (aggregator.isPlayable()) {
                        aggregatorBannerType.add(aggregator.getType());
                    }
                }
            }
        }

        return getBannerContentTypeByWeight(aggregatorBannerType);
    }

    /**
     * Picks a type with probability proportional to its weight. Example with weights 3 and 1: the
     * total is 4 and rand is 0 to 3; 0–2 return the first type, while 3 becomes 0 after
     * subtracting 3 and returns the second.
     */
    private RandomBannerType getBannerContentTypeByWeight(List<RandomBannerType> list) {
        if (list.isEmpty()) {
            return RandomBannerType.RANDOM_IMAGE;
        }

        int maxWeight = 0;
        for (RandomBannerType type: list) {
            maxWeight += type.getWeight();
        }

        // Random.nextInt needs a positive bound, so the weights in a non-empty list must sum above
        // zero.
        int rand = new Random().nextInt(maxWeight);
        for (RandomBannerType type: list) {
            if (rand < type.getWeight()) {
                return type;
            }
            rand -= type.getWeight();
        }
        return RandomBannerType.RANDOM_IMAGE;
    }

    /**
     * Every type uses the same context and cancellation signal; only the factory variant changes.
     */
    private WeightPlaylistAggregator createWeightPlaylistAggregator(RandomBannerType type) {
        if (mIsUseLimit) {
            return createWeightPlaylistAggregatorWithLimit(type);
        } else {
            return createWeightPlaylistAggregatorForAll(type);
        }
    }

    private WeightPlaylistAggregator createWeightPlaylistAggregatorWithLimit(RandomBannerType type) {
        switch (type) {
        case RANDOM_IMAGE:
            return RandomImageAggregator.createWithLimit(mContext, mSignal);
        case RANDOM_VIDEO:
            return RandomVideoAggregator.createWithLimit(mContext, mSignal);
        case FAVORITE:
            return FavoriteAggregator.createWithLimit(mContext, mSignal);
        case SAME_DAY:
            return SameDayAggregator.createWithLimit(mContext, mSignal);
        case TODAY:
            return TodayAggregator.createWithLimit(mContext, mSignal);
        default:
            throw new IllegalStateException("Invalid type");
        }
    }

    private WeightPlaylistAggregator createWeightPlaylistAggregatorForAll(RandomBannerType type) {
        switch (type) {
        case RANDOM_IMAGE:
            return RandomImageAggregator.createAll(mContext, mSignal);
        case RANDOM_VIDEO:
            return RandomVideoAggregator.createAll(mContext, mSignal);
        case FAVORITE:
            return FavoriteAggregator.createAll(mContext, mSignal);
        case SAME_DAY:
            return SameDayAggregator.createAll(mContext, mSignal);
        case TODAY:
            return TodayAggregator.createAll(mContext, mSignal);
        default:
            throw new IllegalStateException("Invalid type");
        }
    }

    /**
     * Adds the image aggregator even if empty, and tries video only in that case: a non-empty
     * video aggregator is added and becomes the first type, while an empty one is closed. Each
     * type tried is removed from types so the background task skips it.
     */
    private void createDefaultAggregator(List<RandomBannerType> types) {
        WeightPlaylistAggregator aggregator = createWeightPlaylistAggregator(RandomBannerType.RANDOM_IMAGE);
        types.remove(RandomBannerType.RANDOM_IMAGE);
        mAggregatorList.add(aggregator);
        if (aggregator.isEmpty()) {
            aggregator = createWeightPlaylistAggregator(RandomBannerType.RANDOM_VIDEO);
            types.remove(RandomBannerType.RANDOM_VIDEO);
            if (!aggregator.isEmpty()) {
                mAggregatorList.add(aggregator);
                mFirstBannerType = RandomBannerType.RANDOM_VIDEO;
            } else {
                aggregator.close();
            }
        }
    }

    /**
     * Copies the list under its lock so callers can iterate without holding it.
     */
    private List<WeightPlaylistAggregator> getAggregatorList() {
        List<WeightPlaylistAggregator> aggregatorList = new ArrayList<WeightPlaylistAggregator>();
        synchronized (mAggregatorList) {
            aggregatorList.addAll(mAggregatorList);
        }
        return aggregatorList;
    }

    /**
     * Removes the current item's ID from every aggregator, so an item shown under one type is not
     * shown again through another.
     */
    private void removeLastPlayedId() {
        synchronized (mAggregatorList) {
            // Nothing is removed when the only aggregator is empty. getCurrent takes this same
            // lock again through getAggregatorList, which Java's reentrant monitors allow.
            if (getCurrent().isEmpty() && mAggregatorList.size() == 1) {
                return;
            }
            long id = getCurrent().getLong(Indices.ID, INVALID_ID);
            for (WeightPlaylistAggregator aggregator: mAggregatorList) {
                aggregator.removeId(id);
            }
        }
    }

    @Override
    public void onCancelTask() {
        // Null when initAggregator did not start a load because a task was already running.
        if (mLoadAggregatorTask != null) {
            mLoadAggregatorTask.cancel(true);
        }
    }
}
