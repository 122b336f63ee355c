package com.sonyericsson.album.actionlayer;

/**
 * Interface for keyguard handling.
 */
public interface KeyguardHelper {

    /**
     * Checks whether the keyguard should be shown.
     *
     * @return True if the keyguard should be shown, otherwise false.
     */
    boolean isKeyguardNeeded();

    /**
     * Shows the keyguard.
     *
     * @param keyguardDismissListener The listener notified about the dismiss result.
     */
    void showKeyguard(KeyguardDismissCallbackListener keyguardDismissListener);
}
