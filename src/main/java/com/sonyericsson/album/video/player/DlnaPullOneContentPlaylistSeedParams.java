package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.Utils;

/**
 * An implementation of {@link PlaylistSeedParams} for pulling one contents on DLNA source
 */
public class DlnaPullOneContentPlaylistSeedParams extends PlaylistSeedParams {

    private final Uri mContentUri;

    /**
     * The constructor
     * @param contentUri the content uri
     * @param title the title
     * @param data the data uri
     */
    public DlnaPullOneContentPlaylistSeedParams(Uri contentUri, String title, String data) {
        // The second super argument is always null here, and the last two are fixed at 0 and -1.
        super(contentUri, null, title, data, 0, -1);
        mContentUri = contentUri;
    }

    /**
     * Constructor to deserialize the seed params from a parcel.
     *
     * @param source
     *            the Parcel to read from
     */
    public DlnaPullOneContentPlaylistSeedParams(Parcel source) {
        super(source);

        // Read order must mirror writeToParcel: the superclass fields first, then the content URI
        // string.
        String uriStr = source.readString();
        mContentUri = Uri.parse(uriStr);
    }

    @Override
    public IPlaylist createPlaylist(Context context) {
        return new DlnaPullOneContentPlaylist(context, this);
    }

    @Override
    public int getType() {
        // This type identifies this class. isSameSeedParamsImpl relies on it to justify its cast.
        return PlaylistSeed.PLAYLIST_TYPE_DLNA_PULL_ONE_CONTENT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields to match the parcel constructor. A null mContentUri
        // would throw here.
        dest.writeString(mContentUri.toString());
    }

    @Override
    public boolean isSameSeedParamsImpl(PlaylistSeedParams seedParams) {
        boolean isSame = false;
        if (seedParams.getType() == getType()) {
            DlnaPullOneContentPlaylistSeedParams params = (DlnaPullOneContentPlaylistSeedParams) seedParams;
            // Equality depends on the content URI only. Title and data are ignored.
            isSame = isSameUri(mContentUri, params.getContentUri());
        }

        return isSame;
    }

    @Override
    public boolean isOnlineContent(Context context) {
        return true;
    }

    @Override
    public boolean isAllowRotation(Context context) {
        return true;
    }

    @Override
    public boolean isScreenCaptureAllowed(Context context) {
        boolean isScreenCaptureAllowed = false;
        String data = getData();

        // Without data there is no URI to check, so capture is denied.
        if (!TextUtils.isEmpty(data)) {
            isScreenCaptureAllowed = Utils.isScreenCaptureAllowed(context, Uri.parse(data));
        }

        return isScreenCaptureAllowed;
    }

    @Override
    public boolean canSequencePlay() {
        // Do not support sequence playback
        return false;
    }

    /**
     * Get the content uri of the params
     *
     * @return The content uri
     */
    public Uri getContentUri() {
        return mContentUri;
    }
}
