package com.sonyericsson.album.recovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.MainThread;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.recovery.idd.IddRecoveryResultEvent;
import com.sonyericsson.album.recovery.service.IRecoveryService;
import com.sonyericsson.album.recovery.service.IRecoveryTask;
import com.sonyericsson.album.recovery.service.IRecoveryTaskListener;
import com.sonyericsson.album.recovery.service.RecoveryService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recovery client provides an interface for using a remote recovery service.
 */
class RecoveryClient {

    /**
     * Copy-on-write so listeners may add or remove themselves during a notification loop, or from
     * another thread, without a ConcurrentModificationException; each loop sees a snapshot.
     */
    private final List<RecoveryClientListener> mListeners =
            new CopyOnWriteArrayList<RecoveryClientListener>();

    private final Context mContext;
    private final RecoveryServiceConnection mConnection;
    private final CallbackHandler mHandler;
    /**
     * Set and cleared on the main thread by the task creator callbacks; read without the lock.
     */
    private boolean mPreparing;
    /**
     * Whether mTaskListener is attached to the service's current task, so resume, pause and
     * onTaskCreated attach or detach it at most once.
     */
    private boolean mRegistered;
    private RecoveryTaskCreator mTaskCreator;

    /**
     * Creates a new RecoveryClient.
     *
     * @param context The context to use. Its application context is kept.
     */
    public RecoveryClient(final Context context) {
        // The application context is kept so binding and the handler do not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mConnection = new RecoveryServiceConnection(mContext);
        mHandler = new CallbackHandler(mContext);
    }

    /**
     * Adds the specified RecoveryClientListener to the client.
     *
     * @param listener The RecoveryClientListener to add.
     */
    public void addClientListener(final RecoveryClientListener listener) {
        // Each listener is kept once so it is never notified twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes the specified RecoveryClientListener from the client.
     *
     * @param listener The RecoveryClientListener to remove
     */
    public void removeClientListener(final RecoveryClientListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    private Intent getServiceIntent(final Context context) {
        // Explicit component and package keep the intent inside this app.
        return new Intent(context, RecoveryService.class)
                .setPackage(context.getPackageName());
    }

    /**
     * Starts the recovery service.
     * <p>
     * You do not need to call this to perform recovery tasks however, it may
     * become useful if you need the service running for a longer period.
     * </p>
     */
    public synchronized void startService() {
        Intent intent = getServiceIntent(mContext);
        mContext.startService(intent);
    }

    /**
     * Connects to the recovery service.
     * <p>
     * Once connected {@link RecoveryClientListener#onRecoveryServiceConnected()}
     * will be called.
     * </p>
     */
    public synchronized void connect() {
        Intent intent = getServiceIntent(mContext);
        mConnection.connect(intent);
    }

    /**
     * Resumes all listener activities.
     */
    public synchronized void resume() {
        // Attaches only if connected and the service has a current task. Otherwise mRegistered
        // stays false and a later call tries again.
        if (mRegistered) {
            return;
        }

        if (mConnection.isConnected()) {
            try {
                IRecoveryService service = mConnection.getService();
                IRecoveryTask task = service.getCurrentTask();
                if (task != null) {
                    task.addListener(mTaskListener);
                    mRegistered = true;
                }
            } catch (RemoteException e) {
                Logger.w("Could not resume the current task.");
            }
        }
    }

    /**
     * @return true if the recovery client is in the middle of connecting.
     */
    public synchronized boolean isServiceConnecting() {
        return mConnection.isConnecting();
    }

    /**
     * @return true if the recovery client is connected.
     */
    public synchronized boolean isServiceConnected() {
        return mConnection.isConnected();
    }

    /**
     * Starts the requested recovery tasks.
     * <p>
     * If the client is not connected to the recovery service, the request will
     * be ignored.
     * </p>
     *
     * @param request A recovery request.
     */
    public synchronized void startRecovery(final RecoveryRequest request) {
        if (mConnection.isConnected()) {
            // Checked first because getTaskRequests returns null for an empty request.
            if (request.isEmpty()) {
                Logger.w("Could not start the recovery for empty request.");
                return;
            }

            IRecoveryService service = mConnection.getService();
            // Each call replaces mTaskCreator, so only the latest creator can be cancelled.
            // AsyncTask.execute must run on the main thread.
            mTaskCreator = new RecoveryTaskCreator(service);
            mTaskCreator.execute(request.getTaskRequests());
        } else {
            Logger.w("Could not start the recovery since the connection is not established.");
        }
    }

    /**
     * @return true if the recovery is being prepared. {@link #startRecovery(RecoveryRequest)}
     * has been called but the recovery task has not been passed to the recovery service
     * because the recovery task creation is in progress.
     */
    public boolean isRecoveryPreparing() {
        return mPreparing;
    }

    @MainThread
    private void onTaskCreatorStart() {
        mPreparing = true;
        for (RecoveryClientListener listener : mListeners) {
            listener.onPrepareRecovery();
        }
    }

    @MainThread
    private void onTaskCreatorCancelled() {
    }

    @MainThread
    private void onTaskCreatorCompleted(final IRecoveryTask task) {
        // A null task means creation threw or had no requests. mPreparing is cleared after either
        // outcome's callbacks.
        if (task == null) {
            Logger.w("Failed to create the recovery task.");
            onTaskCreatorError();
        } else {
            onTaskCreated(task);
        }
        mPreparing = false;
    }

    @MainThread
    private void onTaskCreatorError() {
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryStartFailed();
        }
    }

    @MainThread
    private synchronized void onTaskCreated(final IRecoveryTask task) {
        // If the connection dropped while the task was being built, the task is dropped without
        // any listener callback.
        if (!mConnection.isConnected()) {
            return;
        }
        try {
            IRecoveryService service = mConnection.getService();
            int estimatedCount = task.getEstimatedCount();
            // The listener is attached before submitTask, so events sent once the task runs are
            // not missed.
            if (!mRegistered) {
                task.addListener(mTaskListener);
                mRegistered = true;
            }
            // A false result is only logged; listeners get neither started nor failed.
            if (service.submitTask(task)) {
                onTaskStarted(estimatedCount);
            } else {
                Logger.w("Could not start the recovery task"
                        + " since the previous task is running.");
            }
        } catch (RemoteException e) {
            Logger.w("Could not start the recovery task.");
            onTaskCreatorError();
        }
    }

    private void onTaskStarted(final int estimatedCount) {
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryStarted(estimatedCount);
        }
    }

