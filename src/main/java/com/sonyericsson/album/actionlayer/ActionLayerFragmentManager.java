package com.sonyericsson.album.actionlayer;

import android.app.FragmentManager;
import android.view.View;

import com.sonyericsson.album.actionlayer.data.ActionLayerData;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.fragment.FragmentHandler;

/**
 * Helper class to manage the ActionLayer fragment.
 */
public class ActionLayerFragmentManager {

    /**
     * Tag under which every action layer fragment is added.
     */
    private static final String ID_ACTION_LAYER = "action_layer";

    /**
     * Lets an action layer take the focus from the scenic view while it shows its own panels and
     * give it back when they close.
     */
    public interface ScenicViewFocusController {
        /**
         * Sets whether the scenic view can take focus.
         *
         * @param focusable true if the scenic view may take focus.
         */
        void setScenicViewFocusability(boolean focusable);
    }

    private final FragmentManager mFragmentManager;

    private final int mContainerId;

    private final ActionListener mActionListener;

    private final KeyguardHelper mKeyguardHelper;

    private AbstractActionLayerFragment mCurrentLayer;

    /**
     * Create an ActionLayerFragmentManager.
     * @param fragmentManager the fragment manager used as parent
     * @param containerId the container ID for the fragment
     * @param actionListener the actionlistener for the fragment
     * @param keyguardHelper the keyguard helper for the fragment
     */
    public ActionLayerFragmentManager(FragmentManager fragmentManager, int containerId, ActionListener actionListener,
            KeyguardHelper keyguardHelper) {
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        mActionListener = actionListener;
        mKeyguardHelper = keyguardHelper;
    }

    /**
     * Call this method to release resources taken by the action layer.
     */
    public void destroy() {
        releaseCurrentLayer();
    }

    private void releaseCurrentLayer() {
        if (mCurrentLayer != null) {
            // Stops the old layer from sending actions. The fragment itself is not removed here.
            mCurrentLayer.setActionListener(null);
            mCurrentLayer.setKeyguardHelper(null);
            mCurrentLayer = null;
        }
    }

    /**
     * @return the current action layer, or null if there is none.
     */
    public ActionLayer getActionLayer() {
        return mCurrentLayer;
    }

    /**
     * Switch the action layer based on the layer type given.
     * @param layerType the type to switch to.
     * @param actionLayerData the action layer data, used for creating a new layer.
     * @param extras the view mode used when creating a new layer.
     */
    public void switchActionLayer(ActionLayerType layerType, ActionLayerData actionLayerData,
                            ActionLayerViewMode extras) {
        // Keeps the existing fragment when the type is unchanged; only the album item is updated.
        if (mCurrentLayer == null || mCurrentLayer.getType() != layerType) {
            if (layerType == ActionLayerType.NONE) {
                // NONE removes the layer and skips setAlbumItem, because there is no layer left.
                removeActionLayer();
                return;
            }
            mCurrentLayer = replaceActionLayer(layerType, actionLayerData, extras);
        }
        // Without data the layer gets a null album item.
        AlbumItem item = actionLayerData != null ? actionLayerData.getAlbumItem() : null;
        mCurrentLayer.setAlbumItem(item);
    }

    /**
     * Check if the current active layer is initially visible.
     * @return true if initial visibility is View.VISIBLE. false if no current active layer
     */
    public boolean isCurrentLayerVisibleInitially() {
        return mCurrentLayer != null && mCurrentLayer.getInitialVisibility() == View.VISIBLE;
    }

    private AbstractActionLayerFragment replaceActionLayer(ActionLayerType layerType, ActionLayerData actionLayerData,
                                                           ActionLayerViewMode extras) {
        // Replace action layer
        releaseCurrentLayer();
        AbstractActionLayerFragment actionLayer = createActionLayer(layerType, actionLayerData, extras);
        // Set before the fragment is created. ActionItemSet stores these and replays them when the
        // items are created.
        actionLayer.setActionListener(mActionListener);
        actionLayer.setKeyguardHelper(mKeyguardHelper);

        FragmentHandler.replaceFragment(mFragmentManager, mContainerId, actionLayer,
                ID_ACTION_LAYER);

        return actionLayer;
    }

    /**
     * Removes the current actionLayer
     */
    public void removeActionLayer() {
        if (mCurrentLayer != null) {
            // Hidden and detached from the listeners before removal, so no late action reaches the
            // host.
            mCurrentLayer.hide();
            mCurrentLayer.setActionListener(null);
            mCurrentLayer.setKeyguardHelper(null);
            FragmentHandler.removeFragment(mFragmentManager, mCurrentLayer, true);
            mCurrentLayer = null;
        }
    }

    private AbstractActionLayerFragment createActionLayer(ActionLayerType layerType, ActionLayerData actionLayerData,
                                                          ActionLayerViewMode extras) {
        AbstractActionLayerFragment layer;
        switch (layerType) {
            case CONTENT_OPTIONS:
                layer = FullscreenActionLayerFragment.newInstance(extras);
                break;
            case PREDICTIVE_CAPTURE_ACTIONS:
                layer = PdcActionLayerFragment.newInstance();
                break;
            case MANUAL_BURST_LIST_VIEW:
                layer = ManualBurstListActionLayerFragment.newInstance(actionLayerData);
                break;
            // NONE also ends up here; switchActionLayer handles NONE before calling this.
            default:
                throw new IllegalStateException("Failed to create action layer:" + layerType);
        }
        return layer;
    }

    /**
     * Checking multiple selection ability
     * @return true if it is current layer fragment for multiple selection available
     */
    public boolean isMultipleSelectionModeAvailable() {
        if (mCurrentLayer != null) {
            return mCurrentLayer.isMultipleSelectionModeAvailable();
        } else {
            return false;
        }
    }
}
