package com.sonyericsson.album.actionlayer.actions;

import com.sonyericsson.album.actionlayer.ActionItem;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.KeyguardHelper;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Abstract action, implementing common functionality.
 */
abstract class AbstractAction implements ActionItem {

    /**
     * Set through the setters after construction. Each getter returns null until then, so
     * subclasses check before use.
     */
    private ActionListener mListener;

    private AlbumItem mAlbumItem;

    private KeyguardHelper mKeyguardHelper;

    @Override
    public void setAlbumItem(AlbumItem albumItem) {
        mAlbumItem = albumItem;
    }

    @Override
    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    @Override
    public void setKeyguardHelper(KeyguardHelper keyguardHelper) {
        mKeyguardHelper = keyguardHelper;
    }

    /**
     * Gets the action listener.
     *
     * @return the listener.
     */
    protected ActionListener getActionListener() {
        return mListener;
    }

    /**
     * Gets the current media item.
     *
     * @return The current media item.
     */
    protected AlbumItem getAlbumItem() {
        return mAlbumItem;
    }

    /**
     * Gets the keyguard helper.
     *
     * @return The keyguard helper.
     */
    protected KeyguardHelper getKeyguardHelper() {
        return mKeyguardHelper;
    }

    /**
     * The lifecycle and update hooks are no-ops so that subclasses override only the ones they
     * need.
     */
    @Override
    public void update() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    @Override
    public void onStop() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }

    @Override
    public void onOrientationChange() {
        // Do nothing
    }

    @Override
    public boolean onBackPressed() {
        // Returns false by default. An action that handles back must override this.
        return false;
    }

    @Override
    public void setRatingAndRedraw() {
        // Do nothing
    }
}
