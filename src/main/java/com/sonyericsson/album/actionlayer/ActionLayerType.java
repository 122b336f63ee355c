package com.sonyericsson.album.actionlayer;

/**
 * Type of ActionLayer.
 */
public enum ActionLayerType {
    /**
     * Has no fragment. The manager removes the current layer instead of creating one.
     */
    NONE, /* No action layer */
    CONTENT_OPTIONS, /* Action layer for contents, like images and videos. */
    PREDICTIVE_CAPTURE_ACTIONS,  /* Action layer for predictive captures. */
    MANUAL_BURST_LIST_VIEW /* Action layer for image stack */
}
