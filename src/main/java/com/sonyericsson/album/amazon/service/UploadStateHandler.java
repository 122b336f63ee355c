/*
 * Runs the Amazon Drive upload workflow as a state machine whose current state is persisted as a
 * single status string in a content provider. Each public event method is synchronized and
 * forwards to the current State object. That State decides which uploader action to run (start,
 * stop, or stop and clear) and which state comes next, and changeState stores the new state at
 * once. Events a state does not override are ignored. The constructor loads the stored state,
 * inserting NONE when no row exists, and restoreState re-applies the uploader action that matches
 * the loaded state.
 */
package com.sonyericsson.album.amazon.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.provider.UploadContract;
import com.sonyericsson.album.amazon.sync.IAmazonDriveContentUploader;

import java.util.HashMap;
import java.util.Map;

class UploadStateHandler {
    /**
     * Only the status column is queried; readState then finds it by name.
     */
    private static final String[] UPLOAD_STATUS_PROJECTION = {
            "status",
    };

    /**
     * Each constant's string is the value stored in the status column. Changing a string makes
     * rows stored under the old value read back as NONE.
     */
    public enum UploadState {
        NONE("none"),
        IDLE("idle"),
        UPDATING("upload"),
        PAUSE("pause"),
        WAITING("wait"),
        ERROR("error"),
        STORAGE_FULL("storage_full"),
        SERVICE_ERROR("service_error"),
        ACCOUNT_ERROR("account_error"),
        NO_PERMISSION_ERROR("no_permission_error"),
        RETRY_RESTRICT_ERROR("retry_restrict_error"),
        RETRY_RESTRICT_STORAGE_FULL("retry_restrict_storage_full"),
        RETRY_RESTRICT_SERVICE_ERROR("retry_restrict_service_error"),
        RETRY_RESTRICT_ACCOUNT_ERROR("retry_restrict_account_error"),
        RETRY_RESTRICT_NO_PERMISSION_ERROR("retry_restrict_no_permission_error");

        /**
         * Filled once from values() in the static block, keyed by the stored string.
         */
        private static final Map<String, UploadState> MAP = new HashMap<>();
        private final String mString;

        static {
            for (UploadState state : values()) {
                MAP.put(state.mString, state);
            }
        }

        private UploadState(String str) {
            mString = str;
        }

        /**
         * Unknown or null strings map to NONE instead of throwing; for example "upload" returns
         * UPDATING, while "uploading" returns NONE.
         */
        static UploadState fromString(String str) {
            return MAP.containsKey(str) ? MAP.get(str) : NONE;
        }

        @Override
        public String toString() {
            return mString;
        }
    }

    /**
     * Base of every concrete state: there is one hook per public event, and each is empty by
     * default, so an event with no meaning in a state does nothing. Every subclass must supply
     * only getState and onRestoreState.
     */
    private abstract class State {

        abstract UploadState getState();

        void onAccountError() {
        }

        void onCancel() {
        }

        void onConnected() {
        }

        void onDisable() {
        }

        void onDisconnected() {
        }

        void onEnable() {
        }

        void onError() {
        }

        void onFinish() {
        }

        void onNoPermissionError() {
        }

        void onPause() {
        }

        void onRestart() {
        }

        /**
         * Called after the persisted state is loaded, to bring the uploader in line with it
         * without changing state.
         */
        abstract void onRestoreState();

        void onResume() {
        }

        void onServiceError() {
        }

        void onStart() {
        }

        void onStop() {
        }

        void onStorageFull() {
        }

        void onUpdateRetryRestrict() {
        }
    }

    /**
     * Inherits all error handling from StateError and differs only in its reported status and in
     * the retry restrict state it moves to.
     */
    private class StateAccountError extends StateError {

        @Override
        UploadState getState() {
            return UploadState.ACCOUNT_ERROR;
        }

        @Override
        void onUpdateRetryRestrict() {
            changeState(new StateRetryRestrictAccountError());
        }
    }

