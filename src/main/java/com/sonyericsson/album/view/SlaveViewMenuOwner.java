package com.sonyericsson.album.view;

/**
 * The interface for the slave view menu owner.
 *
 */
public interface SlaveViewMenuOwner {

    /**
     * Check if the slave view sharing screen with the parent views.
     * @return true if the slave view is sharing screen with the parent
     */
    boolean isSlaveViewSharingScreen();
}
