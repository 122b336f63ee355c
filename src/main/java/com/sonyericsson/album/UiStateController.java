package com.sonyericsson.album;

import android.support.annotation.NonNull;

import com.sonyericsson.album.actionlayer.ActionLayer;
import com.sonyericsson.album.actionlayer.ActionLayerFragmentManager;
import com.sonyericsson.album.actionlayer.ActionLayerStateController;
import com.sonyericsson.album.actionlayer.ManualBurstListActionLayerFragment;
import com.sonyericsson.album.fullscreen.PresentationListener.PresentationActionType;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.list.AlbumItem;

import java.util.HashMap;

/**
 * Controls the Ui elements of the Album application such as the SystemUi and action layers.
 */
public class UiStateController {

    /**
     * Per type, which elements showUi shows and isUiShowing expects, in the order action layer,
     * top bars, navigation bar.
     */
    private static final HashMap<PresentationActionType, UiVisibilityInfo> UI_VISIBILITY_MAP = new HashMap<>();
    static {
        UI_VISIBILITY_MAP.put(PresentationActionType.IMAGE, new UiVisibilityInfo(true, true, true));
        UI_VISIBILITY_MAP.put(PresentationActionType.MULTI_IMAGES,
                new UiVisibilityInfo(false, false, true));
        UI_VISIBILITY_MAP.put(PresentationActionType.PREDICTIVE_CAPTURE, new UiVisibilityInfo(true,
                false, true));
        UI_VISIBILITY_MAP.put(PresentationActionType.MANUAL_BURST,
                new UiVisibilityInfo(true, true, true));
    }

    private final ActionLayerStateController mActionLayerStateController;
    /**
     * Saved visibility per presentation type; null or absent means nothing to restore, and a
     * restore clears the entry.
     */
    private final HashMap<PresentationActionType, Boolean> mVisibilityStateMap = new HashMap<>();

    /**
     * Both managers stay null until set and again after destroy; every use checks for null, so
     * calls made before setup do nothing.
     */
    private SystemUiVisibilityManager mSystemUiVisibilityManager;
    private ActionLayerFragmentManager mActionLayerFragmentManager;

    /**
     * Create instance of UiStateController.
     * @param activity the Activity that is used for setting up the ActionLayerStateController.
     */
    UiStateController(@NonNull final BaseActivity activity) {
        mActionLayerStateController = new ActionLayerStateController(activity);
    }

    /**
     * Clean up.
     */
    void destroy() {
        // Nulling after destroy makes later calls no-ops and lets destroy run more than once.
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.destroy();
            mSystemUiVisibilityManager = null;
        }