    /**
     * Generic upload error, and also the base of the specific error states. Uploading stays
     * stopped with its queue kept, so restart can continue it; stop drops the queue, and disable
     * also turns uploading off.
     */
    private class StateError extends State {

        @Override
        UploadState getState() {
            return UploadState.ERROR;
        }

        @Override
        void onDisable() {
            cancelUpload();
            changeState(new StateNone());
        }

        @Override
        void onRestart() {
            startUpload();
            changeState(new StateUploading());
        }

        /**
         * Only stops the uploader on restore; the queue is kept for a later restart.
         */
        @Override
        void onRestoreState() {
            stopUpload();
        }

        @Override
        void onStop() {
            clearQueue();
            changeState(new StateIdle());
        }

        /**
         * Subclasses override this to move to their own retry restrict state.
         */
        @Override
        void onUpdateRetryRestrict() {
            changeState(new StateRetryRestrictError());
        }
    }

    /**
     * Uploading is enabled but not running; only start begins an upload, and disable turns
     * uploading off.
     */
    private class StateIdle extends State {

        @Override
        UploadState getState() {
            return UploadState.IDLE;
        }

        @Override
        void onDisable() {
            cancelUpload();
            changeState(new StateNone());
        }

        /**
         * A restored IDLE state stops any upload and clears its queue, since nothing should be in
         * flight here.
         */
        @Override
        void onRestoreState() {
            cancelUpload();
        }

        @Override
        void onStart() {
            startUpload();
            changeState(new StateUploading());
        }
    }

    private class StateNoPermissionError extends StateError {

        @Override
        UploadState getState() {
            return UploadState.NO_PERMISSION_ERROR;
        }

        @Override
        void onUpdateRetryRestrict() {
            changeState(new StateRetryRestrictNoPermissionError());
        }
    }

    /**
     * Uploading is turned off; only enable leaves this state, and it goes to IDLE without starting
     * an upload.
     */
    private class StateNone extends State {

        @Override
        UploadState getState() {
            return UploadState.NONE;
        }

        @Override
        void onEnable() {
            changeState(new StateIdle());
        }

        @Override
        void onRestoreState() {
            cancelUpload();
        }
    }

    /**
     * Paused with the queue kept: resume continues the upload, and stop clears the queue and
     * returns to IDLE.
     */
    private class StatePause extends State {

        @Override
        UploadState getState() {
            return UploadState.PAUSE;
        }

        @Override
        void onDisable() {
            cancelUpload();
            changeState(new StateNone());
        }

        @Override
        void onRestoreState() {
            stopUpload();
        }

        @Override
        void onResume() {
            startUpload();
            changeState(new StateUploading());
        }

        @Override
        void onStop() {
            clearQueue();
            changeState(new StateIdle());
        }
    }

    private class StateRetryRestrictAccountError extends StateRetryRestrictError {

        @Override
        UploadState getState() {
            return UploadState.RETRY_RESTRICT_ACCOUNT_ERROR;
        }
    }

    /**
     * Error state reached through updateRetryRestrict. It has no onRestart, so restart() does
     * nothing here, and only start() begins uploading again. The specific retry restrict states
     * inherit all of this behaviour.
     */
    private class StateRetryRestrictError extends State {

        @Override
        UploadState getState() {
            return UploadState.RETRY_RESTRICT_ERROR;
        }

        @Override
        void onDisable() {
            cancelUpload();
            changeState(new StateNone());
        }

        @Override
        void onRestoreState() {
            stopUpload();
        }

        @Override
        void onStart() {
            startUpload();
            changeState(new StateUploading());
        }

        @Override
        void onStop() {
            clearQueue();
            changeState(new StateIdle());
        }
    }

    private class StateRetryRestrictNoPermissionError extends StateRetryRestrictError {

        @Override
        UploadState getState() {
            return UploadState.RETRY_RESTRICT_NO_PERMISSION_ERROR;
        }
    }

    private class StateRetryRestrictServiceError extends StateRetryRestrictError {

        @Override
        UploadState getState() {
            return UploadState.RETRY_RESTRICT_SERVICE_ERROR;
        }
    }

