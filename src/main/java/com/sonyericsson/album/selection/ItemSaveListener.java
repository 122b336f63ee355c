/*
 * Callbacks for a save operation; start, completion and failure are annotated for the main thread,
 * while onItemsSaved is annotated for a worker thread.
 */
package com.sonyericsson.album.selection;

import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

public interface ItemSaveListener {

    @MainThread
    void onSaveStarted();

    @WorkerThread
    void onItemsSaved(ItemSaveResult result);

    @MainThread
    void onSaveCompleted(ItemSaveResult result);

    @MainThread
    void onSaveFailed(ItemSaveResult result);
}
