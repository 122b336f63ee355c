// Stand-in for the old Google Maps add-on (com.google.android.maps, not served by any registry):
// converts between map points and screen pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between geographic points and the pixels of the map view it belongs to.
 */
public interface Projection {

    /**
     * Converts a point to screen pixels.
     *
     * @param in the point
     * @param out the point to fill, or null to create one
     * @return the pixel position
     */
    Point toPixels(GeoPoint in, Point out);

    /**
     * Converts screen pixels to a point.
     *
     * @param x the x pixel
     * @param y the y pixel
     * @return the point under the pixel
     */
    GeoPoint fromPixels(int x, int y);
}
