// Stand-in for the old Google Maps add-on (com.google.android.maps, not served by any registry):
// a layer drawn above the map.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn on top of a map view that can take its touch events.
 */
public abstract class Overlay {

    /**
     * Draws the overlay. The base overlay draws nothing.
     *
     * @param canvas the canvas to draw on
     * @param mapView the map view the overlay belongs to
     * @param shadow true for the shadow pass
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Handles a touch event on the map.
     *
     * @param e the event
     * @param mapView the map view
     * @return true if the event was consumed; the base overlay consumes none
     */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
