package com.sonyericsson.album.tracker.gtm;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

/** 
 * General class for TagManager.
 */
public class GtmUtils {
    /**
     * Shared lock for the init flag, the loader thread and getContainerHolder(). Instance creation
     * in getInstance() locks on GtmUtils.class instead.
     */
    private static final Object sLock = new Object();
    private static volatile GtmUtils sInstance = null;

    private Context mContext;
    private String mContainerId = null;
    private int mDefaultContainerResourceId = -1;
    private int mContainerLoadingTimeout = 2; // seconds

    private OnContainerLoadedListener mContainerLoadedCallback = null;
    private boolean mInitCalled = false;

    private TagManager mTagManager;
    private ContainerHolder mContainerHolder = null;

    private GtmUtils() {
    }

    /**
     * Listener class for onContainerLoaded.
     */
    public interface OnContainerLoadedListener {
        /**
         * Callback from download container.
         * @param hasData - true if the container was loaded successfully
         */
        public void onContainerLoaded(boolean hasData);
    }

    /**
     * Initializes the singleton instance and starts loading the container.
     * @param context - Context
     * @param containerId - String
     * @param resId - default resource id
     * @param timeout - in seconds
     * @param listener - onContainerLoaded listener
     * @return true if initialization was started, false if init was already called
     */
    public boolean init(Context context, String containerId, int resId, int timeout, OnContainerLoadedListener listener) {
        synchronized (sLock) {
            // Only the first call takes effect. Later calls return false and ignore all their
            // arguments, including a new listener or timeout.
            if (mInitCalled) {
                return false;
            }

            mInitCalled = true;
            // The application context is kept so that the process-wide singleton does not hold on
            // to an activity.
            mContext = context.getApplicationContext();
            mContainerId = containerId;
            mDefaultContainerResourceId = resId;
            mContainerLoadingTimeout = timeout;
            mContainerLoadedCallback = listener;
            // The container load starts on its own thread so init() returns without waiting. That
            // thread takes sLock before issuing the request.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (sLock) {
                        downloadContainerLocked();
                    }
                }
            }, "init_thread");
            thread.start();
        }
        return true;
    }

    /**
     * Initializes the singleton instance and starts loading the container.
     * @param context - Context
     * @param containerId - String
     * @param resId - default resource id
     * @return true if initialization was started, false if init was already called
     */
    public boolean init(Context context, String containerId, int resId) {
        // Since only the first init() counts, these fields still hold their defaults here: a 2
        // second timeout and no listener.
        return init(context, containerId, resId, mContainerLoadingTimeout, mContainerLoadedCallback);
    }

    /**
     * Get the singleton instance.
     * @return the singleton. Notice that must init() before use this instance
     */
    public static GtmUtils getInstance() {
        // Double-checked creation. The volatile field makes the unlocked read see a fully built
        // instance.
        if (sInstance == null) {
            synchronized (GtmUtils.class) {
                if (sInstance == null) {
                    sInstance = new GtmUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * The caller must hold sLock. This only issues the request; the result arrives later through
     * the callback.
     */
    private void downloadContainerLocked() {
        mTagManager = TagManager.getInstance(mContext);
        PendingResult<ContainerHolder> pendingResult =
                mTagManager.loadContainerPreferFresh(mContainerId, mDefaultContainerResourceId);
        // The callback runs once, either with the result or when the timeout expires, for example
        // after 2 seconds by default. The listener gets false for a null holder or a failed
        // status.
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                synchronized (sLock) {
                    mContainerHolder = containerHolder;
                }
                if (mContainerHolder == null) {
                    if (mContainerLoadedCallback != null) {
                        mContainerLoadedCallback.onContainerLoaded(false);
                    }
                } else if (!mContainerHolder.getStatus().isSuccess()) {
                    if (mContainerLoadedCallback != null) {
                        mContainerLoadedCallback.onContainerLoaded(false);
                    }
                } else {
                    if (mContainerLoadedCallback != null) {
                        mContainerLoadedCallback.onContainerLoaded(true);
                    }
                }
            }
        }, mContainerLoadingTimeout, TimeUnit.SECONDS);
    }

    /**
     * After inited instance.
     * @return ContainerHolder
     */
    public ContainerHolder getContainerHolder() {
        // Returns null until the load callback has run. After a failed load it may return a holder
        // whose status is not a success.
        synchronized (sLock) {
            return mContainerHolder;
        }
    }
}
