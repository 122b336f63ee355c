/*
 * Runs PixelClusteringJob synchronously against a synchronized quadtree that covers the whole
 * world, with a 60 px threshold and a 1080 by 1920 view. Each test puts markers keyed by their id,
 * builds a job with a zoom, a centre and visible bounds, calls run() on the test thread, and
 * inspects the ClusterHolder that the callback receives. Clusters are keyed by their anchor's id.
 * The anchor is the newest marker, and distances are measured from it. The tests also check that a
 * cancelled job reports once and that markers outside the visible bounds are left out.
 */
package com.sonyericsson.album.places.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.provider.MediaStore;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.OverlayDimensions;
import com.sonyericsson.album.places.storage.jobs.Job;
import com.sonyericsson.album.places.storage.quadtree.QuadCollection;
import com.sonyericsson.album.places.storage.quadtree.QuadTree;
import com.sonyericsson.album.places.storage.quadtree.SynchronizedQuadCollection;
import com.sonyericsson.album.util.MapUtils;
import com.sonyericsson.album.util.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grouping of geotagged photos into the map's place markers, the way the places screen runs it:
 * markers from the quadtree, clustered by their pixel distance on the current map view.
 */
@RunWith(RobolectricTestRunner.class)
// The album application class is not in the build yet; the manifest's components are still
// installed. Drop this once AlbumApplication compiles.
public class PlacesClusteringTest {

    /**
     * Markers closer than this many screen pixels to an anchor join its cluster.
     */
    private static final int THRESHOLD_PX = 60;

    private QuadCollection<MarkerItem> mTree;

    /**
     * Collects every onJobCompleted item across the test; runJob requires exactly one.
     */
    private final List<Object> mResults = new ArrayList<Object>();

    /**
     * Counts onJobCanceled calls, so a cancel reported twice is caught.
     */
    private int mCanceled;

    private final Job.Callback mCallback = new Job.Callback() {
        @Override
        public void onJobCompleted(int id, Object item) {
            mResults.add(item);
        }

        @Override
        public void onJobCanceled(int id) {
            mCanceled++;
        }
    };

    @Before
    public void setUp() {
        // A new tree for each test, so markers never carry over between tests.
        mTree = SynchronizedQuadCollection.newInstance(
                new QuadTree<MarkerItem>(MapUtils.getWorldRect(null)));
    }

