/*
 * Wraps one local or provider-backed video as a one-item playlist whose URI, title, MIME type and
 * data come from DefaultContentPlaylistSeedParams. The constructor passes the seed URI through
 * UriConverter. open() then tries to turn a media-provider or document URI into a file URI, so
 * getUri can return a different URI than the seed held. An open flag guards getUri, getContentUri,
 * position access and isOnlineContent, while title, MIME type and data can be read before open.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.video.common.UriConverter;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.database.MediaStoreHelper;

import java.io.File;

/**
 * The DefaultContentPlaylist class.
 */
class DefaultContentPlaylist implements IPlaylist {

    private final Context mContext;
    /**
     * Not final because open may replace it with a file URI.
     */
    private Uri mUri;
    private final String mTitle;
    private final String mMimeType;
    private final String mData;
    private boolean mOpened;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param seedParams A parameters for the playlist.
     */
    DefaultContentPlaylist(Context context, DefaultContentPlaylistSeedParams seedParams) {

        if (context == null || seedParams == null) {
            throw new IllegalArgumentException("null parameter is not allowed");
        }

        mContext = context;
        mUri = UriConverter.convertToFileUri(context, seedParams.getUri());
        mTitle = seedParams.getTitle();
        mMimeType = seedParams.getMimeType();
        mData = seedParams.getData();
    }

    @Override
    public void open() throws PlaylistOpenException {

        if (mOpened) {
            throw new IllegalStateException("Already opened");
        }

        if (VideoTypeChecker.isValidMediaProviderUri(mUri)) {
            // If the media store gives no path, the URI is kept as it was and open still succeeds.
            String path = MediaStoreHelper.getPath(mContext, mUri);
            if (path != null) {
                mUri = Uri.fromFile(new File(path));
            }
        } else if (DocumentsContract.isDocumentUri(mContext, mUri)) {
            try {
                mUri = DocumentProviderUtils.convertDocumentUriToFileUri(mContext, mUri);
            } catch (SecurityException e) {
                // A SecurityException from the conversion becomes an open error, and mOpened stays
                // false.
                throw new PlaylistOpenException("Cannot convert file");
            }
        }
        // Also reached for any other kind of URI, which is opened unchanged.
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
    public boolean next() {

        return false;
    }

    @Override
    public boolean prev() {

        return false;
    }

    @Override
    public Uri getUri() {

        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }

        return mUri;
    }

    @Override
    public Uri getContentUri() {

        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }

        // Returns null even when open, since this playlist keeps no separate content URI.
        return null;
    }

    @Override
    public int getPosition() {

        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }

        return 0;
    }

    @Override
    public void setPosition(int position) {

        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }

        // Only position 0 is valid, because getCount is 1.
        if (position < 0 || position >= getCount()) {
            throw new IndexOutOfBoundsException("position is invalid");
        }
    }

    @Override
    public int getCount() {

        return 1;
    }

    @Override
    public long getDuration() {

        return -1;
    }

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
    public boolean isOnlineContent() {

        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }

        // Decided from the URI as open converted it, not from the seed URI.
        return VideoTypeChecker.isOnlineContent(mContext, mUri);
    }

    @Override
    public PlaylistSeed getOneContentPlaylistSeed() {

        // getUri throws IllegalStateException unless the playlist is open, so a seed is only built
        // from the converted URI.
        return PlaylistSeed.createOneContentPlaylistSeed(getUri(), getMimeType(),
                getTitle(), getData());
    }
}
