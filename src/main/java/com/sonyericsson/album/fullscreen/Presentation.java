package com.sonyericsson.album.fullscreen;

import android.view.View;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.AccessibilityFocusable;
import com.sonyericsson.album.ui.Focusable;
import com.sonyericsson.album.util.TextureRef;

import java.util.Set;

/**
 * Common interface for a Presentation.
 */
public interface Presentation extends GestureRecognizerListener, KeyEventListener, Focusable, AccessibilityFocusable {
    /**
     * Allocates resources needed for Presentation and registers listeners.
     */
    void attach();

    /**
     * Frees resources allocated in attach and unregisters listeners.
     */
    void detach();

    /**
     * Destroy function for the presentation, this is called when the
     * containing Fullscreen class is destroyed.
     */
    void destroy();

    /**
     * Callback method called when doing a swipe and showing the next or previous image.
     *
     * @param isShown whether the target of the swipe was actually shown.
     * @param targetItem the item that was swiped to.
     */
    void onPresentationSwitch(boolean isShown, AlbumItem targetItem);

    /**
     * Resume the Presentation.
     *
     * @param overlayHidden Indicate if overlay is hidden or not.
     * @param overlayCloseFlags set of {@link FullscreenFlags} that indicates
     * the reason behind closing the overlay.
     */
    void resume(boolean overlayHidden, Set<FullscreenFlags> overlayCloseFlags);

    /**
     * Pause the Presentation.
     */
    void pause();

    /**
     * Handles back event fired from the Fullscreen.
     *
     * @return true if the back was handled locally, false will let Fullscreen
     *         handle the back.
     */
    boolean onBack();

    /**
     * Moves position to the provided index.
     *
     * @param index Index to move to.
     */
    void moveTo(int index);

    /**
     * Replaces main scene with a slide show presentation.
     *
     * @param imagesGenerator to create any remaining images.
     * @param rootView the overlay root view to add the slideshow presentation
     * to.
     */
    void startSlideshow(SteppingCondition imagesGenerator, View rootView);

    /**
     * Replaces main scene with multi image view.
     */
    void startMultiImageViewMode();

    /**
     * Replaces main scene with the image presentation.
     *
     * @param adapter the {@link ItemAdapter} to use.
     * @param index the first item to show.
     */
    void startSelectedImageViewMode(ItemAdapter adapter, int index);

    /**
     * Notifies presentation that surface is changed.
     *
     * @param surfaceChanged if the surface size is changed or not.
     */
    void onSurfaceChanged(boolean surfaceChanged);

    /**
     * Notifies presentations that layout settings are changed.
     *
     * @param layoutSettings new layout settings.
     */
    void onLayoutChanged(LayoutSettings layoutSettings);

    /**
     * Updates the presentation dimension.
     */
    void updateDimension();

    /**
     * Returns if the Presentation is running or not.
     *
     * @return true if the Presentation is running, and false if not.
     */
    boolean isRunning();

    /**
     * Refresh the presentation.
     */
    void refresh();

    /**
     * Returns the item that it currently being shown.
     *
     * @return the item that it currently being shown.
     */
    AlbumItem getCurrentItem();

    /**
     * Returns metadata for the item that is currently being shown.
     *
     * @return metadata for the item that is currently being shown.
     */
    Object getCurrentItemMetadata();

    /**
     * Returns main texture for the item being shown.
     *
     * @return main texture for the item being shown.
     */
    TextureRef getCurrentItemTexture();

    /**
     * Returns the next item that is adjacent to the one being shown.
     *
     * @return the next item that is adjacent to the one being shown.
     */
    AlbumItem getNextItem();

    /**
     * Returns the previous item that is adjacent to the one being shown.
     *
     * @return the previous item that is adjacent to the one being shown.
     */
    AlbumItem getPreviousItem();

    /**
     * Returns the current presentation action type.
     *
     * @return the current presentation action type which is forwarded to the listener on update.
     */
    PresentationListener.PresentationActionType getCurrentPresentationActionType();

    /**
     * Returns the {@link ItemAdapter} currently in use by the Fullscreen.
     *
     * @return the {@link ItemAdapter} currently in use by the Fullscreen.
     */
    ItemAdapter getFullscreenItemAdapter();

    /**
     * Returns the media type controller currently in use by the Presentation if there is a image node displayed,
     * if no image nodes are being displayed null will be returned.
     *
     * @return media type controller for the currently displayed media, or null if there is no image node being
     * displayed (e.g. in multi image view).
     */
    MediaTypeController getCurrentMediaTypeController();
}
