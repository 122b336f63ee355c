package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.scenic.component.scroll.ItemGenerator;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.Claimable;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.MediaScannerReceiver;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class providing common functionality for the different {@link Adapter} implementations.
 */
public abstract class BaseAdapter implements Adapter, ContentChangeObserverListener {

    /**
     * Shared empty array: this adapter has no dividers.
     */
    private static final int[] sDividerPositions = new int[0];
    protected Context mContext;
    protected final ItemGenerator mItemGenerator;
    /** The finishedListener that is the end-part of the chain. */
    protected UiItemRequester mDisplayItemRequester;
    /** Flag indicating if this adapter is currently running (true) or not (false). */
    protected boolean mIsRunning;
    /** Flag indicating if the content observer is registered or not. */
    protected boolean mRegisteredObservers;
    /** The content change observer. */
    protected final ContentChangeObserver mContentChangeObserver;
    protected String mNoContentMsg;
    private boolean mIsClosed;
    /** Flag indicating if data needs to be reloaded on next call to {@link #resume()}. */
    private boolean mContentNeedsReload;
    /**
     * Flag indicating content becomes ready while this adapter is inactive, to be ready after
     * {@link #resume()} is called.
     */
    private boolean mIsReadyWhileInactive;
    /** Flag controlling startNewLoadTask calls. */
    private boolean mIsLoadInitiated;
    /**
     * Flags indicating whether first {@link AdapterResult} has been sent or not.
     */
    private boolean mHasSentAdapterReady;
    /** The listeners for AdapterResults. */
    private final List<AdapterListener> mAdapterListeners = new ArrayList<AdapterListener>();
    /** Keeps track of the currently set selections. */
    private final Set<Long> mSelectedSet = new HashSet<Long>();
    /** Claimed resources, uses ContentChangeObserver mContentChangeObserver. */
    private Claimable<ContentChangeObserver> mClaimer;
    /**
     * A media scan counts as a content change, and the scanned uri is also observed from then on.
     */
    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver(
            new MediaScannerReceiver.MediaScannerReceiverListener() {

                @Override
                public void onReceive(Context context, UriData uriData) {
                    onContentChange(uriData.getUri());
                    registerContentObserver(uriData.getUri(), uriData.getDescendents());
                }

            });
    /** Stacktrace from closed from where. */
    private Exception mClosedFrom;

    /**
     * Constructor for super class base adapter.
     *
     * @param context             Context that is used by aggregator
     * @param finishedListener    Listener that is informed when all items are loaded
     * @param displayItemProvider Provides items to renderers
     */
    public BaseAdapter(Context context,
            UiItemRequester finishedListener, ItemPools displayItemProvider) {
        mDisplayItemRequester = finishedListener;
        mItemGenerator = new ItemGenerator(displayItemProvider);
        mContext = Preconditions.checkNotNull(context);
        mNoContentMsg = context.getResources().getString(R.string.album_toast_no_content_txt);
        // The claimed observer and the scanner receiver must be released in close().
        mClaimer = new ObserverClaimer(mContext.getContentResolver());
        mContentChangeObserver = mClaimer.claim();
        mContentChangeObserver.addContentChangeObserverListener(this);
        mMediaScannerReceiver.registerMediaScannerReceiver(mContext);
    }

    @Override
    public void resume() {
        checkNotClosed();
        mIsRunning = true;

        // The first resume, or one after a reload request, starts a load and passes on the reload
        // flag.
        if (!mIsLoadInitiated || mContentNeedsReload) {
            startNewLoadTask(mContentNeedsReload, null);
            mIsLoadInitiated = true;
        } else if (mIsReadyWhileInactive) {
            startNewLoadTask(false, null);
            mIsReadyWhileInactive = false;
        }
    }

    @Override
    public void pause() {
        checkNotClosed();
        mIsRunning = false;
    }

