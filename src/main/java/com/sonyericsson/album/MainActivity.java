/*
 * Hosts the album's main screen. It builds the Scenic rendering view, MainView, the drawer and the
 * toolbar in handleFirstStartupPostOnResume, then routes toolbar menu items, action-layer actions,
 * drawer picks, key events and activity results into UserActionExecutor calls on MainView's
 * selected items. Selection mode lives in SelectionModeManager and changes only through
 * setSelectionMode, which also refreshes the options menu and toolbar; SelectionModeBooker carries
 * a pending mode across a view change until onViewChanged applies it. Operations that need a
 * storage grant start an external request with a request code and resume in onActivityResult. Save
 * listeners pause the fullscreen viewer and resume it on the saved file, while move and
 * create-folder flows report through error dialogs and toasts.
 */
package com.sonyericsson.album;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.MainThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.sonyericsson.album.actionlayer.AbstractActionLayerFragment;
import com.sonyericsson.album.actionlayer.ActionLayer;
import com.sonyericsson.album.actionlayer.ActionLayerFragmentManager;
import com.sonyericsson.album.actionlayer.ActionLayerType;
import com.sonyericsson.album.actionlayer.ActionLayerViewMode;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.ManualBurstListActionLayerFragment;
import com.sonyericsson.album.actionlayer.MultipleSelectionController;
import com.sonyericsson.album.actionlayer.actions.ActionType;
import com.sonyericsson.album.actionlayer.data.ActionLayerData;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.amazon.notice.AmazonNoticeManager;
import com.sonyericsson.album.burst.IManualBurstSaveTaskCanceler;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.OsVersionHelper;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.AlbumLaunchReporter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.dialogs.CreateFolderDialog;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.drawer.DrawerHighlight;
import com.sonyericsson.album.drawer.DrawerItem;
import com.sonyericsson.album.drawer.DrawerManager;
import com.sonyericsson.album.drawer.DrawerStatusListener;
import com.sonyericsson.album.drawer.DrawerType;
import com.sonyericsson.album.editdate.EditDateTimeExecutor;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.faceeditor.content.InternalIntent;
import com.sonyericsson.album.folders.MoveResult;
import com.sonyericsson.album.folders.idd.IddAlbumFolderEvent;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.PresentationListener;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.idd.IddCinemaScreenName;
import com.sonyericsson.album.idd.IddSaveBurstImageEvent;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.notice.NoticeManager;
import com.sonyericsson.album.online.socialcloud.facebook.FacebookDeleteContentsTask;
import com.sonyericsson.album.places.PlacesActivity;
import com.sonyericsson.album.playon.CastManager;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.selection.FocusItem;
import com.sonyericsson.album.selection.ItemSaveListener;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.selection.SelectionData;
import com.sonyericsson.album.selection.SelectionListener;
import com.sonyericsson.album.selection.idd.IddActionRotateEvent;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.tracker.DrawerTracker;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.ui.UiStateHandler;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaScannerMonitor;
import com.sonyericsson.album.util.MediaScannerStateDelayedNotifier;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.NfcUtils;
import com.sonyericsson.album.util.PopupPriorityManager;
import com.sonyericsson.album.util.ProgressUiManager;
import com.sonyericsson.album.util.SdkUtils;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.util.ThreadSafeFileUtils;
import com.sonyericsson.album.util.UsbUtils;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.dependency.dependencies.CinemaLibraryDependency;
import com.sonyericsson.album.util.logging.PerformanceLog;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.PermissionRequestSd;
import com.sonyericsson.album.util.permission.PhotoAnalyzerPermissions;
import com.sonyericsson.album.view.ActivityLauncher;
import com.sonyericsson.album.view.AndroidUiController;
import com.sonyericsson.album.view.Creator3dLauncher;
import com.sonyericsson.album.view.DebugLauncher;
import com.sonyericsson.album.view.MainView;
import com.sonyericsson.album.view.MovieCreatorLauncher;
import com.sonyericsson.album.view.SettingsLauncher;
import com.sonyericsson.album.view.StartupHint;
import com.sonyericsson.album.view.State;
import com.sonyericsson.album.view.ViewType;
import com.sonyericsson.album.view3d.ViewHost;
import com.velnenor.picnic.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The main Activity of the album.
 */
