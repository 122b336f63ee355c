/*
 * Decides whether a notification from the DLNA side still refers to the track last saved here.
 * save() stores the track's mime type, URI and item id, and setNotifiedUri() records the URI that
 * a notification carried. isTracking() first compares the two URI strings. If they differ, it
 * resolves a notified content URI to a file path through the MediaStore DATA column and compares
 * that path with the path part of the saved URI. The resolved path is kept in mNotifiedPath, so
 * later checks for the same notification skip the query.
 */
package com.velnenor.somcmediarouter.provider.dlna;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnenor.somcmediarouter.provider.utils.Log;

/**
 * This file manages to compare notification from DLNA library to latest tracking URI.
 */
final class UriTrackingManager {
    private static final String TAG = UriTrackingManager.class.getSimpleName();
    private final Context mContext;
    private String mLatestTrackMimeType = null;
    private String mLatestTrackUri = null;
    private String mNotifiedUri = null;
    private String mNotifiedPath = null;
    private String mItemId = null;

    UriTrackingManager(Context context) {
        mContext = context;
    }

    /**
     * Replaces the saved track and resets the notified URI, so the direct string match in
     * isTracking cannot succeed until a new URI is set.
     */
    public void save(String mimeType, String uri, String itemId) {
        mLatestTrackMimeType = mimeType;
        mLatestTrackUri = uri;
        mItemId = itemId;
        mNotifiedUri = null;
    }

    public void clear() {
        mLatestTrackMimeType = null;
        mLatestTrackUri = null;
        mNotifiedUri = null;
        mNotifiedPath = null;
    }

    public String getLatestUri() {
        return mLatestTrackUri;
    }

    public String getNotifiedItemId() {
        return mItemId;
    }

    /**
     * A null or changed URI clears the cached path, so the next isTracking resolves it again.
     * Repeating the same URI keeps a path that was already found, so two calls with one content
     * URI lead to a single MediaStore query.
     */
    public void setNotifiedUri(String uri) {
        if (uri == null || !uri.equals(mNotifiedUri)) {
            mNotifiedUri = uri;
            mNotifiedPath = null;
        }
    }

    /**
     * Returns true when the saved URI or mime type is missing, when the saved URI has no path,
     * when the URI strings match, or when the paths match. Returns false only when the notified
     * path cannot be resolved or differs from the saved path.
     */
    public boolean isTracking() {
        if (mLatestTrackUri == null || mLatestTrackUri.isEmpty()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "is tracking : invalid latest track uri.");
            }
            return true;
        }
        if (mLatestTrackMimeType == null || mLatestTrackMimeType.isEmpty()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "is tracking : invalid latest track mime type.");
            }
            return true;
        }

        if (mLatestTrackUri.equals(mNotifiedUri)) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "is tracking : uri is already the same.");
            }
            return true;
        }

        String notifiedPath = getNotifiedPath();
        if (notifiedPath == null || notifiedPath.isEmpty()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "not is tracking : invalid dlna notify path.");
            }
            return false;
        }
        mNotifiedPath = notifiedPath;

        Uri latestTrackUri = Uri.parse(mLatestTrackUri);
        if (latestTrackUri == null) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "is tracking : parse failed of latest track uri.");
            }
            return true;
        }

        String data = latestTrackUri.getPath();
        if (data == null || data.isEmpty()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "is tracking : invalid latest track path.");
            }
            return true;
        }

        if (data.equals(notifiedPath)) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "is tracking : data path is the same. data[" + data + "]");
            }
            return true;
        }

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "not is tracking : Latest["
                    + data + "] Notify[" + notifiedPath + "]");
        }
        return false;
    }

    /**
     * Relies on isTracking having already checked mLatestTrackMimeType for null. Returns "" for a
     * missing URI, a non-content scheme, a mime type outside image, audio and video, an empty
     * cursor or any exception.
     */
    private String getNotifiedPath() {
        if (mNotifiedPath != null && !mNotifiedPath.isEmpty()) {
            return mNotifiedPath;
        }

        if (mNotifiedUri == null || mNotifiedUri.isEmpty()) {
            return "";
        }
        Uri notifiedUri = Uri.parse(mNotifiedUri);
        if (!isConvertedScheme(notifiedUri.getScheme())) {
            return "";
        }

        if (mLatestTrackMimeType.startsWith("image")
                || mLatestTrackMimeType.startsWith("audio")
                || mLatestTrackMimeType.startsWith("video")) {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = null;
            try {
                c = cr.query(notifiedUri, new String[] {
                    MediaStore.MediaColumns.DATA }, null, null, null);
                if (c == null || c.getCount() <= 0) {
                    return "";
                }

                int columnIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                c.moveToFirst();
                return c.getString(columnIndex);
            } catch (Exception e) {
                /* FALLTHROUGH */
            } finally {
                // Runs on every exit, including the early return and the caught exception, so an
                // opened cursor is closed.
                if (c != null) {
                    c.close();
                }
            }
        }
        return "";
    }

    /**
     * Only the exact lowercase "content" passes, because equals is case-sensitive.
     */
    private boolean isConvertedScheme(String scheme) {
        if (scheme == null || scheme.isEmpty()) {
            return false;
        }
        if (!scheme.equals("content")) {
            return false;
        }
        return true;
    }
}
