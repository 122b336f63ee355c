/*
 * Resolves one cloud media row, queried from the given content URI, into a playable network URL
 * plus title and MIME type, and presents it as a one-item playlist. open() does the work: it reads
 * the row through fetchCloudDataUrl and checks the URL with an HTTP GET in isHttpStatusOk. If that
 * check fails, it asks the media provider to rescan the URI and reads the row again. The fetched
 * fields are shared state that the getters hand out. The getters for URI, content URI, position,
 * MIME type and seed call ensureOpened, so a successful open must come before them.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.IntRange;

import com.sonyericsson.album.media.AlbumMediaProviderException;
import com.sonyericsson.album.media.AlbumMediaProviderMethods;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The CloudMediaContentPlaylist class is used for playing Cloud media.
 */
class CloudMediaContentPlaylist implements IPlaylist {
    /**
     * Column order does not matter here, because fetchCloudDataUrl looks each column up by name.
     */
    private static final String[] CLOUD_MEDIA_PROJECTION = new String[] {
            "cloud_data",
            "media_name",
            "media_mime_type"
    };

    private String mMimeType;
    private final Context mContext;
    private final Uri mUri;
    private final String mData;
    /**
     * Set only by open; close clears it but leaves the fetched URL, title and MIME type in place.
     */
    private boolean mOpened;
    /**
     * Network URL from the cloud_data column; null until a fetch sets it.
     */
    private String mUrl;
    private String mTitle;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param seedParams A parameters for the playlist.
     */
    CloudMediaContentPlaylist(Context context, CloudMediaContentPlaylistSeedParams seedParams) {

        if (context == null || seedParams == null) {
            throw new IllegalArgumentException("null parameter is not allowed");
        }

        mContext = context;
        mUri = seedParams.getUri();
        mData = seedParams.getData();
    }

    @Override
    public void open() throws PlaylistOpenException {

        // A second open without a close in between is rejected rather than fetching again.
        if (mOpened) {
            throw new IllegalStateException("Already opened");
        }

        // A fetch error here (no row, several rows, SQLite failure) throws PlaylistOpenException
        // straight out, before any scan is tried.
        fetchCloudDataUrl();
        // Only an HTTP 200 reply counts; for example, a 404 or an unreachable host falls through
        // to the rescan.
        if (mUrl != null && isHttpStatusOk(mUrl)) {
            mOpened = true;
            return;
        }

        try {
            // Rescan the item so the provider can refresh its row, then read the row again.
            AlbumMediaProviderMethods.scan(mContext, mUri);
            fetchCloudDataUrl();
            // After the rescan the URL is not probed again: any non-null URL opens the playlist,
            // and a null one leaves it closed without throwing.
            mOpened = mUrl == null ? false : true;
        } catch (AlbumMediaProviderException exception) {
            // An interrupted scan is not treated as an open error.
            if (!(exception.getCause() instanceof InterruptedException)) {
                // When the scan failed because of an interrupt, open returns normally with
                // isOpened still false; any other cause is wrapped here and keeps the provider's
                // message.
                PlaylistOpenException openException = new PlaylistOpenException(exception);
                openException.setErrorMessage(exception.getMessage());
                throw openException;
            }
        }
    }

    @Override
    public void close() {

        mOpened = false;
    }

    @Override
    public boolean isOpened() {

        return mOpened;
    }

    @Override
    public boolean next() {

        return false;
    }

    @Override
    public boolean prev() {

        return false;
    }

    @Override
    public Uri getUri() {

        ensureOpened();

        // Returns the fetched network URL, not the content URI the playlist was seeded with.
        return Uri.parse(mUrl);
    }

    @Override
    public Uri getContentUri() {

        ensureOpened();

        return mUri;
    }

    @Override
    public int getPosition() {

        ensureOpened();
        return 0;
    }

    @Override
    public void setPosition(@IntRange(from = 0) int position) {
        ensureOpened();

        // With getCount fixed at 1, only position 0 passes, and the call changes nothing else.
        if (position < 0 || position >= getCount()) {
            throw new IndexOutOfBoundsException("position is invalid");
        }
    }

    @Override
    public int getCount() {

        return 1;
    }

    @Override
    public String getTitle() {

        // Not guarded by ensureOpened, so this is null before the first fetch that succeeds.
        return mTitle;
    }

    @Override
    public String getMimeType() {

        ensureOpened();
        return mMimeType;
    }

    @Override
    public long getDuration() {

        return -1;
    }

    @Override
    public String getData() {

        return mData;
    }

    @Override
    public boolean isOnlineContent() {

        return true;
    }

    @Override
    public PlaylistSeed getOneContentPlaylistSeed() {

        ensureOpened();

        // Seeds with the content URI rather than the fetched network URL.
        return PlaylistSeed.createOneContentPlaylistSeed(mUri, mMimeType, mTitle, mData);
    }

    private void fetchCloudDataUrl() throws PlaylistOpenException {
        // try-with-resources closes the cursor on every exit, including the throws below; a null
        // cursor is simply not closed.
        try (Cursor cursor = mContext.getContentResolver().query(
                mUri, CLOUD_MEDIA_PROJECTION, null, null, null)) {

            // moveToFirst runs first, so an empty cursor fails before getCount is checked; a
            // result with two rows also fails, since this playlist maps to exactly one row.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() > 1) {
                throw new PlaylistOpenException("No content or multiple contents.");
            }

            // All three fields are overwritten on each fetch, so the second read after a rescan
            // replaces the values from the first.
            mUrl = cursor.getString(cursor.getColumnIndex("cloud_data"));
            mTitle = cursor.getString(cursor.getColumnIndex("media_name"));
            mMimeType = cursor.getString(cursor.getColumnIndex("media_mime_type"));
        } catch (SQLiteException e) {
            // SQLite failures from the query surface as an open error.
            throw new PlaylistOpenException(e);
        }
    }

    /**
     * Sends a plain GET and returns true only for response code 200; a malformed URL, an I/O error
     * or any other exception yields false.
     */
    private boolean isHttpStatusOk(String urlStr) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            }

        } catch (Exception e) {
            return false;
        } finally {
            if (urlConnection != null) {
                // Runs on every path, including the early return of true.
                urlConnection.disconnect();
            }
        }
        return false;
    }

    private void ensureOpened() {

        // Shared guard for the getters that need data from a successful open.
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
    }
}
