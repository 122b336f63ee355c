package com.sonyericsson.album.actionlayer;

/**
 * Different modes for the view when the action layer is created.
 */
public enum ActionLayerViewMode {

    /**
     * Normal view mode
     */
    DEFAULT,

    /**
     * Cinema view mode
     */
    CINEMA
}
