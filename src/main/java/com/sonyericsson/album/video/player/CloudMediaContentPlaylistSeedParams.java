package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

/**
 * The CloudMediaContentPlaylistSeedParams class represents a seed parameter
 * for creating CloudMediaPlaylist object.
 */
class CloudMediaContentPlaylistSeedParams extends PlaylistSeedParams {

    /**
     * Constructor.
     *
     * @param uri This URI value for play.
     * @param data This data string value for play.
     */
    CloudMediaContentPlaylistSeedParams(Uri uri, String data) {
        // MIME type and title are left null because CloudMediaContentPlaylist reads both from the
        // provider on open.
        super(uri, null, null, data, 0, -1);
    }

    /**
     * Constructor.
     *
     * @param in The Parcel in which the object is to be written.
     */
    CloudMediaContentPlaylistSeedParams(Parcel in) {
        super(in);
    }

    @Override
    public boolean isScreenCaptureAllowed(Context context) {

        return true;
    }

    @Override
    public boolean isOnlineContent(Context context) {

        return true;
    }

    @Override
    public boolean isAllowRotation(Context context) {

        return false;
    }

    @Override
    public IPlaylist createPlaylist(Context context) {

        return new CloudMediaContentPlaylist(context, this);
    }

    @Override
    protected boolean isSameSeedParamsImpl(PlaylistSeedParams params) {
        return params.getType() == 2;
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
        return 2;
    }
}
