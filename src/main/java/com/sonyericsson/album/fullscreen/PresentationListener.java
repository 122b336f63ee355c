package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;

/**
 * Listener for communication between Fullscreen and its Presentations.
 */
public interface PresentationListener {

    /**
     * The kind of content a presentation is showing.
     */
    enum PresentationActionType {
        /**
         * The presentation action type is unset.
         */
        NONE,
        /**
         * Viewing a single full screen image.
         */
        IMAGE,
        /**
         * Viewing full screen multiview.
         */
        MULTI_IMAGES,
        /**
         * Viewing predictive capture preview.
         */
        PREDICTIVE_CAPTURE,
        /**
         * Viewing a single item in a manual burst selection screen.
         */
        MANUAL_BURST
    }

    /**
     * Called when the presentation should be changed to the provided action type.
     *
     * @param presentationActionType The action type for the presentation to change to.
     * @param data The data needed for the presentation.
     */
    void onPresentationActionTypeChanged(PresentationActionType presentationActionType, PresentationData data);

    /**
     * Called when an image has been loaded successfully.
     *
     * @param index The index of the image.
     */
    void onFullscreenImageLoaded(int index);

    /**
     * Called when the index of the centered image changed.
     *
     * @param index Index of the centered image.
     */
    void onFullscreenItemIndexChanged(int index);

    /**
     * Called when the currently focused ImageNode changed.
     *
     * @param node The new focused node.
     */
    void onFocusedItemChanged(ImageNode node);

    /**
     * Called when the currently focused ImageNode is shown.
     *
     * @param node The item that was shown.
     */
    void onShowImageCompleted(ImageNode node);

    /**
     * Called when the focused ImageNode was not able to show.
     *
     * @param node The node that we tried to show.
     */
    void onShowImageFailed(ImageNode node);

    /**
     * Called when exit from fullscreen is required.
     */
    void onExitFullscreenByPinchOut();

    /**
     * Called when exit from fullscreen is required.
     */
    void onExitFullscreenBySloppyBack();

    /**
     * Called when exit from the manual burst select screen is required.
     */
    void onExitManualBurstSelectScreen();

    /**
     * Called when change image is required.
     *
     * @param listener Callback for change image started.
     */
    void onChangeImageRequired(KeyguardDismissCallbackListener listener);

    /**
     * Called when change image has been started.
     *
     * @return True if change image was started, false if change image could not be started.
     */
    boolean onChangeImageStarted();

    /**
     * Called when a fullscreen item has been clicked.
     *
     * @param node the image node for the clicked full screen item
     * @param clickEvent the click event that triggered the onClick action
     */
    void onFocusedItemClicked(ImageNode node, FullscreenClickEventFactory.FullScreenClickEvent clickEvent);
}
