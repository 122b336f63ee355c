/*
 * Holds one media item's metadata and its map location for use as an overlay marker. The
 * constructor fixes every value and the getters return it unchanged. Only the cluster-point pair
 * changes, shifted by setClusterPoint so that both the former and the current cluster position are
 * kept.
 */
package com.sonyericsson.album.places.overlay;

import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.util.MediaType;

public class MarkerItem {

    private final MediaType mMediaType;
    private final int mId;
    private final String mPath;
    private final String mMime;
    private final Uri mUri;
    private final int mRotation;
    private final GeoPoint mPoint;
    private final long mDateModified;
    private final long mDateTaken;
    /**
     * Slot 0 holds the current cluster point and slot 1 the previous one; the array reference is
     * final, but its contents change.
     */
    private final GeoPoint[] mClusterPoints;
    private static final int FORMER_LOCATION = 1;
    private static final int CURRENT_LOCATION = 0;
    private final boolean mIsDrm;
    private final String mFileHash;
    private final int mSomcFileType;
    private final String mBucketId;
    private final int mWidth;

    public MediaType getType() {
        return mMediaType;
    }

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public MarkerItem(MediaType type, int id, String path,
            String mime, Uri uri, int rotation, long dateModified,
            long dateTaken, GeoPoint point, boolean isDrm, String fileHash,
            int somcFileType, String bucketId, int width) {
        mMediaType = type;
        mId = id;
        mPath = path;
        mMime = mime;
        mUri = uri;
        mRotation = rotation;
        mPoint = point;
        mDateModified = dateModified;
        mDateTaken = dateTaken;
        // Both slots start null, so there is no former point before setClusterPoint runs.
        mClusterPoints = new GeoPoint[2];
        mIsDrm = isDrm;
        mFileHash = fileHash;
        mSomcFileType = somcFileType;
        mBucketId = bucketId;
        mWidth = width;
    }

    public String getMimeType() {
        return mMime;
    }

    /**
     * The current point moves to the former slot before it is replaced. For example, setting A and
     * then B leaves current B and former A, while setting B again makes both B.
     */
    public void setClusterPoint(GeoPoint clusterPoint) {
        // We keep track of old cluster points so that we can animate the
        // cluster change
        mClusterPoints[FORMER_LOCATION] = mClusterPoints[CURRENT_LOCATION];
        mClusterPoints[CURRENT_LOCATION] = clusterPoint;
    }

    public boolean isDrm() {
        return mIsDrm;
    }

    /**
     * Returns null until setClusterPoint has been called at least twice.
     */
    public GeoPoint getFormerClusterPoint() {
        return mClusterPoints[FORMER_LOCATION];
    }

    public Uri getUri() {
        return mUri;
    }

    public int getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public int getRotation() {
        return mRotation;
    }

    public String getFileHash() {
        return mFileHash;
    }

    public int getSomcFileType() {
        return mSomcFileType;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public int getWidth() {
        return mWidth;
    }

}
