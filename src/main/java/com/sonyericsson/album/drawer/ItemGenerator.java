package com.sonyericsson.album.drawer;

import android.content.Context;
import android.net.Uri;

public abstract class ItemGenerator implements Generatable {

    protected final Context mContext;
    protected DrawerItem[] mDrawerItems;
    protected DrawerItem[] mFooterItems;
    private Uri[] mUris;

    /**
     * Create a Generatable object
     *
     * @param context The context to use
     */
    public ItemGenerator(Context context) {
        mContext = context;
        // Start with empty arrays rather than null, so the getters and length checks work even if
        // load() never assigns them.
        mUris = new Uri[0];
        mDrawerItems = new DrawerItem[0];
        mFooterItems = new DrawerItem[0];
    }

    /**
     * Create a Generatable object
     *
     * @param context The context to use
     * @param uris The uris to observe
     */
    public ItemGenerator(Context context, Uri[] uris) {
        this(context);
        // The array is copied, so later writes to the caller's array do not change what is
        // observed. A null array throws here.
        mUris = uris.clone();
    }

    @Override
    public void close() {
    }

    @Override
    public DrawerItem[] getItems() {
        // Callers get a copy and cannot replace entries in the stored array.
        return mDrawerItems.clone();
    }

    @Override
    public Uri[] getObservableUris() {
        return mUris.clone();
    }

    @Override
    public DrawerItem[] getFooterItems() {
        return mFooterItems.clone();
    }
}
