/*
 * Prepares a download of all content. It binds AmazonDriveSyncService, runs a full refresh sync,
 * then counts the cloud contents and asks the user to confirm. start binds the service. Once the
 * service is connected, a SyncContentTask is submitted to mExecutor; it shows a progress dialog
 * and starts the sync, and this object registers as the sync listener. The onSync* callbacks then
 * show either the no-content dialog, the confirm dialog or an error dialog. Confirming posts
 * message 0, which becomes onComplete. Every other way out calls stop, which posts message 1 so
 * that doStop tears everything down and reports onCancel.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.sync.SyncError;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.CloudContentUtil;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.idd.IddAmazonDownloadAllStartEvent;
import com.sonyericsson.album.settings.BooleanValue;

import java.util.concurrent.Future;

/**
 * Preparing to download.<br>
 * Sync and getting the count and file size of cloud contents.
 */
public class PrepareAction extends BaseAction implements AmazonDriveSyncService.OnSyncListener {

    private final Context mContext;
    /**
     * Stays null until onServiceConnected, so doStop checks it before unregistering.
     */
    private AmazonDriveSyncService mAmazonDriveSyncService;
    /**
     * Set by SyncContentTask and cleared by dismissProgress, so it is non-null only while the sync
     * progress dialog is showing.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Set to null after unbinding, so a later doStop or onSyncFinish skips unbindService and does
     * not unbind twice.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The sync task is submitted first. The binder is then cast to get the service, and
            // this object is registered so sync results reach onSyncFinish, onSyncError and
            // onSyncCancel.
            mFuture = mExecutor.submit(new SyncContentTask());
            AmazonDriveSyncService.ListenerBinder listenerBinder =
                    (AmazonDriveSyncService.ListenerBinder) service;
            mAmazonDriveSyncService = listenerBinder.getService();
            mAmazonDriveSyncService.registerSyncListener(PrepareAction.this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // nothing to do
        }
    };

    /**
     * Volatile because it is written in onServiceConnected and read and cleared in doStop, so each
     * thread sees the latest value.
     */
    private volatile Future mFuture;

    /**
     * Construct constructor.
     * @param callback {@link ActionCallback}.
     * @param activity {@link Activity}.
     */
    public PrepareAction(@NonNull final ActionCallback callback, final Activity activity) {
        super(callback, activity);
        mContext = mActivity.getApplicationContext();
    }

    @Override
    protected void handleActionMessage(final Message msg) {
        // Code 0 completes, while code 1 runs the full teardown in doStop instead of a plain
        // cancel.
        switch (msg.what) {
            case 0:
                complete();
                break;

            case 1:
                doStop();
                break;

            default:
                break;
        }
    }

    private void complete() {
        Logger.d("complete() call");
        mCallback.onComplete(null, null);
    }

    @MainThread
    private void doStop() {
        dismissProgress();
        if (mAmazonDriveSyncService != null) {
            mAmazonDriveSyncService.unregisterSyncListener();
        }
        if (mServiceConnection != null && mActivity != null) {
            mActivity.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        // cancel(true) may interrupt the sync task if it is still running, and the reference is
        // then dropped.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
            mFuture = null;
        }
        mCallback.onCancel();
    }

    private boolean isAirPlaneMode() {
        return new NetworkHelper(mContext).isAirPlaneMode();
    }

    /**
     * Read fresh from settings each time, defaulting to true, and passed to the network and
     * confirm dialogs.
     */
    private boolean isWifiOnly() {
        return new AmazonSettings(mContext).get(
            "upload_wifi_only", new BooleanValue(true))
                .get();
    }

    @Override
    public void onSyncCancel() {
        // A sync cancelled inside the service ends this action the same way the user cancelling
        // does.
        stop();
    }

