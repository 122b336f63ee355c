/*
 * Prepares a bulk download by binding to AmazonDriveSyncService, running a full refresh sync
 * behind a progress dialog, and then asking the user to confirm downloading everything the sync
 * found. start binds the service. Once it connects, a task on mExecutor shows the progress dialog
 * and sends the sync intent, and this object registers as the service's sync listener. The sync
 * callbacks either report an error or an empty result through a dialog, or show the confirm
 * dialog, whose positive button completes the action. Every other exit goes through stop, which
 * posts message 1 so that doStop releases the dialog, listener, binding and task and reports
 * cancellation to the callback.
 */
package com.sonyericsson.album.amazon.download.facade.action;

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
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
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
 * Action to prepare the download
 */

public class PrepareAction extends BaseAction implements AmazonDriveSyncService.OnSyncListener {

    private final Context mContext;
    /**
     * Handle of the SyncContentTask submitted when the service connects; doStop cancels it with
     * interruption and then clears it.
     */
    private volatile Future mFuture;
    private ProgressDialogFragment mProgressDialog;

    private AmazonDriveSyncService mAmazonDriveSyncService;
    /**
     * Set to null after unbinding in doStop or onSyncFinish, so the null checks there stop
     * unbindService being called twice for one connection, which Android rejects with
     * IllegalArgumentException.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFuture = mExecutor.submit(new SyncContentTask());
            // The binder must be the service's ListenerBinder; any other binder type throws
            // ClassCastException here.
            AmazonDriveSyncService.ListenerBinder binder = (AmazonDriveSyncService.ListenerBinder)service;
            mAmazonDriveSyncService = binder.getService();
            mAmazonDriveSyncService.registerSyncListener(PrepareAction.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Runs on mExecutor. It shows the sync progress dialog, whose cancel routes to stop, then asks
     * the service to sync.
     */
    private class SyncContentTask implements Runnable {
        @Override
        public void run() {
            mProgressDialog = AmazonDialogHelper.showSyncContentProgress(mActivity, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stop();
                }

            });
            startSync();
        }
    }

    /**
     * Keeps the application context for the service intents; the activity itself is still used for
     * binding, unbinding and every dialog.
     */
    public PrepareAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
        mContext = mActivity.getApplicationContext();
    }

    @Override
    public void start() {
        Logger.d("start()");
        startAction();
    }

    /**
     * Does no teardown itself. It posts message 1, which handleActionMessage turns into doStop, so
     * teardown happens in one place however many dialogs or callbacks ask for it.
     */
    @Override
    public void stop() {
        Logger.d("stop() call" );
        sendMessage(1);
    }

    /**
     * Teardown order: dismiss progress, stop receiving sync callbacks, unbind, cancel the task if
     * it is still live, and report onCancel to the owner last.
     */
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
        // cancel(true) interrupts the task if it is running; clearing the field means a repeated
        // stop does not cancel again.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
            mFuture = null;
        }
        mCallback.onCancel();
    }

    /**
     * Called when the sync ends. It reads the total count and byte size of cloud content to choose
     * between the empty-result dialog and the confirm dialog.
     */
    @Override
    public void onSyncFinish() {
        if (mActivity != null) {
            dismissProgress();

            final Pair<Integer, Long> content = CloudContentUtil.getTotalContentCountAndSize(mActivity
                    .getApplicationContext());
            // With zero items the event is tracked as not started with count 0 and size 0, and
            // either dialog action stops the action.
            if (content.first == 0) {
                Logger.d("no contents");
                AmazonDialogHelper.showNoContentDownload(mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stop();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        stop();
                    }
                });
                IddAmazonDownloadAllStartEvent.trackEvent(0, 0L, false);

            } else {
                // With content found, the listener and binding are released before the user
                // decides, so a later stop skips the unbind because the connection is already
                // null.
                mAmazonDriveSyncService.unregisterSyncListener();
                if (mServiceConnection != null) {
                    mActivity.unbindService(mServiceConnection);
                    mServiceConnection = null;
                }
                // The confirm dialog receives the Wi-Fi-only setting plus the content count and
                // byte size. Positive, negative and cancel each track the same count and size,
                // with true only for the positive choice.
                AmazonDialogHelper.showDownloadConfirmDialog(mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Logger.d("DownloadConfirm positiveClick");
                        IddAmazonDownloadAllStartEvent.trackEvent(content.first, content.second, true);
                        // Message 0 leads to complete, which reports onComplete with null
                        // arguments.
                        sendMessage(0);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Logger.d("DownloadConfirm negativeClick");
                        IddAmazonDownloadAllStartEvent.trackEvent(content.first, content.second, false);
                        stop();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        IddAmazonDownloadAllStartEvent.trackEvent(content.first, content.second, false);
                        stop();
                    }
                }, isWifiOnly(), content.first, content.second);
            }
        }
    }

    @Override
    public void onSyncCancel() {
        stop();
    }

    @Override
    public void onSyncError(SyncError error) {
        // Maps each SyncError to its own dialog, and any value not listed falls to the general
        // error dialog; every button or cancel in these dialogs ends in stop.
        switch (error) {
        case SERVICE_UNAVAILABLE:
            AmazonDialogHelper.showDownloadNotConnectServerDialog(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    stop();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stop();
                }
            });
            break;

        case NETWORK_UNAVAILABLE:
            // The network dialog also receives the Wi-Fi-only setting and the airplane mode state.
            AmazonDialogHelper.showNetworkRequired(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    stop();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stop();
                }
            }, isWifiOnly(), isAirPlaneMode());
            break;

        case AUTHORIZATION_FAILED:
            AmazonDialogHelper.showDownloadAccountErrorDialog(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    stop();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stop();
                }
            });
            break;

        default:
            AmazonDialogHelper.showGeneralDownloadErrorDialog(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    stop();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stop();
                }
            });
            break;
        }
    }

    @MainThread
    private void startAction() {
        Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the rest of the flow waits
        // for onServiceConnected.
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void complete() {
        Logger.d("complete() call");
        mCallback.onComplete(null, null);
    }

    private void startSync() {
        Logger.d("startSync() call" );
        Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        // Requests a sync with the REFRESH_ALL extra set to true; the listener callbacks above
        // handle its outcome.
        intent.setAction("com.velnenor.album.amazon.intent.action.SYNC");
        intent.putExtra("com.velnenor.album.amazon.intent.extra.REFRESH_ALL", true);
        mContext.startService(intent);
    }

    private void dismissProgress() {
        Logger.d("dismissProgress() call");
        if (mProgressDialog != null) {
            // dismissAllowingStateLoss still dismisses after the activity has saved its state.
            // Clearing the field makes a second call only log a warning.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        } else {
            Logger.w("ProgressDialog is null");
        }
    }

    private boolean isWifiOnly() {
        AmazonSettings settings = new AmazonSettings(mContext);
        // Reads upload_wifi_only together with a BooleanValue of true; DeviceStateEvaluator reads
        // the same key the same way.
        return settings.get("upload_wifi_only", new BooleanValue(true)).get();
    }

    private boolean isAirPlaneMode() {
        NetworkHelper helper = new NetworkHelper(mContext);
        return helper.isAirPlaneMode();
    }

    @Override
    protected void handleActionMessage(Message msg) {
        // Code 0 completes and code 1 tears down; any other code is ignored.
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
}
