package com.sonyericsson.album.places.overlay;

/**
 * A callback interface for notifications about point changes. Must be implemented to receive
 * change callbacks.
 */
public interface PointChangedListener {

    /**
     * Triggered when the point changes to a new point.
     */
    void onPointChanged();
}
