package com.sonyericsson.album.ui;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Manages the state of the UI and should be notified by using {@code #setPrepared} and {@code #setShowing}.
 * When the UI becomes shown, the listener will be notified via {@code UiStateListener#onUiReady}.
 */
public class UiStateHandler {

    private final UiStateListener mUiStateListener;
    private boolean mIsShowing;
    private boolean mIsPrepared;

    /**
     * Constructor.
     *
     * @param uiStateListener The listener that wants to know about the state of the Ui
     */
    public UiStateHandler(UiStateListener uiStateListener) {
        mUiStateListener = uiStateListener;
    }

    /**
     * Notify about the prepared state
     * @param isPrepared true if the UI is prepared
     */
    public synchronized void setPrepared(boolean isPrepared) {
        // Setting the prepared state never notifies the listener.
        mIsPrepared = isPrepared;
    }

    /**
     * Notify about the shown state
     * @param isShowing true if the UI is shown
     */
    public synchronized void setShowing(boolean isShowing) {
        // Only a change of state goes further, so repeated calls with true do not call onUiReady
        // again.
        if (mIsShowing == isShowing) {
            return;
        }
        mIsShowing = isShowing;
        if (mIsShowing) {
            // Called while the lock is held, so the other synchronized methods block until the
            // listener returns. Becoming hidden notifies nothing.
            mUiStateListener.onUiReady();
        }
    }

    /**
     * Might be called from other threads
     * @return true if the UI is shown
     */
    public synchronized boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Might be called from other threads
     * @return true if the UI is prepared
     */
    public synchronized boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * @param context Application context
     * @return an instance of UiStateHandler or null
     */
    @Nullable
    public static UiStateHandler getInstance(Context context) {
        // Returns null whenever the context does not implement UiStateHandlerAccessor.
        if (context instanceof UiStateHandlerAccessor) {
            return ((UiStateHandlerAccessor) context).getUiStateHandler();
        }
        return null;
    }

    /**
     * Implement this on your Application
     */
    public interface UiStateHandlerAccessor {
        public UiStateHandler getUiStateHandler();
    }

    /**
     * Interface used to notify any listener about UI state changes.
     */
    public interface UiStateListener {
        /**
         * Called when Ui is ready.
         */
        public void onUiReady();
    }
}
