package com.sonyericsson.album;

/**
 * Listener which will inform when the application was reinitialized.
 */
public interface ReinitListener {

    /**
     * Called when the system was reinitialized.
     *
     * @param isRecreation boolean saying if the activity have been restored.
     */
    public void onReinit(boolean isRecreation);
}
