// Stand-in for the old Google Maps add-on (com.google.android.maps, not served by any registry):
// moves and zooms the map of a MapView.
package com.google.android.maps;

/**
 * Moves and zooms a map view.
 */
public final class MapController {

    private final MapView mMapView;

    /* package */ MapController(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Sets the zoom level.
     *
     * @param zoomLevel the level, clamped to the map's range
     * @return the level that was set
     */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoomInternal(zoomLevel);
    }

    /**
     * Centers the map on a point.
     *
     * @param point the new center
     */
    public void setCenter(GeoPoint point) {
        mMapView.setCenterInternal(point);
    }

    /**
     * Zooms in one level keeping the point under the pixel where it is.
     *
     * @param xPixel the x pixel
     * @param yPixel the y pixel
     * @return true if the zoom level changed
     */
    public boolean zoomInFixing(int xPixel, int yPixel) {
        GeoPoint fixed = mMapView.getProjection().fromPixels(xPixel, yPixel);
        int old = mMapView.getZoomLevel();
        if (mMapView.setZoomInternal(old + 1) == old) {
            return false;
        }
        // Move the center so that the fixed point stays under the same pixel.
        GeoPoint center = mMapView.getMapCenter();
        int lat = (center.getLatitudeE6() + fixed.getLatitudeE6()) / 2;
        int lon = (center.getLongitudeE6() + fixed.getLongitudeE6()) / 2;
        mMapView.setCenterInternal(new GeoPoint(lat, lon));
        return true;
    }
}
