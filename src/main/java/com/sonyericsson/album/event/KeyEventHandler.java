package com.sonyericsson.album.event;

import android.view.KeyEvent;

/**
 * Provides a way for components to be able to listen for keyboard events in
 * addition to being able to handle them in individual fragments.
 */
public interface KeyEventHandler {

    /**
     * Each added callback should later be removed through removeKeyEventCallback.
     */
    void addKeyEventCallback(KeyEvent.Callback callback);

    void removeKeyEventCallback(KeyEvent.Callback callback);
}
