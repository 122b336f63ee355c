/*
 * Keeps an Aggregator that is built off the UI thread and answers size, identity, item and
 * aspect-ratio queries from it by moving it to a position first. startNewLoadTask runs a
 * LoadAggregatorTask, which builds a new Aggregator from mProperties with the content resolver and
 * mCancellationSignal. The task's onPostExecute installs the result in mAggregator. It then calls
 * onAggregatorLoaded, which registers content observers and picks an AdapterResult, and passes
 * that result to notifyListeners. Load requests that arrive while a task runs are folded into one
 * follow-up reload. close cancels the task and the signal and closes the aggregator.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.UriData;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Adapter that supports AggregatorImpl.
 */
public abstract class BaseAggregatorAdapter extends BaseAdapter implements
        UpdatablePropertiesAdapter {
    private static final float DEFAULT_ASPECT_RATIO = 1.0f;
    /**
     * Starts as the aggregator from the no-argument factory, so queries have an object to use
     * before the first load replaces it in onPostExecute.
     */
    protected Aggregator mAggregator = AggregatorFactory.newAggregator();
    protected Properties[] mProperties;
    protected final Set<ContentFlags> mFlags;
    private LoadAggregatorTask mLoadTask;
    /**
     * Passed to the background query; a CancellationSignal stays cancelled once cancelled, so each
     * new task gets a fresh one.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param requester The requester used for requesting item displaying
     *            and probably other stuff.
     * @param itemPools Object containing all the item pools.
     * @param flags A structure containing flags for the aggregator.
     * @param properties properties for the aggregator.
     * @see Aggregator
     * @see Properties
     */
    public BaseAggregatorAdapter(Context context, UiItemRequester requester, ItemPools itemPools,
            Set<ContentFlags> flags, Properties... properties) {
        super(context, requester, itemPools);
        mFlags = flags;
        mProperties = properties;
        mCancellationSignal = new CancellationSignal();
    }

    @Override
    public Properties[] getProperties() {
        checkNotClosed();
        // Returns a copy, so callers cannot change the array the adapter registers observers from.
        return Arrays.copyOf(mProperties, mProperties.length);
    }

    @Override
    public void setProperties(Properties[] properties) {
        checkNotClosed();
        Properties[] newProperties = Arrays.copyOf(properties, properties.length);

        // registerObservers reads mProperties, so observers for the old base URIs are removed
        // before the swap and the new URIs are registered after it.
        if (mRegisteredObservers) {
            unregisterObservers();
            mProperties = newProperties;
            registerObservers();
        } else {
            mProperties = newProperties;
        }
        onContentChange(null);
    }

    @Override
    public int getSize() {
        checkNotClosed();
        return mAggregator.getSize();
    }

    @Override
    public long getIdentity(int position) {
        checkNotClosed();
        // Stays 0 when the aggregator cannot move to the position.
        long identity = 0;
        if (mAggregator.moveToPosition(position)) {
            identity = AggregatorUtil.createIdentity(mAggregator);
        }
        return identity;
    }

    @Override
    public long getHighResIdentity(int position) {
        checkNotClosed();
        long highresIdentity;

        // Three outcomes: a valid row with a HIGH_RES_URI column gives its identity, a valid row
        // without it gives 0, and an invalid position falls back to the superclass.
        if (mAggregator.moveToPosition(position)) {

            if (mAggregator.exists(Indices.HIGH_RES_URI)) {
                highresIdentity = AggregatorUtil.createHighResIdentity(mAggregator);
            } else {
                highresIdentity = 0;
            }
        } else {
            highresIdentity = super.getHighResIdentity(position);
        }
        return highresIdentity;
    }

    @Override
    public int getPosition(Uri uri) {
        checkNotClosed();
        // Linear scan that compares each row's ID column with the uri's trailing id. For example,
        // a uri ending in /42 returns the first row whose ID is 42. Rows without an ID read as -1,
        // and -1 is returned if nothing matches.
        long id = ContentUris.parseId(uri);
        int index = -1;
        for (int i = 0; i < mAggregator.getSize(); i++) {
            if (mAggregator.moveToPosition(i)) {
                if (mAggregator.getLong(Indices.ID, -1) == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    protected void startNewLoadTask(boolean refresh, Uri uri) {
        checkNotClosed();
        // While a task runs, only the flag is set, so any number of requests lead to one reload.
        // That reload reuses the running task's uri, so the uri passed here is dropped.
        if (mLoadTask != null && mLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadTask.mNeedsReload = true;
        } else {
            mCancellationSignal = new CancellationSignal();
            mLoadTask = new LoadAggregatorTask(refresh, uri);
            mLoadTask.execute();
        }
    }

    @Override
    public void close() {
        super.close();
        // Cancelling the signal can abort the aggregator query in progress; any aggregator the
        // task still returns is closed in onCancelled.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mCancellationSignal.cancel();
        }
        mAggregator.close();
    }

    /**
     * Callback method for when a new Aggregator has been loaded.
     * <p>
     * Overriding methods should run on the UI thread.
     *
     * @param aggregator The newly created aggregator.
     */
    protected AdapterResult onAggregatorLoaded(Aggregator aggregator) {
        checkNotClosed();
        AdapterResult result;
        // A closed aggregator gives an error, an empty one gives EMPTY with mNoContentMsg, and
        // anything else gives the default result. Observers are registered in every case.
        if (mAggregator.isClosed()) {
            Logger.d("Out of sync, cursor has been closed.");
            result = new AdapterResult(AdapterResult.Status.ERROR_INVALID_POSITION,
                    "Invalid position, The cursor has been closed");
        } else if (mAggregator.isEmpty()) {
            result = new AdapterResult(AdapterResult.Status.EMPTY,
                    mNoContentMsg);
        } else {
            result = new AdapterResult();
        }

        registerObservers();
        return result;
    }

    @Override
    public float getViewAspectRatio(int position) {
        checkNotClosed();
        if (mAggregator.moveToPosition(position)) {
            return AggregatorUtil.getAspectRatio(mAggregator);
        } else {
            // Posts the error to listeners on the main thread and falls through to return 1.0.
            sendInvalidPositionToAdapter(position);
        }
        return DEFAULT_ASPECT_RATIO;
    }

    @Override
    public Object getItem(int position) {
        checkNotClosed();
        if (mAggregator.moveToPosition(position)) {
            return AggregatorUtil.createItem(mContext, mAggregator, mFlags);
        }
        return null;
    }

    @Override
    public Set<ContentFlags> getContentFlags() {
        checkNotClosed();
        // Returns a copy, so callers cannot change the adapter's flags.
        return EnumSet.copyOf(mFlags);
    }

    @Override
    public void setFlags(Set<ContentFlags> flags) {
        // Changes the set given to the constructor in place, so that set must support clear and
        // addAll.
        mFlags.clear();
        mFlags.addAll(flags);
    }

    /**
     * Callback called when an invalid position has been detected. This method
     * sends {@link AdapterResult.Status#ERROR_INVALID_POSITION} to all
     * listeners.
     *
     * @param position The invalid position.
     */
    protected void sendInvalidPositionToAdapter(final int position) {
        checkNotClosed();
        // The size is read now, when the bad position is found, and the message is posted to the
        // main looper so listeners get it on the UI thread.
        final int size = mAggregator.getSize();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                sendOnAdapterResultToListeners(new AdapterResult(
                        AdapterResult.Status.ERROR_INVALID_POSITION,
                        "Invalid position : Position " + position + " is invalid. Size is "
                                + size));
            }
        });
    }

    /**
     * Register observers for all Uris.
     */
    protected void registerObservers() {
        checkNotClosed();
        // The flag keeps repeated calls from registering the same URIs twice. Each base URI of
        // every Properties entry is registered with its own descendants setting.
        if (!mRegisteredObservers) {
            // Register content observers
            for (Properties p : mProperties) {
                for (UriData dir : p.getBaseUris()) {
                    registerContentObserver(dir.getUri(), dir.getDescendents());
                }
            }
            mRegisteredObservers = true;
        }
    }

    /**
     * Class that loads an Aggregator asynchronously.
     */
    private class LoadAggregatorTask extends AsyncTaskWrapper<Void, Void, Aggregator> {
        /**
         * True means an aggregator is already installed, and it is closed before the new one
         * replaces it.
         */
        private final boolean mIsReloaded;
        private final Uri mUri;
        /**
         * Set by startNewLoadTask while this task runs and read once in onPostExecute.
         */
        protected boolean mNeedsReload;

        /**
         * Constructor.
         *
         * @param isReloaded <code>true</code> if the adapter has been
         *            previously loaded and this task is called to reload
         *            it, otherwise <code>false</code>.
         * @param uri The uri to notify the listeners with.
         */
        public LoadAggregatorTask(boolean isReloaded, Uri uri) {
            mIsReloaded = isReloaded;
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
            sendOnAdapterResultToListeners(new AdapterResult(AdapterResult.Status.LOADING, null));
        }

        @Override
        protected Aggregator doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    return AggregatorFactory.newAggregator(
                            mContext.getContentResolver(), mCancellationSignal, mProperties);
                } catch (AggregatorException e) {
                    // On failure it falls through to an empty aggregator, so onPostExecute never
                    // gets null.
                    Logger.w("Got exception while creating aggregator", e);
                }
            }
            // Even when cancelled, make sure there is an Aggregator to pass forward, but most
            // likely, the
            // Aggregator will be closed in onCancelled.
            return AggregatorFactory.newAggregator();
        }

        @Override
        protected void onCancelled(Aggregator result) {
            if (result != null) {
                result.close();
            }
        }

        @Override
        protected void onPostExecute(Aggregator result) {
            if (mIsRunning) {
                // Only reloads close the previous aggregator; on a first load the one from the
                // field initializer is replaced without being closed.
                if (mIsReloaded) {
                    mAggregator.close();
                }
                // onAggregatorLoaded checks mAggregator, so the swap must come before the call.
                mAggregator = result;
                AdapterResult adapterResult = onAggregatorLoaded(mAggregator);
                notifyListeners(mIsReloaded, mUri, adapterResult);
            } else {
                // If an aggregator was created, don't forget to close it.
                result.close();
            }

            // The follow-up reload passes true so the aggregator just installed is closed when
            // replaced. It starts whether or not the adapter was running.
            if (mNeedsReload) {
                mLoadTask = new LoadAggregatorTask(true, mUri);
                mLoadTask.execute();
            }
        }
    }
}