    @Override
    public void close() {
        // close() may run only once; a second call throws, and mClosedFrom records where the first
        // one came from.
        checkNotClosed();
        mClosedFrom = new Exception("Closed from here.");
        mAdapterListeners.clear();
        mItemGenerator.close();
        mRegisteredObservers = false;
        mClaimer.abandon(mContentChangeObserver);
        mClaimer.quit();
        mMediaScannerReceiver.unregisterMediaScannerReceiver(mContext);
        mDisplayItemRequester = null;
        mIsRunning = false;
        mIsClosed = true;
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    /**
     * Releases an item used for rendering. Use this method instead of {@link ItemGenerator#release}.
     *
     * @param item The item to be recycled.
     */
    @Override
    public void releaseItem(UiItem item) {
        checkNotClosed();
        mItemGenerator.release(item);
    }

    @Override
    public int[] getDividerPositions() {
        checkNotClosed();
        return sDividerPositions;
    }

    @Override
    public void addAdapterListener(AdapterListener listener) {
        checkNotClosed();
        if (listener != null && !mAdapterListeners.contains(listener)) {
            mAdapterListeners.add(listener);
        }
    }

    /**
     * Allowed after close(), unlike the other listener methods.
     */
    @Override
    public void removeAdapterListener(AdapterListener listener) {
        mAdapterListeners.remove(listener);
    }

    /**
     * @param shouldRefresh Whether content must be reloaded on the next {@link #resume()}
     */
    @Override
    public void invalidateData(boolean shouldRefresh) {
        checkNotClosed();
        // Overwrites the flag, so false cancels a reload that was still pending.
        mContentNeedsReload = shouldRefresh;
    }

    @Override
    public void onContentChange(Uri uri) {
        // While paused, changes only set the reload flag; one load runs on resume().
        if (mIsRunning) {
            checkNotClosed();
            startNewLoadTask(true, uri);
        } else {
            mContentNeedsReload = true;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param trackPosition The index of the item to get the position for.
     * @return Same position as given.
     */
    @Override
    public int getPosition(int trackPosition) {
        checkNotClosed();
        return trackPosition;
    }

    @Override
    public int getPosition(Uri uri) {
        checkNotClosed();
        return -1;
    }

    @Override
    public UiItem generateUiItem(int index) {
        // Subclasses that generate UI items must override this.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getHighResIdentity(int position) {
        checkNotClosed();
        return 0;
    }

    @Override
    public Set<ContentFlags> getContentFlags() {
        checkNotClosed();
        return EnumSet.noneOf(ContentFlags.class);
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();
        return getSize() < 1;
    }

    /**
     * @param select   Select or deselect item
     * @param position Position of item to be selected
     */
    @Override
    public void setSelected(boolean select, int position) {
        checkNotClosed();
        long identity = getIdentity(position);
        // Identity 0 marks a position with no selectable item; it is ignored.
        if (identity != 0) {
            if (select) {
                mSelectedSet.add(identity);
            } else {
                mSelectedSet.remove(identity);
            }
        }
    }

    @Override
    public boolean isSelected(int position) {
        checkNotClosed();
        long identity = getIdentity(position);
        if (identity != 0) {
            return mSelectedSet.contains(identity);
        }
        return false;
    }

    @Override
    public void clearSelections() {
        checkNotClosed();
        mSelectedSet.clear();
    }

    @Override
    public void selectAll() {
        checkNotClosed();
    }

    /** Start new LoadTask. */
    protected abstract void startNewLoadTask(boolean firstLoad, Uri uri);

    /**
     * Register content observer.
     *
     * @param uri            uri to register on
     * @param includeChildren Notify changes to childrens
     */
    protected void registerContentObserver(Uri uri, boolean includeChildren) {
        checkNotClosed();
        // Empty uris are skipped without registering anything.
        if (!Utils.isUriEmpty(uri)) {
            mContentChangeObserver.registerObserverForUri(mContext, uri, includeChildren);
        }
    }

    protected void unregisterObservers() {
        mContentChangeObserver.unregisterObservers(mContext.getContentResolver());
        mRegisteredObservers = false;
    }

    protected void registerContentObserver(Uri uri) {
        checkNotClosed();
        registerContentObserver(uri, false);
    }

    /**
     * Indexed loop over the live list; checkNotClosed() throws once the adapter is closed.
     */
    protected void sendFirstItemsReadyToListeners() {
        checkNotClosed();
        for (int i = 0; i < mAdapterListeners.size(); i++) {
            mAdapterListeners.get(i).onFirstItemsReady();
        }
    }

    /**
     * Forced: while running, the first notice is an adapter result and later ones are content
     * changes; while paused, a reload is flagged. Unforced: while running, an adapter result is
     * sent; while paused, readiness is kept for resume().
     */
    protected void notifyListeners(boolean forceUpdate, Uri changeUri, AdapterResult adapterResult) {
        checkNotClosed();
        if (forceUpdate) {
            if (mIsRunning) {
                if (mHasSentAdapterReady) {
                    sendOnContentChangeToListeners(changeUri);
                } else {
                    sendOnAdapterResultToListeners(adapterResult);
                    mHasSentAdapterReady = true;
                }
            } else {
                mContentNeedsReload = true;
            }
        } else if (mIsRunning) {
            sendOnAdapterResultToListeners(adapterResult);
            mHasSentAdapterReady = true;
        } else {
            mIsReadyWhileInactive = true;
        }
    }

    protected void sendOnAdapterResultToListeners(AdapterResult adapterResult) {
        checkNotClosed();
        List<AdapterListener> listeners = new ArrayList<>(mAdapterListeners);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAdapterResult(adapterResult);
        }
    }

    protected void checkNotClosed() {
        if (mIsClosed) {
            if (mClosedFrom != null) {
                Logger.e("The adapter is already closed from here: ", mClosedFrom);
            }
            throw new IllegalStateException("The adapter is closed.");
        }
    }

    /**
     * Send on {@link AdapterListener#onContentChange(Uri)} to listeners.
     *
     * @param uri The Uri for which the content has changed.
     */
    private void sendOnContentChangeToListeners(Uri uri) {
        // A copy, so a listener can remove itself during its callback.
        List<AdapterListener> listeners = new ArrayList<>();
        listeners.addAll(mAdapterListeners);
        for (AdapterListener adapterListener : listeners) {
            adapterListener.onContentChange(uri);
        }
        // A content change that has been delivered cancels any pending reload.
        mContentNeedsReload = false;
    }
}
