/*
 * Playlist holding exactly one DLNA item, built from seed params. It keeps the seed URI as the
 * content URI and plays either that URI or the address given as data. open fills in a missing data
 * address or title by querying the content URI when it belongs to the DLNA provider. The URI,
 * position and online accessors require the playlist to be open, and navigation never moves
 * because the count is fixed at one.
 */
package com.sonyericsson.album.video.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.VideoTypeChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist of pulling one contents on DLNA source
 */
class DlnaPullOneContentPlaylist implements IPlaylist {

    /**
     * The seed URI, never replaced, so queries and new seeds always use it.
     */
    private final Context mContext;
    private final Uri mContentUri;
    private final String mMimeType;

    private boolean mOpened;
    /**
     * The playback URI; it starts as the seed URI and becomes the parsed data address once one is
     * known.
     */
    private Uri mUri;
    private String mTitle;
    private String mData;

    DlnaPullOneContentPlaylist(Context context, DlnaPullOneContentPlaylistSeedParams seedParams) {
        if (context == null || seedParams == null) {
            throw new IllegalArgumentException("null parameter is not allowed");
        }

        mContext = context;
        mUri = seedParams.getUri();
        // Captured before mUri may be replaced below, so a seed with both a provider URI and a
        // data address keeps the provider URI here while getUri returns the parsed address.
        mContentUri = mUri;
        mTitle = seedParams.getTitle();
        mData = seedParams.getData();
        if (mData != null) {
            mUri = Uri.parse(mData);
        }
        mMimeType = seedParams.getMimeType();
    }

    @Override
    public void open() {
        if (mOpened) {
            throw new IllegalStateException("Already opened");
        }

        // Non-provider URIs skip the query and keep the seeded data and title. _ID is always
        // projected, so the query runs even when nothing is missing; only the empty fields are
        // added.
        if (VideoTypeChecker.isDlnaProviderContent(mContentUri)) {
            List<String> projectionList = new ArrayList<>();
            projectionList.add(MediaStore.MediaColumns._ID);
            if (TextUtils.isEmpty(mData)) {
                projectionList.add(MediaStore.MediaColumns.DATA);
            }
            if (TextUtils.isEmpty(mTitle)) {
                projectionList.add(MediaStore.Video.VideoColumns.TITLE);
            }

            String[] projection = projectionList.toArray(new String[projectionList.size()]);
            // A failing query is logged inside retrieveParams, so open still succeeds with the
            // seeded values.
            retrieveParams(projection);
        }

        mOpened = true;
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
    public Uri getUri() {
        if (!isOpened()) {
            throw new IllegalStateException("Not opened");
        }

        return mUri;
    }

    @Override
    public Uri getContentUri() {
        if (!isOpened()) {
            throw new IllegalStateException("Not opened");
        }

        return mContentUri;
    }

    @Override
    public int getPosition() {
        if (!isOpened()) {
            throw new IllegalStateException("Not opened");
        }

        return 0;
    }

    @Override
    public void setPosition(int position) {
        if (!isOpened()) {
            throw new IllegalStateException("Not opened");
        }

        // With a count of one, only position 0 passes the check, and there is no other entry to
        // move to.
        int count = getCount();
        if (position < 0 || position >= count) {
            throw new IndexOutOfBoundsException("position is invalid");
        }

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
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isOnlineContent() {
        if (!isOpened()) {
            throw new IllegalStateException("Not opened");
        }

        return true;
    }

    /**
     * Unlike the URI and position accessors, title, MIME type and data do not require an open
     * playlist.
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public String getData() {
        return mData;
    }

    @Override
    public long getDuration() {
        // Returns -1 instead of a measured duration.
        return -1L;
    }

    @Override
    public PlaylistSeed getOneContentPlaylistSeed() {
        // getContentUri throws unless the playlist is opened, so building a seed needs an open
        // playlist. The seed gets the content URI, not the playback URI.
        return PlaylistSeed.createDlnaPullOneContentPlaylistSeed(getContentUri(), getTitle(),
                getData());
    }

    private void retrieveParams(String[] projection) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            cursor = contentResolver.query(mContentUri, projection, null, null, null);
            // Only the first row is read; a null or empty cursor leaves every field unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                for (String param : projection) {
                    setParams(cursor, param);
                }
            }
        } catch (Exception e) {
            // Unable to retrieve uri (data)
            Logger.e("Cannot get uri from DLNA provider");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * _ID matches no case and is ignored. A data column read replaces mData even with null, but
     * mUri changes only for a non-empty value.
     */
    private void setParams(Cursor cursor, String param) {
        switch (param) {
            case MediaStore.MediaColumns.DATA:
                mData = getString(cursor, MediaStore.MediaColumns.DATA);
                if (!TextUtils.isEmpty(mData)) {
                    mUri = Uri.parse(mData);
                }
                break;
            case MediaStore.Video.VideoColumns.TITLE:
                mTitle = getString(cursor, MediaStore.Video.VideoColumns.TITLE);
                break;
            default:
                break;
        }
    }

    private String getString(Cursor cursor, String key) {
        int index = cursor.getColumnIndex(key);
        // A missing column yields null instead of passing index -1 to Cursor.getString.
        if (index < 0) {
            return null;
        }
        return cursor.getString(index);
    }
}
