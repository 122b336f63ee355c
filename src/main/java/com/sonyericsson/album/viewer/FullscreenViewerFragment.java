/*
 * Shows album items full screen and ties the focused item to the system bars, an overlay action
 * layer, the options menu and remote play-on devices. The host Activity must implement Callback,
 * KeyEventHandler and be an AppCompatActivity, since the code casts to all three. Lifecycle order
 * matters: onCreate builds the long-lived managers, onCreateView builds the view and the system UI
 * manager, onStop saves bar and layer visibility, and onStart restores it. Focus changes update
 * mFullscreenItem, which every menu action and the Beam callback read. Menu and action-layer
 * refreshes are delayed and merged through UpdateHandler messages.
 */
package com.sonyericsson.album.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.SystemUiVisibilityManager;
import com.sonyericsson.album.UserActionExecutor;
import com.sonyericsson.album.actionlayer.ActionLayer;
import com.sonyericsson.album.actionlayer.ActionLayerFragmentManager;
import com.sonyericsson.album.actionlayer.ActionLayerType;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.actions.ActionType;
import com.sonyericsson.album.actionlayer.actions.UploadOriginalMenuAction;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.event.KeyEventHandler;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.online.playmemories.ReplaceItemHelper;
import com.sonyericsson.album.playon.PlayOnDeviceState;
import com.sonyericsson.album.playon.PlayOnManager;
import com.sonyericsson.album.playon.PlayOnMediaState;
import com.sonyericsson.album.playon.PlayOnOutputState;
import com.sonyericsson.album.playon.StateListener;
import com.sonyericsson.album.print.PrintHelper;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.NfcUtils;
import com.sonyericsson.album.util.SaveImageTask;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.viewer.ui.FullscreenScenicView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment view handles the fullscreen viewing.
 */
