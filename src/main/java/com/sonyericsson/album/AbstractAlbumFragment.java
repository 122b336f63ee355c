/*
 * Base fragment for the album's fullscreen screens. It ties together the fullscreen viewer
 * callbacks, the action layer, the system UI, the PlayOn device manager and the menu executor.
 * Focus and click events from the viewer pass the focused item to the action layer, the
 * upload-original action and the PlayOn output, and they toggle the action layer and system UI.
 * PlayOn state callbacks are cached in fields and become options menu changes through
 * invalidateOptionsMenu and onPrepareOptionsMenu. Deletes go through DeleteDialogResolver, which
 * calls back onDeleteDialogFound to build the confirmation dialog. Confirmed actions run on the
 * MenuExecutor, whose progress and result callbacks drive one shared progress dialog and toasts.
 * Subclasses must assign mSystemUiManager through createSystemUiManager, and must assign
 * mMenuExecutor, before the paths that use them run.
 */
package com.sonyericsson.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.album.actionlayer.ActionLayer;
import com.sonyericsson.album.actionlayer.ActionLayerFragmentManager;
import com.sonyericsson.album.actionlayer.ActionLayerType;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.actions.UploadOriginalMenuAction;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.monkey.MonkeySetting;
import com.sonyericsson.album.debug.monkey.MonkeyUtils;
import com.sonyericsson.album.debug.playon.PlayOnUtils;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.fullscreen.DrmListener;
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
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.selection.ExecutorActions;
import com.sonyericsson.album.selection.MenuExecutor;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements many listener interfaces so one instance can be registered as the callback for each
 * collaborator: the PlayOn manager, the delete dialog resolver, the upload action, the menu
 * executor and the action layer.
 */
