package com.sonyericsson.album.pdc;

import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

/**
 * PdcSaveListener.
 */
public interface PdcSaveListener {
    /**
     * Called when PDC saving starts and still on UI thread.
     */
    @MainThread
    void onSaveStarted();
    /**
     * Will be called on non UI thread when the actual saving starts.
     * @param result The PdcSaveResult.
     */
    @WorkerThread
    void onItemsSaved(PdcSaveResult result);

    /**
     * Called when saving is completed and saved items has been shown on screen.
     * Will be called on the UI thread. Data synchronization can be assumed.
     * @param result The PdcSaveResult.
     */
    @MainThread
    void onSaveCompleted(PdcSaveResult result);

    /**
     * Called if something went wrong during saving operation.
     * @param result The PdcSaveResult.
     */
    @MainThread
    void onSaveFailed(PdcSaveResult result);
}
