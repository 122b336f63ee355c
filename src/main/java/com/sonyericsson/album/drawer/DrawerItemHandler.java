/*
 * Gathers drawer items from five generators on a background task and rebuilds them whenever
 * watched content, a media scan or an observed preference changes. The constructor claims a
 * content observer, registers every generator's observable URIs plus the external card's media
 * URI, a media scanner receiver and a preference listener, and each of these triggers load().
 * load() cancels any running task and starts a new one, whose result replaces mDrawerItems and
 * mFooterItems before mObserver is told. close() undoes each of the constructor's registrations,
 * cancels the task and closes the generators.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Claimable;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.MediaScannerReceiver;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the drawer items of all item generators and reloads them on content changes.
 */
public class DrawerItemHandler extends ItemGenerator implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final DrawerObserver mObserver;
    private final Generatable[] mGenerators;

    private AsyncTaskWrapper<Void, Void, Pair<DrawerItem[], DrawerItem[]>> mItemTask;

    private Claimable<ContentChangeObserver> mClaimer;

    private final ContentChangeObserver mContentChangeObserver;

    /**
     * After a media scan, reloads the items and also starts watching the scanned URI, with
     * descendants as the scan data says.
     */
    private final MediaScannerReceiver mMediaScannerReceiver = new MediaScannerReceiver(
            new MediaScannerReceiver.MediaScannerReceiverListener() {
                @Override
                public void onReceive(Context context, UriData data) {
                    load();
                    mContentChangeObserver.registerObserverForUri(context, data.getUri(),
                            data.getDescendents());
                }
            });
    private final SharedPreferences mPrefs;

    /**
     * Creates the DrawerItemHandler instance.
     *
     * @param context the Context to use.
     * @param observer the drawer observer.
     */
    public DrawerItemHandler(Context context, DrawerObserver observer) {
        super(context);
        mObserver = observer;

        // Array order is the drawer order, because loadItems concatenates the generators' items in
        // this order. It also decides the footers, since a later generator with footers replaces
        // an earlier one's.
        mGenerators = new Generatable[] {
                LocalItemGenerator.create(mContext), AmazonBackupItemGenerator.create(mContext),
                ExternalItemGenerator.create(mContext), AppMenuItemGenerator.create(mContext),
                ExtensionGenerator.create(mContext)
        };

        mClaimer = new ObserverClaimer(mContext.getContentResolver());
        // The claimed observer is handed back with abandon() in close(), before the claimer quits.
        mContentChangeObserver = mClaimer.claim();
        // The observer is notified here at once, while the new task is still running, and again
        // from onPostExecute once the new items are in place.
        mContentChangeObserver.addContentChangeObserverListener(new ContentChangeObserverListener() {
            @Override
            public void onContentChange(Uri uri) {
                Logger.d(LogCat.DRAWER, "Got content change on uri: " + uri);
                load();
                mObserver.onContentChange();
            }
        });

        for (Generatable generator : mGenerators) {
            for (Uri uri : generator.getObservableUris()) {
                mContentChangeObserver.registerObserverForUri(mContext, uri, true);
            }
        }
        String uuid = ExternalStorageUtil.getUuid(context,
                ExternalStorageUtil.getExtCardPath(context));
        // With no readable card UUID the card is not watched. With one, only that exact media URI
        // is registered, since descendants is false.
        if (uuid != null) {
            // Observe the media content of the external storage card.
            mContentChangeObserver.registerObserverForUri(context, Uri.parse("content://media/"
                    + uuid.toLowerCase()), false);
        }

        mMediaScannerReceiver.registerMediaScannerReceiver(mContext);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean load() {
        // Cancel the current task if it is ongoing
        if (mItemTask != null && !mItemTask.isCancelled()) {
            // Cancelling with interruption lets a superseded run stop early, because loadItems
            // checks isCancelled() before each generator.
            mItemTask.cancel(true);
        }
        // Start a new task to get drawer items
        mItemTask = new ItemGeneratorTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // Always true: the items arrive later through the task, not from this call.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys that at least one generator reports as observed cause a reload; other
        // preference edits are ignored.
        if (isPrefsKeyObserved(key)) {
            load();
        }
    }

    @Override
    public void close() {
        // Runs the steps in reverse of the constructor's setup: stop loading, close the
        // generators, then drop the observer, receiver and preference listener.
        if (mItemTask != null && !mItemTask.isCancelled()) {
            mItemTask.cancel(true);
        }
        for (Generatable generator : mGenerators) {
            generator.close();
        }
        mClaimer.abandon(mContentChangeObserver);
        mClaimer.quit();
        mMediaScannerReceiver.unregisterMediaScannerReceiver(mContext);
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean isPrefsKeyObserved(String key) {
        for (Generatable generator : mGenerators) {
            if (generator.isPrefsKeyObserved(key)) {
                return true;
            }
        }
        return false;
    }

    private class ItemGeneratorTask extends AsyncTaskWrapper<Void, Void,
            Pair<DrawerItem[], DrawerItem[]>> {
        @Override
        protected Pair<DrawerItem[], DrawerItem[]> doInBackground(Void... params) {
            return loadItems(mGenerators);
        }

        @Override
        protected void onPostExecute(Pair<DrawerItem[], DrawerItem[]> result) {
            mDrawerItems = result.first;
            mFooterItems = result.second;
            mObserver.onContentChange();
        }

        /**
         * Puts a separator after each generator's non-empty batch and then drops the final one.
         * For example, batches [A,B], [] and [C] give A,B,sep,C,sep, which becomes A,B,sep,C.
         * Generators whose load() returns false add nothing.
         */
        private Pair<DrawerItem[], DrawerItem[]> loadItems(Generatable... generators) {
            List<DrawerItem> items = new ArrayList<DrawerItem>();
            DrawerItem[] footerItems = new DrawerItem[0];

            for (Generatable generator : generators) {
                // A cancelled run stops before the next generator and returns an empty item array
                // with null footers.
                if (isCancelled()) {
                    // Stop if task cancelled
                    return Pair.create(new DrawerItem[0], null);
                }
                if (generator.load()) {
                    DrawerItem[] adds = generator.getItems();
                    if (adds.length > 0) {
                        items.addAll(Arrays.asList(adds));
                        items.add(new SeparatorItem(DrawerViewType.SEPARATOR_HEADER));
                    }
                    // Save the last footer items.
                    if (generator.getFooterItems().length > 0) {
                        // Footers do not accumulate: the last generator with non-empty footers
                        // wins. If none has any, the empty array from the start is kept.
                        footerItems = generator.getFooterItems();
                    }
                }
            }
            if (items.size() > 0) {
                items.remove(items.size() - 1); // Remove the last separator
            }
            return Pair.create(items.toArray(new DrawerItem[items.size()]), footerItems);
        }
    }
}