        if (mActionLayerFragmentManager != null) {
            mActionLayerFragmentManager.destroy();
            mActionLayerFragmentManager = null;
        }
    }

    /**
     * Sets the ActionLayerFragmentManager which will provide the current ActionLayer.
     *
     * @param actionLayerFragmentManager Instance to keep a reference to.
     */
    void setActionLayerFragmentManager(final ActionLayerFragmentManager actionLayerFragmentManager) {
        mActionLayerFragmentManager = actionLayerFragmentManager;
    }

    /**
     * Set the system ui visibility manager.
     *
     * @param systemUiVisibilityManager The systemUi visibility manager.
     */
    void setSystemUiVisibilityManager(
            final SystemUiVisibilityManager systemUiVisibilityManager) {
        mSystemUiVisibilityManager = systemUiVisibilityManager;
    }

    /**
     * Get the current PresentationActionType.
     * @return the current PresentationActionType
     */
    PresentationActionType getCurrentPresentationActionType() {
        return mActionLayerStateController.getPresentationActionType();
    }

    /**
     * Get the current ActionLayerFragmentManager.
     * @return the current ActionLayerFragmentManager
     */
    ActionLayerFragmentManager getActionLayerManager() {
        return mActionLayerFragmentManager;
    }

    /**
     * Hide the action layer.
     */
    void hideActionLayer() {
        ActionLayer actionLayer = getActionLayer();
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    /**
     * Show the action layer.
     */
    void showActionLayer() {
        ActionLayer actionLayer = getActionLayer();
        if (actionLayer != null) {
            actionLayer.show();
        }
    }

    /**
     * @return True, if the action layer is showing.
     */
    boolean isActionLayerShowing() {
        ActionLayer actionLayer = getActionLayer();
        return actionLayer != null && actionLayer.isShowing();
    }

    /**
     * Sets the albumItem data for the current ActionLayer.
     *
     * @param albumItem The data that will be used.
     */
    void setActionLayerData(final AlbumItem albumItem) {
        ActionLayer actionLayer = getActionLayer();
        if (actionLayer != null) {
            actionLayer.setAlbumItem(albumItem);
        }
    }

    /**
     * Loads the manual burst thumbnail when the fullscreen image is loaded.
     *
     * @param index Thumbnail index to load.
     */
    void notifyFullscreenImageLoaded(final int index) {
        ActionLayer actionLayer = getActionLayer();
        // Only the manual burst list layer loads thumbnails; for any other layer the call is
        // ignored.
        if (actionLayer != null && actionLayer instanceof ManualBurstListActionLayerFragment) {
            ((ManualBurstListActionLayerFragment)actionLayer).loadThumbnail(index);
        }
    }

    /**
     * Notifies current action layer to invalidate.
     */
    void invalidateActionLayer() {
        ActionLayer actionLayer = getActionLayer();
        if (actionLayer != null) {
            actionLayer.invalidate();
        }
    }

    /**
     * Accessibility - Request focus on the current actionLayer.
     */
    void requestActionLayerFocus() {
        ActionLayer actionLayer = getActionLayer();
        if (actionLayer != null) {
            actionLayer.requestFocus();
        }
    }

    /** Resets the ActionLayer state. */
    void resetActionLayerStateController() {
        mActionLayerStateController.reset();
    }

    /**
     * Sets the latest presentation action type, saving the visibility state of the previous one.
     *
     * @param type The new PresentationActionType.
     * @param currentPresentationData The current PresentationData.
     */
    void setPresentationActionType(final PresentationActionType type,
            final PresentationData currentPresentationData) {
        // Read before the state controller switches, so that isUiShowing below still judges the
        // old type and the state is saved under it.
        final PresentationActionType previousType = getCurrentPresentationActionType();
        if (shouldSaveVisibility(type, previousType)) {
            setVisibilityState(previousType, isUiShowing());
        }
        // May be null for a type missing from the map, such as NONE; it is passed on unchanged.
        final UiVisibilityInfo visibilityInfo = UI_VISIBILITY_MAP.get(type);
        mActionLayerStateController.setPresentationActionType(type, currentPresentationData,
                visibilityInfo);
    }

    /**
     * Shows the system UI parts selected by the parameters.
     *
     * @param showTopBars if the top bars should be visible or hidden.
     * @param showNavigationBar if the navigation bar should be visible or hidden.
     */
    void showSystemUi(final boolean showTopBars, final boolean showNavigationBar) {
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.showSystemUi(showTopBars, showNavigationBar);
        }
    }

    /**
     * Hides the system UI parts selected by the parameters.
     *
     * @param hideTopBars If the system top bars should be hidden.
     * @param hideNavigationBar If the navigation bar should be visible or hidden.
     */
    void hideSystemUi(final boolean hideTopBars, final boolean hideNavigationBar) {
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.hideSystemUi(hideTopBars, hideNavigationBar);
        }
    }

    /**
     * Shows the navigation bar and hides the top bars.
     */
    void showNavigationBarAndHideTopBars() {
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.showNavigationBarAndHideTopBars();
        }
    }

    /**
     * Displays or hides the status bar overlay.
     *
     * @param visibility True if the status bar overlay should be visible, false otherwise.
     */
    void setStatusBarOverlayVisibility(final boolean visibility) {
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.setStatusBarOverlayVisibility(visibility);
        }
    }

    /**
     * Changes the system UI color mode.
     *
     * @param colorMode The new color mode.
     */
    void setSystemUiColorMode(final ColorMode colorMode) {
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.setSystemUiColorMode(colorMode);
        }
    }

    /**
     * Updates the visibility state map with new state.
     *
     * @param type PresentationActionType.
     * @param state The new visibility state.
     */
    void setVisibilityState(final PresentationActionType type, final boolean state) {
        // Null and NONE are never stored.
        if (isValidPresentationActionType(type)) {
            mVisibilityStateMap.put(type, state);
        }
    }

    /** Saves the current visibility state of all visible elements controlled by this manager. */
    void saveVisibilityState() {
        PresentationActionType type = getCurrentPresentationActionType();
        if (isValidPresentationActionType(type)) {
            setVisibilityState(type, isUiShowing());
        }
    }

    /** Restores the previously saved visibility state for all visible elements. */
    void restoreVisibilityState() {
        PresentationActionType type = getCurrentPresentationActionType();
        if (!isValidPresentationActionType(type)) {
            return;
        }

        Boolean visibilityState = mVisibilityStateMap.get(type);
        if (visibilityState == null) {
            return;
        }

        // Calls showUi or hideUi only when a value was saved.
        if (visibilityState) {
            showUi();
        } else {
            hideUi();
        }
        // Visibility settings are used only once so they are reset.
        mVisibilityStateMap.put(type, null);
    }

    /**
     * Whether the UI is showing or not.
     * @return true if the UI is showing false otherwise.
     */
    boolean isUiShowing() {
        PresentationActionType type = getCurrentPresentationActionType();
        if (!isValidPresentationActionType(type)) {
            return false;
        }
        UiVisibilityInfo info = UI_VISIBILITY_MAP.get(type);
        if (info == null) {
            return false;
        }
        // Showing means every element matches the configuration, hidden ones included:
        // MULTI_IMAGES counts as showing only with the action layer and top bars hidden and the
        // navigation bar shown.
        return info.shouldShowActionLayer() == isActionLayerShowing()
                && info.shouldShowTopBars() == isTopBarsShowing()
                && info.shouldShowNavigationBar() == isNavigationBarShowing();
    }

    /** Shows UI elements according to currently configured presentation action type. */
    void showUi() {
        PresentationActionType type = getCurrentPresentationActionType();
        if (!isValidPresentationActionType(type)) {
            return;
        }
        UiVisibilityInfo info = UI_VISIBILITY_MAP.get(type);
        // An action layer that the configuration excludes is left as it is, not hidden.
        if (info.shouldShowActionLayer()) {
            showActionLayer();
        }
        // Parts the configuration excludes are hidden first, then the wanted parts are shown; for
        // IMAGE the hide call is hideSystemUi(false, false).
        hideSystemUi(!info.shouldShowTopBars(), !info.shouldShowNavigationBar());
        showSystemUi(info.shouldShowTopBars(), info.shouldShowNavigationBar());
    }

    /** Hides UI elements. */
    void hideUi() {
        hideActionLayer();
        // Hides every element whatever the current type.
        hideSystemUi(true, true);
    }

    /**
     * Updates SystemUi color mode.
     */
    void updateSystemUiColorMode() {
        if (mSystemUiVisibilityManager != null) {
            mSystemUiVisibilityManager.updateSystemUiColorMode();
        }
    }

    private ActionLayer getActionLayer() {
        return mActionLayerFragmentManager != null ? mActionLayerFragmentManager.getActionLayer()
                : null;
    }

    private boolean isNavigationBarShowing() {
        // Without a system UI manager the bars are reported as hidden.
        return mSystemUiVisibilityManager != null
                ? mSystemUiVisibilityManager.isNavigationBarShowing() : false;
    }

    private boolean isTopBarsShowing() {
        return mSystemUiVisibilityManager != null
                ? mSystemUiVisibilityManager.isTopBarsShowing() : false;
    }

    private boolean isValidPresentationActionType(final PresentationActionType type) {
        // Null and NONE both mean there is no presentation to save or restore state for.
        return !(type == null || PresentationActionType.NONE.equals(type));
    }

    private boolean shouldSaveVisibility(final PresentationActionType newType,
            final PresentationActionType currentType) {
        // Saves only on a real change between two non-null types; a NONE previous type passes
        // here, but setVisibilityState discards it.
        if (newType == null) {
            return false;
        }
        if (currentType == null) {
            return false;
        }
        return currentType != newType;
    }
}
