package com.sonyericsson.album.dashboard.plugins;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;

/**
 * The base class to use when creating dashboard plugins.
 *
 * If you do want to create an DashboardItem, using DashboardItemFactory is the
 * PREFERED method.
 *
 */
public abstract class AbstractDashboardPlugin implements DashboardPlugin,
        ContentChangeObserverListener {

    private Context mContext;

    private int mDashboardType;

    private ContentChangeObserver mContentChangeObserver;

    /** Hands out the content change observer and its handler thread. */
    private ObserverClaimer mClaimer;

    /**
     * Subclasses fill this in their constructors. Only entries present when initForContentChange
     * runs get registered.
     */
    protected final ArrayList<UriData> mUriDatas = new ArrayList<UriData>();

    protected PluginListener mListener;

    public AbstractDashboardPlugin(int mDashboardType) {
        this.mDashboardType = mDashboardType;
    }

    /**
     * Sets the plugin listener that will get updates when
     * its backing data changes.
     *
     * @param listener the listener.
     */
    @Override
    public void setPluginListener(PluginListener listener) {
        mListener = listener;
    }

    /**
     * Gives the dashboard items contained in this plugin.
     *
     * @param context
     */
    @Override
    public abstract AbstractDashboardItem[] sync(Context context);

    /**
     * Sets up the plugin to listen to content changes for the database underlying
     * the plugin implementation.
     *
     * @param context
     */
    @Override
    public void initForContentChange(Context context) {
        mContext = context;
        // Observer callbacks are tied to the main looper, so onContentChange, and with it the
        // listener, runs on the main thread.
        mClaimer = new ObserverClaimer(context.getContentResolver());
        mContentChangeObserver = mClaimer.claim();
        mContentChangeObserver.addContentChangeObserverListener(this);
        for (UriData uriData : mUriDatas) {
            mContentChangeObserver.registerObserverForUri(context, uriData.getUri(),
                    uriData.getDescendents());
        }
    }

    /**
     * Clean up the resources used by the content change observer.
     */
    @Override
    public void destroy() {
        // Uses the context kept by initForContentChange, so destroy must follow that call and be
        // called at most once before the next init.
        mContentChangeObserver.removeContentChangeObserverListener(this);
        mClaimer.abandon(mContentChangeObserver);
        mClaimer.quit();
        mContext = null;
    }

    /**
     * Callback from the change observer.
     */
    @Override
    public void onContentChange(Uri uri) {
        // The listener must be set before any change arrives.
        mListener.onPluginNeedsSync(this);
    }

    @Override
    public int getDashboardType() {
        return mDashboardType;
    }

    /**
     * Checks if there are any uris to observe.
     *
     * @return true if there are some to observer.
     */
    @Override
    public boolean hasUrisToObserve() {
        return mUriDatas.size() > 0;
    }
}
