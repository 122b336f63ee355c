package com.sonyericsson.album.actionlayer;

import com.sonyericsson.album.UiVisibilityInfo;
import com.sonyericsson.album.actionlayer.data.ActionLayerData;
import com.sonyericsson.album.actionlayer.data.ActionLayerDataFactory;
import com.sonyericsson.album.fullscreen.PresentationListener;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * ActionLayerStateController
 * reacts on focus changes and controls the ActionLayer.
 */
public class ActionLayerStateController {

    private final ActionLayerHost mHost;
    private PresentationListener.PresentationActionType mCurrentActionType;

    /**
     * The host of the ActionLayerStateController.
     */
    public interface ActionLayerHost {
        /**
         * Call-back when the state is changed.
         * @param layerType the layerType to switch to.
         * @param actionLayerData the data for the layer.
         * @param uiVisibilityInfo the uiVisibility information, in order to
         * update system ui and update fullscreen.
         */
        void onSwitchActionLayer(ActionLayerType layerType, ActionLayerData actionLayerData,
                                 UiVisibilityInfo uiVisibilityInfo);
    }

    /**
     * Create an ActionLayerStateController.
     * @param host the host.
     */
    public ActionLayerStateController(ActionLayerHost host) {
        mHost = host;
        mCurrentActionType = PresentationListener.PresentationActionType.NONE;
    }

    /**
     * Set the current ActionType to the state controller.
     * @param actionType the current actionType.
     * @param presentationData the data for the layer.
     * @param uiVisibilityInfo the UI visibility info.
     */
    public void setPresentationActionType(PresentationListener.PresentationActionType actionType,
                                          PresentationData presentationData,
                                          UiVisibilityInfo uiVisibilityInfo) {
        // A null action type is treated as NONE.
        if (actionType == null) {
            actionType = PresentationListener.PresentationActionType.NONE;
        }

        // Repeating the current type does nothing, even if presentationData has changed.
        if (mCurrentActionType == actionType) {
            return;
        }

        ActionLayerType layerType = getActionLayerType(actionType, presentationData);
        // The current type is not updated here, so a later call with the same type tries again.
        if (layerType == null) {
            return;
        }
        mCurrentActionType = actionType;

        ActionLayerData actionLayerData = ActionLayerDataFactory.fromPresentationData(presentationData);
        // Internal state is changing, inform external.
        mHost.onSwitchActionLayer(layerType, actionLayerData, uiVisibilityInfo);
    }

    /**
     * Get the current active PresentationActionType.
     * @return the action type that is currently active.
     */
    public PresentationListener.PresentationActionType getPresentationActionType() {
        return mCurrentActionType;
    }

    /**
     * Reset all states and hide all layers.
     */
    public void reset() {
        mCurrentActionType = PresentationListener.PresentationActionType.NONE;
        // Always notifies the host, even when the type is already NONE.
        UiVisibilityInfo visibility = new UiVisibilityInfo(false, false, false);
        mHost.onSwitchActionLayer(ActionLayerType.NONE, null, visibility);
    }

    private ActionLayerType getActionLayerType(PresentationListener.PresentationActionType actionType,
                                               PresentationData data) {
        ActionLayerType layerType;

        switch (actionType) {
            case IMAGE:
                // Only menu capable items get menu handling.
                AlbumItem item = data.getAlbumItem();
                if (item == null || !item.hasActionSupport(AlbumItemActions.MENU_SUPPORT)) {
                    layerType = null;
                } else {
                    layerType = ActionLayerType.CONTENT_OPTIONS;
                }
                break;
            case MULTI_IMAGES:
                // Multiple images get no layer, so any current layer is removed.
                layerType = ActionLayerType.NONE;
                break;
            case PREDICTIVE_CAPTURE:
                layerType = ActionLayerType.PREDICTIVE_CAPTURE_ACTIONS;
                break;
            case MANUAL_BURST:
                layerType = ActionLayerType.MANUAL_BURST_LIST_VIEW;
                break;
            default:
                layerType = null;
                break;
        }
        return layerType;
    }
}
