/*
 * Builds and runs the action sequence for downloading, either everything or a single node. The
 * full flow queues introduction, duplicate folder, permission, network, prepare, storage and
 * download-all actions. The node flow queues permission, network, storage and node-info actions,
 * and the node-info callback appends the single download once the details arrive. Either start
 * method does nothing while a sequence is still queued.
 */
package com.sonyericsson.album.amazon.facade;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.action.DownloadAllAction;
import com.sonyericsson.album.amazon.facade.action.DownloadSingleAction;
import com.sonyericsson.album.amazon.facade.action.DuplicateFolderAction;
import com.sonyericsson.album.amazon.facade.action.GetNodeInfoAction;
import com.sonyericsson.album.amazon.facade.action.IntroductionAction;
import com.sonyericsson.album.amazon.facade.action.NetworkStateAction;
import com.sonyericsson.album.amazon.facade.action.PermissionAction;
import com.sonyericsson.album.amazon.facade.action.PrepareAction;
import com.sonyericsson.album.amazon.facade.action.StorageFullAction;

public class DownloadFacade extends BaseFacade {

    /**
     * Passed to each single download action; null when the facade is built with the no-argument
     * constructor.
     */
    private String mIdentifier;

    public DownloadFacade() {
    }

    public DownloadFacade(String identifier) {
        mIdentifier = identifier;
    }

    private void scheduleAction(Activity activity) {
        mActionQueue.clear();
        mActionQueue.offer(new IntroductionAction(mCallback, activity));
        mActionQueue.offer(new DuplicateFolderAction(mCallback, activity));
        mActionQueue.offer(new PermissionAction(mCallback, activity));
        // Passes false here, where the upload flow passes true.
        mActionQueue.offer(new NetworkStateAction(mCallback, activity, false));
        mActionQueue.offer(new PrepareAction(mCallback, activity));
        mActionQueue.offer(new StorageFullAction(mCallback, activity, null));
        mActionQueue.offer(new DownloadAllAction(mCallback, activity));
    }

    /**
     * Completion of the node-info step appends a DownloadSingleAction for the returned info, then
     * posts ACTION_COMPLETED, which disposes the node-info action and starts the new one. With
     * null info nothing is posted and the queue stays as it is.
     */
    private class GetNodeInfoActionCallbackImpl implements ActionCallback {

        @Override
        public void onComplete(@Nullable Activity activity, @Nullable DownloadInfo info) {
            Logger.d("onComplete() " + getClass().getSimpleName());
            if (info != null) {
                mActionQueue.offer(new DownloadSingleAction(mCallback, activity, info, mIdentifier));
                mActionCallbackHandler.sendEmptyMessage(ACTION_COMPLETED);
            }
        }

        @Override
        public void onCancel() {
            Logger.d("onCancel() " + getClass().getSimpleName());
            mActionCallbackHandler.sendEmptyMessage(ACTION_CANCEL);
        }
    }

    private void scheduleAction(Activity activity, String nodeId) {
        mActionQueue.clear();
        mActionQueue.offer(new PermissionAction(mCallback, activity));
        mActionQueue.offer(new NetworkStateAction(mCallback, activity, false));
        mActionQueue.offer(new StorageFullAction(mCallback, activity, nodeId));
        ActionCallback actionCallback = new GetNodeInfoActionCallbackImpl();
        mActionQueue.offer(new GetNodeInfoAction(actionCallback, activity, nodeId));
    }

    @MainThread
    public synchronized void start(@NonNull Activity activity) {
        // Calls while the queue is non-empty are ignored, so a running sequence is neither
        // restarted nor mixed with a new one.
        if (mActionQueue.isEmpty()) {
            Logger.d("start()");
            scheduleAction(activity);
            startAction();
        }
    }

    @MainThread
    public synchronized void start(@NonNull Activity activity, @NonNull String nodeId) {
        if (mActionQueue.isEmpty()) {
            Logger.d("start()");
            scheduleAction(activity, nodeId);
            startAction();
        }
    }
}
