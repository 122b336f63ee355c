package com.sonyericsson.album.ui.components;

import android.view.KeyEvent;

import com.sonyericsson.scenic.SceneNode;

/**
 * Basic interface for buttons and dialogs.
 * <p>
 * <b>Note: All methods must be called on the GL thread.</b>
 */
public interface UiComponent extends KeyEvent.Callback {
    /**
     * Get SceneNode that holds the component.
     *
     * @return {@link SceneNode} of the component.
     */
    public abstract SceneNode getRoot();

    /**
     * Clears components graphics resources.
     */
    public abstract void destroy();

    /**
     * Clears and reloads resources like textures.
     */
    public abstract void onSurfaceChanged();

    /**
     * Callback invoked when the focus changes.
     *
     * @param focus True if is in focus. False otherwise.
     */
    public abstract void onFocusChanged(boolean focus);

    /**
     * Attach a listener to this component. <code>onClick()</code> of this
     * listener will be invoked when the component is clicked.
     *
     * @param listener {@link UiComponent.OnClickListener} to attach.
     */
    public abstract void addOnClickListener(OnClickListener listener);

    /**
     * Removes a previously attached listener.
     *
     * @param listener {@link OnClickListener} to remove.
     */
    public abstract void removeOnClickListener(OnClickListener listener);

    /**
     * Interface definition for a callback to be invoked when the button is
     * pressed.
     */
    public interface OnClickListener {
        /**
         * Invoked for a received click on the button.
         */
        void onClick();
    }
}