public class MainActivity extends BaseActivity implements AndroidUiController,
        AbstractAlbumScenicApp.Callback, AbstractActionLayerFragment.ActionLayerSizeChangedListener,
        ManualBurstListActionLayerFragment.ItemSelectionChangedListener,
        MultipleSelectionController.MultipleSelectionListener, IManualBurstSaveTaskCanceler,
        UiStateHandler.UiStateHandlerAccessor, PopupPriorityManager.PopupPriorityManagerAccessor,
        EditDateTimeExecutor.DateEditListener {

    /**
     * Request codes passed to the storage grant screen; onActivityResult matches on them to resume
     * the add-favourite, remove-favourite, move and create-folder flows after the user answers.
     */
    private static final int REQUEST_STORAGE_ACCESS_ADD_FAVORITE = 3003;
    private static final int REQUEST_STORAGE_ACCESS_REMOVE_FAVORITE = 3004;
    /**
     * onRequestPermissionsResult handles this code on its own, only recording a denial and
     * returning before the shared permission handling runs.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 111;
    private static final int REQUEST_STORAGE_ACCESS_MOVE = 3005;
    private static final int REQUEST_STORAGE_ACCESS_MOVE_CREATE_FOLDER = 3006;
    /**
     * Millisecond value handed to the scanner notifier built in onCreate, whose callbacks toggle
     * the toolbar loading indicator and show the loading toast.
     */
    private static final int DELAY_TO_SHOW_LOADING_INDICATOR_MILLIS = 2000;

    private AlbumScenicView mScenicView;
    private ProgressUiManager mProgressUiManager;
    private TalkBackHelper mTalkBackHelper;
    private TalkBackStateChangeListener mTalkBackStateChangeListener;
    /**
     * Last TalkBack state seen; clearAccessibilityFocusIfNeeded compares the new state against it
     * so work happens only on a change, and onPause refreshes it so onResume can detect changes
     * made while paused.
     */
    private boolean mPrevIsTalkBackEnabled;
    private MainView mMainView;
    /**
     * Set in onInitialized and cleared in onDestroy; Scenic lifecycle calls, menu building and key
     * handling are skipped while it is false, because MainView has no current state and the Scenic
     * app has not reported readiness yet.
     */
    private boolean mIsInitialized;
    /**
     * True from onStop until the next onStart; it suppresses the loading toast, makes late
     * PhotoAnalyzer results be ignored, and sends finished move operations down their paused-state
     * path.
     */
    private boolean mIsStopped;
    private boolean mIsAppInfoClicked;
    private boolean mPermissionRequested;
    /**
     * Set when the location permission is denied; onResume clears it only when
     * mPermissionRequested is also true.
     */
    private boolean mShotNotContinueDialogOnResume;
    private NoticeManager mNoticeManager;
    private AmazonNoticeManager mAmazonNoticeManager;
    /**
     * Locale seen last; onConfigurationChanged starts SyncServicesTask only when the new
     * configuration locale differs, then stores it so repeated callbacks with the same locale do
     * nothing.
     */
    private Locale mLocale;
    /**
     * View type recorded at the end of updateToolbar; the LAUNCH_FOLDER title is resolved only
     * when this still holds a different type, so repeated toolbar updates do not restart the title
     * lookup.
     */
    private ViewType mCurrentViewType;
    /**
     * Compared in onConfigurationChanged so the action layer and navigation bar are reworked once
     * per orientation change, not on every configuration change.
     */
    private int mOrientation;
    /**
     * Kept so onDestroy can remove exactly the listener that setupScenic added to the Scenic
     * view's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Started in onCreate and stopped in onDestroy; whether the media scanner is running decides
     * the visibility of the toolbar loading indicator.
     */
    private final MediaScannerMonitor mMediaScannerMonitor = new MediaScannerMonitor(this);

    /**
     * Result of the create-folder dialog; createFolder and createFolderImpl read it later,
     * including after returning from a storage grant request, so it must be set before either
     * runs.
     */
    private CreateFolderDialog.InputFolderNameResult mResult;
    /**
     * Title lookup started for LAUNCH_FOLDER views; onDestroy cancels it and clears the reference.
     */
    private AsyncTaskWrapper<Void, Void, String> mFolderTitleTask;

    private UserActionExecutor mUserActionExecutor;
    private SelectionModeManager mSelectionModeManager;
    private SelectionModeBooker mSelectionModeBooker;
    private DrawerManager mDrawerManager;
    private AlbumScenicApp mScenicApp;
    private ToolbarVisibilityManager mToolbarVisibilityManager;
    private Toolbar mToolbar;
    private StartupHint mDrawerStartupHint;
    private ImageCache mImageCache;
    private DrawerStatusListener mDrawerListener;
    private FullscreenListener mFullscreenListener;

    /**
     * Cancelled on every onPause and started again from onDelayedInitialize when the network
     * permission setting allows it.
     */
    private FacebookDeleteContentsTask mFacebookDeleteContentsTask = new FacebookDeleteContentsTask();

    /**
     * Save listener that resumes the fullscreen viewer on the saved image.
     */
    private final ItemSaveListener mItemSaveListener = new ItemSaveListenerImpl() {
        // Uses the scheduled progress, unlike the manual burst listeners that show progress
        // immediately.
        @Override
        protected void showSaveProgress() {
            scheduleShowSaveProgress();
        }

        @Override
        protected void onPostSave(ItemSaveResult result) {
            super.onPostSave(result);

            startShowingImage(mMainView.getFullscreenViewer(), result);
        }

        // Picks the file to resume on in order: the focus item path, then the first saved path. A
        // null result resumes with a null path. When the result has neither, only a warning is
        // logged and the viewer stays paused, yet the action layer is still made visible. Example:
        // no focus item and saved paths [a.jpg, b.jpg] resumes on a.jpg.
        private void startShowingImage(FullscreenViewer viewer, ItemSaveResult result) {
            if (result == null) {
                resumeFullscreen(viewer, null);
                setActionLayerVisibilityAfterImageIsShown(true);
                return;
            }

            FocusItem focusItem = result.getFocusItem();
            if (focusItem != null) {
                resumeFullscreen(viewer, focusItem.getFilePath());
            } else {
                List<String> saveFilePaths = result.getSaveFilePaths();
                if (!saveFilePaths.isEmpty()) {
                    resumeFullscreen(viewer, saveFilePaths.get(0));
                } else {
                    Logger.w("No saved file in result.");
                }
            }
            setActionLayerVisibilityAfterImageIsShown(true);
        }

        private void resumeFullscreen(FullscreenViewer viewer, String filePath) {
            viewer.resumeFullscreenNodeWithFileUri(filePath);
        }
    };

    /**
     * Save listener used in the PDC item folder.
     */
    private final ItemSaveListener mPdcSaveListenerForItemFolder = new ItemSaveListenerImpl() {
        @Override
        protected void showSaveProgress() {
            scheduleShowSaveProgress();
        }

        /**
         * When saving is completed in fullscreen, show the landing view.
         */
        @Override
        protected void onPostSave(ItemSaveResult result) {
            super.onPostSave(result);

            // The base call above has already scheduled the progress dismissal; the landing view
            // is shown only if the viewer is still in fullscreen.
            if (mMainView.isInFullscreen()) {
                mMainView.showLanding(2);
            }
        }
    };

    /**
     * Used by save-and-delete inside the legacy bursts folder: progress appears at once, and on
     * completion selection mode ends and, if still in fullscreen, the landing view is shown.
     */
    private final ItemSaveListener mShowGridAction = new ItemSaveListenerImpl() {

        @Override
        protected void showSaveProgress() {
            showSaveProgressImmediately();
        }

        /**
         * When saving is completed, cancel selection mode and show the landing view.
         */
        @Override
        protected void onPostSave(ItemSaveResult result) {
            super.onPostSave(result);

            setSelectionMode(SelectionMode.NONE);
            if (mMainView.isInFullscreen()) {
                mMainView.showLanding(2);
            }
        }
    };

    /**
     * Used by save-separately and by save-and-delete outside the legacy bursts folder: the
     * fullscreen presentation starts with the save, and on completion the viewer resumes on the
     * focus item and the burst selection is cleared.
     */
    private final ItemSaveListener mShowCoverAction = new ItemSaveListenerImpl() {

        @Override
        public void onSaveStarted() {
            // The base call hides the UI and pauses the node only in fullscreen; the presentation
            // start below runs in any case.
            super.onSaveStarted();
            mMainView.getFullscreenViewer().startFullscreenPresentation();
        }

        @Override
        protected void showSaveProgress() {
            showSaveProgressImmediately();
        }

        /**
         * When saving is completed, resume the fullscreen viewer on the focus item.
         */
        @Override
        protected void onPostSave(ItemSaveResult result) {
            // Leaving fullscreen during the save skips both the resume and the base progress
            // dismissal, because super.onPostSave is called last in this method.
            if (!mMainView.isInFullscreen()) {
                return;
            }

            FullscreenViewer fullscreenViewer = mMainView.getFullscreenViewer();

            // Stays null when the result is null or has no focus item; that null is passed to the
            // viewer unchanged.
            String focusItemPath = null;
            if (result != null && result.hasFocusItem()) {
                focusItemPath = result.getFocusItem().getFilePath();
            }
            fullscreenViewer.resumeFullscreenNodeWithFileUri(focusItemPath);

            // Clearing the selection before selectionChanged(true) makes the toolbar count and
            // menu items refresh for zero selected items.
            mSelectionModeManager.clearSelectedItems();
            selectionChanged(true);

            setActionLayerVisibilityAfterImageIsShown(true);

            super.onPostSave(result);
        }
    };

    /**
     * Given to the action layer manager. Each action first goes through
     * showSavingDialogIfNecessary with the fullscreen item; doAction runs now only when no saving
     * dialog was shown, otherwise onSaveComplete replays the wrapped action once saving ends.
     */
    private final ActionListener mActionListener = new ActionListener() {

        @Override
        public void onAction(ActionType actionType) {
            onAction(actionType, null);
        }

        @Override
        public void onAction(ActionType actionType, Object extras) {
            if (!showSavingDialogIfNecessary(new SaveWaitingAction(actionType), getAlbumItem())) {
                doAction(actionType, extras);
            }
        }

        @Override
        public void onActionMenuItemClicked(MenuItem item) {
            // Menu items raised from the action layer take the same path as toolbar items,
            // including the saving-dialog check.
            onOptionsItemSelected(item);
        }
    };

    /**
     * Supplies the UiStateHandler returned by getUiStateHandler; onResume and onPause toggle its
     * paused flag so the posted initialization is skipped while paused.
     */
    private final DelayInitializationManager mDelayInitializationManager = new DelayInitializationManager();

    /**
     * Returned to collaborators through getPopupPriorityManager; its ready-to-show listeners are
     * dropped on each pause, and showing popup types are also cleared on destroy.
     */
    private final PopupPriorityManager mPopupPriorityManager = new PopupPriorityManager();

    /**
     * Maps action-layer action types to executor calls on MainView's current selection; each case
     * does nothing when the selection is empty, and unknown types are ignored.
     */
    private void doAction(ActionType actionType, Object extras) {
        switch (actionType) {
            case SHARE: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.share(items);
                }
            }
            break;

            case SHARE_TO_LATEST: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (!selectedItems.isEmpty()) {
                    // Only the first selected item is shared
                    AlbumItem selectedItem = selectedItems.get(0);
                    mUserActionExecutor.shareToLatestApp(selectedItem);
                }
            }
            break;

            case SHARE_SOUND_PHOTO: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.shareSoundPhoto(items);
                }
            }
            break;

            case SHARE_BURST_PHOTO: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.shareBurstPhoto(items);
                }
            }
            break;

            case DELETE: {
                List<AlbumItem> deleteItems = mMainView.getSelectedList();

                if (!deleteItems.isEmpty()) {
                    mUserActionExecutor.delete(deleteItems, null);
                }
            }
            break;

            case EDIT:
            case EDIT_TIMESHIFT_VIDEO: {
                List<AlbumItem> editItems = mMainView.getSelectedList();

                if (!editItems.isEmpty()) {
                    mUserActionExecutor.edit(editItems);
                }
            }
            break;

            case SAVE_SELECTED_PDC_PHOTO: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (selectedItems.isEmpty()) {
                    break;
                }
                // Only the first selected item is saved from; its URI decides whether a storage
                // grant is needed.
                AlbumItem selectPdcItem = selectedItems.get(0);
                // When requestSdAccessPermissionIfNecessary returns true a grant request has been
                // started with its own request code, so the save is not run here.
                if (!Utils.requestSdAccessPermissionIfNecessary(this, selectPdcItem.getFileUri(), 3019)) {
                    savePdcPhoto(ActionType.SAVE_SELECTED_PDC_PHOTO, selectPdcItem);
                }
            }
            break;

            case SAVE_ALL_PDC_PHOTOS: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (selectedItems.isEmpty()) {
                    break;
                }
                AlbumItem selectPdcItem = selectedItems.get(0);
                if (!Utils.requestSdAccessPermissionIfNecessary(this, selectPdcItem.getFileUri(), 3020)) {
                    savePdcPhoto(ActionType.SAVE_ALL_PDC_PHOTOS, selectPdcItem);
                }
            }
            break;

            case DOWNLOAD: {
                List<AlbumItem> downloadItems = mMainView.getSelectedList();
                if (!downloadItems.isEmpty()) {
                    mUserActionExecutor.download(downloadItems);
                }
            }
            break;

            case SHOW_TIMESHIFT_BURST_GRID_VIEW: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (selectedItems.isEmpty()) {
                    break;
                }
                // The first selected item acts as the cover whose contents are shown in the grid.
                AlbumItem speedShotCover = selectedItems.get(0);
                showTimeShiftBurstContentsInGridView(speedShotCover);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer is told about every configuration change; locale and orientation work below
        // runs only when those values actually changed.
        mDrawerManager.configurationChanged(newConfig);

        if (!mLocale.equals(newConfig.locale)) {
            new SyncServicesTask(getApplicationContext()).execute();
            mLocale = newConfig.locale;
        }

        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;

            // The action layer may be absent or not yet attached to its host; only an added layer
            // is told about the new orientation.
            ActionLayer actionLayer = getActionLayerManager().getActionLayer();
            if (actionLayer != null && actionLayer.isAdded()) {
                actionLayer.onOrientationChange();
            }

            // Navigation bar appearance depends on orientation (phones show the bar only in
            // portrait), so it is re-evaluated here.
            updateNavigationBar();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // MainView is null until first startup finishes; outside fullscreen the appearance is left
        // as is and only the drawer is updated.
        if (mMainView != null && mMainView.isInFullscreen()) {
            changeNavigationBarAppearance();
        }
        mDrawerManager.onMultiWindowModeChanged(getResources().getConfiguration());
    }

    /**
     * The DrawerLayout from R.layout.main, which exists only after setContentView in
     * handleFirstStartupPostOnResume.
     */
    @Override
    protected View getRootView() {
        return findViewById(R.id.drawer_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The face-name edit result is handled before the switch: on success the returned
        // face_name becomes the current state's title, and any other outcome is dropped without
        // reaching the warning below.
        if (requestCode == InternalIntent.EDIT_NAME_REQUEST_CODE) {
            if ((resultCode == RESULT_OK) && (data != null)) {
                Bundle extra = data.getExtras();
                if (extra != null) {
                    String faceName = extra.getString("face_name");
                    if (faceName != null) {
                        State currentState = mMainView.getCurrentState();
                        if (currentState != null) {
                            currentState.setTitle(faceName);
                        }
                    }
                }
            }
            return;
        }

        // Every handled case returns, so only unmatched request codes reach the final warning.
        switch (requestCode) {
            // The startup runtime-permission check completes only on success; on any other result
            // the notice setup in onRuntimePermissionCheckCompleted is not run.
            case PhotoAnalyzerPermissions.REQUEST_ALBUM_STARTUP:
                // PhotoAnalyzer permission request made on startup
                if ((resultCode == RESULT_OK) && (data != null)) {
                    handlePhotoAnalyzerPermission(requestCode, data);
                    onRuntimePermissionCheckCompleted();
                }
                return;

            // Face content and name tags requests continue only if PhotoAnalyzerPermissions
            // confirms the grant and the activity is not stopped.
            case PhotoAnalyzerPermissions.REQUEST_FACE_CONTENT:
            case PhotoAnalyzerPermissions.REQUEST_NAME_TAGS_EDIT:
                // PhotoAnalyzer permission request made for face content or name tags
                if ((resultCode == RESULT_OK) && (data != null)) {
                    handlePhotoAnalyzerPermission(requestCode, data);
                }
                return;

            // Results of screens started by the notice manager are handed back to it.
            case NoticeManager.REQUEST_NOTICE_MANAGER:
                mNoticeManager.handleNoticeResult(resultCode, data);
                return;

            // Favourite changes run only when storage access was granted, but selection mode ends
            // either way.
            case REQUEST_STORAGE_ACCESS_ADD_FAVORITE:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> selectedItemsSD = mMainView.getSelectedList();
                    setFavorite(selectedItemsSD, true);
                }
                setSelectionMode(SelectionMode.NONE);
                return;

            case REQUEST_STORAGE_ACCESS_REMOVE_FAVORITE:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> selectedItemsSD = mMainView.getSelectedList();
                    setFavorite(selectedItemsSD, false);
                }
                setSelectionMode(SelectionMode.NONE);
                return;

            // The move resumes against whichever folder is still selected in SelectionModeManager.
            case REQUEST_STORAGE_ACCESS_MOVE:
                if (resultCode == RESULT_OK) {
                    moveToFolder();
                }
                return;

            // Folder creation resumes using the dialog result kept in mResult.
            case REQUEST_STORAGE_ACCESS_MOVE_CREATE_FOLDER:
                if (resultCode == RESULT_OK) {
                    createFolderImpl();
                }
                return;

            // These cases re-read MainView's selected list, relying on the selection still being
            // in place after returning from the grant screen.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_DELETE:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> deleteSdCardItems = mMainView.getSelectedList();
                    mUserActionExecutor.deleteSdCard(deleteSdCardItems, null);
                }
                return;
            // The _SELECTED variants pass a Runnable that ends selection mode once the executor
            // runs it.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_DELETE_SELECTED:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> deleteSdCardSelectedItems = mMainView.getSelectedList();
                    mUserActionExecutor.deleteSdCard(deleteSdCardSelectedItems, new Runnable() {
                        @Override
                        public void run() {
                            setSelectionMode(SelectionMode.NONE);
                        }
                    });
                }
                return;

            // Both date edit variants resume through the executor's date-set handler.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_EDIT_DATE_CUSTOM:
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_EDIT_DATE:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.onDateTimeSet();
                }
                return;

            // Each rotation variant re-runs the rotate on the current selection with the direction
            // tied to its request code.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ROTATE_RIGHT:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> list = mMainView.getSelectedList();
                    mUserActionExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_RIGHT, list);
                }
                return;

            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ROTATE_LEFT:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> list = mMainView.getSelectedList();
                    mUserActionExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_LEFT, list);
                }
                return;

            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ROTATE_180:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> list = mMainView.getSelectedList();
                    mUserActionExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_180, list);
                }
                return;

            // The burst delete variants mirror the plain delete pair above, with the _SELECTED one
            // ending selection mode via its Runnable.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_DELETE_BURST:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> manualBurstDeleteList = mMainView.getSelectedList();
                    mUserActionExecutor.deleteBurstSdCard(manualBurstDeleteList, null);
                }
                return;

            case UserActionExecutor.REQUEST_STORAGE_ACCESS_DELETE_SELECTED_BURST:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> manualBurstAllDeleteList = mMainView.getSelectedList();
                    mUserActionExecutor.deleteBurstSdCard(manualBurstAllDeleteList, new Runnable() {
                        @Override
                        public void run() {
                            setSelectionMode(SelectionMode.NONE);
                        }
                    });
                }
                return;

            // After a granted favourite change from the action layer, the layer is redrawn to show
            // the new state.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ACTION_FAVORITE:
                if (resultCode == RESULT_OK) {
                    getActionLayerManager().getActionLayer().redraw();
                }
                return;

            // The manual burst save variants use the item now shown in the fullscreen viewer and
            // pass the request code on, so saveBurstImageSd can pick save-separately or
            // save-and-delete.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY:
                if (resultCode == RESULT_OK) {
                    AlbumItem currentItemAlbum = mMainView.getFullscreenViewer().getAlbumItem();
                    saveBurstImageSd(currentItemAlbum,
                            UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY);
                }
                return;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_AND_DELETE:
                if (resultCode == RESULT_OK) {
                    AlbumItem currentItemAlbum = mMainView.getFullscreenViewer().getAlbumItem();
                    saveBurstImageSd(currentItemAlbum,
                            UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_AND_DELETE);
                }
                return;

            // The PDC variants use the first selected item, or null when nothing is selected,
            // which savePdcPhoto ignores.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_SELECTED_PDC:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> selectedItems = mMainView.getSelectedList();
                    AlbumItem currentAlbumItem = !selectedItems.isEmpty() ? selectedItems.get(0) : null;
                    savePdcPhoto(ActionType.SAVE_SELECTED_PDC_PHOTO, currentAlbumItem);
                }
                return;

            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ALL_PDC:
                if (resultCode == RESULT_OK) {
                    List<AlbumItem> selectedItems = mMainView.getSelectedList();
                    AlbumItem currentAlbumItem = !selectedItems.isEmpty() ? selectedItems.get(0) : null;
                    savePdcPhoto(ActionType.SAVE_ALL_PDC_PHOTOS, currentAlbumItem);
                }
                return;

            default:
                break;
        }

        Logger.w("Not handling activity result for request code: " + requestCode);
    }

    /**
     * Ignored once the activity is stopped; continues only when PhotoAnalyzerPermissions reports
     * the permissions for this request as granted.
     */
    private void handlePhotoAnalyzerPermission(int requestCode, Intent data) {
        if (mIsStopped) {
            return;
        }

        if (PhotoAnalyzerPermissions.arePermissionsGranted(this, requestCode)) {
            onPhotoAnalyzerPermissionsGranted(requestCode);
        }
    }

    /**
     * Reached from the activity-result path and directly when no request was needed. Face content
     * opens the face view; name tags edit runs only on a non-empty selection; other codes do
     * nothing.
     */
    private void onPhotoAnalyzerPermissionsGranted(int requestCode) {
        switch (requestCode) {
            case PhotoAnalyzerPermissions.REQUEST_FACE_CONTENT:
                mMainView.showContent(ContentTypes.LOCAL_IMAGE_FACE);
                break;

            case PhotoAnalyzerPermissions.REQUEST_NAME_TAGS_EDIT:
                List<AlbumItem> list = mMainView.getSelectedList();
                if (!list.isEmpty()) {
                    mUserActionExecutor.editNameTags(list);
                }
                break;

            default:
                return;
        }
    }

    /**
     * SelectionModeManager decides whether the invalidation goes through, so it can hold back menu
     * rebuilds.
     */
    @Override
    protected void onInvalidateOptionsMenu() {
        if (mSelectionModeManager.shouldInvalidateOptionsMenu()) {
            super.onInvalidateOptionsMenu();
        }
    }

    /**
     * Before initialization, or with no current state, the framework default is used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mIsInitialized && mMainView.getCurrentState() != null) {
            // The menu resource comes from the current selection mode, so changing the mode and
            // invalidating is how the toolbar swaps menus.
            getMenuInflater().inflate(mSelectionModeManager.getMenuResId(), menu);
            getPlayOnManager().onCreateOptionsMenu(menu);
            // Outside multiple selection the listener is removed; inside it, every selection
            // change refreshes count and items animated, and one unanimated refresh runs right
            // away so the new menu starts in step with the selection.
            if (!mSelectionModeManager.isInMultipleSelectionMode()) {
                mSelectionModeManager.setSelectionListener(null);
            } else {
                mSelectionModeManager.setSelectionListener(new SelectionListener() {
                    @Override
                    public void onSelectionChange() {
                        selectionChanged(true);
                    }
                });
                selectionChanged(false);
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning false before initialization or after destroy keeps the menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The loading indicator visibility is reapplied each time the menu is prepared, since a
        // rebuilt menu starts from its resource defaults.
        if (!isActivityDestroyed() && mIsInitialized) {
            updateScanningIconVisibility();

            // Outside multiple selection MainView decides item visibility; in multiple selection
            // only super runs, because selectionChanged already set the items.
            if (!mSelectionModeManager.isInMultipleSelectionMode()) {
                if (mMainView.getCurrentState() != null) {
                    mMainView.prepareMenu(menu);
                }
                return true;
            }
            return super.onPrepareOptionsMenu(menu);
        }
        return false;
    }

    /**
     * Unhandled before initialization or with no current state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mIsInitialized && mMainView.getCurrentState() != null) {
            // In multiple selection the saving check uses the selected items; outside it, the
            // fullscreen item. When a saving dialog is shown the item is consumed now and replayed
            // in onSaveComplete.
            if (mSelectionModeManager.isInMultipleSelectionMode()) {
                List<AlbumItem> targetItems = mMainView.getSelectedList();
                if (!showSavingDialogIfNecessary(new SaveWaitingAction(item), targetItems)) {
                    return onSelectOptionsItemSelected(item);
                } else {
                    return true;
                }
            }

            // Only menu items chosen outside multiple selection are tracked.
            trackOptionItemSelectedEvent(item);
            if (!showSavingDialogIfNecessary(new SaveWaitingAction(item), getAlbumItem())) {
                return executeMenuItem(item);
            } else {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Action on completion of save process.
     *
     * @param action The object to be kept actions and context information.
     */
    @Override
    protected void onSaveComplete(SaveWaitingAction action) {
        // A null action comes from onRemarkEffectPressed, which passes null and otherwise starts
        // multi image view mode itself. For menu items the selection mode is checked again at
        // completion time, not at the time of the click.
        if (action == null) {
            startMultiImageViewMode();
        } else if (action.getMenuItem() != null) {
            if (mSelectionModeManager.isInMultipleSelectionMode()) {
                onSelectOptionsItemSelected(action.getMenuItem());
            } else {
                executeMenuItem(action.getMenuItem());
            }
        } else if (action.getActionType() != null) {
            doAction(action.getActionType(), null);
        }
    }

    /**
     * Handles toolbar items outside multiple selection. Most act on MainView's selected list and
     * skip an empty selection; unknown ids return false so onOptionsItemSelected reports them
     * unhandled.
     */
    private boolean executeMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cloud_refresh_action_click:
                mMainView.handleOptionsItemSelected(item);
                return true;

            case R.id.option_delete: {
                List<AlbumItem> targetItems = mMainView.getSelectedList();
                if (!targetItems.isEmpty()) {
                    mUserActionExecutor.delete(targetItems, null);
                }
            }
            return true;

            case R.id.option_download: {
                List<AlbumItem> targetItems = mMainView.getSelectedList();
                if (!targetItems.isEmpty()) {
                    mUserActionExecutor.download(targetItems);
                }
            }
            return true;

            case R.id.option_face_detection_setting:
                startActivity(FaceUtils.createSettingScreenIntent());
                return true;

            case R.id.option_create_animation_from_burst:
                mMainView.createAnimationFromBurst();
                return true;

            case R.id.option_edit_photo:
            case R.id.option_edit_video: {
                List<AlbumItem> targetItems = mMainView.getSelectedList();
                if (!targetItems.isEmpty()) {
                    mUserActionExecutor.edit(targetItems);
                }
            }
            return true;

            case R.id.option_save_image_separately: {
                List<AlbumItem> targetItems = mMainView.getSelectedList();
                if (!targetItems.isEmpty()) {
                    mUserActionExecutor.saveSeparately(targetItems.get(0));
                }
            }
            return true;

            case R.id.option_add_geo_tag:
            case R.id.option_edit_geo_tag: {
                List<AlbumItem> geoTagItems = mMainView.getSelectedList();
                if (!geoTagItems.isEmpty()) {
                    mUserActionExecutor.geoTag(geoTagItems);
                }
            }
            return true;

            case R.id.option_edit_name: {
                Album album = mMainView.getSelectedAlbum();
                if (album != null) {
                    mUserActionExecutor.editName(album);
                }
            }
            return true;

            case R.id.option_show_geo_tag: {
                List<AlbumItem> geoTagItems = mMainView.getSelectedList();
                if (!geoTagItems.isEmpty()) {
                    mUserActionExecutor.showOnMap(geoTagItems);
                }
            }
            return true;

            case R.id.option_edit_name_tags: {
                startNameTagsEditIfAvailable();
            }
            return true;

            case R.id.option_print: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.print(items);
                }
            }
            return true;
            case R.id.option_hide: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.hide(items);
                }
            }
            return true;

            case R.id.option_unhide: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.unHide(items);
                }
            }
            return true;

            case R.id.option_use_as: {
                // Use-as works on the fullscreen viewer's item, not on the selection.
                AlbumItem currentItemAlbum = mMainView.getFullscreenViewer().getAlbumItem();
                mUserActionExecutor.useAs(currentItemAlbum);
            }
            return true;

            case R.id.option_remove_plugin:
                mMainView.handleOptionsItemSelected(item);
                return true;

            case R.id.option_rotate: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    // The rotate options anchor on the toolbar_menu_anchor view inside the root
                    // layout.
                    mUserActionExecutor.rotate(items, getRootView().findViewById(R.id.toolbar_menu_anchor));
                }
                return true;
            }

            case R.id.option_details: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.showDetails(items);
                }
            }
            return true;

            case R.id.option_musicslideshow:
                startMusicSlideshow();
                return true;

            case R.id.option_slideshow:
                // Fullscreen UI is hidden before the slideshow starts.
                hideFullscreenUi();
                mMainView.startSlideShow();
                return true;

            case R.id.option_create_folder: {
                Album album = mMainView.getCurrentAlbum();
                // Only from the folders view: MainView goes home and a multiple selection with the
                // create-folder menu is booked; onViewChanged applies it once the home view is
                // shown.
                if (album != null && album.getType() == ContentTypes.LOCAL_ALL) {
                    mMainView.goHome();
                    mSelectionModeBooker.setNextState(null, SelectionMode.MULTIPLE, true,
                            R.menu.create_folder_selectmode_options_menu);
                }
            }
            return true;

            case R.id.option_create_folder_in_move: {
                // Creating a folder during a move reuses the items already prepared for moving.
                prepareCreateFolder(mUserActionExecutor.getItemsToMove());
            }
            return true;

            case R.id.option_create_shortcut: {
                Album album = mMainView.getSelectedAlbum();
                if (album != null) {
                    mUserActionExecutor.createShortcut(album);
                }
            }
            return true;

            case R.id.option_trim_video: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    mUserActionExecutor.trim(items);
                }
            }
            return true;

            case R.id.option_create_animation: {
                List<AlbumItem> items = mMainView.getSelectedList();
                if (!items.isEmpty()) {
                    AlbumItem itemBurstFirstItem = items.get(0);
                    mUserActionExecutor.createManualBurstAnimation(itemBurstFirstItem, getRootView());
                }
            }
            return true;

            // Entered only when not already selecting; the burst selection menu is used when the
            // action layer supports multiple selection, the default selection menu otherwise.
            case R.id.option_multi_select:
                if (!mSelectionModeManager.isInSelectionMode()) {
                    if (getActionLayerManager().isMultipleSelectionModeAvailable()) {
                        setSelectionMode(SelectionMode.MULTIPLE, R.menu.burst_selectmode_options_menu);
                    } else {
                        setSelectionMode(SelectionMode.MULTIPLE);
                    }
                }
                return true;

            case R.id.option_create_folder_select: {
                setSelectionMode(SelectionMode.MULTIPLE, R.menu.create_folder_from_landing_view_menu);
            }
            return true;

            case R.id.option_move_items_select: {
                setSelectionMode(SelectionMode.MULTIPLE, R.menu.move_items_selectmode_options_menu);
            }
            return true;

            case R.id.option_face_recognition_suggestions_available: {
                Album album = mMainView.getCurrentAlbum();
                // Suggestions exist only for face albums and are keyed by their cluster id.
                if (album instanceof FaceAlbum) {
                    int clusterId = ((FaceAlbum) album).getClusterId();
                    FaceUtils.showSuggestionFacesList(this, clusterId);
                }
            }
            return true;

            case R.id.option_create_highlight_movie_select: {
                setSelectionMode(SelectionMode.MULTIPLE, R.menu.create_highlight_movie_options);
            }
            return true;

            // Opening the banner dialog also turns off its tooltip.
            case R.id.option_set_header_photo:
                mMainView.showBannerSettingDialog();
                mMainView.disableBannerTooltip();
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Move to folder
     */
    private void moveToImpl() {
        // Only the first selected folder is the move target; with none selected a toast asks for
        // one.
        List<Album> albums = mSelectionModeManager.getSelectedAlbumList();
        if (albums.isEmpty()) {
            Toast.makeText(this, R.string.manage_folder_toast_select_folder, Toast.LENGTH_SHORT).show();
        } else {
            // A storage grant is needed if the first item to move or the target folder needs
            // document processing; the item URI is checked first and the folder path only if the
            // item does not need it. Example: item does not need it but the folder does, so the
            // request is made for the folder path; neither needs it clears the string and moves
            // directly.
            String fileUri = mUserActionExecutor.getItemsToMove().get(0).getFileUri();
            if (!DocumentProviderUtils.needDocumentProcessing(new File(fileUri))) {
                fileUri = albums.get(0).getPath();
                if (!DocumentProviderUtils.needDocumentProcessing(new File(fileUri))) {
                    fileUri = "";
                }
            }

            // With a request started, moveToFolder runs later from the REQUEST_STORAGE_ACCESS_MOVE
            // result.
            if (!fileUri.isEmpty()) {
                PermissionRequestSd.startPermissionRequestSdCardActivity(this, fileUri,
                        REQUEST_STORAGE_ACCESS_MOVE);
            } else {
                moveToFolder();
            }
        }
    }

    /**
     * Cancels the manual burst saving task.
     */
    @Override
    public void cancelManualBurstSaveTask() {
        // Delegates to the executor, which owns the manual burst save task.
        mUserActionExecutor.cancelManualBurstSaveTask();
    }

    /**
     * Returns true if the manual burst saving task is running.
     */
    @Override
    public boolean hasManualBurstSaveTask() {
        return mUserActionExecutor.hasManualBurstSaveTask();
    }

    @Override
    public void onBackPressed() {

        // Activities started with a VIEW intent use the default back handling and close.
        final Intent intent = getIntent();
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            super.onBackPressed();
            return;
        }

        // Only move to back if the activity was not started for a result.
        if (getCallingPackage() == null && moveTaskToBack(false)) {
            // When not started for a result and the task moves to the back, the activity stays
            // alive and the notice manager is reset; otherwise it finishes.
            mNoticeManager.reset();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Before initialization MainView cannot take key events, so the framework default handles
        // them.
        if (!mIsInitialized) {
            return super.onKeyUp(keyCode, event);
        }

        // MainView gets the first chance at every key; the cases below run only for keys it did
        // not consume.
        boolean handled = mMainView.onKeyUp(keyCode, event);

        if (!handled) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // An open drawer absorbs back before any view navigation.
                    if (mDrawerManager.isDrawerOpen()) {
                        mDrawerManager.closeDrawer();
                        handled = true;
                    } else {
                        // Whether the viewer was attached is captured before handleBack, because
                        // handleBack may detach it; a viewer attached before and detached after
                        // means back left fullscreen.
                        boolean slideFadeTransition = false;
                        FullscreenViewer viewer = mMainView.getFullscreenViewer();
                        if (viewer.isAttached()) {
                            slideFadeTransition = true;
                        }
                        handled = handleBack(2);

                        // Clear accessibility focus when leaving fullscreen
                        if (viewer.isDetached() && slideFadeTransition && handled) {
                            mScenicView.performAccessibilityAction(
                                    AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                        }

                        // Back that no view consumed falls through to onBackPressed, which moves
                        // the task back or finishes.
                        if (!handled) {
                            onBackPressed();
                        }
                    }
                    break;
                // Down arrow moves focus out of the toolbar: into an open but unfocused drawer
                // first, otherwise into the Scenic view.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mDrawerManager.isDrawerOpen() && !mDrawerManager.isFocused()) {
                        mDrawerManager.requestFocus();
                    } else if (mToolbar.hasFocus()) {
                        mScenicView.requestFocus();
                    }
                    break;
                default:
                    break;
            }
        }

        return handled;
    }

    @Override
    public void itemLongPressed() {
        // Long press vibrates for the resource-defined length whenever MainView allows selection,
        // even when already selecting.
        if (mMainView.isSelectionModeApplicable()) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE))
                    .vibrate(getResources().getInteger(R.integer.vibration_length));
            // Multiple selection starts only from no selection mode, with the burst menu when the
            // action layer supports multiple selection.
            if (!mSelectionModeManager.isInSelectionMode()) {
                if (getActionLayerManager().isMultipleSelectionModeAvailable()) {
                    setSelectionMode(SelectionMode.MULTIPLE, R.menu.burst_selectmode_options_menu);
                } else {
                    setSelectionMode(SelectionMode.MULTIPLE);
                }
            }
        }
    }

    @Override
    public void hideActionLayer() {
        doHideActionLayer();
    }

    @Override
    public void hideSystemUi() {
        doHideSystemUi();
    }

    @Override
    public void startFastScroll() {
        if (mMainView.shouldHideSystemUi()) {
            Configuration config = getResources().getConfiguration();
            // The navigation bar is hidden with the status bar only when it sits at the bottom for
            // the current configuration.
            boolean shouldHideNavigationBar = BarUtils.isNavigationBarShownOnBottom(config);

            doHideSystemUi(true, shouldHideNavigationBar);
        }
    }

    @Override
    public void finishFastScroll() {
        doShowSystemUi();
    }

    /**
     * Turning transparency off restores the accent color in any selection mode and the primary
     * color otherwise.
     */
    @Override
    public void setSystemUiTransparent(boolean transparent) {
        ColorMode colorMode;
        if (transparent) {
            colorMode = ColorMode.TRANSPARENT;
        } else if (mSelectionModeManager.isInSelectionMode()) {
            colorMode = ColorMode.ACCENT_COLOR;
        } else {
            colorMode = ColorMode.PRIMARY_COLOR;
        }

        setSystemUiColorMode(colorMode);
    }

    @Override
    public void setSystemUiGradient(boolean gradient) {
        ColorMode colorMode;
        if (gradient) {
            colorMode = ColorMode.GRADIENT;
            // With the drawer open on Lollipop in the light theme, the gradient is replaced by the
            // status bar overlay, matching setStatusBarOverlayIfNeeded.
            if (mDrawerManager.isDrawerOpen()
                    && OsVersionHelper.isLollipop() && isThemeLight()) {
                colorMode = ColorMode.STATUS_BAR_OVERLAY;
            }
        } else if (mSelectionModeManager.isInSelectionMode()) {
            colorMode = ColorMode.ACCENT_COLOR;
        } else {
            colorMode = ColorMode.PRIMARY_COLOR;
        }

        setSystemUiColorMode(colorMode);
    }

    @Override
    public boolean onItemClicked(AlbumItem albumItem) {
        boolean consume = false;
        // Videos that can be thrown are sent to a connected DLNA or cast device instead; returning
        // true tells the caller not to open fullscreen, and the delayed-disconnect flag is set.
        if (getPlayOnManager().isConnectedToDlnaOrCastDevice() && albumItem.getMediaType() == MediaType.VIDEO
                && albumItem.hasActionSupport(AlbumItemActions.THROW)) {
            consume = true;
            mPlayOnManagerDisconnectDelayed = true;
            // send the video to the video player and don't start the album fullscreen view
            getPlayOnManager().playVideoOnDevice(this, albumItem, false);
        }

        // Tapping a burst cover clears the drawer highlight whether or not the click was consumed.
        SomcMediaType somcMediaType = albumItem.getSomcMediaType();
        if (somcMediaType == SomcMediaType.BURST_COVER) {
            mDrawerManager.clearHighlight();
        }

        return consume;
    }

    /**
     * Restores the start highlight when the view before this one was the start view, then shows
     * the empty message.
     */
    @Override
    public void handleNoContent() {
        if (isPreviousViewTheStartView()) {
            mDrawerManager.setHighlight(DrawerHighlight.Action.START);
        }
        mMainView.addNoContentMessage();
    }

    @Override
    public void onViewChanged() {
        Album album = mMainView.getCurrentAlbum();
        ContentTypes currentContentType = album != null ? album.getType() : null;
        // A selection mode booked for the new album's content type is applied once; without one
        // only the toolbar is refreshed. clearState runs in both cases, so a booking never carries
        // past one view change.
        final Pair<SelectionMode, Integer> nextPair = mSelectionModeBooker.getNextSelectionMode(currentContentType);
        if (nextPair != null) {
            setSelectionMode(nextPair.first, nextPair.second);
        } else {
            updateToolbar();
        }
        mSelectionModeBooker.clearState();

        // Shortcut extras and the cloud action are handled on posted runnables, so they run after
        // this view change finishes; the extra is removed and the action cleared so each fires
        // only once.
        final Intent intent = getIntent();
        final String shortcutExtraKey = getString(R.string.album_shortcut_extra);
        final String shortcutExtra = getIntent().getStringExtra(shortcutExtraKey);

        if (!TextUtils.isEmpty(shortcutExtra)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showContentShortCut(shortcutExtra);
                    intent.removeExtra(shortcutExtraKey);
                }
            });
        }

        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {
            // The action string comes from resources; the cloud content view is opened and its
            // drawer entry highlighted.
            if (TextUtils.equals(action, getString(R.string.album_intent_main_view_action_show_cloud_amazon))) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mMainView.showContent(ContentTypes.CLOUD_AMAZON);
                        mDrawerManager.setHighlight(DrawerType.AMAZON_PRIME_PHOTOS);
                        intent.setAction(null);
                    }
                });
            }
        }
    }

    @Override
    public void onAlbumClicked(Album album) {
        // In the folder list with single choice, as booked by showFolderPicker, a tap on a folder
        // starts the move.
        if (mMainView.getCurrentAlbum().getType() == ContentTypes.LOCAL_ALL_FOLDERS
                && mSelectionModeManager.isInSingleChoiceMode()) {
            moveToImpl();
        }
    }

    /**
     * Called back by the Scenic app, which setupScenic registered this activity with.
     */
    @Override
    public void onInitialized() {
        // The flag is set before showView, so callbacks made while the view is built already see
        // the activity as initialized.
        mIsInitialized = true;
        mMainView.setHint(mDrawerStartupHint);

        try {
            // A storage failure while showing the first view leads to the no-storage dialog
            // instead.
            mMainView.showView();
        } catch (StorageException e) {
            Logger.e("Storage exception occurred. Is memory full?", e);
            DialogHelper.showNoStorageDialog(this);
        }

        // The drawer listener is attached last, so drawer selections are not acted on before the
        // first view is shown.
        mDrawerManager.setDrawerListener(mDrawerListener);
    }

    /**
     * Matches the shortcut extra against resource strings; unknown values do nothing.
     */
    private void showContentShortCut(String type) {
        if (type.equals(getString(R.string.album_shortcut_extra_xperia_camera))) {
            mMainView.showContent(ContentTypes.LOCAL_CAMERA_ALL);
        } else if (type.equals(getString(R.string.album_shortcut_extra_folders))) {
            mMainView.showContent(ContentTypes.LOCAL_ALL);
        } else if (type.equals(getString(R.string.album_shortcut_extra_videos))) {
            mMainView.showContent(ContentTypes.VIDEOS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AlbumLaunchReporter.ready();
        StartupLog.saveStartupTime();

        // Only objects that need no views are built here; the layout, Scenic view and MainView are
        // created later in handleFirstStartupPostOnResume.
        mImageCache = AlbumCache.getInstance(this);
        mDrawerManager = new DrawerManager(this);
        mDrawerListener = new DrawerStatusListenerImpl();
        mFullscreenListener = new FullscreenListenerImpl();
        mNoticeManager = new NoticeManager(this, null);
        mAmazonNoticeManager = new AmazonNoticeManager(this);
        mLocale = Locale.getDefault();

        // Touch exploration changes are routed to clearAccessibilityFocusIfNeeded; the starting
        // state is captured for that comparison.
        mTalkBackHelper = new TalkBackHelper(this);
        mPrevIsTalkBackEnabled = mTalkBackHelper.isTalkBackEnabled();
        mTalkBackStateChangeListener = new TalkBackStateChangeListener();
        mTalkBackHelper.addTalkBackStateChangeListener(mTalkBackStateChangeListener);

        mUserActionExecutor = new UserActionExecutor(this);
        mProgressUiManager = new ProgressUiManager(this);

        // The loading indicator follows every scanner state change; the toast shows only when
        // scanning becomes active while started and in the landing view.
        mMediaScannerMonitor.start(new MediaScannerStateDelayedNotifier(DELAY_TO_SHOW_LOADING_INDICATOR_MILLIS) {

            @Override
            public void onStateChange(boolean active) {

                setScanningIconVisibility(active);

                if (active && !mIsStopped && isInLandingView()) {
                    String progressMsg = getResources().getString(R.string.progress_loading);
                    Toast.makeText(MainActivity.this, progressMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Registers the NFC share callback when the device supports it.
        setNfcAdapter();

        ColorRecentUtils.applyColorToRecentView(this);
        // Remove the window background
        getWindow().setBackgroundDrawable(null);

        // The saved instance state is not restored
        super.onCreate(null);
    }

    /**
     * Action layer fragments are placed into R.id.action_layer and report actions to
     * mActionListener.
     */
    @Override
    protected ActionLayerFragmentManager createActionLayerManager() {
        FragmentManager fragmentManager = getFragmentManager();
        return new ActionLayerFragmentManager(fragmentManager, R.id.action_layer, mActionListener, null);
    }

    @Override
    protected void onStart() {
        // The startup time is recorded again only when returning from a stop; the first start is
        // logged in onCreate.
        if (mIsStopped) {
            StartupLog.saveStartupTime();
            mIsStopped = false;
        }

        super.onStart();
        // The Scenic view exists only after initialization.
        if (mIsInitialized) {
            mScenicView.onStart();
        }
        mIsAppInfoClicked = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused flag so a posted delayed initialization can run.
        mDelayInitializationManager.resume();

        // Dependency availability and storage paths are refreshed because either may have changed
        // while the activity was in the background.
        DependencyManager.refresh(this);

        // Reset external/removable mounting paths
        StoragePaths.invalidate();

        updateScanningIconVisibility();

        // TalkBack may have been switched while paused; the state saved in onPause is compared
        // here.
        clearAccessibilityFocusIfNeeded(mTalkBackHelper.isTalkBackEnabled());
        // A progress that is still showing but already marked dismissed is removed now.
        if (mProgressUiManager != null && mProgressUiManager.isShowing() && mProgressUiManager.isDismissed()) {
            mProgressUiManager.dismissProgress();
        }

        // The cast icon shade depends on theme and view, which may have changed while away.
        updateCastIconColor();

        // The location-denied flag is cleared only when mPermissionRequested is also set.
        if (mPermissionRequested && mShotNotContinueDialogOnResume) {
            mShotNotContinueDialogOnResume = false;
        }
    }

    /**
     * Syncs the indicator with the scanner's current state, used whenever the toolbar menu may
     * have been rebuilt.
     */
    private void updateScanningIconVisibility() {
        setScanningIconVisibility(mMediaScannerMonitor.isMediaScannerRunning());
    }

    /**
     * The toolbar or its menu may not exist yet. The indicator is changed only in the landing
     * view; elsewhere its visibility is left as it was.
     */
    private void setScanningIconVisibility(boolean visible) {
        if (mToolbar == null || mToolbar.getMenu() == null) {
            return;
        }
        if (isInLandingView()) {
            MenuItem loadingIndicator = mToolbar.getMenu().findItem(R.id.option_loading_indicator);

            if (loadingIndicator != null) {
                loadingIndicator.setVisible(visible);
            }
        }
    }

    /**
     * Whether the top content is in the landing view.
     */
    boolean isInLandingView() {
        // False before MainView exists; a landing screen covered by fullscreen does not count.
        if (mMainView == null) {
            return false;
        }
        return mMainView.isLandingScreen() && !isInFullscreen();
    }

    @Override
    protected boolean isInFullscreen() {
        return mMainView.isInFullscreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDelayInitializationManager.pause();
        // The delete-contents task is cancelled on each pause and started again from
        // onDelayedInitialize.
        mFacebookDeleteContentsTask.cancel();

        if (mIsInitialized) {
            mScenicView.onPause();
        }
        mDrawerManager.onPause();
        mUserActionExecutor.pause();
        // Saved so onResume can detect a TalkBack change made while paused.
        mPrevIsTalkBackEnabled = mTalkBackHelper.isTalkBackEnabled();
        // Ready-to-show popup listeners are dropped while paused.
        mPopupPriorityManager.removeAllOnReadyToShowPopupListener();
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so callbacks during stopping already see the stopped state.
        mIsStopped = true;

        super.onStop();
        if (mIsInitialized) {
            mScenicView.onStop();
        }

        // Pending ratings are flushed through the executor when the activity stops.
        if (getRater().hasChanges()) {
            mUserActionExecutor.rate(getRater());
        }

    }

    @Override
    protected void onDestroy() {
        // The image cache is closed and a running folder title lookup is cancelled before any view
        // teardown.
        mImageCache.close();
        if (mFolderTitleTask != null) {
            mFolderTitleTask.cancel(true);
            mFolderTitleTask = null;
        }
        // Scenic teardown runs only if initialization happened: the layout listener, the view and
        // both app listener registrations are removed, and the flag is cleared.
        if (mIsInitialized) {
            SdkUtils.removeOnGlobalLayoutListener(
                    mScenicView.getViewTreeObserver(), mOnGlobalLayoutListener);
            mScenicView.destroy();
            mScenicApp.removeReinitListener(mMainView);
            mScenicApp.removeListener(this);
            mIsInitialized = false;
        }

        mDrawerManager.destroy();
        mUserActionExecutor.destroy();
        mMediaScannerMonitor.stop();

        if (mTalkBackStateChangeListener != null) {
            mTalkBackHelper.removeTalkBackStateChangeListener(mTalkBackStateChangeListener);
            mTalkBackStateChangeListener = null;
        }
        // Cleared to null after dismissal; the progress helpers check for null and skip late
        // calls.
        if (mProgressUiManager != null) {
            mProgressUiManager.dismissProgress();
            mProgressUiManager = null;
        }
        // Showing popup types and ready listeners are both dropped, leaving the popup manager
        // empty.
        mPopupPriorityManager.removeAllShowingPopupType();
        mPopupPriorityManager.removeAllOnReadyToShowPopupListener();

        super.onDestroy();
    }

    @Override
    protected void handleFirstStartupPostOnResume() {
        setContentView(R.layout.main);

        // The toolbar and selection managers must exist before setupScenic, because MainView is
        // built with mSelectionModeManager and updateToolbar uses both.
        mToolbar = createToolbar(true);

        mToolbarVisibilityManager = new ToolbarVisibilityManager(this, mToolbar);
        mSelectionModeManager = new SelectionModeManager();
        mSelectionModeBooker = new SelectionModeBooker();

        updateScanningIconVisibility();

        setProgressBarIndeterminateVisibility(false);
        mOrientation = getResources().getConfiguration().orientation;

        // The Scenic view comes before the drawer; the drawer needs the root view, and
        // updateToolbar below needs both MainView and the drawer.
        setupScenic();
        setupDrawer(getRootView());

        // System UI defaults are set on the root view before the bars are styled.
        BarUtils.setDefaultSystemUiVisibility(this, getRootView(), false);
        updateNavigationBar();
        updateToolbar();

        super.handleFirstStartupPostOnResume();

        // When a request was started, onRuntimePermissionCheckCompleted waits for its activity
        // result.
        if (PhotoAnalyzerPermissions.requestPermissionsIfNeeded(this, 1000)) {
            return;
        }

        // Reached only when no PhotoAnalyzer request was needed.
        onRuntimePermissionCheckCompleted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // An empty grant array counts as a denial; the location code returns without
                // reaching AlbumPermissions or super.
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    mShotNotContinueDialogOnResume = true;
                }
                return;
            default:
                break;
        }
        // All other codes go to AlbumPermissions first, then to the base class.
        AlbumPermissions.onRequestPermissionsResult(this, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void handleStartupPostOnResume() {
        mScenicView.onResume();
        mDrawerManager.onResume();

        // Scenic view, drawer and executor resume on every later resume; the first one is handled
        // by handleFirstStartupPostOnResume.
        mUserActionExecutor.resume();
        // If we are in fullscreen view, make sure we are still connected to a device when
        // returning from the background
        if (mMainView.isInFullscreen()) {
            // In fullscreen the current item is shown on the connected device again if nothing is
            // playing or showing there.
            if (getPlayOnManager().isConnectedToDlnaOrCastDevice() && !getPlayOnManager().isMediaInProgressOrShowing()) {
                getPlayOnManager().show(getAlbumItem());
            }
        }

        // The Scenic view may have been made unfocusable by an open drawer.
        mScenicView.setFocusable(true);

        // The menu is rebuilt and pending notices shown once everything has resumed.
        invalidateOptionsMenu();

        mNoticeManager.showNoticesIfNecessary();

    }

    /**
     * The fullscreen viewer's item, used by the saving checks whether or not fullscreen is
     * showing.
     */
    @Override
    protected AlbumItem getAlbumItem() {
        return mMainView.getFullscreenViewer().getAlbumItem();
    }

    /**
     * Ignored before initialization.
     */
    @Override
    protected void doPlayOnDeviceStateChange() {
        if (!mIsInitialized) {
            return;
        }

        // In fullscreen the current item is sent to the device and a video cast caution may
        // follow.
        if (isInFullscreen()) {
            doPlayImageOnDevice(getAlbumItem());

            showVideoCastCautionDialogIfNeeded();
        } else if (mSelectionModeManager.isInMultipleSelectionMode()) {
            // In multiple selection the selection ends and fullscreen opens to show the item.
            endSelectionModeAndStartFullscreen();
        }
    }

    /**
     * Set up the Album Scenic view.
     */
    private void setupScenic() {
        // The Scenic view is inflated without being attached and then added to R.id.content.
        LayoutInflater layoutInflater = getLayoutInflater();
        ViewGroup container = ((ViewGroup) findViewById(R.id.content));

        // setActivity gives the view its host before it is added to the container.
        mScenicView = (AlbumScenicView) layoutInflater.inflate(R.layout.album_scenic_view, container, false);
        mScenicView.setActivity(this);

        container.addView(mScenicView);

        // The Scenic app is taken from the view, so it exists only after inflation.
        mScenicApp = (AlbumScenicApp) mScenicView.getApp();
        // Key, touch, hover, focus and accessibility input on the Scenic view is forwarded to
        // MainView.
        mScenicView.setUserInputListener(new UserInputListener() {

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return mMainView.onKeyDown(keyCode, event);
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                return mMainView.onKeyUp(keyCode, event);
            }

            @Override
            public void onFocusChanged(boolean focused) {
                mMainView.onFocusChanged(focused);
            }

            // Focus cancellation from the view is ignored here; drawer state changes call
            // MainView.onFocusCancelled instead.
            @Override
            public void onFocusCancelled() {
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mMainView.dispatchTouchEvent(event);
            }

            @Override
            public boolean onHoverEvent(MotionEvent event) {
                return mMainView.dispatchHoverEvent(event);
            }

            @Override
            public void onAccessibilityFocusChanged(boolean gainFocus) {
                mMainView.onAccessibilityFocusChanged(gainFocus);
            }
        });

        // MainView needs the Scenic app's item requester and the selection manager, so both must
        // exist before this line.
        mMainView = new MainView(this, this, mScenicApp.getUiItemRequester(), mSelectionModeManager);
        // MainView tells the Scenic app about view changes and the app tells MainView about
        // reinitialization; onDestroy removes the reinit and app listeners.
        mMainView.addViewChangedListener(mScenicApp);
        mScenicApp.addReinitListener(mMainView);
        mScenicApp.setMainView(mMainView);

        mMainView.setActionBar(getSupportActionBar());
        // Items without DRM rights are dropped from the image cache.
        mMainView.setDrmListener(new DrmListener() {
            @Override
            public void onNoRights(String path) {
                // Remove the cached image of an item without rights.
                ImageUtil.removeItemFromCache(path, getApplicationContext());
            }
        });

        mScenicApp.setContainer(container);
        mScenicApp.addListener(this);

        // On every global layout pass the current action bar height is pushed to MainView, if
        // there is an action bar.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getSupportActionBar() != null) {
                    mMainView.setActionBarHeight(getSupportActionBar().getHeight());
                }
            }
        };
        mScenicView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        mMainView.setFullscreenListener(mFullscreenListener);

        // A ViewHost wraps the Scenic view for scaling and is handed to the app.
        ViewHost viewHost = new ViewHost(this);
        viewHost.setScalableScenicView(mScenicView);
        mScenicApp.setViewHost(viewHost);
    }

    /**
     * Setting up the Drawer content.
     */
    private void setupDrawer(View rootView) {
        // The drawer is built inside the root DrawerLayout.
        mDrawerManager.createDrawer(getLayoutInflater(), (DrawerLayout) rootView);
        mDrawerStartupHint = new DrawerStartupHint(mDrawerManager, getApplicationContext());
        // The startup hint is loaded now but given to MainView only in onInitialized.
        mDrawerStartupHint.load();
    }

    /**
     * Set up NFC.
     */

    private void setNfcAdapter() {
        // The adapter is installed only if the beam dependency is available; the second call is
        // skipped otherwise.
        boolean success = DependencyManager.isAvailable(this, AlbumDependency.BEAM)
                && NfcUtils.setNfcAdapter(this, new NfcAdapter.CreateBeamUrisCallback() {
            @Override
            public Uri[] createBeamUris(NfcEvent event) {
                // Runs at beam time and shares URIs of whatever is selected then.
                List<AlbumItem> items = mMainView.getSelectedList();
                if (items.size() > 0) {
                    SelectionData selectionData = SelectionData.newInstance(items, true);
                    List<Uri> uris = selectionData.getUris();
                    return uris.toArray(new Uri[uris.size()]);
                }
                // No selection returns null, so no URIs are offered.
                return null;
            }
        });
        if (!success) {
            Logger.w("Android NFC push is not available");
        }
    }

    /**
     * Executes a menu item selected in multiple selection mode.
     *
     * @param item User selected MenuItem object.
     * @return true if the menu item was handled.
     */
    private boolean onSelectOptionsItemSelected(MenuItem item) {
        // Handles items of the selection-mode menus. Most cases end selection mode right after the
        // executor call; delete and hide end it through the Runnable given to the executor, so the
        // selection remains until the executor runs it.
        switch (item.getItemId()) {
            case R.id.selectmode_option_share: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (!selectedItems.isEmpty()) {
                    mUserActionExecutor.share(selectedItems);
                }
                setSelectionMode(SelectionMode.NONE);
            }
            return true;
            case R.id.selectmode_option_delete: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                // Delete is ignored while either create-folder dialog is showing.
                if (checkShowingCreateFolderDialog()) {
                    return true;
                }
                // An empty selection simply leaves selection mode.
                if (!selectedItems.isEmpty()) {
                    mUserActionExecutor.delete(selectedItems, new Runnable() {
                        @Override
                        public void run() {
                            setSelectionMode(SelectionMode.NONE);
                        }
                    });
                } else {
                    setSelectionMode(SelectionMode.NONE);
                }
            }
            return true;
            case R.id.selectmode_option_addgeotag: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (!selectedItems.isEmpty()) {
                    mUserActionExecutor.geoTag(selectedItems);
                }
                setSelectionMode(SelectionMode.NONE);
            }
            return true;

            case R.id.selectmode_option_create_collage: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (!selectedItems.isEmpty()) {
                    mUserActionExecutor.addToCollage(selectedItems);
                }
                setSelectionMode(SelectionMode.NONE);
            }
            return true;

            case R.id.selectmode_option_musicslideshow: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (!selectedItems.isEmpty()) {
                    // Items for which no sharable URI can be made are skipped.
                    ArrayList<Uri> uriArray = new ArrayList<>();
                    for (AlbumItem item2 : selectedItems) {
                        Uri uri = Utils.createSharableUri(this, item2);
                        if (uri != null) {
                            uriArray.add(uri);
                        }
                    }
                    MusicSlideshowUtil.startSlideshow(this, uriArray);
                }
                setSelectionMode(SelectionMode.NONE);
            }
            return true;

            case R.id.selectmode_option_select_all:
                // In fullscreen, select-all goes to the action layer only if it supports multiple
                // selection; selection mode stays on either way.
                if (isInFullscreen()) {
                    ActionLayerFragmentManager actionLayerFragmentManager = getActionLayerManager();
                    if (actionLayerFragmentManager.isMultipleSelectionModeAvailable()) {
                        actionLayerFragmentManager.getActionLayer().dispatchSelectAllItems();
                    }
                } else {
                    mMainView.selectAll();
                }
                return true;

            case R.id.selectmode_option_add_as_favorite: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                // An empty selection leaves selection mode without changes.
                if (selectedItems.isEmpty()) {
                    setSelectionMode(SelectionMode.NONE);
                    return true;
                }
                // When a storage request starts, the change and the exit from selection mode
                // happen in onActivityResult with the matching code.
                if (!Utils.requestSdAccessPermissionIfNecessary(this, selectedItems, REQUEST_STORAGE_ACCESS_ADD_FAVORITE)) {
                    setFavorite(selectedItems, true);
                    setSelectionMode(SelectionMode.NONE);
                }
            }
            return true;

            case R.id.selectmode_option_remove_as_favorite: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (selectedItems.isEmpty()) {
                    setSelectionMode(SelectionMode.NONE);
                    return true;
                }
                if (!Utils.requestSdAccessPermissionIfNecessary(this, selectedItems,
                        REQUEST_STORAGE_ACCESS_REMOVE_FAVORITE)) {
                    setFavorite(selectedItems, false);
                    setSelectionMode(SelectionMode.NONE);
                }
            }
            return true;

            case R.id.selectmode_option_hide: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();

                if (!selectedItems.isEmpty()) {
                    mUserActionExecutor.hide(selectedItems, new Runnable() {
                        @Override
                        public void run() {
                            setSelectionMode(SelectionMode.NONE);
                        }
                    });
                } else {
                    setSelectionMode(SelectionMode.NONE);
                }
            }
            return true;
            case R.id.selectmode_option_unhide: {
                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                if (!selectedItems.isEmpty()) {
                    mUserActionExecutor.unHide(selectedItems);
                }
                setSelectionMode(SelectionMode.NONE);
            }
            return true;
            case R.id.selectmode_option_move_items:
            case R.id.selectmode_option_move_to: {
                // The tracked screen reflects whether the move was started from the landing view.
                IddAlbumFolderEvent.Screen screen;
                if (isInLandingView()) {
                    screen = IddAlbumFolderEvent.Screen.LANDING;
                } else {
                    screen = IddAlbumFolderEvent.Screen.FOLDER;
                }
                IddAlbumFolderEvent.trackEvent(IddAlbumFolderEvent.Action.MOVE_TO, screen);

                List<AlbumItem> selectedItems = mMainView.getSelectedList();
                // With nothing selected, selection mode ends and the toolbar is updated.
                if (selectedItems.isEmpty()) {
                    setSelectionMode(SelectionMode.NONE, true);
                } else {
                    // Burst and timeshift covers cannot be moved. Their count is shown in an error
                    // dialog, and the folder picker opens after the user confirms, only if movable
                    // items remain. Example: 5 selected with 2 covers shows a count of 2 and then
                    // picks a folder for 3 items.
                    final List<AlbumItem> movableItems = excludeBurstPhotos(selectedItems);
                    int notMovableCount = selectedItems.size() - movableItems.size();
                    mUserActionExecutor.prepareMove(movableItems);

                    if (notMovableCount != 0) {
                        DialogHelper.showCouldNotMoveErrorDialog(this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!movableItems.isEmpty()) {
                                    mUserActionExecutor.prepareMove(movableItems);
                                    showFolderPicker();
                                }
                            }
                        }, notMovableCount);
                    } else {
                        mUserActionExecutor.prepareMove(movableItems);
                        showFolderPicker();
                    }
                }
            }
            return true;

            case R.id.selectmode_option_create_folder: {
                // The tracked screen is chosen by which menu started the selection: the
                // create-folder menu counts as the folder screen.
                IddAlbumFolderEvent.Screen screenCreateFolder = mSelectionModeManager.getMenuResId() ==
                        R.menu.create_folder_selectmode_options_menu ? IddAlbumFolderEvent.Screen.FOLDER :
                        IddAlbumFolderEvent.Screen.LANDING;
                IddAlbumFolderEvent.trackEvent(IddAlbumFolderEvent.Action.CREATE_FOLDER, screenCreateFolder);
                prepareCreateFolder(mMainView.getSelectedList());
            }
            return true;
            case R.id.option_create_highlight_movie: {
                // Selection mode ends whether or not the highlight movie could be started.
                boolean success = IntentHelper.startToCreateHighlightMovie(this, mSelectionModeManager.getSelectedItemList());
                setSelectionMode(SelectionMode.NONE);
                if (!success) {
                    return true;
                }
            }
            return true;
            case R.id.selectmode_option_save_manual_burst: {
                // The burst currently in the fullscreen viewer is saved from; with no item nothing
                // happens.
                AlbumItem currentItemAlbum = mMainView.getFullscreenViewer().getAlbumItem();
                if (currentItemAlbum != null) {
                    saveBurstImage(currentItemAlbum);
                }
            }
            return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Follows the same cover exclusion as moving, but opens the create-folder dialog instead of
     * the folder picker; an empty list does nothing.
     */
    private void prepareCreateFolder(List<AlbumItem> selectedItems) {
        if (selectedItems.isEmpty()) {
            return;
        }
        final List<AlbumItem> movableItems = excludeBurstPhotos(selectedItems);
        int notMovableCount = selectedItems.size() - movableItems.size();
        mUserActionExecutor.prepareMove(movableItems);
        if (notMovableCount != 0) {
            DialogHelper.showCouldNotMoveErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!movableItems.isEmpty()) {
                        mUserActionExecutor.prepareMove(movableItems);
                        showCreateFolderDialog();
                    }
                }
            }, notMovableCount);
        } else {
            mUserActionExecutor.prepareMove(movableItems);
            showCreateFolderDialog();
        }
    }

    /**
     * Speaks only when TalkBack is on, with the photo plural on the burst screen and the item
     * plural elsewhere.
     */
    private void speakSelectedItemCountIfNeeded(int selectedItemCount) {
        if (!mTalkBackHelper.isTalkBackEnabled()) {
            return;
        }

        boolean isBurstScreen = mMainView.isBurstScreenShowing();
        int textResId = isBurstScreen ? R.plurals.album_accessibility_selected_photo_txt :
                R.plurals.album_accessibility_selected_item_txt;
        mTalkBackHelper.speakQuantityText(textResId, selectedItemCount);

    }

    private void selectionChanged(boolean animate) {
        final List<AlbumItem> selectedItems;
        // With multiple selection available on the action layer the burst list's selection is
        // used, otherwise MainView's.
        if (getActionLayerManager().isMultipleSelectionModeAvailable()) {
            selectedItems = mSelectionModeManager.getSelectedItemList();
        } else {
            selectedItems = mMainView.getSelectedList();
        }
        int count = selectedItems.size();

        speakSelectedItemCountIfNeeded(count);

        // The count reaches TalkBack and the toolbar at once; the menu update may be posted.
        mToolbarVisibilityManager.setSelectedItemCount(count, mMainView.isBurstScreenShowing());

        // The animated path posts the menu update to a later turn of the main looper, using the
        // item list captured now.
        if (animate) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mUserActionExecutor.updateMenuItems(mToolbar.getMenu(), selectedItems,
                            mMainView.getCurrentAlbum(),
                            mMainView.getSelectableItemCount(),
                            mSelectionModeManager.getMenuResId());
                }
            });
        } else {
            mUserActionExecutor.updateMenuItems(mToolbar.getMenu(), selectedItems, mMainView.getCurrentAlbum(),
                    mMainView.getSelectableItemCount(), mSelectionModeManager.getMenuResId());
        }

        // An attached fullscreen viewer refreshes its controller for the new selection.
        FullscreenViewer fullscreenViewer = mMainView.getFullscreenViewer();
        if (fullscreenViewer != null && fullscreenViewer.isAttached()) {
            fullscreenViewer.updateControllerState();
        }
    }

    /**
     * Go back to the previous view or folder stack when a back event detected or a back button is pressed on the Action Bar.
     *
     * @param inputSource source of the back input event
     * @return true if the action was handled else false
     */
    private boolean handleBack(int inputSource) {
        // Nothing is handled before initialization or with no current state.
        if (mIsInitialized && mMainView.getCurrentState() != null) {
            switch (mSelectionModeManager.getSelectionMode()) {
                // Single selections go back in MainView and then fall through into the multiple
                // selection handling, which ends the selection.
                case SINGLE:
                case SINGLE_CHOICE: {
                    mMainView.goBack(2);
                }
                case MULTIPLE:
                    // Leaving the create-folder selection returns to the folders content first.
                    if (mSelectionModeManager.getMenuResId() ==
                            R.menu.create_folder_selectmode_options_menu) {
                        mMainView.showContent(ContentTypes.LOCAL_ALL);
                    }
                    setSelectionMode(SelectionMode.NONE);
                    // Ending the selection consumes the back unless the action layer supports
                    // multiple selection; then the action layer gets this back too.
                    if (!getActionLayerManager().isMultipleSelectionModeAvailable()) {
                        return true;
                    }
                    break;
                default:
                    break;
            }

            ActionLayer actionLayer = getActionLayerManager().getActionLayer();

            // An action layer that handles back consumes it; otherwise the layer is removed and
            // view navigation continues.
            if (actionLayer != null && actionLayer.handleBackPressed()) {
                return true;
            } else {
                getActionLayerManager().removeActionLayer();
            }

            // The start entry is highlighted before leaving when the previous view was the start
            // view.
            boolean previousDrawerInteraction = isPreviousViewTheStartView();
            if (previousDrawerInteraction) {
                mDrawerManager.setHighlight(DrawerHighlight.Action.START);
            }

            // MainView's answer decides whether back was handled.
            return mMainView.goBack(inputSource);
        }

        return false;
    }

    @Override
    protected void onMediaMountStatusChanged(Intent intent) {

        super.onMediaMountStatusChanged(intent);

        // The action and data are captured as finals for the asynchronous cache directory
        // callbacks.
        final String action = intent.getAction();
        final String data = intent.getData().toString();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            ThreadSafeFileUtils.getExternalCacheDirAsync(this, new ThreadSafeFileUtils.CacheDirListener() {
                @Override
                public void onExternalCacheDir(File cacheDir) {
                    if (cacheDir != null) {
                        String cache = Uri.fromFile(cacheDir).toString();
                        // On mount, a dialog tagged alert_dialog is dismissed when the external
                        // cache directory URI starts with the mounted URI.
                        if (cache.startsWith(data)) {
                            DialogHelper.dismissDialogByFragmentTag(MainActivity.this,
                                    "alert_dialog");
                        }
                    }
                }
            });
        } else if (IntentHelper.isUnMountIntentAction(action)) {
            // On unmount, a missing cache directory leads to the no-storage dialog.
            ThreadSafeFileUtils.getExternalCacheDirAsync(this, new ThreadSafeFileUtils.CacheDirListener() {
                @Override
                public void onExternalCacheDir(File cacheDir) {
                    if (cacheDir == null) {
                        DialogHelper.showNoStorageDialog(MainActivity.this);
                    }
                }
            });
        }
        // USB preferences and cached storage paths are refreshed for every mount status change.
        UsbUtils.updateUsbPrefs(this);
        StoragePaths.invalidate();
    }

    /**
     * End the selection mode and start the fullscreen view.
     */
    private void endSelectionModeAndStartFullscreen() {
        // Fullscreen is launched before the selection ends.
        mMainView.launchFullscreen();
        setSelectionMode(SelectionMode.NONE);
    }

    /**
     * Shortcut overloads: updateToolbar defaults to true and a menu resource of 0 means the mode's
     * default menu.
     */
    private void setSelectionMode(SelectionMode mode) {
        setSelectionMode(mode, true);
    }

    private void setSelectionMode(SelectionMode mode, boolean updateToolbar) {
        setSelectionMode(mode, 0, updateToolbar);
    }

    private void setSelectionMode(SelectionMode mode, int menuResId) {
        setSelectionMode(mode, menuResId, true);
    }

    private void setSelectionMode(SelectionMode mode, int menuResId, boolean updateToolbar) {
        // A zero resource becomes selectmode_options_menu for multiple selection and options_menu
        // for every other mode.
        if (menuResId == 0) {
            menuResId = mode == SelectionMode.MULTIPLE ? R.menu.selectmode_options_menu : R.menu.options_menu;
        }

        // Compared before the manager changes, so toolbar work below runs only on a real mode
        // change.
        boolean selectionModeChanged = mSelectionModeManager.getSelectionMode() != mode;

        // Items of the outgoing menu resource are hidden before the manager switches menus.
        mUserActionExecutor.hideMenuItems(mToolbar.getMenu(), mSelectionModeManager.getMenuResId());
        mSelectionModeManager.setSelectionMode(mode, menuResId);

        // MainView reacts to the mode before the menu is rebuilt.
        mMainView.onSelectionModeChanged(mode);

        // Avoid firing onCreateOptionsMenu for single selection mode
        if (!mSelectionModeManager.isInSingleSelectionMode()) {
            postInvalidateOptionsMenu();
        }
        // The toolbar is redrawn only when the caller allows it and the mode changed. Example:
        // MULTIPLE to MULTIPLE with another menu hides the old items, sets the new menu and posts
        // an invalidation, but leaves the toolbar untouched.
        if (updateToolbar && selectionModeChanged) {
            mToolbarVisibilityManager.updateVisibility(mode);
            updateToolbar();
        }
    }

    /**
     * Posted so the menu rebuild runs after the current call chain, once the new mode is in place.
     */
    private void postInvalidateOptionsMenu() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Sets the title, drawer availability and navigation icon for fullscreen, view type and
     * selection mode, and records the view type for the next call.
     */
    private void updateToolbar() {
        boolean useBackAsHomeIcon = true;
        boolean backToLanding = true;
        // Fullscreen hides the title and disables the drawer regardless of selection mode.
        if (isInFullscreen()) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            mDrawerManager.disableDrawer();
        } else {
            switch (mMainView.getViewType()) {
                case NORMAL:
                    Album album = mMainView.getCurrentAlbum();
                    getSupportActionBar().setTitle(album != null ? album.getTitle() : null);
                    // In the landing view with the banner hidden, the view title replaces the
                    // album title.
                    if (isInLandingView() && mMainView.shouldHideBanner()) {
                        getSupportActionBar().setTitle(mMainView.getViewTitle());
                    }

                    SelectionMode selectionMode = mSelectionModeManager.getSelectionMode();
                    switch (selectionMode) {
                        case SINGLE:
                        case SINGLE_CHOICE:
                            getSupportActionBar().setDisplayShowTitleEnabled(true);
                            mDrawerManager.disableDrawer();
                            break;
                        case MULTIPLE:
                            getSupportActionBar().setDisplayShowTitleEnabled(false);
                            mDrawerManager.disableDrawer();
                            break;
                        case NONE:
                        default:
                            mDrawerManager.enableDrawer();
                            getSupportActionBar().setDisplayShowTitleEnabled(true);
                            // The drawer icon replaces the back icon only with no selection, an
                            // album stack of depth 1 or less, and an album type that does not
                            // require back.
                            if (mMainView.getAlbumStackSize() <= 1 && !shouldShowNavigateBack(album)) {
                                useBackAsHomeIcon = false;
                            }
                            break;
                    }
                    break;
                case LAUNCH_FOLDER:
                    // The title is resolved only on entering LAUNCH_FOLDER: a forced name extra
                    // wins, otherwise the title is cleared and looked up from the bucket_id query
                    // parameter of the intent data.
                    if (ViewType.LAUNCH_FOLDER != mCurrentViewType) {
                        String forceDisplayFolderName =
                                getIntent().getStringExtra("force_display_folder_name");
                        if (TextUtils.isEmpty(forceDisplayFolderName)) {
                            getSupportActionBar().setTitle(null);
                            long bucketId = Long.parseLong(getIntent().getData()
                                    .getQueryParameter("bucket_id"));
                            mFolderTitleTask = FolderTitleTask.setFolderTitleAsync(
                                    MainActivity.this, getSupportActionBar(), bucketId);
                        } else {
                            getSupportActionBar().setTitle(forceDisplayFolderName);
                        }
                    }
                    // Any selection mode hides the title here; the drawer stays disabled in this
                    // view type.
                    switch (mSelectionModeManager.getSelectionMode()) {
                        case SINGLE:
                        case SINGLE_CHOICE:
                        case MULTIPLE:
                            getSupportActionBar().setDisplayShowTitleEnabled(false);
                            break;
                        case NONE:
                        default:
                            getSupportActionBar().setDisplayShowTitleEnabled(true);
                            break;
                    }
                    mDrawerManager.disableDrawer();
                    if (mMainView.getViewType() != ViewType.LAUNCH_FOLDER) {
                        backToLanding = false;
                    }
                    break;
                // The backup folder title comes from resources; the drawer is left in its current
                // state.
                case LAUNCH_ALBUM_BACKUP_FOLDER:
                    getSupportActionBar().setTitle(
                            getApplicationContext().getResources().getString(
                                    R.string.album_folder_album_backup_txt));
                    selectionMode = mSelectionModeManager.getSelectionMode();
                    switch (selectionMode) {
                        case SINGLE:
                        case SINGLE_CHOICE:
                        case MULTIPLE:
                            getSupportActionBar().setDisplayShowTitleEnabled(false);
                            break;
                        case NONE:
                        default:
                            getSupportActionBar().setDisplayShowTitleEnabled(true);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // The back icon first tries handleBack; if nothing was handled, the main activity is
        // started when backToLanding is set and this activity finishes.
        if (useBackAsHomeIcon) {
            BidiHelper.setUpNavigationIcon(this, mToolbar, getNavigateBackIconId());
            mToolbar.setNavigationContentDescription(R.string.abc_action_bar_up_description);
            final boolean goHome = backToLanding;
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handleBack(2)) {
                        return;
                    }
                    if (goHome) {
                        startActivity(IntentHelper.getMainActivityIntent());
                    }
                    finish();
                }
            });
        } else {
            // Otherwise the navigation button opens and closes the drawer.
            updateDrawerIconOnToolbar();

            mToolbar.setNavigationContentDescription(R.string.abc_action_menu_overflow_description);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerManager.toggleDrawer();
                }
            });
        }
        // Overflow, status bar and cast icon are restyled after every toolbar update.
        updateOverflowIconOnToolbar();
        updateStatusBarColor();
        updateCastIconColor();

        // Stored so the next call can tell whether the view type changed.
        mCurrentViewType = mMainView.getViewType();
    }

    /**
     * Dark icon in the light theme outside fullscreen and selection, and in any selection mode;
     * otherwise the light icon, or its shadowed form in fullscreen. Example: dark theme,
     * fullscreen, no selection gives ic_ab_back_shadow.
     */
    private int getNavigateBackIconId() {
        int navigateBackIconId;
        if (isThemeLight() && !isInFullscreen() && !mSelectionModeManager.isInSelectionMode()) {
            navigateBackIconId = R.drawable.ic_ab_back_bk;
        } else if (mSelectionModeManager.isInSelectionMode()) {
            navigateBackIconId = R.drawable.ic_ab_back_bk;
        } else {
            navigateBackIconId = R.drawable.ic_ab_back;
            if (isInFullscreen()) {
                navigateBackIconId = R.drawable.ic_ab_back_shadow;
            }
        }
        return navigateBackIconId;
    }

    /**
     * Dark in the light theme unless the landing view shows its banner.
     */
    private void updateOverflowIconOnToolbar() {
        int overflowIconId;
        if (isThemeLight() && (!mMainView.isLandingScreen() || mMainView.shouldHideBanner())) {
            overflowIconId = R.drawable.ic_ab_menu_overflow_bk;
        } else {
            overflowIconId = R.drawable.ic_ab_menu_overflow;
        }

        // Multiple selection forces the dark icon; otherwise fullscreen forces the shadowed one.
        if (!mSelectionModeManager.isInMultipleSelectionMode()) {
            if (isInFullscreen()) {
                overflowIconId = R.drawable.ic_ab_menu_overflow_shadow;
            }
        } else {
            overflowIconId = R.drawable.ic_ab_menu_overflow_bk;
        }

        mToolbar.setOverflowIcon(ContextCompat.getDrawable(this, overflowIconId));
    }

    /**
     * Follows the same theme and banner rule as the overflow icon.
     */
    private void updateDrawerIconOnToolbar() {
        int drawerIconId;
        if (isThemeLight() && (!mMainView.isLandingScreen() || mMainView.shouldHideBanner())) {
            drawerIconId = R.drawable.ic_ab_drawer_bk;
        } else {
            drawerIconId = R.drawable.ic_ab_drawer;
        }

        // Multiple selection always uses the dark drawer icon.
        if (mSelectionModeManager.isInMultipleSelectionMode()) {
            drawerIconId = R.drawable.ic_ab_drawer_bk;
        }

        mToolbar.setNavigationIcon(ContextCompat.getDrawable(this, drawerIconId));
    }

    /**
     * Skipped before MainView exists.
     */
    private void updateCastIconColor() {
        if (mMainView == null) {
            // updating this is not needed when MainView has not been set
            return;
        }
        // The shade is set through a static setter and the menu is invalidated so the cast item
        // picks it up.
        CastManager.CastDrawableManager.setIsLight(shouldUseLightCastIcon());
        invalidateOptionsMenu();
    }

    /**
     * Never light in selection mode; light in the dark theme, in fullscreen, and on the landing
     * view with its banner showing.
     */
    private boolean shouldUseLightCastIcon() {
        if (mSelectionModeManager.isInSelectionMode()) {
            return false;
        }
        if (!isThemeLight()) {
            return true;
        }
        if (mMainView.isInFullscreen()) {
            return true;
        }

        return mMainView.isLandingScreen() && !mMainView.shouldHideBanner();
    }

    private void updateStatusBarColor() {
        // Set status bar to be transparent for SDK level 21 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The overlay color is applied before the icon flags are chosen below.
        setStatusBarOverlayIfNeeded();
        // Selection mode uses dark status bar icons; fullscreen uses the visible flags; the
        // landing view uses dark icons in a light-theme multi-window or light-theme without
        // banner; other views follow the theme.
        if (mSelectionModeManager.isInSelectionMode()) {
            SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(getWindow());

        } else if (mMainView.isInFullscreen()) {
            SystemUiVisibilityManager.setSystemUiFlagVisible(getWindow());

        } else if (mMainView.isLandingScreen()) {
            if (MultiWindowUtil.isInMultiWindowMode(this) && isThemeLight()) {
                SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(getWindow());
            } else if (isThemeLight() && mMainView.shouldHideBanner()) {

                SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(getWindow());
            } else {
                SystemUiVisibilityManager.setSystemUiFlagVisible(getWindow());
            }
        } else if (isThemeLight()) {

            SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(getWindow());
        } else {
            SystemUiVisibilityManager.setSystemUiFlagVisible(getWindow());
        }
    }

    /**
     * Read from the theme manager on every call.
     */
    private boolean isThemeLight() {
        return IThemeManager.AppTheme.LIGHT.equals(AlbumThemeManager.getAppTheme(getApplicationContext()));
    }

    /**
     * Lollipop and light theme only. With the drawer closed, the landing view with a banner and
     * any selection mode keep their own color; an open drawer always gets the overlay.
     */
    private void setStatusBarOverlayIfNeeded() {
        if (!OsVersionHelper.isLollipop()) {
            return;
        }
        if (!isThemeLight()) {
            return;
        }
        if (!mDrawerManager.isDrawerOpen()) {
            if (mMainView.isLandingScreen() && !mMainView.shouldHideBanner()) {
                return;
            }
            if (mSelectionModeManager.isInSelectionMode()) {
                return;
            }
        }
        BarUtils.setStatusBarColor(getWindow(),
                getResources().getColor(R.color.status_bar_overlay_color));
    }

    /**
     * Creates the folder by moving the prepared items into mResult's destination path.
     */
    private void createFolderImpl() {
        mSelectionModeManager.clearSelectedItems();
        // Content-change UI updates are paused during the move; every callback turns them back on
        // first.
        mMainView.enableUpdateUiWhenContentChange(false);

        // The album at move start is kept so callbacks can check, through
        // shouldPerformTransitionAfterMoveTo, that the user has not navigated away or entered
        // fullscreen.
        final Album currentAlbum = mMainView.getCurrentAlbum();

        mUserActionExecutor.moveTo(mResult.getDestFolderPath(), new UserActionExecutor.UserActionListener<MoveResult>() {
            @Override
            public void onActionCompleted(MoveResult moveResult) {
                mMainView.enableUpdateUiWhenContentChange(true);

                if (shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                    endSelectionMode();
                    // When stopped, only the selection and highlight are reset; from the folder
                    // list MainView goes back in its paused-state form.
                    if (mIsStopped) {
                        changeUiStateIfNeeded();

                        if (isInLandingView()) {
                            return;
                        }

                        ContentTypes currentContentType = currentAlbum != null ? currentAlbum.getType() : null;
                        if (ContentTypes.LOCAL_ALL_FOLDERS.equals(currentContentType)) {
                            mMainView.goBackForPausedState(0);
                        }
                        return;
                    }
                    // Otherwise the folders view is shown with the new folder's bucket given as
                    // its first content, and the Folders entry is highlighted.
                    final Album viewAlbum = createFolderViewAlbum(moveResult.getAlbum());
                    mMainView.showAlbum(viewAlbum);
                    mDrawerManager.setHighlight(DrawerType.FOLDERS);
                }
                // The toast is shown whenever some items moved, even when no transition was made.
                showCompleteMoveItemsToast(moveResult.getCompletedCount(),
                        moveResult.getFolderName());
            }

            @Override
            public void onActionFailed(MoveResult moveResult) {
                mMainView.enableUpdateUiWhenContentChange(true);
                changeUiStateIfNeeded();

                MoveToListenerBase goBackListener = new GoBackListener(currentAlbum);
                int titleId;
                int bodyId;
                MoveToListenerBase listener;

                // Partial failure shows the folder view when the dialog closes; storage-full and
                // complete failures go back; unknown statuses go back now and again on close.
                switch (moveResult.getStatusCode()) {
                    case PARTIALLY_FAILED:
                        titleId = R.string.album_dialog_error_title_moving_txt;
                        bodyId = R.plurals.album_dialog_error_body_moving_txt;

                        final Album folderAlbum = createFolderViewAlbum(moveResult.getAlbum());
                        listener = new ShowFolderViewListener(moveResult, folderAlbum, currentAlbum);
                        break;

                    case NOT_ENOUGH_STORAGE:
                        titleId = R.string.album_dialog_error_title_folder_creation_txt;
                        bodyId = R.plurals.album_dialog_error_body_moving_storage_full_txt;
                        listener = goBackListener;
                        break;

                    case COMPLETELY_FAILED:
                    case MOUNT_POINT_NOT_WRITABLE:
                        titleId = R.string.album_dialog_error_title_folder_creation_txt;
                        bodyId = R.plurals.album_dialog_error_body_moving_txt;
                        listener = goBackListener;
                        break;

                    default:
                        if (shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                            mMainView.goBack(0);
                        }
                        titleId = R.string.album_dialog_error_title_folder_creation_txt;
                        bodyId = R.plurals.album_dialog_error_body_moving_txt;
                        listener = goBackListener;
                        break;
                }

                DialogHelper.showMoveFileErrorDialog(MainActivity.this, titleId, bodyId,
                        moveResult.getFailedCount(), listener, listener);
            }

            // On cancel the moved count is reported; from the folder list MainView first goes back
            // in its paused-state form.
            @Override
            public void onActionCanceled(MoveResult moveResult) {
                mMainView.enableUpdateUiWhenContentChange(true);
                changeUiStateIfNeeded();

                if (isInLandingView()) {
                    showCompleteMoveItemsToast(moveResult.getCompletedCount(),
                            moveResult.getFolderName());
                    return;
                }

                ContentTypes currentContentType = currentAlbum != null ? currentAlbum.getType() : null;
                if (ContentTypes.LOCAL_ALL_FOLDERS.equals(currentContentType)) {
                    mMainView.goBackForPausedState(0);
                }
                showCompleteMoveItemsToast(moveResult.getCompletedCount(),
                        moveResult.getFolderName());
            }

            // Runs only when a transition is allowed: ends selection and highlights the All
            // content entry in the landing view.
            private void changeUiStateIfNeeded() {
                if (!shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                    return;
                }

                endSelectionMode();

                if (isInLandingView()) {
                    mDrawerManager.setHighlight(DrawerType.ALL_CONTENT);
                }
            }
        });
    }

    /**
     * Moves the prepared items into an existing folder at dir, with the same paused UI updates and
     * start-album check as createFolderImpl.
     */
    private void moveToFolder(final String dir) {
        mMainView.enableUpdateUiWhenContentChange(false);
        final Album currentAlbum = mMainView.getCurrentAlbum();

        mUserActionExecutor.moveTo(dir, new UserActionExecutor.UserActionListener<MoveResult>() {
            @Override
            public void onActionCompleted(MoveResult moveResult) {
                mMainView.enableUpdateUiWhenContentChange(true);

                if (shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                    endSelectionMode();
                    // When stopped, only the paused-state back is done.
                    if (mIsStopped) {
                        mMainView.goBackForPausedState(0);
                        return;
                    }
                    // A null result goes back without a toast.
                    if (moveResult == null) {
                        mMainView.goBack(0);
                        return;
                    }
                    // The target album is shown with the folder view set as its back destination.
                    mMainView.showAlbumAndShowFolderViewByBack(moveResult.getAlbum());
                    mDrawerManager.setHighlight(DrawerType.FOLDERS);
                }
                if (moveResult != null) {
                    showCompleteMoveItemsToast(moveResult.getCompletedCount(), moveResult.getFolderName());
                }
            }

            @Override
            public void onActionFailed(MoveResult moveResult) {
                mMainView.enableUpdateUiWhenContentChange(true);

                if (shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                    endSelectionMode();
                }
                // The default listener goes back when the error dialog closes.
                MoveToListenerBase listener = new GoBackListener(currentAlbum);

                int bodyId;
                // Statuses with some items already moved show the target album on close. The
                // storage-full variant falls through to share the storage-full text while keeping
                // its own listener.
                switch (moveResult.getStatusCode()) {
                    case PARTIALLY_FAILED:
                    case MOUNT_POINT_NOT_WRITABLE_BUT_INCLUDE_ALREADY_MOVED_ITEMS:
                        listener = new ShowAlbumShouldBackToFolderViewListener(moveResult, currentAlbum);
                        bodyId = R.plurals.album_dialog_error_body_moving_txt;
                        break;

                    case NOT_ENOUGH_STORAGE_BUT_INCLUDE_ALREADY_MOVED_ITEMS:
                        listener = new ShowAlbumShouldBackToFolderViewListener(moveResult, currentAlbum);
                    case NOT_ENOUGH_STORAGE:
                        bodyId = R.plurals.album_dialog_error_body_moving_storage_full_txt;
                        break;

                    case COMPLETELY_FAILED:
                    case MOUNT_POINT_NOT_WRITABLE:
                        bodyId = R.plurals.album_dialog_error_body_moving_txt;
                        break;
                    // Unknown statuses go back now, and again when the dialog closes.
                    default: {
                        if (shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                            mMainView.goBack(0);
                        }
                        bodyId = R.plurals.album_dialog_error_body_moving_txt;
                        break;
                    }
                }
                DialogHelper.showMoveFileErrorDialog(MainActivity.this,
                        R.string.album_dialog_error_title_moving_txt,
                        bodyId,
                        moveResult.getFailedCount(),
                        listener, listener);
            }

            @Override
            public void onActionCanceled(MoveResult moveResult) {
                mMainView.enableUpdateUiWhenContentChange(true);

                // A cancel goes back in paused-state form and reports how many items moved.
                if (shouldPerformTransitionAfterMoveTo(currentAlbum)) {
                    endSelectionMode();
                    mMainView.goBackForPausedState(0);
                }
                showCompleteMoveItemsToast(moveResult.getCompletedCount(), moveResult.getFolderName());
            }
        });
    }

    /**
     * Zero completed items show nothing.
     */
    private void showCompleteMoveItemsToast(int completedCount, String newAlbumTitle) {
        if (completedCount == 0) {
            return;
        }
        // The count selects the plural form and is the first format argument, the folder name the
        // second. Example: 3 and "Trip" use the plural form for 3, filled with 3 and Trip.
        Toast.makeText(MainActivity.this,
                getResources().getQuantityString(R.plurals.album_toast_item_move_txt,
                        completedCount,
                        completedCount,
                        newAlbumTitle),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Start the musicslideshow.
     */
    private void startMusicSlideshow() {
        Uri uri = null;
        // In fullscreen the first selected item's sharable URI is passed as the slideshow start.
        if (mMainView.isInFullscreen()) {
            // Create a sharable uri from the selected item if the user is in a single image screen
            List<AlbumItem> selectedItems = mMainView.getSelectedList();
            if (selectedItems.size() > 0) {
                uri = Utils.createSharableUri(this, selectedItems.get(0));
            }
        }

        // The slideshow runs only for GRID and ALBUM states, over the current state's adapter.
        State state = mMainView.getCurrentState();
        if (state != null) {
            switch (state.getType()) {
                case GRID:
                case ALBUM:
                    MusicSlideshowUtil.startSlideshow(this, mMainView.getCurrentState().getAdapter(), uri);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Skipped before MainView exists.
     */
    private void updateNavigationBar() {
        if (mMainView == null) {
            return;
        }
        changeNavigationBarAppearance();
        // After first initialization the Scenic view is laid out again so content fits the new
        // bars.
        if (mIsInitialized && mScenicView != null) {
            // The content area should update to reflect the size of the system UI.
            mScenicView.requestLayout();
        }
    }

    /**
     * The bar is shown on tablets and in portrait.
     */
    private void changeNavigationBarAppearance() {
        boolean showBar = DeviceType.fromConfiguration(getResources().getConfiguration()).equals(DeviceType.TABLET)
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        boolean useTranslucency = showBar && !mMainView.isInFullscreen();

        // Fullscreen with a shown bar clears translucency; otherwise the bar is styled,
        // translucent only when shown outside fullscreen. Example: phone in landscape outside
        // fullscreen gives showBar false and no translucency.
        if (mMainView.isInFullscreen() && showBar) {
            BarUtils.clearTranslucency(getWindow());
        } else {
            BarUtils.setNavigationBarAppearance(this, showBar, useTranslucency);
        }
    }

    /**
     * True when MainView's view depth is exactly 2 outside fullscreen; callers use it to highlight
     * the drawer's start entry.
     */
    private boolean isPreviousViewTheStartView() {
        return !mMainView.isInFullscreen() && mMainView.getViewDepth() == 2;
    }

    @Override
    public void onSwitchActionLayer(ActionLayerType actionLayer, ActionLayerData data, UiVisibilityInfo requestedUiVisibility) {
        // Start/switch action layers
        ActionLayerFragmentManager actionLayerFragmentManager = getActionLayerManager();

        // Nothing is switched when no action layer manager exists.
        if (actionLayerFragmentManager == null) {
            return;
        }

        switch (actionLayer) {
            // Content options end any selection mode; the manual burst list starts multiple
            // selection with the burst menu.
            case CONTENT_OPTIONS:
                actionLayerFragmentManager.switchActionLayer(actionLayer, data, ActionLayerViewMode.DEFAULT);
                if (mSelectionModeManager.isInSelectionMode()) {
                    setSelectionMode(SelectionMode.NONE);
                }
                break;

            case PREDICTIVE_CAPTURE_ACTIONS:
                actionLayerFragmentManager.switchActionLayer(actionLayer, null, ActionLayerViewMode.DEFAULT);
                break;

            case MANUAL_BURST_LIST_VIEW:
                actionLayerFragmentManager.switchActionLayer(actionLayer, data, ActionLayerViewMode.DEFAULT);
                setSelectionMode(SelectionMode.MULTIPLE, R.menu.burst_selectmode_options_menu);
                break;

            default:
                actionLayerFragmentManager.switchActionLayer(actionLayer, null, ActionLayerViewMode.DEFAULT);
                break;
        }

        // Set the visibility of the top and bottom UI.
        if (requestedUiVisibility.shouldShowTopBars()
                && requestedUiVisibility.shouldShowActionLayer()
                && requestedUiVisibility.shouldShowNavigationBar()
                && actionLayerFragmentManager.isCurrentLayerVisibleInitially()) {
            // Full system UI returns only when top bars, action layer and navigation bar are all
            // requested and the new layer is visible from the start.
            doShowSystemUi();
        } else if (requestedUiVisibility.shouldShowNavigationBar()
                && !requestedUiVisibility.shouldShowTopBars()) {
            // A request for the navigation bar without top bars shows just the bar; any other
            // combination leaves the UI as it is.
            showNavigationBarAndHideTopBars();
        }
    }

    /**
     * Only the layer's height is passed on.
     */
    @Override
    public void onActionLayerSizeChanged(int l, int t, int w, int h) {
        if (mMainView != null) {
            mMainView.setActionLayerHeight(h);
        }
    }

    /**
     * Burst list selections are kept in SelectionModeManager, where selectionChanged reads them
     * when multiple selection is available.
     */
    @Override
    public void onItemSelected(Adapter adapter, int position, AlbumItem item) {
        mSelectionModeManager.toggleAlbumItemSelectionState(adapter, position, item);
    }

    @Override
    public void onAllItemsSelected(Adapter adapter) {
        mSelectionModeManager.selectAll(adapter);
    }

    /**
     * The fullscreen viewer moves to the selected position.
     */
    @Override
    public void onItemSelectionChanged(int position) {
        if (mMainView != null) {
            // Update viewer position
            mMainView.getFullscreenViewer().moveTo(position);
        }
    }

    /**
     * When no request is needed the face view opens now; otherwise the result arrives through
     * onActivityResult.
     */
    private void showFaceContentIfAvailable() {
        if (!PhotoAnalyzerPermissions.requestPermissionsIfNeeded(this, 1001)) {
            onPhotoAnalyzerPermissionsGranted(1001);
        }
    }

    /**
     * Same pattern as the face view, for editing name tags.
     */
    private void startNameTagsEditIfAvailable() {
        if (!PhotoAnalyzerPermissions.requestPermissionsIfNeeded(this, 1002)) {
            onPhotoAnalyzerPermissionsGranted(1002);
        }
    }

    /**
     * Maps the app theme to its light or dark style.
     */
    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_SupportActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_SupportActionBar);
        }
    }

    /**
     * Called when the runtime permission check is completed.
     */
    private void onRuntimePermissionCheckCompleted() {
        // The second notice manager may show its notice only when started from the launcher; the
        // general notice is turned off in both cases.
        if (isMainLauncherIntent()) {
            mAmazonNoticeManager.setEnabledToShowAmazonNotice(true);
        } else {
            mAmazonNoticeManager.setEnabledToShowAmazonNotice(false);
        }
        mNoticeManager.setEnabledToShowNotice(false);
    }

    private boolean isMainLauncherIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        // Any other action, or a missing launcher category, returns false.
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            return false;
        }

        Set<String> categories = intent.getCategories();
        return categories != null && categories.contains(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Creates a action manager for save PDC photo.
     */
    private ItemSaveTaskActionManager createPdcSaveTaskActionManager() {
        final Album currentAlbum = mMainView.getCurrentAlbum();
        final boolean isPdcItemFolder = currentAlbum != null &&
                ContentTypes.LOCAL_PREDICTIVE_CAPTURE_COVER.equals(currentAlbum.getType());
        // In the PDC cover item folder, complete immediately; otherwise wait for the items to be saved.
        final ItemSaveTaskActionManager.SaveTaskActionType actionType =
                isPdcItemFolder ? ItemSaveTaskActionManager.SaveTaskActionType.IMMEDIATE_COMPLETION :
                        ItemSaveTaskActionManager.SaveTaskActionType.WAIT_FOR_ITEMS_SAVE;
        // The item-folder listener returns to the landing view; the other one resumes fullscreen
        // on the saved image.
        final ItemSaveListener listener =
                isPdcItemFolder ? mPdcSaveListenerForItemFolder : mItemSaveListener;
        return ItemSaveTaskActionManager.create(actionType, mMainView.getAdapter(), listener);
    }

    /**
     * Creates a action manager for "save separately" of manual burst photos.
     */
    private ItemSaveTaskActionManager createSaveSeparatelyTaskActionManager() {
        // In the legacy bursts folder, wait for the focus item; otherwise wait for all items.
        final Album currentAlbum = mMainView.getCurrentAlbum();
        final boolean isItemFolder = currentAlbum != null &&
                ContentTypes.LOCAL_IMAGE_LEGACY_BURSTS.equals(currentAlbum.getType());
        final ItemSaveTaskActionManager.SaveTaskActionType actionType = isItemFolder ?
                ItemSaveTaskActionManager.SaveTaskActionType.WAIT_FOR_FOCUS_ITEM_SAVE :
                        ItemSaveTaskActionManager.SaveTaskActionType.WAIT_FOR_ITEMS_SAVE;
        // Both folder types report through mShowCoverAction.
        return ItemSaveTaskActionManager.create(actionType, mMainView.getAdapter(), mShowCoverAction);
    }

    /**
     * Creates a action manager for "save and delete" of manual burst photos.
     */
    private ItemSaveTaskActionManager createSaveAndDeleteTaskActionManager() {

        final Album currentAlbum = mMainView.getCurrentAlbum();
        final boolean isItemFolder = currentAlbum != null &&
                ContentTypes.LOCAL_IMAGE_LEGACY_BURSTS.equals(currentAlbum.getType());
        // In the legacy bursts folder the task completes at once and mShowGridAction returns to
        // the grid or landing; elsewhere it waits for the items and resumes on the cover.
        final ItemSaveTaskActionManager.SaveTaskActionType actionType = isItemFolder ?
                ItemSaveTaskActionManager.SaveTaskActionType.IMMEDIATE_COMPLETION :
                        ItemSaveTaskActionManager.SaveTaskActionType.WAIT_FOR_ITEMS_SAVE;
        final ItemSaveListener listener = isItemFolder ? mShowGridAction : mShowCoverAction;
        return ItemSaveTaskActionManager.create(actionType, mMainView.getAdapter(), listener);
    }

    /**
     * Acts only on a change of state: turning TalkBack off clears MainView's accessibility focus,
     * turning it on only records the state.
     */
    private void clearAccessibilityFocusIfNeeded(boolean newTalkBackEnabledStatus) {
        if (mPrevIsTalkBackEnabled != newTalkBackEnabledStatus) {
            // When talkback is turned off, clear the accessibility focus.
            if (!newTalkBackEnabledStatus) {
                mMainView.onAccessibilityFocusChanged(false);
            }
            mPrevIsTalkBackEnabled = newTalkBackEnabledStatus;
        }
    }

    /**
     * Start multi image view mode.
     */
    private void startMultiImageViewMode() {
        // Multi image view mode starts before the tutorial dialog is requested.
        mMainView.startMultiImageViewMode();
        DialogHelper.showPdcTutorialDialog(this);
    }

    /**
     * Each save dismisses any earlier progress first, then schedules a new one.
     */
    private void scheduleShowSaveProgress() {
        if (mProgressUiManager == null) return;
        mProgressUiManager.dismissProgress();
        mProgressUiManager.scheduleShowProgress();
    }

    /**
     * Same as the scheduled form, but shows the progress at once.
     */
    private void showSaveProgressImmediately() {
        if (mProgressUiManager == null) return;
        mProgressUiManager.dismissProgress();
        mProgressUiManager.showProgressImmediately();
    }

    /**
     * Every helper checks for null, since onDestroy clears the manager.
     */
    private void dismissSaveProgressAfterExpired() {
        if (mProgressUiManager == null) return;
        mProgressUiManager.dismissProgressAfterExpired();
    }

    private void dismissSaveProgress() {
        if (mProgressUiManager == null) return;
        mProgressUiManager.dismissProgress();
    }

    @Override
    protected void hideFullscreenUi() {
        super.hideFullscreenUi();

        // The fullscreen controller is hidden with the UI when the viewer is attached.
        FullscreenViewer fullscreenViewer = mMainView.getFullscreenViewer();
        if (fullscreenViewer != null && fullscreenViewer.isAttached()) {
            fullscreenViewer.setControllerVisibility(false);
        }
    }

    @Override
    protected void showFullscreenUi() {
        super.showFullscreenUi();

        FullscreenViewer fullscreenViewer = mMainView.getFullscreenViewer();
        if (fullscreenViewer != null && fullscreenViewer.isAttached()) {
            fullscreenViewer.setControllerVisibility(true);
        }
    }

    /**
     * The drawer and MainView follow every layout adjustment.
     */
    @Override
    protected void adjustLayout() {
        super.adjustLayout();
        mDrawerManager.adjustLayout();
        if (mMainView != null) {
            mMainView.onLayoutChanged();
        }
    }

    private void showFullscreenOverlay(FullscreenViewer viewer) {

        // The current texture is shown as an overlay while the node is paused for saving.
        TextureRef texture = viewer.getCurrentTexture();
        if (texture != null) {
            viewer.showFullscreenOverlay(texture);
            // The reference from getCurrentTexture is released with decRef once the overlay has
            // it.
            texture.decRef();
        }
    }

    private void showTimeShiftBurstContentsInGridView(AlbumItem item) {
        mMainView.showTimeShiftBurstContentsInGridView(item);
    }

    /**
     * Handler from the delayed initialization manager.
     */
    @Override
    public UiStateHandler getUiStateHandler() {
        return mDelayInitializationManager.getUiStateHandler();
    }

    /**
     * Called on the main thread when the UI is ready and the activity is not paused.
     *
     * @param isFirstInitialization <code>true</code> if it is the first time to execute.
     */
    @MainThread
    private void onDelayedInitialize(boolean isFirstInitialization) {
        // Runs on every delayed initialization, not just the first; the delete-contents task
        // starts only when the network permission setting is authorised.
        if (AppPermissionSettings.isAuthorized(this, Permission.WIFI_MOBILE_DATA)) {
            mFacebookDeleteContentsTask.delete(this);
        }
    }

    @Override
    public PopupPriorityManager getPopupPriorityManager() {
        return mPopupPriorityManager;
    }

    private void savePdcPhoto(ActionType actionType, AlbumItem currentItemAlbum) {
        // A null item is ignored, as are action types other than the two PDC saves.
        if (currentItemAlbum == null) {
            return;
        }

        switch (actionType) {
            case SAVE_SELECTED_PDC_PHOTO:
                mUserActionExecutor.saveSelectedPdcPhoto(currentItemAlbum, createPdcSaveTaskActionManager());
                break;
            case SAVE_ALL_PDC_PHOTOS:
                mUserActionExecutor.saveAllPdcPhotos(currentItemAlbum, createPdcSaveTaskActionManager());
                break;
            default:
                break;
        }
    }

    private void moveToFolder() {
        // The first selected folder is the target; none selected shows a toast.
        List<Album> albums = mSelectionModeManager.getSelectedAlbumList();
        if (albums.isEmpty()) {
            Toast.makeText(this, R.string.manage_folder_toast_select_folder, Toast.LENGTH_SHORT).show();
        } else {
            moveToFolder(albums.get(0).getPath());
        }
    }

    private void saveBurstImage(AlbumItem currentItemAlbum) {
        if (currentItemAlbum == null) {
            return;
        }
        // The tracking event records the selectable count and selected positions.
        IddSaveBurstImageEvent saveBurstImageEvent = new IddSaveBurstImageEvent(
                mSelectionModeManager.getSelectionTargetSize(), mSelectionModeManager.getSelectedPositions());
        // Both task managers are built up front so the executor can use either one.
        mUserActionExecutor.saveSelectedManualBurstPhotos(mSelectionModeManager.getSelectedItemList(),
                currentItemAlbum,
                createSaveSeparatelyTaskActionManager(),
                createSaveAndDeleteTaskActionManager(),
                saveBurstImageEvent);
    }

    private void saveBurstImageSd(AlbumItem currentItemAlbum, int requestCode) {
        if (currentItemAlbum == null) {
            return;
        }
        IddSaveBurstImageEvent saveBurstImageEvent = new IddSaveBurstImageEvent(
                mSelectionModeManager.getSelectionTargetSize(), mSelectionModeManager.getSelectedPositions());
        // After a storage grant the request code chooses which burst task starts.
        if (requestCode == UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY) {
            mUserActionExecutor.startManualBurstSaveSeparatelyTask(mSelectionModeManager.getSelectedItemList(),
                    currentItemAlbum, createSaveSeparatelyTaskActionManager(), saveBurstImageEvent);
        } else {
            mUserActionExecutor.startManualBurstSaveAndDeleteTask(mSelectionModeManager.getSelectedItemList(),
                    currentItemAlbum,
                    createSaveAndDeleteTaskActionManager(),
                    saveBurstImageEvent);
        }
    }

    /**
     * An empty list is ignored.
     */
    private void setFavorite(List<AlbumItem> items, boolean isFavorite) {
        if (items.isEmpty()) {
            return;
        }
        mUserActionExecutor.setFavorite(items, isFavorite);
    }

    private void showCreateFolderDialog() {
        DialogHelper.showCreateNewFolderDialog(this,
                new CreateFolderDialog.OnClickListener() {
                    @Override
                    public void onClickOk(CreateFolderDialog.InputFolderNameResult result) {
                        // The result is stored before any dialog, since createFolder reads it
                        // later.
                        mResult = result;
                        // A name matching an existing folder asks for confirmation first;
                        // confirming creates the folder anyway.
                        if (mResult.getExistFolderPath() == null) {
                            createFolder();
                        } else {
                            File file = new File(result.getExistFolderPath());
                            String name = file.getName();

                            DialogHelper.showCreateFolderCautionDialog(MainActivity.this, name, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createFolder();
                                }
                            });
                        }
                    }
                });
    }

    private void createFolder() {
        // The first prepared item and the destination decide whether a storage grant is needed.
        String fileUri = mUserActionExecutor.getItemsToMove().get(0).getFileUri();
        String destFolderPath = mResult.getDestFolderPath();

        // When needed, the request resumes through REQUEST_STORAGE_ACCESS_MOVE_CREATE_FOLDER,
        // which calls createFolderImpl.
        if (DocumentProviderUtils.isContainPathRequiredDocumentProcessing(destFolderPath, fileUri)) {
            createFolderToSdCard(destFolderPath, fileUri, REQUEST_STORAGE_ACCESS_MOVE_CREATE_FOLDER);
        } else {
            createFolderImpl();
        }
    }

    private void createFolderToSdCard(String destFolderPath, String fileUri, int requestCode) {
        // The grant is requested for the path that DocumentProviderUtils finds needs document
        // processing.
        String newDestFolderPath = DocumentProviderUtils.findPathRequiredDocumentProcessing(destFolderPath, fileUri);
        PermissionRequestSd.startPermissionRequestSdCardActivity(this, newDestFolderPath,
                requestCode);

    }

    /**
     * Builds a new list in the original order without burst and timeshift covers; the input list
     * is not changed.
     */
    private List<AlbumItem> excludeBurstPhotos(List<AlbumItem> items) {
        List<AlbumItem> movableItems = new ArrayList<>();
        for (AlbumItem item : items) {
            SomcMediaType somcMediaType = item.getSomcMediaType();
            if (somcMediaType != SomcMediaType.BURST_COVER &&
                    somcMediaType != SomcMediaType.TIMESHIFT_COVER) {
                movableItems.add(item);
            }
        }
        return movableItems;
    }

    private void showFolderPicker() {
        // MainView shows the folder picker and returns its album.
        Album album = mMainView.showFolderPicker();
        // Single choice is booked for the picker's content type without a toolbar update, then
        // applied by onViewChanged.
        mSelectionModeBooker.setNextState(album.getType(), SelectionMode.SINGLE_CHOICE, false);
        // The current selection ends without redrawing the toolbar, since the booked mode follows.
        setSelectionMode(SelectionMode.NONE, false);
    }

    private boolean shouldShowNavigateBack(Album album) {
        if (album == null) {
            return false;
        }
        final ContentTypes type = album.getType();
        if (type == null) {
            return false;
        }
        // Only these three album types keep the back icon at the bottom of the album stack; a null
        // album or type does not.
        switch (type) {
            case TIMESHIFT_BURST_GRID:
            case LOCAL_IMAGE_BUCKET:
            case LOCAL_ALBUM_BACKUP:
                return true;

            default:
                return false;
        }
    }

    /**
     * The gradient is applied only in the landing view with its banner showing.
     */
    private void setSystemUiGradientIfNeeded() {
        if (!isInLandingView()) {
            return;
        }
        if (mMainView.shouldHideBanner()) {
            return;
        }
        setSystemUiGradient(true);
    }

    /**
     * Forwards touch exploration state changes, used as the TalkBack state.
     */
    private class TalkBackStateChangeListener implements AccessibilityManager.TouchExplorationStateChangeListener {

        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            clearAccessibilityFocusIfNeeded(enabled);
        }
    }

    private class DrawerStatusListenerImpl implements DrawerStatusListener {

        @Override
        public void onDrawerItemSelected(DrawerItem item) {
            // The future highlight is reset to NONE on every pick; entries that open other screens
            // set START or PREVIOUS to decide the highlight on return.
            mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.NONE);

            DrawerType type = item.getType();
            // Each pick is tracked with its type and service name.
            DrawerTracker.startIddTracking(type, item.getServiceName());

            switch (type) {
                case ALL_CONTENT:
                    mMainView.goHome();
                    break;
                case USB:
                    mMainView.showContent(ContentTypes.USB);
                    break;
                case XPERIA_CAMERA:
                    mMainView.showContent(ContentTypes.LOCAL_CAMERA_ALL);
                    break;
                case VIDEOS:
                    mMainView.showContent(ContentTypes.VIDEOS);
                    break;
                case FOLDERS:
                    mMainView.showContent(ContentTypes.LOCAL_ALL);
                    break;
                case HIDDEN:
                    mMainView.showContent(ContentTypes.HIDDEN);
                    break;
                case FACES:
                    // Faces may first need PhotoAnalyzer permissions.
                    showFaceContentIfAvailable();
                    break;
                case PLACES:
                    // Places opens its own activity and returns with the start highlight.
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.START);
                    Intent intent = new Intent(getApplicationContext(), PlacesActivity.class);
                    intent.setAction("com.sonyericsson.album.places.ACTION_VIEW");
                    ActivityLauncher launcher = new ActivityLauncher(MainActivity.this, intent);
                    mMainView.launchActivity(launcher);
                    break;
                case FAVORITES:
                    mMainView.showContent(ContentTypes.FAVORITES);
                    break;
                case SETTINGS: {
                    // Settings, debug, movie creator and 3D creator open through MainView and keep
                    // the previous highlight on return.
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.PREVIOUS);
                    SettingsLauncher userLauncher = new SettingsLauncher(MainActivity.this);
                    mMainView.launchActivity(userLauncher);
                    break;
                }
                case DEBUG: {
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.PREVIOUS);
                    DebugLauncher debugLauncher = new DebugLauncher(MainActivity.this);
                    mMainView.launchActivity(debugLauncher);
                    break;
                }
                // Social cloud entries open content by title and service name.
                case SOCIAL_CLOUD:
                    mMainView.showSocialContent(item.getTitle(),
                            item.getServiceName());
                    break;
                case CINEMA:
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.PREVIOUS);
                    // The cinema library is started only if its dependency is available.
                    if (DependencyManager.isAvailable(getApplicationContext(),
                            AlbumDependency.CINEMA_LIBRARY)) {
                        startActivity(CinemaLibraryDependency.getLaunchIntent()
                                .putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_FROM",
                                        IddCinemaScreenName.ALBUM.name()));
                    }
                    break;
                case MOVIE_CREATOR: {
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.PREVIOUS);
                    MovieCreatorLauncher movieCreatorLauncher = new MovieCreatorLauncher(MainActivity.this);
                    mMainView.launchActivity(movieCreatorLauncher);
                    break;
                }
                // The drawer closes first; the extension's component must resolve to an activity.
                case EXTENSION:
                    mDrawerManager.closeDrawer();
                    ComponentName componentName = item.getComponent();
                    Intent viewAlbumTileIntent = new Intent(
                            "com.velnenor.media.dashboard.ACTION_VIEW_ALBUM_TILE");
                    viewAlbumTileIntent.setComponent(componentName);
                    if (getPackageManager().resolveActivity(viewAlbumTileIntent, 0) != null) {
                        mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.START);
                        ActivityLauncher activityLauncher = new ActivityLauncher(MainActivity.this, viewAlbumTileIntent);
                        mMainView.launchActivity(activityLauncher);
                    } else {
                        // An unresolvable component shows a toast instead.
                        Logger.w("No activity found to handle intent " +
                                viewAlbumTileIntent.getAction());
                        IntentHelper.showNoActivityAvailableToast(MainActivity.this);
                    }
                    break;
                case AMAZON_PRIME_PHOTOS: {
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.PREVIOUS);
                    // Keeps the previous highlight and shows the second notice manager's notices
                    // if needed.
                    mAmazonNoticeManager.showAmazonNoticesIfNecessary();
                    break;
                }
                case CREATOR_3D:
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.PREVIOUS);
                    Creator3dLauncher creatorLauncher = new Creator3dLauncher(MainActivity.this);
                    mMainView.launchActivity(creatorLauncher);
                    break;
                default:
                    break;
            }
        }

        /**
         * Any drawer movement hides the startup hint.
         */
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerStartupHint.suppress();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerStartupHint.suppress();
            // The Scenic view cannot take focus while the drawer is open; onDrawerClosed restores
            // it.
            mScenicView.setFocusable(false);
            // On the landing view with its banner showing, the status bar switches to the overlay
            // color.
            if (mMainView.isLandingScreen() && !mMainView.shouldHideBanner()) {
                setSystemUiColorMode(ColorMode.STATUS_BAR_OVERLAY);
            }
            // Use dark status bar icons while the drawer is open in the light theme
            if (isThemeLight()) {
                if (!MultiWindowUtil.isInMultiWindowMode(MainActivity.this)) {
                    SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(getWindow());
                }
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Focus returns to the Scenic view and the landing view's gradient is restored.
            mScenicView.setFocusable(true);
            if (mMainView.isLandingScreen() && !mMainView.shouldHideBanner()) {
                setSystemUiColorMode(ColorMode.GRADIENT);
                if (isThemeLight()) {
                    if (!MultiWindowUtil.isInMultiWindowMode(MainActivity.this)) {
                        SystemUiVisibilityManager.setSystemUiFlagVisible(getWindow());
                    }
                }
            }
        }

        /**
         * Each drawer state change cancels MainView's pending focus.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            mMainView.onFocusCancelled();
        }

    }

    private class FullscreenListenerImpl extends FullscreenListenerBaseImpl {

        private FullscreenListenerImpl() {
            super();
        }

        @Override
        public void onFullscreenAttached(AlbumItem albumItem) {
            super.onFullscreenAttached(albumItem);
            // The toolbar update hides the title and disables the drawer for fullscreen.
            updateToolbar();
            BarUtils.showHideNavigationBarShadow(getRootView(), false, MainActivity.this);
            changeNavigationBarAppearance();

            // Ends the grid-to-fullscreen timing log.
            PerformanceLog.stopLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
        }

        @Override
        public void onFullscreenDetached() {
            super.onFullscreenDetached();
            // Leaving fullscreen restores system UI, bars and toolbar, and hides the action layer.
            doShowSystemUi();
            BarUtils.setNavigationBarAppearance(MainActivity.this, getResources().getConfiguration());
            updateToolbar();
            if (isActionLayerShowing()) {
                doHideActionLayer();
            }

            // Ratings and save progress are flushed or dismissed on leaving fullscreen.
            if (getRater().hasChanges()) {
                mUserActionExecutor.rate(getRater());
            }

            dismissSaveProgress();
        }

        /**
         * Pinch-out and sloppy back go through handleBack, each with its own input source value.
         */
        @Override
        public void onFullScreenPinchOut() {
            handleBack(14);
        }

        @Override
        public void onFullScreenSloppyBack() {
            handleBack(16);
        }

        /**
         * Focus moving in the viewer is handed to the action layer, if one exists.
         */
        @Override
        public void onFocusMoved() {
            ActionLayerFragmentManager actionLayerFragmentManager = getActionLayerManager();
            ActionLayer actionLayer = actionLayerFragmentManager.getActionLayer();
            if (actionLayer != null) {
                actionLayer.requestFocus();
            }
        }

        @Override
        public void onRemarkEffectPressed() {
            AlbumItem albumItem = getAlbumItem();
            // When a saving dialog shows, multi image view mode starts later through
            // onSaveComplete(null).
            boolean shouldSaveFromRemarkFullscreen = showSavingDialogIfNecessary(null, albumItem);
            if (!shouldSaveFromRemarkFullscreen) {
                startMultiImageViewMode();
            }
        }

        @Override
        public void onImageSelected(int index) {
            ActionLayerFragmentManager actionLayerFragmentManager = getActionLayerManager();
            // With multiple selection available, the index goes to the action layer; otherwise it
            // opens selected image view mode.
            if (actionLayerFragmentManager.isMultipleSelectionModeAvailable()) {
                actionLayerFragmentManager.getActionLayer().dispatchSelectedItemIndex(index);
            } else {
                mMainView.startSelectedImageViewMode(index);
            }
        }

        /**
         * Shown and failed images both remove the saving overlay.
         */
        @Override
        public void onShowImageCompleted(ImageNode imageNode) {
            super.onShowImageCompleted(imageNode);
            onPostShowImage();
        }

        @Override
        public void onShowImageFailed(ImageNode imageNode) {
            super.onShowImageFailed(imageNode);
            onPostShowImage();
        }

        /**
         * Screen tracking follows the presentation action type.
         */
        @Override
        public void onPresentationActionTypeChanged(PresentationListener.PresentationActionType actionType,
                                                    PresentationData presentationData) {
            super.onPresentationActionTypeChanged(actionType, presentationData);
            mMainView.startTrackingScreen(actionType);
        }

        /**
         * Removes the overlay that showFullscreenOverlay added for saving, only while in
         * fullscreen.
         */
        private void onPostShowImage() {
            if (!mMainView.isInFullscreen()) {
                return;
            }

            FullscreenViewer fullscreenViewer = mMainView.getFullscreenViewer();
            if (fullscreenViewer != null) {
                fullscreenViewer.dismissFullscreenOverlay();
            }

        }

        /**
         * Burst cover overlay icons open manual burst view mode; other items use the default
         * handling.
         */
        @Override
        public boolean onOverlayIconPressed(ImageNode node) {
            AlbumItem albumItem = node.getItem();
            if (albumItem != null &&
                    albumItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                mMainView.startManualBurstViewMode();
                return true;
            }
            return super.onOverlayIconPressed(node);
        }
    }

    /**
     * Base class of the item save listeners.
     */
    private abstract class ItemSaveListenerImpl implements ItemSaveListener {

        /**
         * Subclasses choose scheduled or immediate progress.
         */
        protected abstract void showSaveProgress();

        @Override
        public void onSaveStarted() {
            // Outside fullscreen a save start changes nothing on screen.
            if (!mMainView.isInFullscreen()) {
                return;
            }
            hideFullscreenUi();
            showSaveProgress();
            FullscreenViewer viewer = mMainView.getFullscreenViewer();
            // The overlay is shown before pausing, so the image stays visible while the node is
            // paused; onPostSave in the subclasses resumes it.
            showFullscreenOverlay(viewer);
            viewer.pauseFullscreenNode();
        }

        /**
         * Intermediate saves are ignored; only completion and failure matter.
         */
        @Override
        public void onItemsSaved(ItemSaveResult result) {
            // Nothing to do here
        }

        /**
         * Completion and failure share onPostSave.
         */
        @Override
        public void onSaveCompleted(ItemSaveResult result) {
            onPostSave(result);
        }

        @Override
        public void onSaveFailed(ItemSaveResult result) {
            onPostSave(result);
        }

        protected void onPostSave(ItemSaveResult result) {
            if (!mMainView.isInFullscreen()) {
                return;
            }
            // Progress is dismissed only while in fullscreen.
            dismissSaveProgressAfterExpired();
        }
    }

    /**
     * Runs the delayed initialization once the UI is ready.
     */
    private class DelayInitializationManager implements UiStateHandler.UiStateListener {
        /**
         * Bound to the main looper, so the initialization runs on the main thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final UiStateHandler mUiStateHandler;
        /**
         * False until the first run, so onDelayedInitialize learns whether it is the first time.
         */
        private boolean mIsDelayInitialized;
        /**
         * Toggled by the activity's resume and pause.
         */
        private boolean mIsPaused;

        DelayInitializationManager() {
            mUiStateHandler = new UiStateHandler(this);
        }

        void pause() {
            mIsPaused = true;
        }

        void resume() {
            mIsPaused = false;
        }

        UiStateHandler getUiStateHandler() {
            return mUiStateHandler;
        }

        /**
         * Each ready signal posts one initialization.
         */
        @Override
        public void onUiReady() {
            doDelayedInitialize();
        }

        void doDelayedInitialize() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A run while paused is skipped and not retried; only a later ready signal
                    // posts again.
                    if (mIsPaused) {
                        return;
                    }
                    onDelayedInitialize(!mIsDelayInitialized);
                    mIsDelayInitialized = true;
                }
            });
        }
    }

    /**
     * The viewer's content observer is off while a date edit runs.
     */
    @Override
    public void onDateEditStarted() {
        mMainView.getFullscreenViewer().setContentObserverEnabled(false);
    }

    @Override
    public void onDateEditFinished() {
        if (mMainView == null) {
            return;
        }
        FullscreenViewer viewer = mMainView.getFullscreenViewer();
        // Re-enabled only if MainView exists and the viewer is still attached.
        if (viewer == null || !viewer.isAttached()) {
            return;
        }
        viewer.setContentObserverEnabled(true);
    }

    /**
     * Holds the album shown when the move started, for the transition check in every subclass.
     */
    private abstract class MoveToListenerBase implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener {
        protected final Album mCurrentAlbum;

        private MoveToListenerBase(Album currentAlbum) {
            mCurrentAlbum = currentAlbum;
        }
    }

    private class ShowFolderViewListener extends MoveToListenerBase {

        private final Album mShowFolderAlbum;
        private final MoveResult mResult;

        private ShowFolderViewListener(MoveResult result, Album folderAlbum, Album currentAlbum) {
            super(currentAlbum);

            mResult = result;
            mShowFolderAlbum = folderAlbum;
        }

        /**
         * OK and cancel both show the folder view and report the moved count; cancel also
         * dismisses the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showContent();
            showCompleteMoveItemsToast(mResult.getCompletedCount(),
                    mResult.getFolderName());
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            showContent();
            showCompleteMoveItemsToast(mResult.getCompletedCount(),
                    mResult.getFolderName());
            dialog.dismiss();
        }

        /**
         * The folder view opens only when the user is still on the starting album outside
         * fullscreen.
         */
        private void showContent() {
            if (shouldPerformTransitionAfterMoveTo(mCurrentAlbum)) {
                mMainView.showAlbum(mShowFolderAlbum);
                mDrawerManager.setHighlight(DrawerType.FOLDERS);
            }
        }
    }

    /**
     * Used when some items already moved: closing the dialog shows the target album with the
     * folder view as its back destination.
     */
    private class ShowAlbumShouldBackToFolderViewListener extends MoveToListenerBase {
        private final MoveResult mResult;

        private ShowAlbumShouldBackToFolderViewListener(MoveResult result, Album currentAlbum) {
            super(currentAlbum);

            mResult = result;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            showAlbumAndShowFolderViewByBack();
            showCompleteMoveItemsToast(mResult.getCompletedCount(),
                    mResult.getFolderName());
            dialog.dismiss();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showAlbumAndShowFolderViewByBack();
            showCompleteMoveItemsToast(mResult.getCompletedCount(),
                    mResult.getFolderName());
            dialog.dismiss();
        }

        private void showAlbumAndShowFolderViewByBack() {
            if (shouldPerformTransitionAfterMoveTo(mCurrentAlbum)) {
                mMainView.showAlbumAndShowFolderViewByBack(mResult.getAlbum());
                mDrawerManager.setHighlight(DrawerType.FOLDERS);
            }
        }
    }

    /**
     * Closing the dialog goes back when the transition is still allowed.
     */
    private class GoBackListener extends MoveToListenerBase {

        private GoBackListener(Album currentAlbum) {
            super(currentAlbum);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (shouldPerformTransitionAfterMoveTo(mCurrentAlbum)) {
                mMainView.goBack(0);
            }
            dialog.dismiss();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (shouldPerformTransitionAfterMoveTo(mCurrentAlbum)) {
                mMainView.goBack(0);
            }
            dialog.dismiss();
        }
    }

    private Album createFolderViewAlbum(Album folderAlbum) {
        // Builds a LOCAL_ALL album titled like the drawer's folders entry, marked as having
        // subfolders.
        String viewFolderName = getString(R.string.drawer_item_title_folders);
        ContentTypes type = ContentTypes.LOCAL_ALL;
        LocalAlbum viewFolderAlbum = new LocalAlbum(viewFolderName, null, null, type);
        viewFolderAlbum.setHasSubFolders(true);

        // Only local albums carry a bucket id; others give null.
        String folderBucketId = folderAlbum instanceof LocalAlbum
                ? ((LocalAlbum) folderAlbum).getBucketId() : null;
        // The moved-to folder's bucket becomes the view's first content identity.
        viewFolderAlbum.setFirstContentIdentity(LocalAlbum.BUCKET_ID_FIRST_CONTENT_IDENTITY, folderBucketId);

        return viewFolderAlbum;
    }

    /**
     * Compares by reference: the same album object must still be shown, and fullscreen must be
     * off.
     */
    private boolean shouldPerformTransitionAfterMoveTo(Album currentAlbum) {
        Album showingAlbum = mMainView.getCurrentAlbum();
        return showingAlbum == currentAlbum && !isInFullscreen();
    }

    private void endSelectionMode() {
        setSelectionMode(SelectionMode.NONE);
        // The landing view's gradient is restored after the selection ends.
        setSystemUiGradientIfNeeded();
    }

    /**
     * True if either the create-folder dialog or the existing-folder-name dialog is showing.
     */
    private boolean checkShowingCreateFolderDialog() {
        Fragment createFolderFragment = getFragmentManager().findFragmentByTag(
                "create_folder_dialog");
        Fragment existFolderFragment = getFragmentManager().findFragmentByTag(
                "exists_folder_name");

        return createFolderFragment != null || existFolderFragment != null;
    }
}
