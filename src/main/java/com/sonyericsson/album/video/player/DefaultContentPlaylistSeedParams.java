package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.common.VideoTypeChecker;

/**
 * The DefaultContentPlaylistSeedParams class.
 */
public class DefaultContentPlaylistSeedParams extends PlaylistSeedParams {

    /**
     * Constructor.
     *
     * @param uri This URI value for play.
     * @param mimeType This MIME type string value for play.
     * @param title The title to be used for the video.
     * @param data This data string value for play.
     */
    public DefaultContentPlaylistSeedParams(Uri uri, String mimeType, String title, String data) {
        // Mime type and title are passed through unchanged and may be null.
        super(uri, mimeType, title, data, 0, -1);
    }

    /**
     * Constructor.
     *
     * @param in The Parcel in which the object is to be written.
     */
    public DefaultContentPlaylistSeedParams(Parcel in) {
        super(in);
    }

    @Override
    public IPlaylist createPlaylist(Context context) {

        return new DefaultContentPlaylist(context, this);
    }

    @Override
    public boolean isOnlineContent(Context context) {
        return VideoTypeChecker.isOnlineContent(context, getUri());
    }

    /**
     * Rotation is allowed only for content that is not online, the exact opposite of
     * isOnlineContent.
     */
    @Override
    public boolean isAllowRotation(Context context) {
        return !VideoTypeChecker.isOnlineContent(context, getUri());
    }

    @Override
    public boolean isScreenCaptureAllowed(Context context) {
        return Utils.isScreenCaptureAllowed(context, getUri());
    }

    @Override
    protected boolean isSameSeedParamsImpl(PlaylistSeedParams params) {
        return params.getType() == 0;
    }

    /**
     * Returns whether feeder supports sequence play.
     *
     * @return True when sequence play is supported otherwise false.
     */
    @Override
    public boolean canSequencePlay() {

        return false;
    }

    @Override
    public int getType() {

        // Must stay equal to the value tested in isSameSeedParamsImpl.
        return 0;
    }
}