public class FullscreenViewerFragment extends Fragment implements KeyEvent.Callback, ActionListener,
        FullscreenListener, StateListener {

    /**
     * Arguments key for the initial loading-text flag; onCreateView reads it with a default of
     * false.
     */
    private static final String BUNDLE_KEY_SHOW_LOADING_VIEW = "BUNDLE_KEY_SHOW_LOADING_VIEW";

    public static final String FRAGMENT_ID = "fullscreen_viewer";

    /**
     * Created in onCreateView and set to null in onDestroyView, so code that uses it must run
     * while the view exists.
     */
    private FullscreenScenicView mFullscreenScenicView;

    /**
     * The item last reported by onFocusedItemChanged; it stays null until the first focus event,
     * and the do* actions and the Beam callback act on it.
     */
    private AlbumItem mFullscreenItem;

    /**
     * Delay in milliseconds before a queued options menu or action layer refresh runs.
     */
    private static final int MESSAGE_UPDATE_TIME = 100;

    /**
     * Message codes that UpdateHandler passes to handleMessage; any other code makes handleMessage
     * throw.
     */
    private static final int MSG_INVALIDATE_OPTIONS_MENU = 1;

    private static final int MSG_UPDATE_ACTION_LAYER = 2;

    /**
     * Shared by the action layer, which receives it in onFullscreenAttached, and by doRate, which
     * submits it on every onStop.
     */
    private final Rater mRater = new Rater();

    private SystemUiVisibilityManager mSystemUiManager;

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private Callback mListener;

    private UserActionExecutor mUserActionExecutor;

    private UpdateHandler mUpdateHandler;

    /**
     * The most recent save, kept so a new save or onDestroyView can cancel it.
     */
    private AsyncTaskWrapper<Void, Void, File> mSaveTask;

    private UploadOriginalMenuAction mUploadOriginalMenuAction;

    /**
     * Snapshot written by onStop and reapplied by onStart; it is null until the first stop, so the
     * first start restores nothing.
     */
    private VisibilityState mLastVisibilityState;

    /**
     * Gate checked by showActionLayer; onCreateView sets it from the host's onViewCreated answer.
     */
    private boolean mIsActionLayerEnable = true;

    /**
     * Starts true in onCreate and is replaced by the host's answer in onCreateView; it decides
     * whether orientation changes reach the action layer.
     */
    private boolean mUseFullscreenActionLayer;

    private PlayOnManager mPlayOnManager;

    /**
     * Last known play-on device state, refreshed in onResume and onDeviceStateChange.
     */
    private PlayOnDeviceState mPlayOnDeviceStates = PlayOnDeviceState.NOT_AVAILABLE;

    /**
     * Loading text, shown when the creation flag is true and hidden by onFirstImageShown.
     */
    private TextView mText;

    private ActionLayerFragmentManager mActionLayerFragmentManager;

    /**
     * Creates a new instance of the FullscreenViewerFragment.
     *
     * @param showLoadingView Whether the loading text is shown initially.
     * @return A new FullscreenViewerFragment instance.
     */
    public static Fragment newInstance(boolean showLoadingView) {
        // The flag travels in the arguments bundle because the framework keeps a fragment's
        // arguments when it recreates the fragment, whereas constructor parameters would be lost.
        Fragment fragment = new FullscreenViewerFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_SHOW_LOADING_VIEW, showLoadingView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        final Activity activity = getActivity();
        // The play-on manager and the upload action are built with the application context rather
        // than the Activity.
        mPlayOnManager = PlayOnManager.getInstance(activity.getApplicationContext());
        // Registers this fragment so the device, media and output state callbacks below are
        // called.
        mPlayOnManager.setStateListener(this);

        // Handler for delayed options menu and action layer updates.
        mUpdateHandler = new UpdateHandler(this);

        mActionLayerFragmentManager = new ActionLayerFragmentManager(getFragmentManager());

        // When the upload action reports that it supports an item, that item is marked with
        // UPLOAD_ORIGINAL support.
        mUploadOriginalMenuAction = new UploadOriginalMenuAction(activity.getApplicationContext(),
                new UploadOriginalMenuAction.Callback() {
                    @Override
                    public void onMenuActionUploadOriginalSupport(AlbumItem item) {
                        item.addActionSupport(AlbumItemActions.UPLOAD_ORIGINAL);
                    }
                });

        mUseFullscreenActionLayer = true;

        // Because of short-circuit evaluation, setNfcAdapter is never called when the BEAM
        // dependency is missing; a false result from either check only logs a warning.
        if (!(DependencyManager.isAvailable(activity, Dependency.BEAM) && NfcUtils.setNfcAdapter(
                activity, new NfcAdapter.CreateBeamUrisCallback() {
                    @Override
                    public Uri[] createBeamUris(NfcEvent nfcEvent) {
                        // Reads the field once so the null check and the returned URI use the same
                        // item; returning null shares nothing when no item is focused yet.
                        final AlbumItem item = mFullscreenItem;
                        if (item == null) {
                            return null;
                        }
                        return new Uri[] {
                                item.getContentUri()
                        };
                    }
                }))) {
            Logger.w("Android NFC push is not available");
        }

        mUserActionExecutor = new UserActionExecutor(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throwing here guarantees that mListener is non-null from attach until detach, which
        // onCreateView relies on.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException(activity +
                    " must implement callback listener");
        }
        mListener = (Callback)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Turns off the indeterminate progress spinner; onMediaStateChange later turns it on and
        // off for remote playback.
        activity.setProgressBarIndeterminateVisibility(false);

        // Needed so that onPrepareOptionsMenu is called and the play-on menu items get adjusted.
        setHasOptionsMenu(true);

        // Listen for key events.
        ((KeyEventHandler)activity).addKeyEventCallback(this);

        View view = inflater.inflate(R.layout.fullscreen_viewer, container,
                false);

        mFullscreenScenicView = (FullscreenScenicView)
                view.findViewById(R.id.currentscenicview);
        // The view is resumed here at creation and again in each onResume.
        mFullscreenScenicView.onResume();
        mText = (TextView)view.findViewById(R.id.loading_txt);
        // If the argument is missing the default is false, and the text keeps its layout
        // visibility.
        Boolean showtext = getArguments().getBoolean(BUNDLE_KEY_SHOW_LOADING_VIEW, false);
        if (showtext) {
            mText.setVisibility(View.VISIBLE);
        }
        mFullscreenScenicView.requestFocus();
        // The host decides whether the fullscreen action layer is used; the answer both enables
        // the layer and gates orientation handling.
        mUseFullscreenActionLayer = mListener.onViewCreated(mFullscreenScenicView);

        setActionLayerEnable(mUseFullscreenActionLayer);

        // The root view is looked up in the Activity, not in the inflated layout, and is later
        // passed on to the slideshow.
        View rootView = activity.findViewById(R.id.main_root);
        mSystemUiManager = new SystemUiVisibilityManager(
                (AppCompatActivity)activity, rootView);

        // Default system UI flags are applied only on devices with a soft navigation bar.
        if (BarUtils.hasSoftNavigationBar()) {
            BarUtils.setDefaultSystemUiVisibility(activity.getWindow(), rootView);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((KeyEventHandler)getActivity()).removeKeyEventCallback(this);
        // Passing true allows an already running save to be interrupted.
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
        // Both the system UI manager and the scenic view are released and set to null here, so
        // hideFullscreenUi, startSlideshow and getFullscreenViewer must not be called after this
        // point.
        mSystemUiManager.destroy();
        mSystemUiManager = null;
        mFullscreenScenicView.destroy();
        mFullscreenScenicView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActionLayerFragmentManager != null) {
            mActionLayerFragmentManager.destroy();
            mActionLayerFragmentManager = null;
        }
        // A null token removes every pending message, so no delayed refresh can run against a
        // destroyed fragment.
        mUpdateHandler.removeCallbacksAndMessages(null);
        mUpdateHandler = null;
        mPlayOnManager.onDestroy();
        mUploadOriginalMenuAction.onDestroy();
        mUserActionExecutor.destroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Visibility is captured before anything is stopped, so it reflects what the user saw; the
        // collected rating is then submitted.
        saveVisibilityState();
        mPlayOnManager.onStop();
        mFullscreenScenicView.onStop();
        doRate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the visibility saved in onStop.
        recreateLastVisibilityState();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayOnManager.onResume();
        // The device state is read after the manager resumes, and the menu is then rebuilt so that
        // the play-on items match it.
        mPlayOnDeviceStates = mPlayOnManager.getConnectionStatus().getDeviceState();
        getActivity().invalidateOptionsMenu();
        mFullscreenScenicView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayOnManager.onPause();
        // Mirroring is switched off whenever the fragment pauses; onFocusedItemChanged may switch
        // it back on.
        Utils.sendMirroringBroadcast(getActivity(), false);
        mFullscreenScenicView.onPause();
        mUserActionExecutor.pause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes are forwarded only when the host chose the fullscreen action layer.
        if (mUseFullscreenActionLayer) {
            handleFullscreenOrientationChanged();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mPlayOnManager.setPlayOnDynamicVisibleAndIcon(menu);
        mPlayOnManager.set4KOutputVisibleAndIcon(getActivity(), menu);
    }

    @Override
    public void onFocusedItemChanged(ImageNode currentNode) {

        // mFullscreenItem is assigned only at the end, so anything called synchronously in between
        // still sees the previous item; the delayed refreshes run later and see the new one.
        AlbumItem item = currentNode.getItem();
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null) {
            actionLayer.setData(item);
        }
        // The upload action is retargeted only when no original upload is already running for this
        // item.
        if (!ReplaceItemHelper.uploadOriginalOngoing(item)) {
            mUploadOriginalMenuAction.setItem(item);
            mUploadOriginalMenuAction.update();
        }
        if (isActionLayerShowing()) {
            // Mirroring is allowed only for a DRM item that has display rights, and the broadcast
            // is sent only while the layer is visible.
            Utils.sendMirroringBroadcast(getActivity(),
                    item.isDrm() && DrmManager.hasDisplayRights(item.getFileUri()));
            // Swiping through items faster than 100 ms apart produces a single action layer
            // invalidate, because each call removes the pending message first.
            updateActionLayer(MESSAGE_UPDATE_TIME);
        }
        if (isActionBarShowing()) {
            updateOptionsMenu(MESSAGE_UPDATE_TIME);
        }

        // The media controller is told whether the layer is showing so its overlay state can
        // match.
        currentNode.getMediaTypeController().onFocusedNodeChanged(isActionLayerShowing());
        mPlayOnManager.show(item);
        mFullscreenItem = currentNode.getItem();
    }

    @Override
    public void onFocusedItemClicked(ImageNode currentNode) {
        toggleActionLayerVisibility(currentNode);
    }

    @Override
    public void onFullscreenAttached(AlbumItem fullscreenItem) {
        // Only items with MENU_SUPPORT get a fullscreen action layer; other items only hide the
        // system UI.
        if (fullscreenItem.hasActionSupport(AlbumItemActions.MENU_SUPPORT)) {
            mActionLayerFragmentManager.getActionLayer(
                    ActionLayerType.FULL_SCREEN, fullscreenItem, this,
                    new ActionLayerFragmentManager.ScenicViewFocusController() {
                        @Override
                        public void setScenicViewFocusability(boolean isFocus) {
                            // The null check covers calls made after onDestroyView has cleared the
                            // view.
                            if (mFullscreenScenicView != null) {
                                mFullscreenScenicView.setFocusable(isFocus);
                            }
                        }
                    },
                    mRater);
        }
        mSystemUiManager.hideSystemUi();
    }

    @Override
    public void onFullscreenDetached() {
        mSystemUiManager.showSystemUi();
    }

    @Override
    public void onHideUi() {
        hideFullscreenUi();
    }

    @Override
    public void onFocusMoved() {
        // Moves focus from the scenic view into the action layer, if one exists.
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null) {
            actionLayer.requestFocus();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAction(ActionType actionType) {
        // Both edit types go to doEdit, and delete runs with no completion callback; any other
        // action type is ignored here.
        switch (actionType) {
            case DELETE:
                doDelete(null);
                break;
            case EDIT:
                doEdit();
                break;
            case EDIT_TIMESHIFT_VIDEO:
                doEdit();
                break;
            case ROTATE_RIGHT:
                doRotateRight();
                break;
            case SHOW_ON_MAP:
                doShowOnMap();
                break;
            case DOWNLOAD:
                doDownload();
                break;
            case PLAY_BURST:
                doPlayBurst();
                break;
            case SHOW_BURST:
                doShowBurst();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the play-on manager, which may have started the activity that is
        // returning them.
        mPlayOnManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFirstImageShown() {
        if (mText.getVisibility() == View.VISIBLE) {
            mText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFullScreenPinchOut() {
        // Do nothing.
    }

    /** {@inheritDoc} */
    @Override
    public void onOverlayIconPressed(ImageNode currentNode) {
        AlbumItem item = currentNode.getItem();

        // Only videos are started, either on a connected DLNA device or in a local player; the
        // scenic view is paused for every media type.
        if (item.getMediaType() == MediaType.VIDEO) {
            if (mPlayOnManager.isConnectedToDlnaDevice()) {
                mPlayOnManager.playVideoOnDevice(getActivity(), mFullscreenItem);
            } else {
                IntentHelper.startViewVideo(getActivity(), item);
            }
        }
        mFullscreenScenicView.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up, down and menu keys bring back the bars and the action layer; the method still
        // returns false so the Activity sees the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MENU:
                showFullscreenUi();
                break;
            default:
                break;
        }
        // Return false so the key event will be redirected to the
        // Activity.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean success = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed only when an action layer exists and reports that it handled
                // the press; otherwise it falls through to the Activity.
                ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
                if (actionLayer != null) {
                    success = actionLayer.handleBackPressed();
                }
                break;
            default:
                // Return false so the key event will be redirected to the
                // Activity.
                success = false;
                break;
        }
        return success;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Return false so the key event will be redirected to the
        // Activity.
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Return false so the key event will be redirected to the
        // Activity.
        return false;
    }

    /**
     * Returns null before the first focus event.
     */
    public AlbumItem getAlbumItem() {
        return mFullscreenItem;
    }

    public void hideFullscreenUi() {
        // The system UI is hidden unconditionally, and the layer is hidden only if it is currently
        // showing.
        mSystemUiManager.hideSystemUi();
        if (isActionLayerShowing()) {
            hideActionLayer();
        }
    }

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    public FullscreenViewer getFullscreenViewer() {
        return mFullscreenScenicView.getFullscreenViewer();
    }

    @Override
    public void onDeviceStateChange(PlayOnDeviceState deviceState) {
        mPlayOnDeviceStates = deviceState;
        // Once a DLNA device connects, the current item is sent to it right away.
        if (mPlayOnDeviceStates == PlayOnDeviceState.CONNECTED_DLNA) {
            mPlayOnManager.show(mFullscreenItem);
        }
        final Activity act = getActivity();
        // Callbacks can arrive while the fragment is detached, so the Activity is checked before
        // the menu is invalidated.
        if (act != null) {
            act.invalidateOptionsMenu();
        }
    }

    @Override
    public void onMediaStateChange(PlayOnMediaState mediaState) {
        final Activity activity = getActivity();
        // Media state changes that arrive while the fragment is detached are ignored.
        if (activity == null) {
            return;
        }
        // The spinner is on only in the PREPARING state; an ERROR state shows a toast when an
        // error object is available and then clears the spinner.
        switch (mediaState) {
            case NOT_SELECTED:
            case SHOWING:
                activity.setProgressBarIndeterminateVisibility(false);
                break;
            case PREPARING:
                activity.setProgressBarIndeterminateVisibility(true);
                break;
            case ERROR:
                com.sonyericsson.album.util.Error error = mPlayOnManager.getError();
                if (error != null) {
                    Toast.makeText(activity,
                            mPlayOnManager.getError().getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
                activity.setProgressBarIndeterminateVisibility(false);
                break;
        }
    }

    @Override
    public void onOutputStateChange(PlayOnOutputState outputState) {
        final Activity act = getActivity();
        if (act != null) {
            act.invalidateOptionsMenu();
        }
    }

    /**
     * Hides the fullscreen UI and starts a slideshow.
     */
    public void startSlideshow() {
        // The UI is hidden first, and the root view from the system UI manager is passed on to the
        // slideshow.
        hideFullscreenUi();
        mFullscreenScenicView.startSlideshow(mSystemUiManager.getRootView());
    }

    /**
     * These actions pass mFullscreenItem straight to the executor, so they assume an item has
     * already been focused.
     */
    void doUseAs() {
        mUserActionExecutor.useAs(mFullscreenItem);
    }

    void doEdit() {
        mUserActionExecutor.edit(mFullscreenItem);
    }

    void doTrim() {
        mUserActionExecutor.trim(mFullscreenItem);
    }

    void doRotateRight() {
        // The executor takes lists, so the single current item is wrapped in a list of one.
        List<AlbumItem> items = new ArrayList<AlbumItem>(1);
        items.add(mFullscreenItem);
        mUserActionExecutor.rotate(items);
    }

    void doPlayOn() {
        mPlayOnManager.displayDevicePicker(getActivity());
    }

    void doDownload() {
        List<AlbumItem> items = new ArrayList<AlbumItem>(1);
        items.add(mFullscreenItem);
        mUserActionExecutor.download(items);
    }

    void doSave(String dir) {
        // Only one save runs at a time: a new request cancels the previous one before starting.
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }

        mSaveTask = new SaveImageTask(getActivity().getApplicationContext(),
                mFullscreenItem.getContentUri(),
                mFullscreenItem.getMimeType(), dir)
                .execute();
    }

    void doPrint() {
        PrintHelper printer = new PrintHelper(getActivity());
        try {
            // The file name, with no extension, becomes the print job title; a missing file is
            // only logged.
            String title = Utils.getFileNameFromPath(mFullscreenItem.getFileUri(), false);
            printer.print(title, mFullscreenItem.getContentUri(),
                    mFullscreenItem.getWidth(), mFullscreenItem.getHeight(),
                    mFullscreenItem.getRotation());
        } catch (FileNotFoundException e) {
            Logger.e("File not found during print", e);
        }
    }

    void shareSoundPhoto() {
        mUserActionExecutor.shareSoundPhoto(mFullscreenItem);
    }

    void doShowDetails() {
        mUserActionExecutor.showDetails(mFullscreenItem);
    }

    void doEditNameTags() {
        mUserActionExecutor.editNameTags(mFullscreenItem);
    }

    void doAddToAlbum(int menuId) {
        List<AlbumItem> items = new ArrayList<AlbumItem>(1);
        items.add(mFullscreenItem);
        mUserActionExecutor.addToAlbum(items, menuId);
    }

    private void setActionLayerEnable(boolean visible) {
        mIsActionLayerEnable = visible;
    }

    private void showActionLayer() {
        // Does nothing when the layer is disabled or has not been created.
        if (mIsActionLayerEnable) {
            ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
            if (actionLayer != null) {
                actionLayer.show();
            }
        }
    }

    private void doRate() {
        mUserActionExecutor.rate(mRater);
    }

    private void showFullscreenUi() {
        mSystemUiManager.showSystemUi();

        if (!isActionLayerShowing()) {
            showActionLayer();
        }
    }

    private boolean isActionBarShowing() {
        // Assumes the support action bar exists; a null bar would throw here.
        return ((AppCompatActivity)getActivity()).getSupportActionBar().isShowing();
    }

    private void updateActionLayer(int delay) {
        // Removing the pending message before posting a new one restarts the delay, so only the
        // last request in a burst runs.
        mUpdateHandler.removeMessages(MSG_UPDATE_ACTION_LAYER);
        mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_ACTION_LAYER, delay);
    }

    /**
     * Reports true whenever the layer exists and is visible, even if it is disabled; that mismatch
     * is only logged.
     */
    private boolean isActionLayerShowing() {
        boolean show = false;
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null && actionLayer.isShowing()) {
            show = true;
            if (!mIsActionLayerEnable) {
                Logger.e("ActionLayer is visible even if it disabled");
            }
        }
        return show;
    }

    private final void updateOptionsMenu(int delay) {
        // Uses the same restart-the-delay pattern as updateActionLayer, but for menu invalidation.
        mUpdateHandler.removeMessages(MSG_INVALIDATE_OPTIONS_MENU);
        mUpdateHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_OPTIONS_MENU, delay);
    }

    private void toggleActionLayerVisibility(ImageNode currentNode) {
        // The bars and the layer each flip based on their own state; for example, with the bars
        // showing and the layer hidden, a tap hides the bars and shows the layer.
        if (mSystemUiManager.isSystemUiShowing()) {
            mSystemUiManager.hideSystemUi();
        } else {
            mSystemUiManager.showSystemUi();
        }

        // The overlay icon follows the action layer, not the bars.
        if (isActionLayerShowing()) {
            hideActionLayer();
            currentNode.getMediaTypeController().onHideOverlayIcon();
        } else {
            showActionLayer();
            currentNode.getMediaTypeController().onShowOverlayIcon();
        }
    }

    private final void hideActionLayer() {
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    private void recreateLastVisibilityState() {
        // Does nothing until onStop has stored a snapshot; each part of the UI is then forced to
        // its saved state.
        if (mLastVisibilityState != null) {
            if (mLastVisibilityState.mIsSystemUiVisible) {
                mSystemUiManager.showSystemUi();
            } else {
                mSystemUiManager.hideSystemUi();
            }

            if (mLastVisibilityState.mIsActionLayerVisible) {
                showActionLayer();
            } else {
                hideActionLayer();
            }
        }
    }

    private void saveVisibilityState() {
        mLastVisibilityState = new VisibilityState(isActionLayerShowing(),
                mSystemUiManager.isSystemUiShowing());
    }

    private void handleMessage(Message msg) {

        // Called on the handler's thread through UpdateHandler once the delay has elapsed.
        switch (msg.what) {
            case MSG_INVALIDATE_OPTIONS_MENU:
                getActivity().invalidateOptionsMenu();
                break;
            case MSG_UPDATE_ACTION_LAYER: {
                ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
                if (actionLayer != null) {
                    actionLayer.invalidate();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot handle message: " + msg.what);
        }
    }

    private void handleFullscreenOrientationChanged() {
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        // The layer is updated only once its fragment is added; the data is set again after the
        // layout change if an item is known.
        if (actionLayer != null && actionLayer.isAdded()) {
            actionLayer.onOrientationChange();
            if (mFullscreenItem != null) {
                actionLayer.setData(mFullscreenItem);
            }
        }
    }

    /**
     * Deletes the current item, running the given runnable on completion.
     */
    private void doDelete(final Runnable runnableOnComplete) {
        // Wraps the current item in a list of one; the optional runnable is passed to the executor
        // to run when deletion completes.
        List<AlbumItem> item = new ArrayList<AlbumItem>(1);
        item.add(mFullscreenItem);
        mUserActionExecutor.delete(item, runnableOnComplete);
    }

    private void doShowOnMap() {
        List<AlbumItem> item = new ArrayList<AlbumItem>(1);
        item.add(mFullscreenItem);
        mUserActionExecutor.showOnMap(item);
    }

    private void doShowBurst() {
        // Opens burst review for the current item's bucket, passed through the burst_bucketId
        // extra.
        Intent i = new Intent("com.sonyericsson.album.ACTION_REVIEW_BURST");
        i.putExtra("burst_bucketId", mFullscreenItem.getBucketId());
        startActivity(i);
    }

    private void doPlayBurst() {
        // The UI is hidden before playback starts, as in startSlideshow.
        hideFullscreenUi();
        mFullscreenScenicView.startBurstPlayback();
    }

    /**
     * Immutable pair of visibilities that saveVisibilityState records and
     * recreateLastVisibilityState applies.
     */
    private static class VisibilityState {

        private final boolean mIsActionLayerVisible;

        private final boolean mIsSystemUiVisible;

        public VisibilityState(boolean isActionLayerVisible, boolean isSystemUiVisible) {
            mIsActionLayerVisible = isActionLayerVisible;
            mIsSystemUiVisible = isSystemUiVisible;
        }
    }

    private static class UpdateHandler extends Handler {

        /**
         * A weak reference lets the fragment be garbage collected while messages are queued;
         * messages that arrive after that are dropped.
         */
        private final WeakReference<FullscreenViewerFragment> mFragment;

        UpdateHandler(FullscreenViewerFragment fragment) {
            mFragment = new WeakReference<FullscreenViewerFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FullscreenViewerFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Implemented by the host Activity; onViewCreated returns whether the fullscreen action layer
     * should be used.
     */
    public interface Callback {

        boolean onViewCreated(FullscreenScenicView fullscreenScenicView);
    }
}
