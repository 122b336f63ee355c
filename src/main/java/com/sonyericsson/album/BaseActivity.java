package com.sonyericsson.album;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.album.actionlayer.ActionLayerFragmentManager;
import com.sonyericsson.album.actionlayer.ActionLayerStateController;
import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.actionlayer.actions.ActionType;
import com.sonyericsson.album.albumcommon.ActivityCondition;
import com.sonyericsson.album.common.util.OrientationManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.PresentationListener.PresentationActionType;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.pdc.PdcSavingWait;
import com.sonyericsson.album.playon.PlayOnDeviceState;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.playon.PlayOnMediaState;
import com.sonyericsson.album.playon.PlayOnOutputState;
import com.sonyericsson.album.playon.PlayOnStateListener;
import com.sonyericsson.album.playon.dialog.PlayOnCautionDialogInterface;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.selection.idd.IddOptionMenuEvent;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Resolution4kUtil;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;

import java.util.List;

/**
 * A base activity for albums activities.
 */
public abstract class BaseActivity extends StartupActivity
        implements ActivityCondition, ActionLayerStateController.ActionLayerHost, IRaterAccessor {

    private final Rater mRater = new Rater();
    private final UiStateController mUiStateController = new UiStateController(this);
    private PlayOnManagerInterface mPlayOnManager;
    private SaveWaitingAction mSaveWaitingAction;
    private PdcSavingWait mPdcSavingWait;
    private boolean mFragmentTransactionAllowed;
    private BroadcastReceiver mMountReceiver;
    private OrientationManager mOrientationManager;
    protected KeyguardManager mKeyguardManager;
    /**
     * Read by onStop to choose a 2000 ms or an immediate disconnect. Reset whenever the manager
     * connects.
     */
    protected boolean mPlayOnManagerDisconnectDelayed = false;
    /**
     * True from connectPlayOnManager in onStart or onResume until onStop.
     */
    protected boolean mPlayOnManagerConnected = false;

    /**
     * Returns the rater specific to this activity.
     *
     * @return the rater for this activity.
     */
    @Override
    public Rater getRater() {
        return mRater;
    }

    /**
     * Shows the fullscreen UI on menu and up/down key presses.
     *
     * @param keyCode keyCode
     * @param event event
     * @return true if handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the activity is created, keys go straight to the superclass. Menu and D-pad
        // up/down show the UI but return false, so the key is reported as not consumed.
        if (isActivityCreated()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    showFullscreenUi();
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    showFullscreenUi();
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the item on the play-on device.
     * If the item is private, a Toast is displayed instead.
     * @param item Current item being displayed.
     */
    protected void doPlayImageOnDevice(final AlbumItem item) {

        // check private or not
        if (item.isPrivate()) {
            String message = getResources().getString(
                    R.string.album_toast_cannot_cast_hidden_content_txt);
            Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        getPlayOnManager().show(item);
    }

    /**
     * Play current video on device.
     * @param forcePlayer Use internal player regardless user settings.
     */
    private void doPlayVideoOnDevice(final AlbumItem item, final boolean forcePlayer) {
        // Private items are rejected before the delay flag is set, so a refused cast never
        // postpones the disconnect in onStop.
        if (item.isPrivate()) {
            String message = getResources().getString(
                    R.string.album_toast_cannot_cast_hidden_content_txt);
            Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        // Delays the disconnection in onStop.
        mPlayOnManagerDisconnectDelayed = true;
        mPlayOnManager.playVideoOnDevice(this, item, forcePlayer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(AlbumVersion.getInstance(this).toString());
        Logger.d("SHA-1 : " + BuildConfig.SHA1);

        BarUtils.setTranslucentStatusBar(getWindow(), true);

        mUiStateController.setActionLayerFragmentManager(createActionLayerManager());

        setupPlayOnManager();
        mPdcSavingWait = new PdcSavingWait(this, getIntent(), mOnSaveCompletionListener);

        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // OrientationManager exists only on API 28 and later. On older levels it stays null, which
        // is why onStart, onStop and onDestroy null-check it. It is enabled both here and in
        // onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mOrientationManager = new OrientationManager(this, mShowUiStrategy);
            mOrientationManager.enable();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUiStateController.restoreVisibilityState();
        connectPlayOnManager();
        if (mOrientationManager != null) {
            mOrientationManager.enable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onStart has already connected. This reconnects, and refreshes the menu, only when the
        // manager no longer reports this activity as its foreground activity.
        if (!mPlayOnManager.isForegroundActivity(this)) {
            connectPlayOnManager();
            invalidateOptionsMenu();
        }

        // Set after super.onResume and cleared in onPause, so fragment transactions are reported
        // as allowed only between resume and pause.
        mFragmentTransactionAllowed = true;
        registerMountReceiver();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        View rootView = getRootView();
        if (rootView == null) {
            return;
        }
        if (!isInMultiWindowMode) {
            SystemUiVisibilityManager.clearSystemUiFlagLightStatusBar(rootView);
        }

        BarUtils.setDefaultSystemUiVisibility(this, rootView, false);
        SystemUiVisibilityManager.adjustStatusBarOverlayViewSize(this, rootView);
        mUiStateController.updateSystemUiColorMode();
        mPlayOnManager.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragmentTransactionAllowed = false;
        unregisterMountReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Foreground ownership is released before disconnecting. mPlayOnManagerConnected is
        // cleared so that focus changes and device state callbacks stop casting while the activity
        // is stopped.
        mPlayOnManager.clearForegroundActivity(this);
        // Video casting sets mPlayOnManagerDisconnectDelayed, and only then is the disconnect
        // deferred by 2000 ms. Otherwise it disconnects at once (0 ms). connectPlayOnManager
        // clears the flag on the next start, so the delay applies to a single stop only.
        mPlayOnManager.disconnect(mPlayOnManagerDisconnectDelayed ? 2000L : 0L);
        mPlayOnManager.showErrorOnToast(false);
        mPlayOnManagerConnected = false;
        mUiStateController.saveVisibilityState();
        if (mOrientationManager != null) {
            mOrientationManager.disable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPdcSavingWait != null) {
            mPdcSavingWait.destroy();
            mPdcSavingWait = null;
        }
        if (mPlayOnManager != null) {
            mPlayOnManager.removeStateListener(mPlayOnStateListener);
        }
        mUiStateController.destroy();
        if (mOrientationManager != null) {
            mOrientationManager.disable();
        }
    }

    /**
     * Sets up the system UI visibility manager and the system UI color mode after the first onResume.
     */
    @Override
    protected void handleFirstStartupPostOnResume() {
        // The visibility manager needs the root view, which exists once content is set. It is
        // created on the first resume only, and gradient colors are applied after it.
        mUiStateController.setSystemUiVisibilityManager(new SystemUiVisibilityManager(this, getRootView()));
        setSystemUiColorMode(ColorMode.GRADIENT);
    }

    @Override
    protected void handleStartupPostOnResume() {
        // do nothing
    }

    /**
     * Create the fragment manager used for the action layer.
     *
     * @return the fragment manager.
     */
    protected abstract ActionLayerFragmentManager createActionLayerManager();

    /**
     * Get the current albumItem.
     *
     * @return current albumItem.
     */
    protected abstract AlbumItem getAlbumItem();

    /**
     * Get the root view where the systemUiVisibility is set.
     *
     * @return root view where system ui is set,
     *         or null if content is not available yet.
     */
    protected abstract View getRootView();

    /**
     * When the PdcSavingWait is done with executing the menu action, this method is called.
     *
     * @param saveWaitingAction the SaveWaitingAction that was performed.
     */
    protected abstract void onSaveComplete(SaveWaitingAction saveWaitingAction);

    /**
     * Returns if the activity is in fullscreen mode.
     *
     * @return true if in fullscreen.
     */
    protected abstract boolean isInFullscreen();

    protected boolean showSavingDialogIfNecessary(final SaveWaitingAction saveWaitingAction, AlbumItem item) {
        if (needsAllImagesToExecute(saveWaitingAction)) {
            // The action is stored so the save-completion listener can pass it to onSaveComplete.
            // A later call overwrites it, so only the most recent pending action is reported. When
            // no wait is needed, the stored action is left untouched and false is returned.
            mSaveWaitingAction = saveWaitingAction;
            return mPdcSavingWait.showSavingDialogIfNecessary(item);
        }
        return false;
    }

    protected boolean showSavingDialogIfNecessary(final SaveWaitingAction saveWaitingAction, List<AlbumItem> items) {
        if (needsAllImagesToExecute(saveWaitingAction)) {
            mSaveWaitingAction = saveWaitingAction;
            return mPdcSavingWait.showSavingDialogIfNecessary(items);
        }
        return false;
    }

    /**
     * A null action counts as needing every image saved. An action built with the no-argument
     * constructor, with neither type nor menu item, needs no wait. The ActionType is checked
     * before the MenuItem, although no constructor sets both.
     */
    private boolean needsAllImagesToExecute(final SaveWaitingAction saveWaitingAction) {
        if (saveWaitingAction == null) {
            return true;
        }

        if (saveWaitingAction.getActionType() != null) {
            return needsAllImagesToExecuteActionType(saveWaitingAction.getActionType());
        } else if (saveWaitingAction.getMenuItem() != null) {
            return needsAllImagesToExecuteMenuItem(saveWaitingAction.getMenuItem());
        } else {
            return false;
        }
    }

    /**
     * Only these menu ids wait for saving to finish. Any other id returns false.
     */
    private boolean needsAllImagesToExecuteMenuItem(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.option_delete:
            case R.id.option_rotate:
            case R.id.option_add_geo_tag:
            case R.id.option_show_geo_tag:
            case R.id.option_edit_geo_tag:
            case R.id.option_hide:
            case R.id.option_unhide:
            case R.id.selectmode_option_delete:
            case R.id.selectmode_option_addgeotag:
            case R.id.selectmode_option_add_as_favorite:
            case R.id.selectmode_option_remove_as_favorite:
            case R.id.selectmode_option_hide:
            case R.id.selectmode_option_unhide:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only DELETE and ROTATE wait for saving to finish.
     */
    private boolean needsAllImagesToExecuteActionType(final ActionType actionType) {
        switch (actionType) {
            case DELETE:
            case ROTATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null presentation type is mapped to NONE first, because a switch on a null enum throws a
     * NullPointerException.
     */
    private void toggleUiVisibility(final ImageNode focusedItem) {
        PresentationActionType presentationActionType =
                mUiStateController.getCurrentPresentationActionType();
        if (presentationActionType == null) {
            presentationActionType = PresentationActionType.NONE;
        }
        // Only show/hide the UI for image and predictive capture presentations
        switch (presentationActionType) {
            case IMAGE:
            case PREDICTIVE_CAPTURE:
                onToggleUiVisibility(focusedItem);
                break;
            default:
                // do nothing
        }
    }

    /**
     * The overlay icon follows the UI: it is hidden with it and shown with it.
     */
    private void onToggleUiVisibility(final ImageNode focusedItem) {
        if (mUiStateController.isUiShowing()) {
            mUiStateController.hideUi();
            focusedItem.getMediaTypeController().onHideOverlayIcon();
        } else {
            mUiStateController.showUi();
            focusedItem.getMediaTypeController().onShowOverlayIcon();
        }
    }

    protected ActionLayerFragmentManager getActionLayerManager() {
        return mUiStateController.getActionLayerManager();
    }

    protected void hideFullscreenUi() {
        mUiStateController.hideUi();
    }

    /**
     * showUi runs only when the UI is hidden, so repeated key presses do not show it again.
     */
    protected void showFullscreenUi() {
        if (!mUiStateController.isUiShowing()) {
            mUiStateController.showUi();
        }
    }

    /**
     * Hides both system UI (Statusbar and NavigationBars background and foreground).
     */
    protected void doHideSystemUi() {
        doHideSystemUi(true, true);
    }

    /**
     * Hides parts of System UI. Either Statusbar or NavigationBar background/foreground or both.
     *
     * @param hideStatusBar True to hide status bar
     * @param hideNavigationBar True to hide navigation bar
     */
    protected void doHideSystemUi(boolean hideStatusBar, boolean hideNavigationBar) {
        mUiStateController.hideSystemUi(hideStatusBar, hideNavigationBar);
    }

    /**
     * Shows both system UI (Statusbar and NavigationBars background and foreground).
     */
    protected void doShowSystemUi() {
        doShowSystemUi(true, true);
    }

    /**
     * Shows a part of System UI. Either StatusBar or NavigationBar background/foreground or both.
     *
     * @param showStatusBar True to show status bar.
     * @param showNavigationBar True to show navigation bar.
     */
    protected void doShowSystemUi(boolean showStatusBar, boolean showNavigationBar) {
        mUiStateController.showSystemUi(showStatusBar, showNavigationBar);
    }

    /**
     * Shows the navigation bar and hides the top bars.
     */
    protected void showNavigationBarAndHideTopBars() {
        mUiStateController.showNavigationBarAndHideTopBars();
    }

    /**
     * Set status bar visibility as the initial status bar visibility.
     * @param statusBarVisible The visibility status of status bar.
     */
    protected void setInitialStatusBarVisibility(final boolean statusBarVisible) {
        mUiStateController.setStatusBarOverlayVisibility(statusBarVisible);
    }

    /**
     * Hides action layer.
     * Only used internally or in classes extending BaseActivity
     */
    protected final void doHideActionLayer() {
        mUiStateController.hideActionLayer();
    }

    /**
     * Shows action layer.
     * Only used internally or in classes extending BaseActivity
     */
    protected void doShowActionLayer() {
        mUiStateController.showActionLayer();
    }

    /**
     * Returns true if action layer is showing.
     *
     * @return true if action layer is showing, false otherwise.
     */
    protected boolean isActionLayerShowing() {
        return mUiStateController.isActionLayerShowing();
    }

    public void setSystemUiColorMode(final ColorMode colorMode) {
        mUiStateController.setSystemUiColorMode(colorMode);
    }

    protected PlayOnManagerInterface getPlayOnManager() {
        return mPlayOnManager;
    }

    /**
     * Only true is recorded for IMAGE presentations. false leaves the saved visibility state
     * unchanged.
     */
    protected void setActionLayerVisibilityAfterImageIsShown(boolean actionLayerVisibility) {
        if (actionLayerVisibility) {
            mUiStateController.setVisibilityState(PresentationActionType.IMAGE, actionLayerVisibility);
        }
    }

    /**
     * An action to be executed after images have been saved.
     */
    public static final class SaveWaitingAction {

        /**
         * No constructor sets both fields. The no-argument form leaves both null.
         */
        private final ActionType mActionType;
        private final MenuItem mMenuItem;

        /**
         * Constructor for the case that there is no menu or action to be executed after saving images.
         */
        public SaveWaitingAction() {
            mActionType = null;
            mMenuItem = null;
        }

        /**
         * Constructor for the case that there is an action to be executed after saving images.
         *
         * @param actionType the {@link ActionType} to be executed.
         */
        public SaveWaitingAction(final ActionType actionType) {
            mActionType = actionType;
            mMenuItem = null;
        }

        /**
         * Constructor for the case that there is a menu item to be executed after saving images.
         *
         * @param menuItem the MenuItem to be executed.
         */
        public SaveWaitingAction(final MenuItem menuItem) {
            mActionType = null;
            mMenuItem = menuItem;
        }

        /**
         * Returns ActionType.
         *
         * @return the ActionType to be executed.
         */
        public ActionType getActionType() {
            return mActionType;
        }

        /**
         * Returns Menu Item.
         *
         * @return the Menu Item to be executed.
         */
        public MenuItem getMenuItem() {
            return mMenuItem;
        }

    }

    /**
     * The Application must implement PlayOnManagerFactoryInterface, or this cast throws
     * ClassCastException. The state listener added here is removed in onDestroy.
     */
    private void setupPlayOnManager() {
        mPlayOnManager = ((PlayOnManagerFactoryInterface) (getApplication())).getPlayOnManager();
        mPlayOnManager.addStateListener(mPlayOnStateListener);
    }

    /**
     * A help method to determine whether device is locked, according to Android API level
     */
    protected boolean isDeviceLockedCompat() {
        // KeyguardManager.isDeviceLocked exists from API 22 (LOLLIPOP_MR1). Older levels fall back
        // to isKeyguardLocked.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                ? mKeyguardManager.isDeviceLocked() : mKeyguardManager.isKeyguardLocked();
    }

    /**
     * Callback invalidating the options menu after some UI transition
     */
    protected void onInvalidateOptionsMenu() {
        // The menu is rebuilt only while the action bar is visible.
        if (getSupportActionBar().isShowing()) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Called when media is mounted or ejected. Subclasses may override it.
     *
     * @param intent
     *            The intent the data have been mounted
     */
    protected void onMediaMountStatusChanged(final Intent intent) {
    }

    private void registerMountReceiver() {
        // A repeated onResume registers only one receiver; onPause unregisters it and clears the
        // field.
        if (mMountReceiver != null) {
            return;
        }
        mMountReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                onMediaMountStatusChanged(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Mount and eject broadcasts carry a file: data URI. An IntentFilter without a data scheme
        // would not match them.
        filter.addDataScheme("file");

        // The receiver is registered on the application context, so unregisterMountReceiver must
        // use that same context to remove it.
        getApplicationContext().registerReceiver(mMountReceiver, filter);
    }

    private void unregisterMountReceiver() {
        if (mMountReceiver != null) {
            getApplicationContext().unregisterReceiver(mMountReceiver);
            mMountReceiver = null;
        }
    }

    /**
     * Sends IDD reports if applicable.
     *
     * @param item MenuItem selected
     */
    protected void trackOptionItemSelectedEvent(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.option_rotate) {
            // the home and rotation options are not tracked
            return;
        }

        IddOptionMenuEvent.trackEvent(this, id);
    }

    /**
     * This reads mSaveWaitingAction when saving completes, not when the wait started.
     */
    private final PdcSavingWait.OnSaveCompletionListener mOnSaveCompletionListener =
            new PdcSavingWait.OnSaveCompletionListener() {

        @Override
        public void onSaveCompletion() {
            onSaveComplete(mSaveWaitingAction);
        }
    };

    private final OrientationManager.ShowUiStrategy mShowUiStrategy = new OrientationManager.ShowUiStrategy() {

        @Override
        public void showUi() {
            mUiStateController.showUi();
        }

        @Override
        public boolean isUiShowing() {
            return mUiStateController.isUiShowing();
        }
    };

    public class FullscreenListenerBaseImpl implements FullscreenListener {

        protected FullscreenListenerBaseImpl() {
        }

        @Override
        public void onHideUi() {
            hideFullscreenUi();
        }

        @Override
        public boolean onChangeImageStarted() {
            return true;
        }

        /**
         * Called when the current image has been shown.
         *
         * @param imageNode
         *            the imageNode that was finally loaded.
         */
        @Override
        public void onShowImageCompleted(final ImageNode imageNode) {
            showActionLayerAndSystemUi(imageNode);
        }

        @Override
        public void onShowImageFailed(@Nullable final ImageNode imageNode) {
            showActionLayerAndSystemUi(imageNode);
        }

        /**
         * Simple helper method to manage the status bar and action layer visibility
         * @param imageNode the current shown ImageNode
         */
        private void showActionLayerAndSystemUi(@Nullable final ImageNode imageNode) {
            // Calls outside fullscreen are ignored, as are calls with no node, which
            // onShowImageFailed may pass.
            if (!isInFullscreen()) {
                return;
            }
            if (imageNode == null) {
                return;
            }

            PresentationActionType presentationActionType =
                    mUiStateController.getCurrentPresentationActionType();
            AlbumItem currentItem = imageNode.getItem();
            // Only image presentations restore the saved visibility. For a predictive capture
            // cover, the overlay icon then follows whether the action layer is showing after that
            // restore.
            if (PresentationActionType.IMAGE.equals(presentationActionType)) {
                mUiStateController.restoreVisibilityState();

                // Predictive Capture cover media has icon overlay.
                boolean actionLayerShowing = mUiStateController.isActionLayerShowing();
                SomcMediaType somcMediaType = currentItem.getSomcMediaType();
                if (SomcMediaType.PREDICTIVE_CAPTURE_COVER.equals(somcMediaType)) {
                    if (actionLayerShowing) {
                        imageNode.getMediaTypeController().onShowOverlayIcon();
                    } else {
                        imageNode.getMediaTypeController().onHideOverlayIcon();
                    }
                }
            }
        }

        /**
         * Called when image is to be changed.
         *
         * @param keyguardDismissCallbackListener the keyguardDismissCallbackListener callback.
         */
        @Override
        public void onChangeImageRequired(final KeyguardDismissCallbackListener
                keyguardDismissCallbackListener) {
            // Currently it is unused
        }

        /**
         * Called when the focused item is changed. Sets the
         * actionlayer data to the current item.
         *
         * @param focusedItem
         *            The item which is focused.
         */
        @Override
        public void onFocusedItemChanged(final ImageNode focusedItem) {
            AlbumItem currentItem = focusedItem.getItem();
            mUiStateController.setActionLayerData(currentItem);

            if (isActionLayerShowing()) {
                // The flag is true only for a DRM item whose file has display rights. The
                // broadcast and action layer refresh happen only while the layer shows, while the
                // options menu is refreshed regardless.
                Utils.sendMirroringBroadcast(BaseActivity.this, currentItem.isDrm()
                        && DrmManager.hasDisplayRights(currentItem.getFileUri()));
                mUiStateController.invalidateActionLayer();
            }
            onInvalidateOptionsMenu();

            focusedItem.getMediaTypeController().onFocusedNodeChanged(isActionLayerShowing());

            // While connected to a DLNA or cast device, every focus change casts the newly focused
            // image. Private items show a toast instead.
            if (mPlayOnManagerConnected && mPlayOnManager.isConnectedToDlnaOrCastDevice()) {
                doPlayImageOnDevice(currentItem);
            }
        }

        @Override
        public void onFullScreenPinchOut() {
            // Currently it is unused
        }

        @Override
        public void onFullScreenSloppyBack() {
            // Currently it is unused
        }

        /**
         * Toggles the UI visibility for image presentations.
         *
         * @param focusedItem the current presented ImageNode.
         */
        @Override
        public void onFocusedItemClicked(final ImageNode focusedItem) {
            toggleUiVisibility(focusedItem);
        }

        @Override
        public boolean onOverlayIconPressed(ImageNode focusedItem) {
            AlbumItem item = focusedItem.getItem();
            if (item.getMediaType() == MediaType.VIDEO) {
                // A locked device forces the internal player whether the video is cast or played
                // locally. Only videos are consumed (true); other media types return false.
                boolean forcePlayer = isDeviceLockedCompat();
                if (mPlayOnManager.isConnectedToDlnaOrCastDevice()) {
                    doPlayVideoOnDevice(item, forcePlayer);
                } else {
                    IntentHelper.startViewVideo(BaseActivity.this, item, forcePlayer);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onRemarkEffectPressed() {
            // Currently it is unused
        }

        /**
         * Resets the action layer state when fullscreen is detached.
         */
        @Override
        public void onFullscreenDetached() {
            mUiStateController.resetActionLayerStateController();
        }

        /**
         * Called when fullscreen is attached.
         *
         * @param item
         *            The item shown in fullscreen.
         */
        @Override
        public void onFullscreenAttached(AlbumItem item) {
            // Currently it is unused
        }

        @Override
        public void onImageSelected(int position) {
            // Currently it is unused
        }

        @Override
        public void onFocusMoved() {
            mUiStateController.requestActionLayerFocus();
        }

        @Override
        public void onPresentationActionTypeChanged(
                PresentationActionType presentationActionType,
                PresentationData presentationData) {
            mUiStateController.setPresentationActionType(presentationActionType,
                    presentationData);
        }

        @Override
        public void onFullscreenImageLoaded(int position) {
            mUiStateController.notifyFullscreenImageLoaded(position);
        }
    }

    private PlayOnStateListener mPlayOnStateListener = new PlayOnStateListener() {
        @Override
        public void onDeviceStateChange(PlayOnManagerInterface source, PlayOnDeviceState deviceState) {
            // Audio focus and the subclass state hook run only while this activity is connected
            // and a DLNA or cast device is attached. The menu is refreshed on every device state
            // change.
            if (mPlayOnManagerConnected && mPlayOnManager.isConnectedToDlnaOrCastDevice()) {
                requestThenAbandonAudioFocus();
                doPlayOnDeviceStateChange();
            }
            invalidateOptionsMenu();
        }

        // A permanent AUDIOFOCUS_GAIN request makes the current focus holder receive a focus loss,
        // so local playback elsewhere stops. Abandoning right away leaves this activity holding no
        // focus. The null listener means this activity gets no focus callbacks.
        private void requestThenAbandonAudioFocus() {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.abandonAudioFocus(null);
        }

        @Override
        public void onMediaStateChange(PlayOnManagerInterface source, PlayOnMediaState mediaState) {
            // NOT_SELECTED and SHOWING hide the spinner and PREPARING shows it. ERROR toasts only
            // when an error object exists, then hides the spinner. Any other state leaves the
            // spinner unchanged.
            switch (mediaState) {
                case NOT_SELECTED:
                case SHOWING:
                    BaseActivity.this.setProgressBarIndeterminateVisibility(false);
                    break;
                case PREPARING:
                    BaseActivity.this.setProgressBarIndeterminateVisibility(true);
                    break;
                case ERROR:
                    com.sonyericsson.album.albumcommon.Error error = mPlayOnManager.getError();
                    if (error != null) {
                        Toast.makeText(BaseActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    BaseActivity.this.setProgressBarIndeterminateVisibility(false);
                    break;
            }
        }

        @Override
        public void onOutputStateChange(PlayOnManagerInterface source, PlayOnOutputState outputState) {
            invalidateOptionsMenu();
        }
    };

    protected abstract void doPlayOnDeviceStateChange();

    /**
     * Show VideoCastCautionDialog if needed.
     * Condition:
     *  (1)Target device is Chromecast device.
     *  (2)Current file is not private.
     *  (3)Current file is video
     *  (4)Video resolution is 4K or the video is HDR.
     */
    protected void showVideoCastCautionDialogIfNeeded() {
        // The dialog is considered only for Google Cast devices, not for every DLNA or cast
        // connection.
        if (!mPlayOnManager.isConnectedToGoogleCastDevice()) {
            return;
        }
        AlbumItem item = getAlbumItem();
        if (item.isPrivate()) {
            return;
        }

        if (!MediaType.VIDEO.equals(item.getMediaType())) {
            return;
        }

        // 4K is decided from the width alone. 4K with HDR gives VIDEO_4KHDR, 4K alone gives
        // VIDEO_4K, HDR alone gives VIDEO_HDR, and neither shows no dialog.
        boolean is4k = Resolution4kUtil.is4k(item.getWidth());
        boolean isHdr = item.isHdr();
        PlayOnCautionDialogInterface.VideoContentType contentType;
        if (is4k && isHdr) {
            contentType = PlayOnCautionDialogInterface.VideoContentType.VIDEO_4KHDR;
        } else if (is4k) {
            contentType = PlayOnCautionDialogInterface.VideoContentType.VIDEO_4K;
        } else if (isHdr) {
            contentType = PlayOnCautionDialogInterface.VideoContentType.VIDEO_HDR;
        } else {
            return;
        }
        mPlayOnManager.showCastCautionDialog(this, contentType, null);
    }

    private void connectPlayOnManager() {
        // Order is: clear the delay flag, route errors to toasts, connect, mark connected, then
        // claim foreground ownership. onStop undoes these steps.
        mPlayOnManagerDisconnectDelayed = false;
        mPlayOnManager.showErrorOnToast(true);
        mPlayOnManager.connect();
        mPlayOnManagerConnected = true;
        mPlayOnManager.setForegroundActivity(this);
    }

    @Override
    public boolean isFragmentTransactionAllowed() {
        return mFragmentTransactionAllowed;
    }
}