    private class StateRetryRestrictStorageFull extends StateRetryRestrictError {

        @Override
        UploadState getState() {
            return UploadState.RETRY_RESTRICT_STORAGE_FULL;
        }
    }

    private class StateServiceError extends StateError {

        @Override
        UploadState getState() {
            return UploadState.SERVICE_ERROR;
        }

        @Override
        void onUpdateRetryRestrict() {
            changeState(new StateRetryRestrictServiceError());
        }
    }

    private class StateStorageFull extends StateError {

        @Override
        UploadState getState() {
            return UploadState.STORAGE_FULL;
        }

        @Override
        void onUpdateRetryRestrict() {
            changeState(new StateRetryRestrictStorageFull());
        }
    }

    /**
     * The only state that reacts to upload results. Errors, pause and disconnect stop the upload
     * but keep the queue. Cancel, stop and disable also clear the queue. Finish only clears the
     * queue, without stopping the uploader.
     */
    private class StateUploading extends State {

        @Override
        UploadState getState() {
            return UploadState.UPDATING;
        }

        @Override
        void onAccountError() {
            stopUpload();
            changeState(new StateAccountError());
        }

        @Override
        void onCancel() {
            cancelUpload();
            changeState(new StateIdle());
        }

        @Override
        void onDisable() {
            cancelUpload();
            changeState(new StateNone());
        }

        @Override
        void onDisconnected() {
            stopUpload();
            changeState(new StateWaiting());
        }

        @Override
        void onError() {
            stopUpload();
            changeState(new StateError());
        }

        @Override
        void onFinish() {
            clearQueue();
            changeState(new StateIdle());
        }

        @Override
        void onNoPermissionError() {
            stopUpload();
            changeState(new StateNoPermissionError());
        }

        @Override
        void onPause() {
            stopUpload();
            changeState(new StatePause());
        }

        /**
         * A state loaded as UPDATING starts the uploader again, because the constructor only reads
         * the state and never starts the uploader.
         */
        @Override
        void onRestoreState() {
            startUpload();
        }

        @Override
        void onServiceError() {
            stopUpload();
            changeState(new StateServiceError());
        }

        /**
         * Unlike pause, stop discards the queue, because cancelUpload both stops the uploader and
         * clears it.
         */
        @Override
        void onStop() {
            cancelUpload();
            changeState(new StateIdle());
        }

        @Override
        void onStorageFull() {
            stopUpload();
            changeState(new StateStorageFull());
        }
    }

    /**
     * Waits with the queue kept after a disconnect; connected, resume and start each begin
     * uploading again.
     */
    private class StateWaiting extends State {

        @Override
        UploadState getState() {
            return UploadState.WAITING;
        }

        @Override
        void onConnected() {
            startUpload();
            changeState(new StateUploading());
        }

        @Override
        void onDisable() {
            cancelUpload();
            changeState(new StateNone());
        }

        @Override
        void onRestoreState() {
            stopUpload();
        }

        @Override
        void onResume() {
            startUpload();
            changeState(new StateUploading());
        }

        @Override
        void onStart() {
            startUpload();
            changeState(new StateUploading());
        }

        @Override
        void onStop() {
            clearQueue();
            changeState(new StateIdle());
        }
    }

    private final IAmazonDriveContentUploader mContentUploader;
    private final Context mContext;
    private final ContentResolver mContentResolver;
    /**
     * The current state, never null after construction; it is read and replaced only under this
     * object's lock, and every transition goes through changeState.
     */
    private State mState;

    /**
     * Does provider I/O through initializeState. The state is ready once the constructor returns,
     * but restoreState must be called separately to bring the uploader in line with it.
     */
    @WorkerThread
    /* package */ UploadStateHandler(Context context, IAmazonDriveContentUploader contentUploader) {
        mContext = context;
        mContentUploader = contentUploader;
        mContentResolver = mContext.getContentResolver();
        initializeState();
    }