    /**
     * Cancels the running recovery tasks.
     * <p>
     * If the client is not connected to the recovery service, the request will
     * be ignored.
     * </p>
     */
    public synchronized void cancelRecovery() {
        if (mConnection.isConnected()) {
            // Stops both the local task creation in progress and the task the service is running.
            if (mTaskCreator != null) {
                mTaskCreator.cancel(true);
            }
            try {
                IRecoveryService service = mConnection.getService();
                service.cancelTask();
            } catch (RemoteException e) {
                Logger.w("Could not cancel the recovery task.");
            }
        } else {
            Logger.w("Could not start the recovery since the connection is not established.");
        }
    }

    /**
     * @return the tasks which are currently running.
     */
    public synchronized IRecoveryTask getCurrentTask() {
        if (mConnection.isConnected()) {
            try {
                IRecoveryService service = mConnection.getService();
                return service.getCurrentTask();
            } catch (RemoteException e) {
                Logger.w("Could not get the current recovery task.");
            }
        }
        return null;
    }

    /**
     * Pauses all listener activities.
     */
    public synchronized void pause() {
        // Detaches only when attached, connected and a current task exists; otherwise mRegistered
        // stays true.
        if (!mRegistered) {
            return;
        }

        if (mConnection.isConnected()) {
            try {
                IRecoveryService service = mConnection.getService();
                IRecoveryTask task = service.getCurrentTask();
                if (task != null) {
                    task.removeListener(mTaskListener);
                    mRegistered = false;
                }
            } catch (RemoteException e) {
                Logger.w("Could not resume the current task.");
            }
        }
    }

    /**
     * Disconnects from the recovery service.
     * <p>
     * If connected or connecting,
     * {@link RecoveryClientListener#onRecoveryServiceDisconnected()} will be called.
     * In case of an unexpected disconnect,
     * {@link RecoveryClientListener#onRecoveryServiceConnectionError()} will be called.
     * </p>
     */
    public synchronized void disconnect() {
        // Listeners hear onRecoveryServiceDisconnected before unbinding. Pending handler messages
        // are then dropped so no progress or result arrives after disconnect, and the task
        // listener counts as detached, so a later connection attaches it again.
        mConnection.disconnect();
        mHandler.clear();
        mRegistered = false;
    }

    /**
     * Stops the recovery service.
     * <p>
     * You do not need to call this to perform recovery tasks however, it may
     * become useful if you needed to explicitly stop the running recovery
     * operations.
     * </p>
     */
    public synchronized void stopService() {
        Intent intent = getServiceIntent(mContext);
        mContext.stopService(intent);
    }

