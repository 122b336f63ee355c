package com.sonyericsson.album.places.storage;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.OverlayDimensions;
import com.sonyericsson.album.places.storage.quadtree.QuadCollection;

import java.util.Collections;
import java.util.List;

/**
 * Groups markers whose screen distance from a cluster's origin is within a pixel threshold.
 */
public class PixelClusteringJob extends ClusterJob {

  private int sPixelThreshold;

  private GeoPoint sMapCenter;

  private int sMapWidth;

  private int sMapHeight;

  private byte sZoomLevel;

  private QuadCollection<MarkerItem> sQuadTree;

  private final OverlayDimensions mDimens;

  /**
   * Scratch points reused by every distance calculation to avoid per-pair allocation.
   */
  private final Point[] sPoints = new Point[2];

  /**
   * Build a PixelClusteringJob.
   *
   * @param tree
   * @param pixelThreshold
   * @param zoomLevel
   * @param width
   * @param height
   * @param mapCenter
   * @param dimens           OverlayDimensions
   */
  public PixelClusteringJob(QuadCollection<MarkerItem> tree,
                            int pixelThreshold,
                            byte zoomLevel,
                            int width,
                            int height,
                            GeoPoint mapCenter,
                            OverlayDimensions dimens) {
    mDimens = dimens;
    init(tree, pixelThreshold, zoomLevel, width, height, mapCenter);
  }

  private void init(QuadCollection<MarkerItem> tree,
                           int pixelThreshold,
                           byte zoomLevel,
                           int width,
                           int height,
                           GeoPoint mapCenter) {
    sQuadTree = tree;
    sPixelThreshold = pixelThreshold;
    sMapCenter = mapCenter;
    sMapWidth = width;
    sMapHeight = height;
    sZoomLevel = zoomLevel;

    for (int i = 0; i < sPoints.length; ++i) {
      sPoints[i] = new Point();
    }
  }

  /**
   * Run the job.
   */
  public void run() {

    List<MarkerItem> items = null;

    // Cancellation is checked before each stage, so a canceled job skips the remaining work.
    if (!mIsCanceled.get()) {
      items = getItems(mDimens.NORTH, mDimens.WEST, mDimens.SOUTH, mDimens.EAST);
    }

    ClusterHolder holder = null;
    if (!mIsCanceled.get() && items != null) {
      holder = getClusters(items);
    }

    // If the job is canceled at any point, the callback gets onJobCanceled even if clustering
    // finished.
    if (mCallback != null) {
      if (mIsCanceled.get()) {
        mCallback.onJobCanceled(mId);
      } else {
        mCallback.onJobCompleted(mId, holder);
      }
      // After the first run the callback is gone, so a second run reports nothing.
      mCallback = null; //Make sure the callback doesn't hang around.
    }
  }

  /**
   * Get all items within the boundaries from the quad tree.
   *
   * @param north : top most latitude
   * @param west  : left most longitude
   * @param south : bottom most latitude
   * @param east  : right most longitude
   * @return A list of the items within the given coordinates.
   */
  private List<MarkerItem> getItems(int north, int west, int south, int east) {
    return sQuadTree.get(north, west, south, east);
  }

  /**
   * @param items that will be clustered, and then added to a ClusterHolder where the key is the
   *              id used in the marker and the MarkerCluster is the list of items that together
   *              form the cluster.
   * @return A holder with the id and list of all items in that cluster.
   */
  private ClusterHolder getClusters(List<MarkerItem> items) {

    // Newest first, so each cluster's anchor is the newest marker not yet clustered.
    Collections.sort(items, ClusterHelper.COMPARATOR_DATE_TAKEN_DESC);
    MarkerCluster cluster;
    ClusterHolder holder = new ClusterHolder();

    // Each cluster holds at least its origin. If the job is canceled, a partial holder is
    // returned.
    while (!mIsCanceled.get() && items.size() > 0) {
      cluster = createCluster(items);
      // The cluster is keyed by its origin's id.
      holder.add(items.get(0).getId(), cluster);
      cluster.removeFrom(items);
    }
    return holder;
  }

  /**
   * @param items that will be clustered around the first item in the list. Creates a list
   *              containing all items that should be in the cluster
   * @return A list of items in the cluster.
   */
  private MarkerCluster createCluster(List<MarkerItem> items) {
        /* Create a new cluster around the first item */
    MarkerItem origin = items.get(0);
    GeoPoint point = origin.getPoint();
    origin.setClusterPoint(point);

    MarkerCluster clusteredItems = new MarkerCluster();
    clusteredItems.add(origin);
    int size = items.size();


        /* Start from index = 1 since the first item is the cluster origin */
    for (int i = 1; i < size; i++) {
      MarkerItem next = items.get(i);
      // Distance is always measured from the origin, not from other members, so clusters do not
      // chain.
      int distance = ClusterHelper.pixelDistance(sZoomLevel,
          sMapWidth,
          sMapHeight,
          sMapCenter,
          point,
          next.getPoint(),
          sPoints[0],
          sPoints[1]);
      // The threshold is inclusive. Members take the origin's point as their cluster point.
      if (distance <= sPixelThreshold) {
        next.setClusterPoint(point);
        clusteredItems.add(next);
      }
    }

    return clusteredItems;
  }
}
