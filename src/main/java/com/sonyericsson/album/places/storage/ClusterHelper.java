/*
 * Groups map markers into clusters by distance and converts geographic points to screen pixels.
 * clusterItems sorts the markers newest first, then repeatedly takes the first remaining marker as
 * a centre and gathers every remaining marker within the radius of it. It stores each cluster in a
 * ClusterHolder under the centre's id and removes the cluster's members, until no markers remain.
 * Pixel conversion uses a Mercator projection over square tiles of TILE_SIZE pixels, and the world
 * width doubles with each zoom level.
 */
package com.sonyericsson.album.places.storage;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.places.overlay.MarkerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for clustering markers.
 */
public final class ClusterHelper {

    private static final int EARTH_RADIUS = 57;

    private static final short TILE_SIZE = 256;

    /**
     * Orders newer dateTaken first, breaking ties by the numeric last path segment of the uri,
     * larger first; taken values 100 and 200 give a difference of 100, so the item taken at 200
     * sorts first. The last segment must parse as an int, or parseInt throws.
     */
    protected static final Comparator<MarkerItem> COMPARATOR_DATE_TAKEN_DESC = new Comparator<MarkerItem>() {

        @Override
        public int compare(MarkerItem item1, MarkerItem item2) {
            long taken = item2.getDateTaken() - item1.getDateTaken();
            if (taken < 0) {
                return -1;
            } else if (taken > 0) {
                return 1;
            }
            long id = Integer.parseInt(item2.getUri().getLastPathSegment())
                    - Integer.parseInt(item1.getUri().getLastPathSegment());
            if (id < 0) {
                return -1;
            } else if (id > 0) {
                return 1;
            }
            return 0;
        }
    };

    private ClusterHelper() {
    }

    protected static ClusterHolder clusterItems(List<MarkerItem> markers,
            boolean sortedByDate, int clusterRadiusInE6) {
        // With sortedByDate the list is copied; otherwise the caller's own list is sorted and then
        // emptied by the loop.
        List<MarkerItem> copy = sortedByDate ? new ArrayList<MarkerItem>(markers)
                : markers;
        return clusterItems(copy, clusterRadiusInE6);
    }

    private static ClusterHolder clusterItems(List<MarkerItem> items,
            int clusterRadiusInE6) {
        ClusterHolder holder = new ClusterHolder();
        Collections.sort(items, COMPARATOR_DATE_TAKEN_DESC);
        // Each pass removes at least the centre marker, so the loop ends and each marker lands in
        // one cluster.
        while (items.size() > 0) {
            Iterator<MarkerItem> itr = items.iterator();
            MarkerCluster cluster = createCluster(itr, clusterRadiusInE6);
            // The key is read before removeFrom, while items.get(0) is still this cluster's centre
            // marker.
            holder.add(items.get(0).getId(), cluster);
            // Members are removed only after createCluster has finished with the iterator, because
            // changing the list during iteration would make the iterator fail.
            cluster.removeFrom(items);
        }
        return holder;
    }

    protected static int pixelDistance(double x1, double y1, double x2,
            double y2) {
        // Euclidean distance truncated to an int; (0,0) to (3,4) gives 5.
        return (int) Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
    }

    private static int distanceBetweenGeoPoints(GeoPoint p1, GeoPoint p2) {
        double latitude1 = p1.getLatitudeE6() / 1E6;
        double longitude1 = p1.getLongitudeE6() / 1E6;
        double latitude2 = p2.getLatitudeE6() / 1E6;
        double longitude2 = p2.getLongitudeE6() / 1E6;
        double distance = calculateDistance((float) latitude1,
                (float) longitude1, (float) latitude2, (float) longitude2);
        // The central angle is scaled by EARTH_RADIUS and then by 1E6, so it can be compared with
        // a radius given in E6 units.
        return (int) (distance * 1E6);
    }

