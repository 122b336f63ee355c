/*
 * Keeps one lazily created AlbumView per ViewType, tracks which one is current, and routes
 * lifecycle, key, menu and selection calls to it; many of these return null or false when no view
 * of the current type exists yet. It also owns what the views share: one fullscreen viewer, one
 * selection manager, the item pools, and the play-on and slideshow controllers. The view callback
 * and action bar are pushed to existing views and stored. Those values, the listeners and the item
 * requester are all applied to each view created later. showView relies on init having run, since
 * new views are initialized with the stored DefaultStuff and pools.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prirevik.album.Source;
import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.FaceGridAdapter;
import com.sonyericsson.album.adapter.SelectedImagesAdapter;
import com.sonyericsson.album.camera.SelectionManager;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.SlideshowController;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.playon.PlayOnController;
import com.sonyericsson.album.playon.PlayOnDeviceHandler;
import com.sonyericsson.album.playon.PlayOnDeviceListener;
import com.sonyericsson.album.playon.PlayOnListener;
import com.sonyericsson.album.playon.PlayOnSlideShowCondition;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.DashboardUiItemFactory;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.DividerItemFactory;
import com.sonyericsson.album.ui.GridItemFactory;
import com.sonyericsson.album.ui.ListItemFactory;
import com.sonyericsson.album.ui.TextItemFactory;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.NavigationBarUtils;
import com.sonyericsson.album.util.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding the different views in ScenicAlbum, as well as any settings and states
 */
public class AlbumViews {

    /** All the views, creates one when needed */
    private final Map<ViewType, AlbumView> mViews;

    /**
     * Set by init; feeds the item factories and is passed to every view created afterwards.
     */
    private DefaultStuff mDefaultStuff;

    /**
     * Starting type; until showView creates a CAMERA view, lookups for it find nothing.
     */
    private ViewType mCurrentViewType = ViewType.CAMERA;

    /**
     * Replayed onto each view made in createAndInitAlbumView, so listeners added before a view
     * exists still reach it.
     */
    private List<ViewChangedListener> mStateChangedListeners;

    /**
     * Replayed onto new views the same way as the state listeners.
     */
    private List<AdapterListener> mAdapterListeners;

    /**
     * Read only when a view is created, so changing it later does not reach views that already
     * exist.
     */
    private UiItemRequester mUiItemRequester;

    /**
     * One manager shared by all views; getSelectedList reads it whenever the fullscreen viewer is
     * not attached.
     */
    private SelectionManager mSelectionManager;

    private Activity mActivity;

    /**
     * The same viewer instance is handed to every view through the factory.
     */
    private final FullscreenViewer mFullscreenViewer;

    /**
     * Nulled by destroy; sendItemToPlayOnRenderer and stopPlayOn check for that and then do
     * nothing.
     */
    private PlayOnController mPlayOnController;

    private PlayOnDeviceHandler mPlayOnDeviceHandler;

    /**
     * Stored so the factory can construct views created later with it.
     */
    private ActionBar mActionBar;

    private ViewCallback mViewCallback;

    private SlideshowController mSlideshowController;

    /**
     * Created in init, destroyed and nulled in destroy, and shared by all views and by
     * ListItemFactory.
     */
    protected ItemPools mPools;