    @Override
    public void onSyncError(final SyncError error) {
        // Authorization failures, an unavailable server and an unavailable network each get their
        // own dialog, and any other error gets a general download error dialog. The button and
        // cancel of every dialog lead to stop.
        switch (error) {
            case AUTHORIZATION_FAILED:
                AmazonDialogHelper.showDownloadAccountErrorDialog(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            stop();
                        }
                    });
                break;
            case SERVICE_UNAVAILABLE:
                AmazonDialogHelper.showDownloadNotConnectServerDialog(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            stop();
                        }
                    });
                break;
            case NETWORK_UNAVAILABLE:
                AmazonDialogHelper.showNetworkRequired(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            stop();
                        }
                    }, isWifiOnly(), isAirPlaneMode());
                break;
            default:
                AmazonDialogHelper.showGeneralDownloadErrorDialog(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            stop();
                        }
                    });
                break;
        }
    }

    @Override
    public void onSyncFinish() {
        // Without an activity there is nowhere to show a dialog, so the result is dropped.
        if (mActivity == null) {
            return;
        }
        dismissProgress();
        // The pair holds the number of cloud items first and their total size in bytes second.
        final Pair<Integer, Long> content =
                CloudContentUtil.getTotalContentCountAndSize(mActivity.getApplicationContext());
        // When there are no items, the no-content dialog is shown and an event is logged with
        // count 0, size 0 and not started. The listener and binding stay in place until stop runs
        // doStop.
        if (content.first == 0) {
            Logger.d("no contents");
            AmazonDialogHelper.showNoContentDownload(mActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                            stop();
                    }
                });
            IddAmazonDownloadAllStartEvent.trackEvent(0, 0L, false);
        } else {
            // With content found, the sync listener and binding are released before the confirm
            // dialog. The null connection then makes a later doStop skip unbinding.
            mAmazonDriveSyncService.unregisterSyncListener();
            if (mServiceConnection != null) {
                mActivity.unbindService(mServiceConnection);
                mServiceConnection = null;
            }
            // The confirm dialog receives the Wi-Fi-only flag, the count and the size. Only the
            // positive button posts message 0. The negative button and cancel both log the event
            // as not started and stop.
            AmazonDialogHelper.showDownloadConfirmDialog(mActivity,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Logger.d("DownloadConfirm positiveClick");
                        IddAmazonDownloadAllStartEvent.trackEvent(content.first, content.second, true);
                    sendMessage(0);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Logger.d("DownloadConfirm negativeClick");
                        IddAmazonDownloadAllStartEvent.trackEvent(content.first, content.second, false);
                    stop();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                        IddAmazonDownloadAllStartEvent.trackEvent(content.first, content.second, false);
                    stop();
                }
            }, isWifiOnly(), content.first, content.second);
        }
    }

    @MainThread
    private void startAction() {
        Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        // BIND_AUTO_CREATE creates the service if needed. The work continues in
        // mServiceConnection.onServiceConnected, not here.
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void start() {
        Logger.d("start()");
        startAction();
    }

    @Override
    public void stop() {
        Logger.d("stop() call");
        sendMessage(1);
    }

    /**
     * dismissAllowingStateLoss lets the dismiss go through even after the activity state is saved.
     * Clearing the field makes a second call only log a warning.
     */
    private void dismissProgress() {
        Logger.d("dismissProgress() call");
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        } else {
            Logger.w("ProgressDialog is null");
        }
    }

    private void startSync() {
        Logger.d("startSync() call");
        // Starts the same service with the sync action and the refresh-all extra set to true,
        // separately from the binding, so the sync runs as a started-service request.
        final Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        intent.setAction("com.velnenor.album.amazon.intent.action.SYNC");
        intent.putExtra("com.velnenor.album.amazon.intent.extra.REFRESH_ALL", true);
        mContext.startService(intent);
    }

    /**
     * Runs on mExecutor after the service connects. Cancelling the progress dialog stops the whole
     * action, and the sync starts only once the dialog is shown.
     */
    private class SyncContentTask implements Runnable {

        @Override
        public void run() {
            mProgressDialog = AmazonDialogHelper.showSyncContentProgress(mActivity,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        stop();
                    }
                });
            startSync();
        }
    }
}