    /**
     * Stops the uploader and then clears its pending media. By contrast, stopUpload keeps the
     * media and clearQueue leaves the uploader as it is.
     */
    private void cancelUpload() {
        mContentUploader.stopMediaUpload();
        mContentUploader.clearUploadMedia();
    }

    /**
     * The field is set first, and the new status is written to the provider right away, so a newly
     * built handler reads back the latest state. The lock is reentrant, so calls from the
     * synchronized event methods do not block.
     */
    private synchronized void changeState(State next) {
        mState = next;
        writeState(next);
        Logger.d("changeState() next:" + mState.getClass().getSimpleName());
    }

    private void clearQueue() {
        mContentUploader.clearUploadMedia();
    }

    /**
     * On first run there is no row, so a NONE row is inserted; writeState only updates and depends
     * on this row existing.
     */
    private synchronized void initializeState() {
        mState = readState();
        if (mState == null) {
            State state = toState(UploadState.NONE);
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", state.getState().toString());
            mContentResolver.insert(UploadContract.UploadStatus.getContentUri(mContext),
                    contentValues);
            mState = state;
        }
    }

    /**
     * Returns the state from the first row, or null when the query gives no cursor or no rows.
     * Try-with-resources closes the cursor and skips a null one.
     */
    private State readState() {
        try (Cursor cursor = mContentResolver.query(
                UploadContract.UploadStatus.getContentUri(mContext),
                UPLOAD_STATUS_PROJECTION,
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return toState(
                        UploadState.fromString(
                                cursor
                                        .getString(
                                                cursor
                                                        .getColumnIndex(
                                                                "status"))));
            }
            /* if cursor == null or cursor.moveToFirst() is false */
            return null;
        }
    }

    private void startUpload() {
        mContentUploader.startMediaUpload();
    }

    private void stopUpload() {
        mContentUploader.stopMediaUpload();
    }

    /**
     * Builds a fresh State for each stored value, with a case for every enum constant.
     */
    private State toState(UploadState state) {
        switch (state) {
            case NONE:
                return new StateNone();
            case IDLE:
                return new StateIdle();
            case UPDATING:
                return new StateUploading();
            case PAUSE:
                return new StatePause();
            case ERROR:
                return new StateError();
            case STORAGE_FULL:
                return new StateStorageFull();
            case SERVICE_ERROR:
                return new StateServiceError();
            case ACCOUNT_ERROR:
                return new StateAccountError();
            case NO_PERMISSION_ERROR:
                return new StateNoPermissionError();
            case WAITING:
                return new StateWaiting();
            case RETRY_RESTRICT_ERROR:
                return new StateRetryRestrictError();
            case RETRY_RESTRICT_STORAGE_FULL:
                return new StateRetryRestrictStorageFull();
            case RETRY_RESTRICT_SERVICE_ERROR:
                return new StateRetryRestrictServiceError();
            case RETRY_RESTRICT_ACCOUNT_ERROR:
                return new StateRetryRestrictAccountError();
            case RETRY_RESTRICT_NO_PERMISSION_ERROR:
                return new StateRetryRestrictNoPermissionError();
            default:
                return new StateIdle();
        }
    }

