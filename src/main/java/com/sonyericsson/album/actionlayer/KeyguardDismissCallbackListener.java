package com.sonyericsson.album.actionlayer;

/**
 * Listener API for keyguard dismissal.
 */
public interface KeyguardDismissCallbackListener {
    /**
     * Called when the keyguard is dismissed.
     * Triggered when the user successfully entered his/her credentials.
     */
    void onDismissSucceeded();

    /**
     * Will be called in case the keyguard could not be shown.
     */
    void onDismissError();

    /**
     * Will be called if the user cancels the keyguard screen.
     */
    void onDismissCancelled();
}