public abstract class AbstractAlbumFragment extends Fragment implements KeyEvent.Callback, ActionListener, MenuExecutor.ProgressListener,
        FullscreenListener, DrmListener, StateListener, ActionLayerFragmentManager.ScenicViewFocusController, DeleteDialogResolver.Callback, UploadOriginalMenuAction.Callback {

    /**
     * Message codes for UpdateHandler. handleMessage maps each code to one UI refresh and rejects
     * any other value.
     */
    private static final int MSG_INVALIDATE_OPTIONS_MENU = 1;
    private static final int MSG_UPDATE_ACTION_LAYER = 2;

    /**
     * Delay in milliseconds for the coalesced action layer and options menu refreshes posted after
     * a focus change.
     */
    private static final int MESSAGE_UPDATE_TIME = 100;

    /**
     * Non-burst deletes show a progress spinner only when more than this many items are deleted,
     * so 11 items get a dialog and 10 do not.
     */
    private static final int THRESHOLD_FOR_SHOWING_PROGRESS_DIALOG = 10;

    // Position of an item to be shown in fullscreen.
    protected static final int FULLSCREEN_ITEM_INDEX = 0;
    /**
     * Passed as progressMax to showProgress. A value that is not above zero makes
     * showProgressDialog use the spinner style instead of a horizontal bar.
     */
    private static final int ZERO_INDEX = 0;

    /**
     * Collects rating changes made through the action layer. doRate hands it to the MenuExecutor
     * only when it reports changes.
     */
    private final Rater mRater = new Rater();

    private PlayOnManager mPlayOnManager;
    /**
     * Cached PlayOn states, written by the StateListener callbacks and read when the options menu
     * is prepared. With these defaults both PlayOn menu items stay hidden until a state arrives.
     */
    private PlayOnDeviceState mPlayOnDeviceStates = PlayOnDeviceState.NOT_AVAILABLE;
    private PlayOnMediaState mPlayOnMediaStates = PlayOnMediaState.NOT_SELECTED;
    private PlayOnOutputState mPlayOnOutputState = PlayOnOutputState.NORMAL;

    /**
     * Snapshot taken in onStop and replayed in onStart. It is null until the first stop, so the
     * first start leaves visibility untouched.
     */
    private VisibilityState mLastVisibilityState;

    protected SystemUiVisibilityManager mSystemUiManager;
    protected MenuExecutor mMenuExecutor;
    protected ActionLayerFragmentManager mActionLayerFragmentManager;
    protected UploadOriginalMenuAction mUploadOriginalMenuAction;

    /**
     * At most one progress dialog is held. showProgressDialog cancels any earlier one, and
     * onSuccess and onFailed cancel it and clear the field.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created in onCreate and set to null in onDestroy, after its pending messages are removed.
     */
    private UpdateHandler mUpdateHandler;
    /**
     * One-shot listener: onDeviceStateChange calls it on a DLNA connection and then clears it.
     */
    private ConnectionListener mConnectionListener = null;

    private DeleteDialogResolver mDeleteDialogSelector;

    /**
     * When false, showActionLayer does nothing. isActionLayerShowing logs an error if a layer is
     * still visible while disabled.
     */
    private boolean mIsActionLayerEnable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is dereferenced here, so the fragment must already be attached. This
        // fragment becomes the PlayOn manager's state listener.
        Activity activity = getActivity();
        mPlayOnManager = PlayOnManager.getInstance(activity.getApplicationContext());
        mPlayOnManager.setStateListener(this);

        // The handler holds the fragment only weakly; see UpdateHandler.
        mUpdateHandler = new UpdateHandler(this);
        mActionLayerFragmentManager = new ActionLayerFragmentManager(getFragmentManager());
        mDeleteDialogSelector = new DeleteDialogResolver(activity.getContentResolver(), this);
        mUploadOriginalMenuAction = new UploadOriginalMenuAction(activity.getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mActionLayerFragmentManager != null) {
            mActionLayerFragmentManager.destroy();
            mActionLayerFragmentManager = null;
        }
        // Queued messages are dropped before the handler is released, so a delayed menu or action
        // layer refresh cannot reach handleMessage after destruction.
        mUpdateHandler.removeCallbacksAndMessages(null);
        mUpdateHandler = null;

        // Any current lookup is cancelled and this fragment is detached as the resolver's callback
        // before the resolver is released.
        mDeleteDialogSelector.cancelCurrent();
        mDeleteDialogSelector.setListener(null);
        mDeleteDialogSelector = null;
        mPlayOnManager.onDestroy();
        mUploadOriginalMenuAction.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The snapshot is restored in onStart, so the action layer and system UI return as they
        // were. mSystemUiManager must exist by now because it is used without a null check.
        saveVisibilityState();
        mPlayOnManager.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        recreateLastVisibilityState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Device state is read back from the manager after it resumes. The menu is then
        // invalidated so onPrepareOptionsMenu redraws the PlayOn items from the fresh value.
        mPlayOnManager.onResume();
        mPlayOnDeviceStates = mPlayOnManager.getConnectionStatus().getDeviceState();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        mPlayOnManager.onPause();

        // Pausing always sends false. onFocusedItemChanged sends the DRM display-rights check
        // instead while the action layer is showing.
        Utils.sendMirroringBroadcast(getActivity(), false);
    }

    @Override
    public void onProgressUpdate(int progress, ExecutorActions action) {
        // Progress values reach the dialog only while one is open.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }

    @Override
    public void onSuccess(ExecutorActions action, int affectedItems) {
        // The progress dialog is closed on every success before any toast is considered.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        // Only setting and clearing favorites produce a toast, and only when at least one item
        // changed. For 1 item the singular string is used; for 3 items the plural string is
        // formatted with 3.
        if (action != null && affectedItems > 0) {
            switch (action) {
                case SET_FAVORITE:
                    String msg;
                    if (affectedItems == 1) {
                        msg = getString(R.string.album_toast_added_item_as_favorites);
                    } else {
                        msg = getString(R.string.album_toast_added_items_as_favorites, affectedItems);
                    }
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    break;
                case CLEAR_FAVORITE:
                    msg = affectedItems == 1 ? getString(R.string.album_toast_removed_item_as_favorites) :
                            getString(R.string.album_toast_removed_items_as_favorites, affectedItems);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }

    @Override
    public void onFailed(ExecutorActions action) {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        // Every failure closes the progress dialog, but only the two delete actions show a toast.
        if (ExecutorActions.DELETE_ITEMS == action || ExecutorActions.DELETE_ONLINE_ALBUM == action) {
            Toast.makeText(getActivity(), R.string.album_toast_playmemories_delete_failed_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Both PlayOn menu items are rebuilt from the cached states each time the menu is
        // prepared.
        setPlayOnDynamicVisibleAndIcon(menu);
        set4KOutputVisibleAndIcon(menu);
    }

    @Override
    public void onFocusedItemChanged(ImageNode currentNode) {
        // Runs on each focus move. The action layer gets the new item first, then the upload
        // action, the mirroring broadcast, the delayed refreshes and the node's media controller,
        // and the PlayOn manager last.
        AlbumItem item = currentNode.getItem();
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null) {
            actionLayer.setData(item);
        }

        // While an upload of the original is running for this item, the action keeps its current
        // item and state instead of being reset.
        if (!ReplaceItemHelper.uploadOriginalOngoing(item)) {
            mUploadOriginalMenuAction.setItem(item);
            mUploadOriginalMenuAction.update();
        }

        // Both refreshes go through helpers that drop any pending message of the same kind first.
        // Three focus changes within 100 ms therefore cause one invalidate, 100 ms after the last
        // change.
        if (isActionLayerShowing()) {
            Utils.sendMirroringBroadcast(getActivity(),
                    item.isDrm() && DrmManager.hasDisplayRights(item.getFileUri()));
            updateActionLayer(MESSAGE_UPDATE_TIME);
        }

        if (isActionBarShowing()) {
            updateOptionsMenu(MESSAGE_UPDATE_TIME);
        }

        currentNode.getMediaTypeController().onFocusedNodeChanged(isActionLayerShowing());
        // The focused item goes to the PlayOn manager on every focus change, whether or not a
        // device is connected.
        throwItem(item);
    }

    @Override
    public void onFocusedItemClicked(ImageNode currentNode) {
        toggleActionLayerVisibility(currentNode);
    }

    @Override
    public void onFullscreenAttached(AlbumItem item) {
        // The fullscreen action layer is requested only for items with menu support. This fragment
        // fills two listener parameters, and the shared Rater is passed along.
        if (item.hasActionSupport(AlbumItemActions.MENU_SUPPORT)) {
            mActionLayerFragmentManager.getActionLayer(
                    ActionLayerType.FULL_SCREEN,
                    item,
                    this,
                    this, mRater);
        }
    }

    @Override
    public void onFullscreenDetached() {
        // Leaving fullscreen always restores the system UI.
        mSystemUiManager.showSystemUi();
    }

    @Override
    public void onHideUi() {
        hideFullscreenUi();
    }

    @Override
    public void onFullScreenPinchOut() {
        // Not implemented in base class.
    }

    @Override
    public void onFirstImageShown() {
        // Not implemented in base class.
    }

    @Override
    public void onFocusMoved() {
        // Focus goes to the action layer only if one exists.
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null) {
            actionLayer.requestFocus();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the PlayOn manager can handle request codes of its own.
        mPlayOnManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onOverlayIconPressed(ImageNode currentNode) {
        AlbumItem item = currentNode.getItem();
        // Only videos react to the overlay icon. With a DLNA device connected, the video plays
        // there; otherwise a local view intent starts. A Miracast connection takes the local path
        // here.
        if (item.getMediaType() == MediaType.VIDEO) {
            if (isConnectedToDlnaDevice()) {
                playVideoOnDevice(this, item);
            } else {
                IntentHelper.startViewVideo(getActivity(), item);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu, up and down keys reveal the system UI and action layer. Every key returns false,
        // so the event still reaches default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                showFullscreenUi();
                break;
            default:
                // Do nothing, let it handle it
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public void onNoRights(String fileUri) {
        // isAdded guards getActivity, which returns null for a detached fragment. The file is then
        // removed from the image cache.
        if (isAdded()) {
            ImageUtil.removeItemFromCache(fileUri, getActivity().getApplicationContext());
        }
    }

    public void doUseAs(AlbumItem item) {
        // A null URI is only logged, and no chooser opens.
        Uri uri = Utils.createAttachableUri(item);
        if (uri != null) {
            IntentHelper.startUseAsChooser(getActivity(), uri, item.getMimeType());
        } else {
            Logger.d("Failed to create attachable uri");
        }
    }

    /**
     * Must run before onStop and the fullscreen callbacks, which dereference mSystemUiManager
     * without a null check.
     */
    protected final void createSystemUiManager(AppCompatActivity activity, View fragment) {
        mSystemUiManager = new SystemUiVisibilityManager(activity, fragment);
    }

    protected final void setActionLayerEnable(boolean enable) {
        mIsActionLayerEnable = enable;
    }

    /**
     * Shows the correct instance of the Delete Dialog.
     * @param items The items which should be deleted
     * @param deleteRunnable Optional Runnable
     */
    protected void showDeleteDialog(final List<AlbumItem> items, final Runnable deleteRunnable) {
        // An empty list or a null first item returns silently. Otherwise the resolver picks a
        // dialog type and later calls onDeleteDialogFound with the same items and runnable.
        final int size = items.size();
        if (size == 0) {
            return;
        }
        final AlbumItem item = items.get(0);
        if (item == null) {
            return;
        }
        mDeleteDialogSelector.find(items, getActivity(), deleteRunnable);
    }

    public void hideFullscreenUi() {
        // The system UI is hidden unconditionally, but the action layer only when it is currently
        // showing.
        mSystemUiManager.hideSystemUi();
        if (isActionLayerShowing()) {
            hideActionLayer();
        }
    }

    public abstract FullscreenViewer getFullscreenViewer();

    @Override
    public void onDeleteDialogFound(final int dialog, final List<AlbumItem> items, final Runnable deleteRunnable) {

        // messageId starts as the generic singular or plural delete text, and the switch may
        // replace it. titleId stays 0, which means no title, unless a case sets it.
        int messageId;
        int titleId = 0;

        final int size = items.size();

        if (size == 1) {
            messageId = R.string.album_msg_delete_item_title_txt;
        } else {
            messageId = R.string.album_msg_delete_items_title_txt;
        }

        // Dialog type as resolved by the DeleteDialogResolver.
        switch (dialog) {
            // For a single item, videos and images get media-specific texts. Other media types and
            // multiple items keep the generic text.
            case 1:
                if (size == 1) {
                    final AlbumItem item = items.get(0);
                    switch (item.getMediaType()) {
                        case VIDEO:
                            messageId = R.string.album_msg_delete_video_title_txt;
                            break;
                        case IMAGE:
                            messageId = R.string.album_msg_delete_photo_title_txt;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // The plural text is set first and replaced by the singular text when exactly one item
            // is given.
            case 2:
                messageId = R.string.album_msg_checkbox_delete_synced_items_from_pmo_txt;
                if (size == 1) {
                    messageId = R.string.album_msg_delete_synced_item_from_pmo_txt;
                }
                break;
            case 3:
                // Only the first item's supported actions choose between the remove-from-album and
                // delete texts. If it supports neither, the generic text set above stays.
                final AlbumItem item = items.get(0);
                if (item.hasActionSupport(AlbumItemActions.REMOVE_FROM_ALBUM)) {
                    titleId = R.string.album_msg_remove_items_from_album_title_txt;
                    messageId = R.string.album_msg_remove_items_from_album_message_txt;

                    if (size == 1) {
                        switch (item.getMediaType()) {
                            case VIDEO:
                                titleId = R.string.album_msg_remove_video_from_album_title_txt;
                                messageId = R.string.album_msg_remove_video_from_album_message_txt;
                                break;
                            case IMAGE:
                                titleId = R.string.album_msg_remove_photo_from_album_title_txt;
                                messageId = R.string.album_msg_remove_photo_from_album_message_txt;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (item.hasActionSupport(AlbumItemActions.DELETE)) {
                    messageId = R.string.album_msg_delete_synced_items_from_pmo_txt;
                    if (size == 1) {
                        messageId = R.string.album_msg_delete_item_from_pmo_txt;
                    }
                }
                break;
            case 4:
                // Counting stops once two burst covers are seen, because only none, one or several
                // matters. For example, the items burst, photo, burst, burst stop at index 2 with
                // a count of 2 and select the plural title.
                int numOfBursts = 0;
                final int itemsSize = size;
                for (int i = 0; i < itemsSize && numOfBursts < 2; i++) {
                    if (items.get(i).getSomcMediaType() == SomcMediaType.BURST_COVER) {
                        numOfBursts++;
                    }
                }

                if (numOfBursts > 0) {
                    if (numOfBursts == 1) {
                        titleId = R.string.album_msg_delete_burst_title_txt;
                    } else {
                        titleId = R.string.album_msg_delete_bursts_title_txt;
                    }
                }
                break;
            default:
                break;
        }

        // Read once when the dialog is built and captured by both positive buttons. When it is
        // true, confirming skips the executor but still runs deleteRunnable.
        final boolean actionIsDisabled = MonkeyUtils.isDisabled(MonkeySetting.DELETE);
        AlertDialog dialogBox;
        // This branch shows titleId as the dialog message and does not use messageId.
        if (dialog == 4) {
            dialogBox = new AlertDialog.Builder(getActivity())
                    .setIcon(0)
                    .setMessage(titleId)
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Do nothing.
                        }
                    })
                    .setNegativeButton(R.string.gui_cancel_txt,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(R.string.gui_delete_txt,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Entire-burst mode is set before the delete starts. Here the
                                    // spinner is shown whatever the item count.
                                    mMenuExecutor.setDeleteEntireBurstsMode(true);
                                    if (!actionIsDisabled) {
                                        showProgress(R.string.album_msg_delete_txt, ZERO_INDEX, null);
                                        mMenuExecutor.startAction(
                                                ExecutorActions.DELETE_ITEMS, items);
                                    }
                                    // deleteRunnable runs right after the delete is started and
                                    // does not wait for the executor's result.
                                    if (deleteRunnable != null) {
                                        deleteRunnable.run();
                                    }
                                }
                            }).create();
        } else {
            dialogBox = new AlertDialog.Builder(getActivity())
                    .setIcon(0)
                    .setNegativeButton(R.string.gui_cancel_txt,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(R.string.gui_delete_txt,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!actionIsDisabled) {
                                        // With the threshold of 10, deleting 25 items shows a
                                        // spinner and deleting 5 items runs without a dialog.
                                        if (items.size() > THRESHOLD_FOR_SHOWING_PROGRESS_DIALOG) {
                                            showProgress(R.string.album_msg_delete_txt, ZERO_INDEX, null);
                                        }
                                        mMenuExecutor.startAction(
                                                ExecutorActions.DELETE_ITEMS, items);
                                    }
                                    if (deleteRunnable != null) {
                                        deleteRunnable.run();
                                    }
                                }
                            }).create();
            // The message is applied after create. For more than one item the count is a format
            // argument, so 4 items format the string with 4.
            if (messageId > 0) {
                String title;
                if (size > 1) {
                    title = getResources().getString(messageId, size);
                } else {
                    title = getResources().getString(messageId);
                }
                dialogBox.setMessage(title);
            }
            if (titleId > 0) {
                dialogBox.setTitle(titleId);
            }
        }

        dialogBox.show();
    }

    @Override
    public void onDeviceStateChange(PlayOnDeviceState state) {
        // The listener fires on a DLNA connection and is then cleared. Later connections do not
        // call it again unless a subclass sets it anew.
        mPlayOnDeviceStates = state;
        if (mPlayOnDeviceStates == PlayOnDeviceState.CONNECTED_DLNA) {
            if (mConnectionListener != null) {
                mConnectionListener.onDlnaDeviceConnected();
            }
            setDeviceConnectedListener(null);
        }

        // State callbacks can arrive while the fragment is detached, so the activity is
        // null-checked.
        Activity act = getActivity();
        if (act != null) {
            act.invalidateOptionsMenu();
        }
    }

    @Override
    public void onMediaStateChange(PlayOnMediaState mediaState) {
        // The indeterminate progress indicator is on only while PREPARING. ERROR also toasts the
        // manager's error message when one exists.
        mPlayOnMediaStates = mediaState;
        Activity activity = getActivity();
        if (activity != null) {
            switch (mediaState) {
                case PREPARING:
                    activity.setProgressBarIndeterminateVisibility(true);
                    break;
                case SHOWING:
                case NOT_SELECTED:
                    activity.setProgressBarIndeterminateVisibility(false);
                    break;
                case ERROR:
                    com.sonyericsson.album.util.Error error = mPlayOnManager.getError();
                    if (error != null) {
                        Toast.makeText(activity, mPlayOnManager.getError().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    activity.setProgressBarIndeterminateVisibility(false);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onOutputStateChange(PlayOnOutputState outputState) {
        // Only caches the state; set4KOutputVisibleAndIcon reads it on the next menu preparation.
        mPlayOnOutputState = outputState;
        Activity act = getActivity();
        if (act != null) {
            act.invalidateOptionsMenu();
        }
    }

    protected void showProgress(int messageId, int progressMax, OnCancelListener onCancel) {
        // A title id of 0 means the dialog gets no title.
        showProgress(0, messageId, progressMax, onCancel);
    }

    protected void showProgress(int titleId, int messageId, int progressMax, OnCancelListener onCancel) {
        // Registers this fragment as the executor's progress listener before each dialog, so
        // onProgressUpdate, onSuccess and onFailed reach it. Ids of 0 or below leave the title or
        // message unset.
        mMenuExecutor.setProgressListener(this);
        String title = null;
        if (titleId > 0) {
            title = getString(titleId);
        }
        String message = null;
        if (messageId > 0) {
            message = getString(messageId);
        }
        showProgressDialog(title, message, progressMax, onCancel);
    }

    /**
     * Every action except DELETE_ITEMS is capped at 500 items. 750 items for SET_FAVORITE becomes
     * 500, while 750 for DELETE_ITEMS stays 750.
     */
    protected int clampNumberOfSelectedForAction(ExecutorActions action, int numSelected) {

        int clampedValue = numSelected;

        if (action != ExecutorActions.DELETE_ITEMS) {
            final int max = 500;
            if (numSelected > max) {
                clampedValue = max;
            }
        }

        return clampedValue;
    }

    protected void showActionLayer() {
        // A disabled layer is never shown, even when it exists.
        if (mIsActionLayerEnable) {
            ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
            if (actionLayer != null) {
                actionLayer.show();
            }
        }
    }

    private void showProgressDialog(String title, String message, int progressMax, OnCancelListener onCancel) {
        // Any previous dialog is cancelled first, so only the newest one is held. The new dialog
        // cannot be cancelled by the user.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        mProgressDialog = new ProgressDialog(getActivity());
        if (title != null) {
            mProgressDialog.setTitle(title);
        }
        if (message != null) {
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        // A positive maximum gives a horizontal bar with that many steps, for example 40. Zero or
        // below gives a spinner.
        if (progressMax > 0) {
            mProgressDialog.setMax(progressMax);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        } else {
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (onCancel != null) {
            mProgressDialog.setOnCancelListener(onCancel);
        }

        mProgressDialog.show();
    }

    protected final void togglePlayOnOutputState() {
        mPlayOnManager.toggleOutputState();
    }

    protected final void throwItem(AlbumItem item) {
        mPlayOnManager.show(item);
    }

    /**
     * Counts both DLNA and Miracast connections. Playing a video on a device only uses the
     * DLNA-only check below.
     */
    protected final boolean isConnectedToAnyPlayOnDevice() {
        return mPlayOnDeviceStates == PlayOnDeviceState.CONNECTED_DLNA ||
                mPlayOnDeviceStates == PlayOnDeviceState.CONNECTED_MIRACAST;
    }

    protected final boolean isConnectedToDlnaDevice() {
        return mPlayOnDeviceStates == PlayOnDeviceState.CONNECTED_DLNA;
    }

    protected final void playVideoOnDevice(Fragment fragment, AlbumItem item) {
        mPlayOnManager.playVideoOnDevice(fragment, item);
    }

    protected final void showDevicePicker() {
        mPlayOnManager.displayDevicePicker(this);
    }

    /**
     * True for every media state except NOT_SELECTED, including PREPARING and ERROR.
     */
    protected final boolean isMediaInProgressOrShowing() {
        return mPlayOnMediaStates != PlayOnMediaState.NOT_SELECTED;
    }

    protected final void setDeviceConnectedListener(ConnectionListener callback) {
        mConnectionListener = callback;
    }

    protected void doRate() {
        // Nothing is sent to the executor when no rating changed.
        if (mRater.hasChanges()) {
            mMenuExecutor.startAction(mRater);
        }
    }

    /**
     * Connected states show the active icon and available shows the idle icon. Any other state
     * hides the item, and a menu without this item is skipped.
     */
    private void setPlayOnDynamicVisibleAndIcon(Menu menu) {
        MenuItem dynamicPlayOn = menu.findItem(R.id.option_playon_dynamic);
        if (dynamicPlayOn != null) {
            boolean visible = false;
            switch (mPlayOnDeviceStates) {
                case CONNECTED_MIRACAST:
                case CONNECTED_DLNA:
                    dynamicPlayOn.setIcon(R.drawable.ic_ab_playanywhere_on);
                    visible = true;
                    break;
                case AVAILABLE:
                    dynamicPlayOn.setIcon(R.drawable.ic_ab_playanywhere);
                    visible = true;
                    break;
                case NOT_AVAILABLE: // Fall-through
                default:
                    // Keep it visible == false
                    break;
            }
            dynamicPlayOn.setVisible(visible);
        }
    }

    /**
     * The progress indicator is reset to off on each preparation and turned on again only for
     * FOUR_K_DISCONNECTING. NORMAL and other states hide the item.
     */
    private void set4KOutputVisibleAndIcon(Menu menu) {
        MenuItem dynamicPlayOn = menu.findItem(R.id.option_playon_four_k);
        Activity act = getActivity();
        if (act != null) {
            act.setProgressBarIndeterminateVisibility(false);
        }
        if (dynamicPlayOn != null) {
            boolean visible = false;
            switch (mPlayOnOutputState) {
                case FOUR_K:
                    dynamicPlayOn.setIcon(R.drawable.actionbar_dlna_hq_on);
                    visible = true;
                    break;
                case FOUR_K_AVAILABLE:
                    dynamicPlayOn.setIcon(R.drawable.actionbar_dlna_hq_off);
                    visible = true;
                    break;
                case FOUR_K_DISCONNECTING:
                    dynamicPlayOn.setIcon(R.drawable.actionbar_dlna_hq_on);
                    visible = true;
                    if (act != null) {
                        act.setProgressBarIndeterminateVisibility(true);
                    }
                    break;
                default:
                    break;
            }

            dynamicPlayOn.setVisible(visible);
            // When PlayOnUtils reports that the user forced 4K TV, the item stays visible but
            // cannot be pressed.
            if (PlayOnUtils.hasUserForced4KTV()) {
                dynamicPlayOn.setEnabled(false);
            } else {
                dynamicPlayOn.setEnabled(true);
            }
        }
    }

    /**
     * The action layer is shown only if it is not already showing, and showActionLayer still
     * checks the enable flag.
     */
    private void showFullscreenUi() {
        mSystemUiManager.showSystemUi();
        if (!isActionLayerShowing()) {
            showActionLayer();
        }
    }

    /**
     * Casts the host to AppCompatActivity and expects it to have a support action bar.
     */
    private boolean isActionBarShowing() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar().isShowing();
    }

    private void updateActionLayer(int delayMilliseconds) {
        // Removing the pending message first coalesces bursts of calls into one refresh after the
        // delay.
        mUpdateHandler.removeMessages(MSG_UPDATE_ACTION_LAYER);
        mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_ACTION_LAYER, delayMilliseconds);
    }

    /**
     * The layer counts as showing only if it exists and reports isShowing; the enable flag does
     * not change the result.
     */
    private boolean isActionLayerShowing() {
        boolean returnValue = false;
        ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
        if (actionLayer != null && actionLayer.isShowing()) {
            if (!mIsActionLayerEnable) {
                Logger.e("ActionLayer is visibile even if it disabled");
            }
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Triggers a calls to {@link Activity#invalidateOptionsMenu()} with an optional delay.
     *
     * @param delayMilliseconds The delay before the menu is invalidated, in milliseconds.
     */
    private final void updateOptionsMenu(int delayMilliseconds) {
        mUpdateHandler.removeMessages(MSG_INVALIDATE_OPTIONS_MENU);
        mUpdateHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_OPTIONS_MENU, delayMilliseconds);
    }

    /**
     * The system UI and the action layer are toggled separately, each from its own current state.
     * The node's overlay icon follows the action layer.
     */
    private void toggleActionLayerVisibility(ImageNode node) {
        if (mSystemUiManager.isSystemUiShowing()) {
            mSystemUiManager.hideSystemUi();
        } else {
            mSystemUiManager.showSystemUi();
        }

        if (isActionLayerShowing()) {
            hideActionLayer();
            node.getMediaTypeController().onHideOverlayIcon();
        } else {
            showActionLayer();
            node.getMediaTypeController().onShowOverlayIcon();
        }
    }

    private final void hideActionLayer() {
        ActionLayer actionLayer = mActionLayerFragmentManager
                .getActionLayer();
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    /**
     * showActionLayer still checks mIsActionLayerEnable, so a disabled layer stays hidden even if
     * it was saved as visible.
     */
    private void recreateLastVisibilityState() {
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
        mLastVisibilityState = new VisibilityState(isActionLayerShowing(), mSystemUiManager.isSystemUiShowing());
    }

    /**
     * Immutable; onStop replaces the old instance with a fresh one each time.
     */
    private static class VisibilityState {
        private final boolean mIsActionLayerVisible;
        private final boolean mIsSystemUiVisible;

        /**
         * Creates a new instance. Stores the visibility of the different UI components, so that they
         * can be restored after a certain operation.
         *
         * @param isActionLayerVisible True if the ActionLayer is visible.
         * @param isSystemUiVisible    True if the system UI is visible.
         */
        public VisibilityState(boolean isActionLayerVisible, boolean isSystemUiVisible) {
            mIsActionLayerVisible = isActionLayerVisible;
            mIsSystemUiVisible = isSystemUiVisible;
        }
    }

    /**
     * Simple {@link Handler} implementation with a weak reference to an
     * {@link AbstractAlbumFragment}.
     */
    private static class UpdateHandler extends Handler {

        /**
         * Weak, so a message still in the queue does not keep the fragment alive. The handler uses
         * the looper of the thread that ran onCreate.
         */
        private final WeakReference<AbstractAlbumFragment> mFragment;

        /**
         * Constructor.
         *
         * @param fragment Fragment to keep weak references to. Handling of messages is forwarded
         *                 to this instance.
         */
        UpdateHandler(AbstractAlbumFragment fragment) {
            mFragment = new WeakReference<AbstractAlbumFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages for a fragment that has been collected are dropped.
            AbstractAlbumFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the handler's thread. Any code other than the two update codes throws
     * IllegalArgumentException, so a new message code needs a case here.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INVALIDATE_OPTIONS_MENU: {
                getActivity().invalidateOptionsMenu();
                break;
            }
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
}