    /**
     * Updates every row at the status URI because no selection is given; initializeState inserts
     * the row this updates.
     */
    private void writeState(State state) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", state.getState().toString());
        mContentResolver.update(
                UploadContract.UploadStatus.getContentUri(mContext), contentValues, null, null);
    }

    /**
     * Account error occurrence.
     */
    @WorkerThread
    public synchronized void accountError() {
        Logger.d("accountError() current = " + mState.getClass().getSimpleName());
        mState.onAccountError();
    }

    /**
     * Upload cancellation.  It puts the current uploading queue to cancel
     * and returns to IDLE state
     */
    @WorkerThread
    public synchronized void cancel() {
        Logger.d("cancel() current = " + mState.getClass().getSimpleName());
        mState.onCancel();
    }

    /**
     * Upload disabling.  It cancels uploading and turns off uploading.
     */
    @WorkerThread
    public synchronized void disable() {
        Logger.d("disable() current = " + mState.getClass().getSimpleName());
        mState.onDisable();
    }

    /**
     * Upload enabling.  After enabling, uploading is waiting at the IDLE state
     */
    @WorkerThread
    public synchronized void enable() {
        Logger.d("enable() current = " + mState.getClass().getSimpleName());
        mState.onEnable();
    }

    /**
     * Error occurred on upload.
     */
    @WorkerThread
    public synchronized void error() {
        Logger.d("error() current = " + mState.getClass().getSimpleName());
        mState.onError();
    }

    /**
     * Upload finished.
     */
    @WorkerThread
    public synchronized void finish() {
        Logger.d("finish() current = " + mState.getClass().getSimpleName());
        mState.onFinish();
    }

    /**
     * Returns the current status without firing any event or touching the provider.
     */
    public synchronized UploadState getState() {
        return mState.getState();
    }

    /**
     * Networking connected.
     */
    @WorkerThread
    public synchronized void networkingConnected() {
        Logger.d("networkingConnected() current = " + mState.getClass().getSimpleName());
        mState.onConnected();
    }

    /**
     * Networking disconnected.
     */
    @WorkerThread
    public synchronized void networkingDisconnected() {
        Logger.d("networkingDisconnected() current = " + mState.getClass().getSimpleName());
        mState.onDisconnected();
    }

    /**
     * Permission error occurrence.
     */
    @WorkerThread
    public synchronized void noPermissionError() {
        Logger.d("noPermissionError() current = " + mState.getClass().getSimpleName());
        mState.onNoPermissionError();
    }

    /**
     * Upload paused.
     */
    @WorkerThread
    public synchronized void pause() {
        Logger.d("pause() current = " + mState.getClass().getSimpleName());
        mState.onPause();
    }

    /**
     * Restart uploading from an error state.
     */
    @WorkerThread
    public synchronized void restart() {
        // Only StateError and its specific error subclasses react; the retry restrict states
        // ignore this call.
        Logger.d("retry() current = " + mState.getClass().getSimpleName());
        mState.onRestart();
    }

    /**
     * Re-applies the uploader action for the loaded state without changing it. UPDATING starts the
     * uploader; error, pause, waiting and retry restrict states stop it; NONE and IDLE stop it and
     * clear the queue.
     */
    @WorkerThread
    public synchronized void restoreState() {
        mState.onRestoreState();
    }

    /**
     * Resume uploading.
     */
    @WorkerThread
    public synchronized void resume() {
        Logger.d("resume() current = " + mState.getClass().getSimpleName());
        mState.onResume();
    }

    /**
     * Service error occurrence.
     */
    @WorkerThread
    public synchronized void serviceError() {
        Logger.d("onServiceError() current = " + mState.getClass().getSimpleName());
        mState.onServiceError();
    }

    /**
     * Upload start.  If it is IDLE state, start uploading.
     */
    @WorkerThread
    public synchronized void start() {
        // Acts in IDLE, WAITING and the retry restrict states; every other state ignores it.
        Logger.d("start() current = " + mState.getClass().getSimpleName());
        mState.onStart();
    }

    /**
     * Upload stopping.  It returns to IDLE state waiting next uploading.
     */
    @WorkerThread
    public synchronized void stop() {
        Logger.d("stop() current = " + mState.getClass().getSimpleName());
        // In UPDATING the uploader is also stopped before the queue is cleared; in error, pause,
        // waiting and retry restrict states only the queue is cleared.
        mState.onStop();
    }

    /**
     * Storage full occurrence.
     */
    @WorkerThread
    public synchronized void storageFull() {
        Logger.d("onStorageFull() current = " + mState.getClass().getSimpleName());
        mState.onStorageFull();
    }

    /**
     * Moves an error state to its retry restrict state.
     */
    @WorkerThread
    public synchronized void updateRetryRestrict() {
        Logger.d("updateRetryRestrict() current = " + mState.getClass().getSimpleName());
        // Only the five error states move. Their retry restrict forms and all other states ignore
        // it, so a second call does nothing.
        mState.onUpdateRetryRestrict();
    }
}
