// Stand-in for the old Google Maps add-on (com.google.android.maps, not served by any registry):
// a point on the map in micro-degrees.
package com.google.android.maps;

/**
 * A latitude/longitude pair in micro-degrees (degrees * 1E6).
 */
public class GeoPoint {

    private final int mLatitudeE6;

    private final int mLongitudeE6;

    /**
     * Creates a point.
     *
     * @param latitudeE6 latitude in micro-degrees
     * @param longitudeE6 longitude in micro-degrees
     */
    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    /**
     * @return the latitude in micro-degrees
     */
    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    /**
     * @return the longitude in micro-degrees
     */
    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint)o;
        return other.mLatitudeE6 == mLatitudeE6 && other.mLongitudeE6 == mLongitudeE6;
    }

    @Override
    public int hashCode() {
        return 31 * mLatitudeE6 + mLongitudeE6;
    }

    @Override
    public String toString() {
        return mLatitudeE6 + "," + mLongitudeE6;
    }
}
