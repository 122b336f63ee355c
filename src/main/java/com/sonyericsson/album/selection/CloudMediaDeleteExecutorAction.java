/*
 * Deletes the given album items from Amazon Drive by driving AmazonDriveSyncService and waiting
 * for its answer. performAction first checks connectivity, then binds to the service and blocks on
 * a latch. Once connected, the service gets a delete listener and a DELETE start request carrying
 * node ids taken from the items. Either listener callback records the outcome in mErrorType and
 * releases the latch. performAction then unregisters the listener, unbinds, and turns mErrorType
 * into the result. The wait depends on a service callback, and bind callbacks arrive on the main
 * thread, so performAction is meant to run off that thread.
 */
package com.sonyericsson.album.selection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.sync.SyncError;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.ExecutorActionResult.ErrorType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * An action to delete media on Cloud.
 */
public class CloudMediaDeleteExecutorAction implements ExecutorAction {

    public static final String TAG = "CloudMediaDeleteExecutorAction";

    private Context mContext;
    /**
     * Count of one, created anew in each performAction call. The first success or failure callback
     * releases it.
     */
    private CountDownLatch mLatch;
    /**
     * Null means success. It is set by the network check, the failure callback or an interrupted
     * wait.
     */
    private ErrorType mErrorType;
    private AmazonDriveSyncService mAmazonDriveSyncService;
    private List<AlbumItem> mItems;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AmazonDriveSyncService.ListenerBinder binder =
                    (AmazonDriveSyncService.ListenerBinder) iBinder;
            mAmazonDriveSyncService = binder.getService();
            // The listener is registered before the delete is started, so its result cannot be
            // missed.
            mAmazonDriveSyncService.registerDeleteListener(
                    new AmazonDriveSyncService.OnDeleteListener() {
                        @Override
                        public void onSucceeded() {
                            mLatch.countDown();
                        }

                        @Override
                        public void onFailed(SyncError result) {
                            mErrorType = setError(result);
                            mLatch.countDown();
                        }

                    }
            );
            // Each node id is the last path segment of the item's content URI, for example a URI
            // ending in /42 gives "42".
            ArrayList<String> arrayList = new ArrayList<String>();
            for (AlbumItem item : mItems) {
                arrayList.add(item.getContentUri().getLastPathSegment());
            }
            startSync(arrayList);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Constructs an instance of {@link CloudMediaDeleteExecutorAction}.
     *
     * @param context The context.
     * @param items List of instance of {@link AlbumItem} to be deleted.
     */
    public CloudMediaDeleteExecutorAction(Context context, List<AlbumItem> items) {
        mContext = context;
        mErrorType = null;
        mItems = items;
    }

    /**
     * Check whether the network is available or not.
     * @return true if the network is available, false otherwise.
     */
    private boolean isNetworkAvailable() {
        // Besides returning false, this sets mErrorType so the caller can report why. Airplane
        // mode is told apart from a plain lack of network.
        NetworkHelper networkHelper = new NetworkHelper(mContext);
        if (networkHelper.isConnected()) {
            return true;
        } else {
            if (networkHelper.isAirPlaneMode()) {
                mErrorType = ErrorType.AIRPLANE_MODE;
            } else {
                mErrorType = ErrorType.NO_NETWORK;
            }
            return false;
        }
    }

    /**
     * Maps a sync failure to a UI error type. Any value not listed falls back to GENERAL.
     */
    private ErrorType setError(SyncError result) {
        ErrorType errorType = ErrorType.GENERAL;
        switch (result) {
            case NO_EXIST_SERVER:
                errorType = ErrorType.NO_EXIST_ERROR;
                break;
            case AUTHORIZATION_FAILED:
                errorType = ErrorType.AMAZON_ACCOUNT_ERROR;
                break;
            case SERVICE_UNAVAILABLE:
                errorType = ErrorType.SERVER_ERROR;
                break;
            case NETWORK_UNAVAILABLE:
                errorType = ErrorType.NO_NETWORK;
                break;
            case UNKNOWN:
                errorType = ErrorType.GENERAL;
                break;
            default:
                break;
        }
        return errorType;
    }

    private void startSync(ArrayList<String> nodeIds) {
        Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        // The node ids and the DELETE action tell the started service what to remove.
        intent.putStringArrayListExtra("com.velnenor.album.amazon.intent.extra.NODE", nodeIds);
        intent.setAction("com.velnenor.album.amazon.intent.action.DELETE");
        mContext.startService(intent);
    }

    @Override
    public ExecutorActionResult performAction(Context context) {
        ExecutorActionResult result;
        // With no connection the service is never bound, and the error set by the check is
        // returned directly.
        if (!isNetworkAvailable()) {
            result = new ExecutorActionResult(false, mErrorType);
            return  result;
        }
        Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mLatch = new CountDownLatch(1);
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            mErrorType = ErrorType.GENERAL;
            // Restores the interrupt flag after the wait is cut short, and the action then reports
            // a general error.
            Thread.currentThread().interrupt();
        }
        // Stays null if the service never connected, in which case there is nothing to
        // unregister.
        if (mAmazonDriveSyncService != null) {
            mAmazonDriveSyncService.unregisterDeleteListener();
            mAmazonDriveSyncService = null;
        }
        // Unbinding happens on every path after the bind, including an interrupted wait.
        mContext.unbindService(mServiceConnection);
        if (mErrorType != null) {
            result = new ExecutorActionResult(false, mErrorType);
        } else {
            result = new ExecutorActionResult(true);
        }
        return result;
    }
}
