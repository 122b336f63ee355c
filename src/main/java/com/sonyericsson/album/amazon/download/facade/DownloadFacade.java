package com.sonyericsson.album.amazon.download.facade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.action.BaseAction;
import com.sonyericsson.album.amazon.download.facade.action.DownloadAllAction;
import com.sonyericsson.album.amazon.download.facade.action.DownloadSingleAction;
import com.sonyericsson.album.amazon.download.facade.action.DuplicateFolderAction;
import com.sonyericsson.album.amazon.download.facade.action.GetNodeInfoAction;
import com.sonyericsson.album.amazon.download.facade.action.IntroductionAction;
import com.sonyericsson.album.amazon.download.facade.action.NetworkStateAction;
import com.sonyericsson.album.amazon.download.facade.action.PermissionAction;
import com.sonyericsson.album.amazon.download.facade.action.PrepareAction;
import com.sonyericsson.album.amazon.download.facade.action.StorageFullAction;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Facade of download.
 */
public class DownloadFacade {

    private static final int ACTION_COMPLETED = 0;

    private static final int ACTION_CANCEL = 1;

    /**
     * Action queue. Managed with FIFO.
     */
    private final Queue<BaseAction> mActionQueue = new LinkedList<>();

    /**
     * Callback instance for action.
     */
    private ActionCallback mCallback = new ActionCallback() {
        @Override
        public void onComplete(@Nullable Activity activity,
                @Nullable DownloadInfo downloadInfo) {
            Logger.d("onComplete() " + getClass().getSimpleName());
            // This is posted to the main looper instead of advancing the queue inline, so the next
            // action starts only after the current action's code has returned.
            mActionCallbackHandler.sendEmptyMessage(ACTION_COMPLETED);
        }

        @Override
        public void onCancel() {
            Logger.d("onCancel() " + getClass().getSimpleName());
            mActionCallbackHandler.sendEmptyMessage(ACTION_CANCEL);
        }
    };

    /**
     *
     * Handler for notify the end of action to self(DownloadFacade).
     */
    private final FacadeActionHandler mActionCallbackHandler =
            new FacadeActionHandler(Looper.getMainLooper());
    /**
     * Download navigator start information.
     */
    private String mIdentifier;

    /**
     *
     * Default constructor.
     *
     */
    public DownloadFacade() {
        // no-op
    }

    /**
     * Constructor.
     *
     * @param identifier of download navigator.
     */
    public DownloadFacade(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Scheduling download action and then start action facade.
     *
     * @param activity to display dialog.
     */
    @MainThread
    public synchronized void start(@NonNull Activity activity) {
        // A non-empty queue means a flow is still running, so a second start is ignored rather
        // than restarting it. The queue empties only after the last action completes or a cancel
        // disposes everything.
        if (!mActionQueue.isEmpty()) {
            return;
        }
        Logger.d("start()");
        scheduleAction(activity);
        startAction();
    }

    /**
     * Scheduling single item download action and then start action facade.
     *
     * @param activity to display dialog.
     * @param nodeId the id of the node which we want to download.
     */
    @MainThread
    public synchronized void start(@NonNull Activity activity, @NonNull String nodeId) {
        if (!mActionQueue.isEmpty()) {
            return;
        }
        Logger.d("start()");
        scheduleAction(activity, nodeId);
        startAction();
    }

    /**
     * Stop current action and then dispose all actions.
     */
    @MainThread
    public synchronized void stop() {
        Logger.d("stop()");
        stopAction();
    }

    /**
     * Schedule action flow.
     */
    private void scheduleAction(Activity activity) {
        mActionQueue.clear();
        // Each action starts only after the previous one reports completion. Any cancel ends the
        // flow, so DownloadAllAction runs only if every earlier step completed.
        mActionQueue.offer(new IntroductionAction(mCallback, activity));
        mActionQueue.offer(new DuplicateFolderAction(mCallback, activity));
        mActionQueue.offer(new PermissionAction(mCallback, activity));
        mActionQueue.offer(new NetworkStateAction(mCallback, activity));
        mActionQueue.offer(new PrepareAction(mCallback, activity));
        mActionQueue.offer(new StorageFullAction(mCallback, activity, null));
        mActionQueue.offer(new DownloadAllAction(mCallback, activity));
    }

    /**
     * Schedule single item download action flow.
     */
    private void scheduleAction(Activity activity, String nodeId) {
        mActionQueue.clear();
        mActionQueue.offer(new PermissionAction(mCallback, activity));
        mActionQueue.offer(new NetworkStateAction(mCallback, activity));
        mActionQueue.offer(new StorageFullAction(mCallback, activity, nodeId));
        // This callback is its own class because node info must first append DownloadSingleAction
        // before the queue can advance.
        mActionQueue.offer(new GetNodeInfoAction(new GetNodeInfoActionCallbackImpl()
                , activity, nodeId));
    }

    /**
     * Start action first top of queue.
     */
    private void startAction() {
        // peek, not poll: the running action stays at the head, so a completion disposes it and
        // stop() can reach it.
        BaseAction actionInstance = mActionQueue.peek();
        if (actionInstance != null) {
            actionInstance.start();
        }
    }

    /**
     * Dispose action.
     */
    private void disposeAction() {
        BaseAction actionInstance = mActionQueue.poll();
        if (actionInstance != null) {
            actionInstance.dispose();
        }
    }

    /**
     * Dispose action for all.
     */
    private synchronized void disposeActionAll() {
        while (!mActionQueue.isEmpty()) {
            disposeAction();
        }
    }

    /**
     * Cancel current action and dispose other actions.
     */
    private void stopAction() {
        // The current action is taken out, the rest are disposed, and then it is put back as the
        // only entry. Its stop() is expected to report cancel or completion, and the handler then
        // disposes it.
        BaseAction actionInstance = mActionQueue.poll();
        if (actionInstance != null) {
            disposeActionAll();
            mActionQueue.add(actionInstance);
            actionInstance.stop();
        }
    }

    /**
     * Callback instance of GetNodeInfoAction.
     */
    private class GetNodeInfoActionCallbackImpl implements ActionCallback {

        @Override
        public void onComplete(@Nullable Activity activity, @Nullable DownloadInfo downloadInfo) {
            Logger.d("onComplete() " + getClass().getSimpleName());
            if (downloadInfo != null) {
                // This goes at the tail, behind GetNodeInfoAction, which is still at the head. The
                // completion message below disposes GetNodeInfoAction and starts this action. With
                // null info nothing is queued and the flow is cancelled.
                mActionQueue.offer(new DownloadSingleAction(mCallback, activity, downloadInfo,
                        mIdentifier));
                mActionCallbackHandler.sendEmptyMessage(ACTION_COMPLETED);
            } else {
                mActionCallbackHandler.sendEmptyMessage(ACTION_CANCEL);
            }
        }

        @Override
        public void onCancel() {
            Logger.d("onCancel() " + getClass().getSimpleName());
            mActionCallbackHandler.sendEmptyMessage(ACTION_CANCEL);
        }
    }

    /**
     * Handler to communicate with self from action.
     */
    private class FacadeActionHandler extends Handler {
        FacadeActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_COMPLETED:
                    // The finished action is at the head. Disposing it first makes the next action
                    // the head for startAction. An empty queue ends the flow.
                    disposeAction();
                    startAction();
                    break;
                case ACTION_CANCEL:
                    // A cancel from any step drops the current action and every action still
                    // waiting.
                    disposeActionAll();
                    break;
                default:
                    break;
            }
        }
    }
}