    public AlbumViews(final Activity activity) {
        // Sized to the number of view types, since at most one view per type is stored.
        mViews = new HashMap<ViewType, AlbumView>(ViewType.values().length);

        mStateChangedListeners = new ArrayList<ViewChangedListener>();
        mAdapterListeners = new ArrayList<AdapterListener>();
        mFullscreenViewer = new FullscreenViewer();
        mSelectionManager = new SelectionManager();
        mActivity = activity;
        // Drives the activity's indeterminate progress indicator: shown on start, hidden on
        // finish, on shown and on errors.
        PlayOnListener listener = new PlayOnListener() {

            @Override
            public void onStart() {
                mActivity.setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onFinish() {
                mActivity.setProgressBarIndeterminateVisibility(false);
            }

            @Override
            public void onShown() {
                mActivity.setProgressBarIndeterminateVisibility(false);
            }

            @Override
            public void onError(ErrorInfo errInfo) {
                int errorType = errInfo.getCode();
                // A code of 0 only hides the indicator and toasts the message; any other code
                // stops the slideshow and play-on first, then shows a dialog.
                if (errorType == 0) {
                    mActivity.setProgressBarIndeterminateVisibility(false);
                    Toast.makeText(mActivity, errInfo.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    stopSlideshow();
                    stopPlayOn();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(errInfo.getTitle());
                    builder.setMessage(errInfo.getMessage());
                    // A positive button with a null listener simply dismisses the dialog.
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.gui_ok_txt), null);
                    builder.show();
                }
            }

        };
        mPlayOnDeviceHandler = new PlayOnDeviceHandler(mActivity);
        mPlayOnController = new PlayOnController(activity, listener, mPlayOnDeviceHandler);
        mSlideshowController = new SlideshowController(new SlideshowController.Callback() {
            @Override
            public boolean onNext() {
                // Advances the shared fullscreen viewer and returns whether more pictures
                // remained, toasting when none did.
                boolean moreImages = mFullscreenViewer.nextSlideshowPicture();
                if (!moreImages) {
                    Toast.makeText(mActivity,
                            R.string.album_toast_slideshow_not_enough_images_txt,
                        Toast.LENGTH_LONG).show();
                }
                return moreImages;
            }

        }, new PlayOnSlideShowCondition(mPlayOnController));
    }

    public void setUiItemRequester(UiItemRequester uiItemRequestor) {
        mUiItemRequester = uiItemRequestor;
    }

    /**
     * @return If this view type supports selection mode and the fullscreen is in detached state.
     */
    public boolean isSelectionModeApplicable() {
        final AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        // Needs both an existing current view and a detached fullscreen viewer before the view is
        // asked.
        return currentAlbumView != null && mFullscreenViewer.isDetached()
                && currentAlbumView.isSelectionModeApplicable();
    }

    public void pauseCurrentView() {
        final AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        if (currentAlbumView != null) {
            // Pause reaches the view only while it is resumed.
            if (currentAlbumView.isResumed()) {
                currentAlbumView.pause();
            }
        }
    }

