package com.sonyericsson.album.fullscreen;

import android.support.annotation.Nullable;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Listener to receive events from the fullscreen.
 */
public interface FullscreenListener {

    /**
     * Called from the {@link PresentationLayer} when the focused item has changed.
     *
     * @param focusedNodeItem The image node that is now in focus.
     */
    void onFocusedItemChanged(ImageNode focusedNodeItem);

    /**
     * Called from the {@link PresentationLayer} when the focus is moved (without regards to
     * {@link ImageNode}).
     */
    void onFocusMoved();

    /**
     * Called from the {@link PresentationLayer} when the focused item has been clicked.
     *
     * @param focusedItem The image node that was clicked.
     */
    void onFocusedItemClicked(ImageNode focusedItem);

    /**
     * Called from the {@link PresentationLayer} when the overlay icon has been pressed.
     *
     * @param focusedNodeItem The image node that is now in focus.
     */
    boolean onOverlayIconPressed(ImageNode focusedNodeItem);

    /**
     * Called when remark timestamp effect button was pressed.
     */
    void onRemarkEffectPressed();

    /**
     * Called when change image has started from the presentation layer.
     */
    boolean onChangeImageStarted();

    /**
     * Called when the presentation layer want to change image.
     * @param listener The listener for the keyguard dismiss.
     */
    void onChangeImageRequired(KeyguardDismissCallbackListener listener);

    /**
     * Called from the {@link PresentationLayer} when an image is selected.
     *
     * @param position The item position (index) in the album.
     */
    void onImageSelected(int position);

    /**
     * Called when showing an image has completed.
     *
     * @param item The current item.
     */
    void onShowImageCompleted(ImageNode item);

    /**
     * Called when loading of an image fails.
     *
     * @param item The current item.
     */
    void onShowImageFailed(@Nullable ImageNode item);

    /**
     * Called when the fullscreen is attached.
     *
     * @param item The current item.
     */
    void onFullscreenAttached(AlbumItem item);

    /**
     * Called when the fullscreen is detached.
     */
    void onFullscreenDetached();

    /**
     * Called on image loading events.
     *
     * @param position the Current image position.
     */
    void onFullscreenImageLoaded(int position);

    /**
     * Called when the fullscreen listen to hide ui event.
     */
    void onHideUi();

    /**
     * Called when the UI is on Presentation mode and the Action type or the loaded action changed.
     *
     * @param type The action type.
     * @param data The data attached to the action.
     */
    void onPresentationActionTypeChanged(PresentationListener.PresentationActionType type,
            PresentationData data);

    /**
     * Called after user pinch out content in fullscreen.
     */
    void onFullScreenPinchOut();

    /**
     * Called after user swipe back content in fullscreen.
     */
    void onFullScreenSloppyBack();
}