    protected static int pixelDistance(byte zoomLvl, int pixelWidth,
            int pixelHeight, GeoPoint centerPoint, GeoPoint point1,
            GeoPoint point2, Point result1, Point result2) {
        // Both result points are filled in place and their fields are read, so they must be
        // non-null; with a non-positive width or height toPixels leaves them unchanged.
        toPixels(pixelWidth, pixelHeight, centerPoint, zoomLvl, point1, result1);
        toPixels(pixelWidth, pixelHeight, centerPoint, zoomLvl, point2, result2);
        return pixelDistance(result1.x, result1.y, result2.x, result2.y);
    }

    private static Point toPixels(int pixelWidth, int pixelHeight,
            GeoPoint centerPoint, byte zoomLevel, GeoPoint geoPoint,
            Point result) {
        if (pixelWidth <= 0 || pixelHeight <= 0) {
            return null;
        }
        // The view's top-left corner is the centre's world pixel minus half the view size, and
        // each point's screen position is its world pixel minus that corner.
        double startPointX = longitudeToPixelX(centerPoint.getLongitudeE6()
                / 1E6, zoomLevel) - (pixelWidth >> 1);
        double startPointY = latitudeToPixelY(centerPoint.getLatitudeE6() / 1E6,
                zoomLevel) - (pixelHeight >> 1);
        if (result == null) {
            int newX = (int) (longitudeToPixelX(geoPoint.getLongitudeE6()
                    / 1E6, zoomLevel) - startPointX);
            int newY = (int) (latitudeToPixelY(geoPoint.getLatitudeE6() / 1E6,
                    zoomLevel) - startPointY);
            return new Point(newX, newY);
        }
        result.x = (int) (longitudeToPixelX(
                geoPoint.getLongitudeE6() / 1E6, zoomLevel) - startPointX);
        result.y = (int) (latitudeToPixelY(
                geoPoint.getLatitudeE6() / 1E6, zoomLevel) - startPointY);
        return result;
    }

    private static double longitudeToPixelX(double longitude, byte zoomLevel) {
        // At zoom 0 the world is 256 pixels wide, so longitude 0 maps to 180/360 * 256 = 128; the
        // shift is done in long so that high zoom levels do not overflow int.
        return (longitude + 180) / 360 * ((long) TILE_SIZE << zoomLevel);
    }

    private static double latitudeToPixelY(double latitude, int zoomLevel) {
        // Latitude 0 gives sin 0 and log(1) = 0, hence 0.5 * 256 = 128 at zoom 0; latitudes
        // further north give smaller y.
        return (0.5 - (Math.log((1 + Math
                .sin(Math.PI * latitude / 180))
                / (1 - Math.sin(Math.PI * latitude / 180))) / (4 * Math.PI)))
                * ((long) TILE_SIZE << zoomLevel);
    }

    private static double calculateDistance(double latitude1, double longitude1,
            double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double latitude1Radians = Math.toRadians(latitude1);
        double latitude2Radians = Math.toRadians(latitude2);
        // Haversine formula: a combines the latitude and longitude differences, and c is the
        // central angle in radians.
        double a = (Math.pow(Math.sin(dLatitude / 2), 2))
                + ((Math.cos(latitude1Radians) * Math.cos(latitude2Radians)) * Math
                        .pow(Math.sin(dLongitude / 2), 2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS * c;
    }

    private static MarkerCluster createCluster(Iterator<MarkerItem> markerItr,
            int clusterRadiusInE6) {
        MarkerItem marker1 = markerItr.next();
        GeoPoint centerPoint = marker1.getPoint();
        // The first marker is the centre, and every member gets the centre's point as its cluster
        // point.
        marker1.setClusterPoint(centerPoint);
        MarkerCluster markers = new MarkerCluster();
        markers.add(marker1);
        while (markerItr.hasNext()) {
            MarkerItem marker2 = markerItr.next();
            GeoPoint point = marker2.getPoint();
            // Distance is always measured to the centre and not to the nearest member, so a
            // cluster is bounded by the radius around its first marker.
            int distance = distanceBetweenGeoPoints(centerPoint, point);
            if (distance <= clusterRadiusInE6) {
                marker2.setClusterPoint(centerPoint);
                markers.add(marker2);
            }
        }
        return markers;
    }
}