    /**
     * Converts degrees to microdegrees by truncating, for example 48.8606 becomes 48860600. The
     * item id is also the tree key, the content uri's row id is 100 + id, and dateTaken fills both
     * date arguments.
     */
    private MarkerItem put(int id, double lat, double lon, long dateTaken) {
        GeoPoint point = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
        MarkerItem item = new MarkerItem(MediaType.IMAGE, id, "/sdcard/DCIM/" + id + ".jpg",
                "image/jpeg",
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 100 + id),
                0, dateTaken, dateTaken, point, false, null, 0, "bucket", 640);
        // Keying by the item id is what lets holder.getCluster(id) find a cluster by its anchor's
        // id.
        mTree.put(id, point.getLatitudeE6(), point.getLongitudeE6(), item);
        return item;
    }

    /**
     * World dimensions make every marker visible. run() executes on the test thread, so the result
     * is already recorded when it returns.
     */
    private ClusterHolder runJob(byte zoom, GeoPoint center) {
        PixelClusteringJob job = new PixelClusteringJob(mTree, THRESHOLD_PX, zoom, 1080, 1920,
                center, OverlayDimensions.newWorldDimensions());
        job.setJobId(1);
        job.setCallback(mCallback);
        job.run();
        assertEquals(1, mResults.size());
        return (ClusterHolder)mResults.get(0);
    }

    @Test
    public void groupsPhotosTakenAtOnePlaceUnderTheNewestOne() {
        MarkerItem louvre = put(0, 48.8606, 2.3376, 200);
        MarkerItem notreDame = put(1, 48.8530, 2.3499, 300);
        MarkerItem tokyo = put(2, 35.6762, 139.6503, 100);

        // At zoom 3 the world is 256 * 8 = 2048 px wide, about 5.7 px per degree. The two Paris
        // photos, about 0.012 degrees apart, land under 1 px apart, while Tokyo, about 137 degrees
        // east of them, is roughly 780 px away.
        ClusterHolder holder = runJob((byte)3, new GeoPoint(40000000, 70000000));

        assertEquals(2, holder.keySet().size());
        // Notre-Dame (dateTaken 300) is newer than the Louvre (200), so it anchors the cluster and
        // names its key.
        MarkerCluster paris = holder.getCluster(notreDame.getId());
        assertEquals(2, paris.size());
        // The newest photo anchors the place; its point is where the whole cluster is shown.
        assertSame(notreDame, paris.get(0));
        assertSame(louvre, paris.get(1));
        MarkerCluster japan = holder.getCluster(tokyo.getId());
        assertEquals(1, japan.size());
        assertSame(tokyo, japan.get(0));
        // The cluster's uris include those of its members, not only the anchor's.
        assertTrue(paris.getUris().contains(louvre.getUri()));
    }

    @Test
    public void distanceIsMeasuredFromTheAnchorSoClustersDoNotChain() {
        // At zoom 10 one degree of longitude on the equator is 256 * 1024 / 360 = 728 px, so
        // markers 0.06 degrees apart are about 44 px apart: each neighbour is within the
        // threshold, the far end (88 px) is not.
        MarkerItem anchor = put(0, 0.0, 10.00, 300);
        MarkerItem middle = put(1, 0.0, 10.06, 200);
        MarkerItem far = put(2, 0.0, 10.12, 100);

        // The anchor is the newest marker (300), so it anchors a cluster keyed 0. The far marker
        // is 44 px from the middle one but 88 px from the anchor, so it starts a cluster of its
        // own, keyed by its id 2.
        ClusterHolder holder = runJob((byte)10, new GeoPoint(0, 10060000));

        assertEquals(2, holder.keySet().size());
        assertEquals(Arrays.asList(anchor, middle),
                Arrays.asList(holder.getCluster(0).get(0), holder.getCluster(0).get(1)));
        assertEquals(1, holder.getCluster(far.getId()).size());
    }

    @Test
    public void aCanceledJobReportsOnlyTheCancelAndOnce() {
        put(0, 48.8530, 2.3499, 300);
        // No job id is set, since only the cancel count is checked.
        PixelClusteringJob job = new PixelClusteringJob(mTree, THRESHOLD_PX, (byte)3, 1080, 1920,
                new GeoPoint(0, 0), OverlayDimensions.newWorldDimensions());
        job.setCallback(mCallback);
        // Cancelling before the first run: neither run may complete, and the cancel is reported
        // once across both runs.
        job.cancel();
        job.run();
        job.run();

        assertEquals(1, mCanceled);
        assertTrue(mResults.isEmpty());
    }

    @Test
    public void onlyMarkersInsideTheVisibleAreaAreGrouped() {
        put(0, 48.8530, 2.3499, 300);
        put(1, 35.6762, 139.6503, 100);
        // Bounds are in microdegrees: 40 to 60 degrees north and 10 west to 20 east. Paris at
        // 48.85 N, 2.35 E is inside; Tokyo is outside.
        OverlayDimensions europe = OverlayDimensions.newWorldDimensions();
        europe.NORTH = 60000000;
        europe.SOUTH = 40000000;
        europe.WEST = -10000000;
        europe.EAST = 20000000;
        PixelClusteringJob job = new PixelClusteringJob(mTree, THRESHOLD_PX, (byte)3, 1080, 1920,
                new GeoPoint(50000000, 5000000), europe);
        job.setCallback(mCallback);
        job.run();

        ClusterHolder holder = (ClusterHolder)mResults.get(0);
        assertEquals(1, holder.keySet().size());
        assertEquals(1, holder.getCluster(0).size());
        // getCluster returns null for an id that anchors no cluster, here the excluded Tokyo
        // marker.
        assertNull(holder.getCluster(1));
    }
}