    @MainThread
    private void onTaskUpdated(final int progressRate) {
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryTaskUpdated(progressRate);
        }
    }

    @MainThread
    private void onTaskCompleted() {
        synchronized (this) {
            mRegistered = false;
        }
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryTaskCompleted();
        }
    }

    @MainThread
    private void onTaskFailed(final int errorType) {
        synchronized (this) {
            mRegistered = false;
        }
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryTaskFailed(errorType);
        }
    }

    private void onConnected(final IRecoveryService service) {
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryServiceConnected();
        }
    }

    private void onDisconnected(final IRecoveryService service) {
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryServiceDisconnected();
        }
    }

    private void onConnectionError() {
        for (RecoveryClientListener listener : mListeners) {
            listener.onRecoveryServiceConnectionError();
        }
    }

    /**
     * Binder calls arrive on a binder thread; they are passed through mHandler so listeners run on
     * the main thread.
     */
    private final IRecoveryTaskListener mTaskListener = new IRecoveryTaskListener.Stub() {

        @Override
        public void onProgressUpdate(final int progressRate) throws RemoteException {
            mHandler.sendUpdated(progressRate);
        }

        @Override
        public void onCompleted() throws RemoteException {
            IddRecoveryResultEvent.trackEvent(IddRecoveryResultEvent.RecoveryResult.SUCCEEDED);
            mHandler.sendCompleted();
        }

        @Override
        public void onFailed(final int errorType) throws RemoteException {
            // Only types 2 and 3 are tracked, as FAILED and CANCELED; every type still reaches the
            // listeners.
            switch (errorType) {
                case 2:
                    IddRecoveryResultEvent.trackEvent(IddRecoveryResultEvent.RecoveryResult.FAILED);
                    break;
                case 3:
                    IddRecoveryResultEvent.trackEvent(
                            IddRecoveryResultEvent.RecoveryResult.CANCELED);
                    break;
                default:
                    break;
            }
            mHandler.sendFailed(errorType);
        }

    };

    /**
     * RecoveryClientListener interface
     */
    public interface RecoveryClientListener {

        /**
         * Called when recovery preparation starts.
         */
        public void onPrepareRecovery();

        /**
         * Called when the client is connected to the recovery service.
         */
        public void onRecoveryServiceConnected();

        /**
         * Called when the client is disconnected from the recovery service.
         */
        public void onRecoveryServiceDisconnected();

        /**
         * Called when the service connection failed.
         */
        public void onRecoveryServiceConnectionError();

        /**
         * called when tasks could not be started.
         */
        public void onRecoveryStartFailed();

        /**
         * Called when the recovery tasks started.
         *
         * @param estimatedCount the estimated amount of total results.
         */
        public void onRecoveryStarted(int estimatedCount);

        /**
         * Called when the recovery tasks are updated.
         *
         * @param progressRate The progress rate which is represented by an
         * integer.
         */
        public void onRecoveryTaskUpdated(int progressRate);

        /**
         * Called when the recovery tasks are successfully completed.
         */
        public void onRecoveryTaskCompleted();

        /**
         * Called when the recovery tasks were not successful.
         *
         * @param errorType The error type.
         */
        public void onRecoveryTaskFailed(int errorType);

    }

    /**
     * Recovery request builder. Sets up parameters for the recovery request
     * which will be passed to {@link RecoveryClient#startRecovery(RecoveryRequest)}.
     */
    public static class RecoveryRequest {

        private List<RecoveryTaskRequest> mRequests = new ArrayList<RecoveryTaskRequest>();

        /**
         * Adds a task request.
         *
         * @param request The request to add.
         * @return This request builder for chaining.
         */
        public RecoveryRequest add(final RecoveryTaskRequest request) {
            mRequests.add(request);
            return this;
        }

        boolean isEmpty() {
            return mRequests.isEmpty();
        }

        RecoveryTaskRequest[] getTaskRequests() {
            // Null, not an empty array; startRecovery checks isEmpty first and RecoveryTaskCreator
            // returns null for null input.
            if (mRequests.isEmpty()) {
                return null;
            }

            // Copied to an array, so later add calls do not change requests already handed to the
            // task creator.
            RecoveryTaskRequest[] requests = new RecoveryTaskRequest[mRequests.size()];
            mRequests.toArray(requests);
            return requests;
        }
    }

    /**
     * Recovery task request. Indicates the type of recovery to be performed
     * and its parameters.
     */
    public static class RecoveryTaskRequest {
        private final int mType;
        private final Bundle mParams;

        /**
         * Constructs a RecoveryTaskRequest.
         *
         * @param type The desired recovery type.
         */
        public RecoveryTaskRequest(final int type) {
            // The null params are passed on to createTask as they are.
            this(type, null);
        }

        /**
         * Constructs a RecoveryTaskRequest.
         *
         * @param type The desired recovery type.
         * @param params Parameters for the recovery task.
         */
        public RecoveryTaskRequest(final int type, final Bundle params) {
            mType = type;
            mParams = params;
        }

        int getType() {
            return mType;
        }

        Bundle getParameters() {
            return mParams;
        }

    }

    private class RecoveryServiceConnection implements ServiceConnection {

        private final Context mContext;

        private boolean mConnecting;
        private boolean mConnected;
        private IRecoveryService mService;

        public RecoveryServiceConnection(final Context context) {
            mContext = context;
        }

        public synchronized void connect(final Intent service) {
            // A bind already in progress or established is reused rather than bound twice.
            if (mConnecting || mConnected) {
                return;
            }

            // mConnection is this same instance. On failure the state stays disconnected and no
            // listener is told.
            if (mContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE)) {
                mConnecting = true;
            } else {
                Logger.e("Service could not be bound.");
            }
        }

        public synchronized void disconnect() {
            if (mConnecting || mConnected) {
                // unbindService does not trigger onServiceDisconnected, so this is the only notice
                // listeners get of an explicit disconnect.
                onDisconnected(mService);
                mContext.unbindService(mConnection);
                mConnecting = false;
                mConnected = false;
                mService = null;
            }
        }

        public synchronized IRecoveryService getService() {
            return mService;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The lock makes the new state visible to the synchronized getters on other threads.
            synchronized (this) {
                IRecoveryService server = IRecoveryService.Stub.asInterface(service);
                mService = server;
                mConnecting = false;
                mConnected = true;
                onConnected(mService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            synchronized (this) {
                // Called only on unexpected loss of the service. The binding remains, so the
                // system may connect again later through onServiceConnected.
                mConnecting = true;
                mConnected = false;
                mService = null;
            }
            // Listeners are notified outside the lock.
            onConnectionError();
        }

        public synchronized boolean isConnecting() {
            return mConnecting;
        }

        public synchronized boolean isConnected() {
            return mConnected;
        }

    }

    private class CallbackHandler extends Handler {
        private static final int MSG_UPDATED = 1;
        private static final int MSG_COMPLETED = 2;
        private static final int MSG_FAILED = 3;

        public CallbackHandler(final Context context) {
            // The main looper makes handleMessage run on the main thread, matching the @MainThread
            // callbacks.
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_UPDATED:
                    onTaskUpdated(msg.arg1);
                    break;

                case MSG_COMPLETED:
                    onTaskCompleted();
                    break;

                case MSG_FAILED:
                    onTaskFailed(msg.arg1);
                    break;

                default:
                    break;
            }
        }

        public synchronized void clear() {
            // A null token removes every pending message and callback of this handler.
            removeCallbacksAndMessages(null);
        }

        public synchronized void sendUpdated(final int progressRate) {
            Message msg = Message.obtain(this, MSG_UPDATED);
            // arg1 carries the int payload; Message.obtain reuses pooled messages.
            msg.arg1 = progressRate;
            msg.sendToTarget();
        }

        public synchronized void sendCompleted() {
            Message msg = Message.obtain(this, MSG_COMPLETED);
            msg.sendToTarget();
        }

        public synchronized void sendFailed(final int errorType) {
            Message msg = Message.obtain(this, MSG_FAILED);
            msg.arg1 = errorType;
            msg.sendToTarget();
        }

    }

    private class RecoveryTaskCreator extends AsyncTask<RecoveryTaskRequest, Void, IRecoveryTask> {

        private final IRecoveryService mService;

        public RecoveryTaskCreator(final IRecoveryService service) {
            mService = service;
        }

        @MainThread
        @Override
        protected void onPreExecute() {
            onTaskCreatorStart();
        }

        @Override
        protected IRecoveryTask doInBackground(final RecoveryTaskRequest... requests) {
            // Null arrives when startRecovery passes an empty request.
            if (requests == null) {
                return null;
            }

            IRecoveryTask rootTask = null;
            try {
                // A root task is created first and each requested task becomes its child, so the
                // service receives one task. If a remote call fails partway, the root with the
                // children added so far is still returned; if the first call fails, the result is
                // null.
                IRecoveryTask parentTask = mService.createTask(1, null);
                rootTask = parentTask;
                for (RecoveryTaskRequest request : requests) {
                    int type = request.getType();
                    Bundle params = request.getParameters();
                    IRecoveryTask subTask = mService.createTask(type, params);
                    parentTask.addChildTask(subTask);
                }
            } catch (RemoteException e) {
                Logger.e("An error occurred while creating recovery tasks.");
            }
            return rootTask;
        }

        @MainThread
        @Override
        protected void onCancelled() {
            onTaskCreatorCancelled();
        }

        @MainThread
        @Override
        protected void onPostExecute(final IRecoveryTask tasks) {
            onTaskCreatorCompleted(tasks);
        }

    }

}
