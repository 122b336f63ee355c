package com.sonyericsson.album.recovery.service;

import android.os.RemoteException;

/**
 * The media scan task.
 */
class MediaScanTask extends IRecoveryTask.Stub implements SyncExecutable {

    @Override
    public int getType() throws RemoteException {
        return 2;
    }

    @Override
    public int getEstimatedCount() throws RemoteException {
        return 0;
    }

    public long getEstimatedTime() throws RemoteException {
        return 0;
    }

    @Override
    public int getCurrentProgress() throws RemoteException {
        return 0;
    }

    /**
     * Listeners are not kept, so none are ever notified.
     */
    @Override
    public void addListener(IRecoveryTaskListener listener) throws RemoteException {

    }

    @Override
    public void removeListener(IRecoveryTaskListener listener) throws RemoteException {

    }

    @Override
    public void addChildTask(IRecoveryTask task) throws RemoteException {
        // Child tasks are always refused with an unchecked exception, not a RemoteException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Result executeSync(Callback callback) {
        // Returns success at once with zero counts; the callback is never invoked.
        return new RecoveryTaskResult.Success(0,0);
    }

}
