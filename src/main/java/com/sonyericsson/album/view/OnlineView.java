/*
 * Shows online albums as a list only and keeps a refresh icon in step with a background sync
 * provider. A resume calls performSync, whose BackgroundSyncTask starts the sync service at most
 * once per five minutes, using a timestamp kept in shared preferences. A ContentObserver on the
 * IsSynching URI and each menu preparation run ReloadSyncStateTask, which reads the provider's
 * is_synching flag and spins or stops the refresh icon. The flags mSyncOngoing and mSyncSpamBlock
 * are shared by the click listener, performSync and both tasks, and they block new sync requests.
 * The refresh views are captured in doPrepareMenu, so the icon is only updated after the menu has
 * been prepared in the top-level list.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.OnlineCursorAdapter;
import com.sonyericsson.album.adapter.OnlineListAdapter;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.OnlineCacheConfig;
import com.sonyericsson.album.online.SocialEngineApi;
import com.sonyericsson.album.online.provider.IsSynching;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.toolkit.texture.TextureLoaderController;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SplitScreenLayoutUtils;
import com.sonyericsson.album.util.StorageException;

import java.util.Date;

public class OnlineView extends AlbumView {

    /** The minimum time interval between syncs (5 minutes) */
    private static final long MINIMUM_TIME_BETWEEN_SYNCS = 5 * 60 * 1000;

    /** Key to Persistent storage of last sync */
    private static final String PERSISTENT_SYNC_TIME = "sync-time";

    /**
     * Mirrors the provider's is_synching flag as last read by ReloadSyncStateTask; while true,
     * both manual and automatic sync requests are ignored.
     */
    private boolean mSyncOngoing = false;
    /**
     * True from the moment performSync starts a BackgroundSyncTask until that task's
     * onPostExecute, so a second task cannot be queued meanwhile.
     */
    private boolean mSyncSpamBlock = false;

    /**
     * Set only in doPrepareMenu for the top-level list; while null, the refresh icon is never
     * hidden or animated.
     */
    private MenuItem mRefreshIconMenuItem;
    /**
     * Holds the refresh item's action view; ReloadSyncStateTask skips all UI updates while this is
     * null.
     */
    private View mRefreshIconActionView;
    private SyncContentObserver mSyncContentObserver = new SyncContentObserver(this);

    private View.OnClickListener mRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = mActivity;
            if (activity != null) {
                // A manual refresh starts the service right away without the five-minute check and
                // without storing a new sync time.
                if (!mSyncOngoing && !mSyncSpamBlock) {
                    activity.startService(new Intent("com.sonyericsson.album.data.online.SYNCHRONIZE",
                            SocialEngineApi.URI_SOCIAL_ENGINE_PLUGINS));
                }
            }
        }
    };

    /**
     * Constructor of the online view
     *
     * @param fullScreenViewer the fullscreen viewer
     * @param actionBar the action bar
     */
    protected OnlineView(FullscreenViewer fullScreenViewer, ActionBar actionBar) {
        super(fullScreenViewer, actionBar, ViewType.ONLINE);
    }

    @Override
    public void init(DefaultStuff defaultStuff, Activity activity, ItemPools pools,
            TextureLoaderController textureLoader) throws StorageException {
        super.init(defaultStuff, activity, pools, textureLoader);

        // With notifyForDescendants true, changes to any URI below IsSynching.URI also reach the
        // observer.
        activity.getContentResolver().registerContentObserver(IsSynching.URI, true , mSyncContentObserver);
    }

    @Override
    protected BitmapDecoder createDecoder() throws StorageException {
        return BitmapDecoderFactory.createDecoder(mActivity, null, new OnlineCacheConfig());
    }

    @Override
    protected void initList() {
        // Turns on the indeterminate progress indicator in the title bar as the list is built.
        mActivity.setProgressBarIndeterminateVisibility(true);

        Resources res = mActivity.getResources();
        Adapter adapter;
        String title = res.getString(R.string.album_top_level_header_txt);

        boolean showTabs;
        // With no album, the top-level list of online services is shown with tabs under the
        // generic header; otherwise the album's own adapter and title are used and tabs are
        // hidden.
        if (mAlbum == null) {
            adapter = new OnlineListAdapter(mUiItemRequester, mPools, mActivity,
                    mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages);
            showTabs = true;
        } else {
            adapter = mAlbum.createAdapter(mUiItemRequester, mPools, mActivity);
            showTabs = false;
            title = mAlbum.getTitle();
        }

        // The new list state is on top of mStates before the base class's initList runs.
        mStates.push(createListState(adapter, title, showTabs));

        super.initList();
    }

    @Override
    protected void initGrid() {
        // Any call throws, so this view must never be moved to a grid state.
        throw new UnsupportedOperationException("Online view does not support grid view");
    }

    @Override
    protected void moveTowardsState(StateType newState) {
        // Hidden on every state change; doPrepareMenu makes it visible again only in the top-level
        // list.
        if (mRefreshIconMenuItem != null) {
            // Hide the refresh icon at all time when in other view than list
            mRefreshIconMenuItem.setVisible(false);
        }

        super.moveTowardsState(newState);
    }

    @Override
    protected State createAlbumState(Adapter adapter) {
        State state = new State(StateType.ALBUM, mAlbumPinchGridUiBase, false, false);
        state.setAdapter(adapter);
        return state;
    }

    @Override
    public void resume(boolean contextLost) {
        TrackingUtil.trackPage("ONLINE");
        // A sync is attempted on each resume, but BackgroundSyncTask only starts it when the
        // stored sync time is old enough.
        performSync();
        // With an empty state stack the view moves to the list; otherwise listeners are told about
        // the current top state again so they can refresh after the resume.
        if (mStates.empty()) {
            moveTowardsState(StateType.LIST);
        } else {
            for (int i = 0; i < mStateChangedListeners.size(); i++) {
                mStateChangedListeners.get(i).onStateChanged(mStates.peek());
            }
        }
        super.resume(contextLost);
    }

    @Override
    public void destroy() {
        // The observer is unregistered before its view reference is cleared, so a change already
        // posted to the main looper finds a null view and does nothing.
        mActivity.getContentResolver().unregisterContentObserver(mSyncContentObserver);
        mSyncContentObserver.destroy();
        mSyncContentObserver = null;
        super.destroy();
    }

    @Override
    protected void doPrepareMenu(Menu menu, AlbumItem item) {
        // Returns without touching any menu flags while the action bar is missing.
        if (mActionBar == null) {
            // If the ui is not ready (init is not complete) we'll come here.
            Log.w("Album", "Action bar not yet initialized");
            return;
        }

        if (inFullscreen()) {
            if (item == null) {
                // Fullscreen menus depend on the item's media type, so a null item is an error
                // here.
                throw new IllegalArgumentException("Album item is null in Fullscreen");
            }
            mMenuItemArray.put(R.id.option_details, true);

            // Download when in online-cursor mode
            boolean download = false;
            State state = getCurrentState();
            // Download is offered only when the current state's adapter is an OnlineCursorAdapter;
            // with no state or no adapter it stays false.
            if (state != null && state.getAdapter() != null) {
                Adapter adapter = state.getAdapter();
                download = adapter instanceof OnlineCursorAdapter;
            }
            mMenuItemArray.put(R.id.option_download, download);

            mMenuItemArray.put(R.id.option_slideshow, true);
            boolean isImage = item.getMediaType().equals(MediaType.IMAGE);
            mMenuItemArray.put(R.id.option_use_as, isImage);
            // This call blocks the calling thread until loadSplitScreenLayoutHeight has finished
            // its background read. A height other than -1 (MATCH_PARENT) means the layout is
            // currently split, so the icon offers to expand it.
            if (DeviceType.getType(mActivity) == 3) {
                // Add the toggle split screen option
                MenuItem toggleItem = menu.findItem(R.id.option_toggle_one_screen);
                if (toggleItem != null) {
                    if (SplitScreenLayoutUtils.getSplitScreenLayoutHeight() != -1) {
                        toggleItem.setIcon(R.drawable.actionbar_expand);

                    }
                    toggleItem.setVisible(true);
                }
            }
        } else {
            switch (mCurrentState) {
            case ALBUM:
                mActionBar.setDisplayHomeAsUpEnabled(true);
                break;
            case LIST:
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setHomeButtonEnabled(false);
                // The services option and refresh icon appear only when the list shows the
                // top-level OnlineListAdapter, not an album's own list.
                if (mStates.peek().getAdapter() instanceof OnlineListAdapter) {
                    mMenuItemArray.put(R.id.option_online_services, true);

                    MenuItem refreshIcon = menu.findItem(R.id.option_refresh_online);
                    if (refreshIcon != null) {
                        // setVisible returns the same MenuItem, so this stores the found item
                        // while showing it.
                        mRefreshIconMenuItem = refreshIcon.setVisible(true);
                        mRefreshIconActionView = mRefreshIconMenuItem.getActionView();
                        mRefreshIconActionView.findViewById(R.id.online_refresh_action_click)
                                .setOnClickListener(mRefreshClickListener);
                    }

                    if (DlnaUtils.isDlnaDMSSettingsIntentAvailable(mActivity)) {
                        mMenuItemArray.put(R.id.option_media_server, true);
                    }
                }
                break;
            default:
                break;
            }
            // The title always comes from the top state, for both album and list.
            mActionBar.setTitle(mStates.peek().getTitle());
        }
        // Each menu preparation starts a fresh provider query, so the refresh icon's spinning
        // matches the current sync status.
        reloadSyncState();
    }

    @Override
    protected Adapter createAlbumAdapter() {
        return mAlbum.createAdapter(mUiItemRequester, mPools, mActivity);
    }

    private void performSync() {
        // The block flag is set before the task starts and is cleared in its onPostExecute,
        // whether or not the task actually started the service.
        if (!mSyncOngoing && !mSyncSpamBlock) {
            mSyncSpamBlock = true;
            BackgroundSyncTask syncTask = new BackgroundSyncTask();
            syncTask.execute();
        }
    }

    private void reloadSyncState() {
        ReloadSyncStateTask reloadTask = new ReloadSyncStateTask();
        reloadTask.execute();
    }

    /**
     * Static, with an explicit reference that destroy can clear, so the registered observer does
     * not keep the view alive; its handler uses the main looper, so onChange runs on the UI
     * thread.
     */
    private static class SyncContentObserver extends ContentObserver {
        private OnlineView mOnlineView;

        public SyncContentObserver(OnlineView onlineView) {
            super(new Handler(Looper.getMainLooper()));
            mOnlineView = onlineView;
        }

        public void destroy() {
            // Release the reference to the view
            mOnlineView = null;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mOnlineView != null) {
                mOnlineView.reloadSyncState();
            }
        }
    }

    /**
     * Returns the first row's is_synching value, or null when there is no activity, no cursor or
     * no row; a null result leaves the UI unchanged.
     */
    private class ReloadSyncStateTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            Activity activity = mActivity;
            if (activity != null) {
                Cursor cursor = activity
                        .getContentResolver()
                        .query(IsSynching.URI, new String[] {
                                "is_synching"
                        },
                                null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("is_synching");
                        return cursor.getInt(columnIndex);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result != null && mRefreshIconActionView != null) {
                // Any nonzero value counts as syncing: the click target is disabled and the image
                // spins without end; zero re-enables the click target and stops the animation.
                if (result != 0) {
                    // Let user know that sync is going on
                    mSyncOngoing = true;
                    View clickableView = mRefreshIconActionView
                            .findViewById(R.id.online_refresh_action_click);
                    clickableView.setEnabled(false);

                    Animation rotateAnimation = AnimationUtils.loadAnimation(mActivity,
                            R.anim.rotate_linear);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    View topView = mRefreshIconActionView
                            .findViewById(R.id.online_refresh_action_image);
                    topView.startAnimation(rotateAnimation);
                } else {
                    mSyncOngoing = false;
                    View clickableView = mRefreshIconActionView
                            .findViewById(R.id.online_refresh_action_click);
                    clickableView.setEnabled(true);

                    View topView = mRefreshIconActionView
                            .findViewById(R.id.online_refresh_action_image);
                    topView.clearAnimation();
                }
            }
        }
    }

    private class BackgroundSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Empty body
        }

        @Override
        protected Void doInBackground(Void... params) {
            Date currentDate = new Date();
            long currentTimeStamp = currentDate.getTime();
            long lastSyncTime = getLastSyncTime();

            // Example: with no stored time the default is 0, so the difference is the full epoch
            // time and the sync starts; if the last sync was 200000 ms ago, 200000 is not above
            // 300000, so nothing happens.
            if ((currentTimeStamp - lastSyncTime) > MINIMUM_TIME_BETWEEN_SYNCS) {
                // The time is stored before the service is started, so even an attempt that fails
                // counts toward the five-minute interval.
                setLastSyncTime(currentTimeStamp);
                mActivity.startService(new Intent("com.sonyericsson.album.data.online.SYNCHRONIZE",
                        SocialEngineApi.URI_SOCIAL_ENGINE_PLUGINS));
            }

            return null;
        }

        private long getLastSyncTime() {
            SharedPreferences settings = mActivity.getSharedPreferences("AlbumPrefsFile",
                    0);
            // Defaults to 0 when no sync time has been stored yet.
            return settings.getLong(PERSISTENT_SYNC_TIME, 0L);
        }

        private void setLastSyncTime(long syncTime) {
            SharedPreferences settings = mActivity.getSharedPreferences("AlbumPrefsFile",
                    0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(PERSISTENT_SYNC_TIME, syncTime);
            // commit writes synchronously, which this background thread can afford.
            editor.commit();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so performSync may start another task
            // from here on.
            mSyncSpamBlock = false;
        }
    }

}