    public void onFocusChanged(boolean hasFocus) {
        final AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        if (currentAlbumView != null) {
                currentAlbumView.onFocusChanged(hasFocus);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = true;
        final AlbumView currentAlbumView = mViews.get(mCurrentViewType);

        // While the fullscreen viewer is not detached it receives keys instead of the view; with
        // no current view the key counts as unhandled.
        if (!mFullscreenViewer.isDetached()) {
            retValue = mFullscreenViewer.onKeyDown(keyCode, event);
        } else {
            retValue = currentAlbumView == null ? false : currentAlbumView.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Called when the back button is pressed.
     * @return True if the view handled the call. False to exit.
     */
    public boolean goBack() {
        return mViews.get(mCurrentViewType).goBack();
    }

    public void setViewCallback(ViewCallback viewCallback) {
        // Also stored so createAndInitAlbumView gives the same callback to views made later.
        mViewCallback = viewCallback;
        for (AlbumView albumView : mViews.values()) {
            albumView.setViewCallback(viewCallback);
        }
    }

    public void destroy() {
        for (AlbumView albumView : mViews.values()) {
          albumView.destroy();
        }
        // Nulling the pools lets a later init build fresh ones.
        if (mPools != null) {
            mPools.destroy();
            mPools = null;
        }
        mAdapterListeners.clear();
        mStateChangedListeners.clear();
        mFullscreenViewer.destroy();
        // Stopped here without the isRunning check that stopSlideshow uses.
        mSlideshowController.stopSlideshow(mActivity.getWindow().getDecorView());
        mSlideshowController.setListener(null);
        mPlayOnController = null;
    }

    public void init(DefaultStuff defaultStuff) {
        // Pools persist across repeated init calls; only destroy clears them.
        if (mPools == null) {
            mPools = new ItemPools();
        }
        mDefaultStuff = defaultStuff;
        GridItemFactory gridItemFactory = new GridItemFactory(defaultStuff);
        TextItemFactory textItemFactory = new TextItemFactory(defaultStuff);
        DividerItemFactory dividerItemFactory = new DividerItemFactory(defaultStuff);
        // ListItemFactory is the only factory that receives the pools as well as the defaults.
        ListItemFactory listItemFactory = new ListItemFactory(mPools, defaultStuff);
        DashboardUiItemFactory dashboardGroupUiItemFactory = new DashboardUiItemFactory(
                mDefaultStuff);
        mPools.addFactory(gridItemFactory);
        mPools.addFactory(textItemFactory);
        mPools.addFactory(listItemFactory);
        mPools.addFactory(dividerItemFactory);
        mPools.addFactory(dashboardGroupUiItemFactory);
    }

    public void resumeViews(boolean isGlContextLost) {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        if (currentAlbumView != null) {
            // Only a view that is not resumed is resumed, and the GL context flag is passed
            // through unchanged.
            if (!currentAlbumView.isResumed()) {
                currentAlbumView.resume(isGlContextLost);
            }
        }
    }

    public void resumeApp() {
        // The device handler is resumed before the controller; pause keeps the same order after
        // pausing the fullscreen viewer.
        mPlayOnDeviceHandler.onResume();
        mPlayOnController.onResume();
    }

    public void reinit() {
        for (AlbumView albumView : mViews.values()) {
            if (albumView != null) {
                albumView.reinit();
            }
        }
        // Created views are reinitialized first, then the shared fullscreen viewer; surfaceChanged
        // keeps that order too.
        mFullscreenViewer.reInit();
    }

    public void surfaceChanged() {
        for (AlbumView albumView : mViews.values()) {
            if (albumView != null) {
                albumView.surfaceChanged();
            }
        }
        mFullscreenViewer.surfaceChanged();
    }

    public void pause() {
        mFullscreenViewer.pause();
        mPlayOnDeviceHandler.onPause();
        mPlayOnController.onPause();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events go only to the fullscreen viewer, and its result is returned unchanged.
        return mFullscreenViewer.dispatchTouchEvent(ev);
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        mFullscreenViewer.setFullscreenChangedListener(fullscreenListener);
    }

    public void setDrmListener(DrmListener drmListener) {
        mFullscreenViewer.setDrmListener(drmListener);
    }

    /**
     * Updates and shows/hides menu items depending on the situation.
     * @param menu The Menu
     */
    public void prepareMenu(Menu menu) {
        final AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        if (currentAlbumView != null) {
            // In fullscreen this is the first selected item, or null if that list is empty;
            // outside fullscreen it is always null. In fullscreen getSelectedList holds at most
            // the one item the viewer shows.
            final AlbumItem fullScreenItem = isInFullscreen() ? getSelectedList().size() > 0 ?
                    getSelectedList().get(0) : null : null;
            currentAlbumView.prepareMenu(menu, fullScreenItem,
                    mPlayOnDeviceHandler.isDeviceAvailableNearby());
            // Runs after the view has set visibility, and changes only the enabled state: a
            // visible music slideshow option is disabled while a play-on device is connected.
            MenuItem musicSlideshowOption = menu.findItem(R.id.option_musicslideshow);
            if (musicSlideshowOption != null && musicSlideshowOption.isVisible()) {
                if (isPlayOnActive()) {
                    musicSlideshowOption.setEnabled(false);
                }
            }
        }
    }

    public void setActionBar(ActionBar actionBar) {
        // Also stored because createAndInitAlbumView passes it to the factory for views created
        // later.
        mActionBar = actionBar;
        for (AlbumView albumView : mViews.values()) {
          albumView.setActionBar(actionBar);
        }
    }

    public void showView(ViewType viewType) throws StorageException {
        // Throws IllegalStateException if the fullscreen viewer is attached, before anything is
        // created or paused.
        assertFullscreenAttached();
        AlbumView newAlbumView = mViews.get(viewType);
        // The first request for a type creates and initializes it; if that throws
        // StorageException, nothing is stored and the current type is unchanged.
        if (newAlbumView == null) {
            newAlbumView = createAndInitAlbumView(viewType);
            mViews.put(viewType, newAlbumView);
        }

        // Switching types pauses the previous view if it is resumed; showing the current type
        // again skips this and only resumes if needed.
        if (mCurrentViewType != viewType) {
            AlbumView prevAlbumView = mViews.get(mCurrentViewType);
            if (prevAlbumView != null) {
                if (prevAlbumView.isResumed()) {
                    prevAlbumView.pause();
                }
            }
            mCurrentViewType = viewType;
        }
        if (!newAlbumView.isResumed()) {
            // Views shown here are always resumed with a false context-lost flag.
            newAlbumView.resume(false);
        }
    }

    private void assertFullscreenAttached() {
        if (mFullscreenViewer.isAttached()) {
            throw new IllegalStateException(
                    "Fullscreen should not be in attached state");
        }

    }

    private AlbumView createAndInitAlbumView(ViewType type) throws StorageException {
        // Views created here get a null view parent.
        AlbumView albumView = AlbumViewFactory.createView(type, mFullscreenViewer, mActionBar, null);
        // init runs first; then the shared selection manager, the callback and every listener
        // registered so far are applied, so late-created views match earlier ones.
        albumView.init(mDefaultStuff, mActivity, mPools, mUiItemRequester);
        albumView.setSelectionManager(mSelectionManager);
        albumView.setViewCallback(mViewCallback);
        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            albumView.addViewChangedListener(mStateChangedListeners.get(i));
        }
        for (int i = 0; i < mAdapterListeners.size(); i++) {
          albumView.addAdapterListener(mAdapterListeners.get(i));
        }
        return albumView;
    }

    public boolean isInFullscreen() {
        return mFullscreenViewer.isAttached();
    }

    public void leaveSelectionMode() {
        // Needs a view of the current type, which is used here without a null check; the view is
        // told before the shared manager, as in enterSelectionMode.
        mViews.get(mCurrentViewType).setSelectionMode(false);
        mSelectionManager.leaveSelectionMode();
    }

    public void enterSelectionMode() {
        mViews.get(mCurrentViewType).setSelectionMode(true);
        mSelectionManager.enterSelectionMode();
    }

    public List<AlbumItem> getSelectedList() {
        List<AlbumItem> list;
        // In fullscreen this is a new list holding the viewer's item, or empty if it has none;
        // otherwise it is the selection manager's list.
        if (isInFullscreen()) {
            list = new ArrayList<AlbumItem>();
            AlbumItem item = mFullscreenViewer.getAlbumItem();
            if (item != null) {
                list.add(item);
            }
        } else {
            list = mSelectionManager.getSelected();
        }
        return list;
    }

    public void setSelectionListener(SelectionManager.SelectionListener selectionListener) {
        mSelectionManager.setSelectionListener(selectionListener);
    }

    public boolean inSelectionMode() {
        return mSelectionManager.inSelectionMode();
    }

    public void addStateChangedListener(ViewChangedListener stateChangedListener) {
        // Only stored: views that already exist do not get it, while views created later do.
        mStateChangedListeners.add(stateChangedListener);
    }

    public void removeStateChangedListener(ViewChangedListener stateChangedListener) {
        // Removal reaches every created view as well as the stored list.
        for (AlbumView albumView : mViews.values()) {
            albumView.removeViewChangedListener(stateChangedListener);
        }
        mStateChangedListeners.remove(stateChangedListener);
    }

    public void addAdapterListener(AdapterListener adapterListener) {
        // Only stored, like state listeners; existing views are not updated.
        mAdapterListeners.add(adapterListener);
    }

    public void removeAdapterListener(AdapterListener adapterListener) {
        for (AlbumView albumView : mViews.values()) {
            albumView.removeAdapterListener(adapterListener);
        }
        mAdapterListeners.remove(adapterListener);
    }

    public State getCurrentState() {
        // Null when no view of the current type exists yet.
        return mViews.get(mCurrentViewType) == null ? null : mViews.get(mCurrentViewType).getCurrentState();
    }

    public Source getItemSource(String uri, long dateModified) {
        return mViews.get(mCurrentViewType).getItemSource(uri, dateModified);
    }

    public void startSlideShow(int startImage) {
        // The navigation bar is hidden before the slideshow starts, only where
        // hasSemcSoftNavigationBar is true.
        if (NavigationBarUtils.hasSemcSoftNavigationBar()) {
            NavigationBarUtils.hideNavigationBar(mActivity.getWindow().getDecorView());
        }
        mSlideshowController.startSlideshow(startImage, mActivity.getWindow().getDecorView());
    }

    public void stopSlideshow() {
        // Guarded by isRunning, so calling it while nothing runs does nothing.
        if (mSlideshowController.isRunning()) {
            mSlideshowController.stopSlideshow(mActivity.getWindow().getDecorView());
        }
    }

    public void launchFullScreen() {
        // Acts only in selection mode with a detached viewer, showing the selected items from
        // index 0 with atomic set to true.
        if (mFullscreenViewer.isDetached() && inSelectionMode()) {
            SelectedImagesAdapter fullscreenAdapter = new SelectedImagesAdapter(mActivity,
                    getSelectedList());
            mViews.get(mCurrentViewType).launchFullScreen(fullscreenAdapter, 0, true);
        }
    }

    public void setPlayOnDeviceListener(PlayOnDeviceListener listener) {
        mPlayOnDeviceHandler.setDeviceListener(listener);
    }

    public void sendItemToPlayOnRenderer(AlbumItem item) {
        // A null item throws IllegalArgumentException even when the controller has been destroyed.
        if (item == null) {
            throw new IllegalArgumentException();
        }
        if (mPlayOnController != null) {
            Uri uri = item.getContentUri();
            // Videos start with false and hide the progress indicator at once; all other media
            // types start with true.
            if (item.getMediaType() == MediaType.VIDEO) {
                mPlayOnController.start(uri, false);
                mActivity.setProgressBarIndeterminateVisibility(false);
            } else {
                mPlayOnController.start(uri, true);
            }
        }
    }

    public void stopPlayOn() {
        if (mPlayOnController != null) {
            mPlayOnController.finish();
        }
    }

    public boolean isPlayOnActive() {
        // Reports the device handler's connected state; prepareMenu uses it to disable the music
        // slideshow option.
        return mPlayOnDeviceHandler.deviceIsConnected();
    }

    public void displayDevicePicker(Fragment fragment) {
        mPlayOnDeviceHandler.displayDevicePicker(fragment);
    }

    public void startVideoWithPlayOnDeviceInfo(Fragment fragment, Uri uri, String dmsName) {
        mPlayOnDeviceHandler.startVideoWithPlayOnDeviceInfo(fragment, uri, dmsName);
    }

    public void setConnectedDevice(Intent data, int resultCode) {
        mPlayOnDeviceHandler.setConnectedDevice(data, resultCode);
    }

    public void updateFullScreen() {
        mFullscreenViewer.update();
    }

    public FullscreenViewer getFullscreenViewer() {
        return mFullscreenViewer;
    }

    /**
     * Music slideshow.
     */
    public void startMusicSlideshow() {
        // Stays null outside fullscreen or when the viewer shows no item.
        Uri startImage = null;
        if (isInFullscreen()) {
            final AlbumItem fullscreenItem = getSelectedList().size() > 0 ?
                    getSelectedList().get(0) : null;
            if (fullscreenItem != null) {
                startImage = fullscreenItem.getContentUri();
            }
        }

        // Needs a current view with a state; state types other than ALBUM and GRID start nothing.
        switch (mViews.get(mCurrentViewType).getCurrentState().getType()) {
        case ALBUM:
            Adapter adapter = mViews.get(mCurrentViewType).getCurrentState().getAdapter();
            // Only the adapter's first item is examined; if it is an AlbumItem, path becomes its
            // file's parent directory, for example /sdcard/DCIM for a file at /sdcard/DCIM/x.jpg.
            Object album = adapter.getItem(0);
            if (album instanceof AlbumItem) {
                AlbumItem firstImage = (AlbumItem) album;
                File file = new File(firstImage.getFileUri());
                String path = file.getParent();
                // A file with no parent starts nothing; a face grid adapter is passed itself
                // instead of the directory.
                if (path != null) {
                    if (adapter instanceof FaceGridAdapter) {
                        FaceGridAdapter faceGridAdapter = (FaceGridAdapter) adapter;
                        MusicSlideshowUtil.startSlideshow(mActivity, faceGridAdapter, startImage);
                    } else {
                        MusicSlideshowUtil.startSlideshow(mActivity, path, startImage);
                    }
                }
            }
            break;
        case GRID:
            // Grid state passes a null path and true, adding the start image only when one was
            // found.
            if (startImage != null) {
                MusicSlideshowUtil.startSlideshow(mActivity, null, true, startImage);
            } else {
                MusicSlideshowUtil.startSlideshow(mActivity, null, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Options menu handling.
     * @return True if the view has handled menu item.
     */
    public boolean handleOptionsItemSelected(MenuItem item) {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        // Stays false when no view of the current type exists yet.
        boolean ok = false;

        if (currentAlbumView != null) {
            ok = currentAlbumView.handleOptionsItemSelected(item);
        }
        return ok;
    }

    /**
     * Set the reserved height to the action bar.
     * @param height The reserved height to the action bar.
     */
    public void setActionBarHeight(int height) {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        // The height is dropped if no current view exists; it is not stored for views created
        // later.
        if (currentAlbumView != null) {
            currentAlbumView.setActionBarHeight(height);
        }
    }

    public boolean showBurst(int id) {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        boolean ok = false;

        if (currentAlbumView != null) {
            // False when no view of the current type exists yet.
            ok = currentAlbumView.showBurst(id);
        }
        return ok;
    }

    /**
     * Show the specified unnamed faces.
     */
    public void showSpecifiedUnnamedFaces() {
        // Ignored while the fullscreen viewer is not detached; otherwise the current view must
        // exist.
        if (mFullscreenViewer.isDetached()) {
            mViews.get(mCurrentViewType).showSpecifiedUnnamedFaces();
        }
    }

    /**
     * Check if the current view supports online options.
     * @return True if the view supports online options.
     */
    public boolean supportsOnlineOptions() {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        boolean ok = false;

        // False when no view of the current type exists yet.
        if (currentAlbumView != null) {
            ok = currentAlbumView.supportsOnlineOptions();
        }
        return ok;
    }

    /**
     * Check if the album is shared.
     * @return True if the album is shared.
     */
    public boolean isAlbumShared() {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        boolean ok = false;

        // False when no view of the current type exists yet.
        if (currentAlbumView != null) {
            ok = currentAlbumView.isAlbumShared();
        }
        return ok;
    }

    /**
     * Get currently selected album.
     * @return The currently selected album.
     */
    public Album getSelectedAlbum() {
        AlbumView currentAlbumView = mViews.get(mCurrentViewType);
        Album album = null;

        // Null when no view of the current type exists yet.
        if (currentAlbumView != null) {
            album = currentAlbumView.getSelectedAlbum();
        }
        return album;
    }
}
