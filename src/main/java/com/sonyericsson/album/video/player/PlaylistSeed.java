/*
 * Describes what playlist to build, as a small parcelable value. Each seed wraps one
 * PlaylistSeedParams subclass, chosen by the static factory methods or by createFromIntent, and
 * createPlaylist hands the actual playlist construction to that params object. The int type
 * returned by the params selects the subclass in three places that must agree: the copy switch,
 * the parcel layout (where the params write the type first) and CREATOR, which reads that type
 * back to pick the subclass parcel constructor. Whether two seeds are the same is decided by their
 * params, not by object identity.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.album.media.AlbumMediaStore;

public final class PlaylistSeed implements Parcelable {

    /** Playlist type for default content */
    public static final int PLAYLIST_TYPE_DEFAULT_CONTENT = 0;
    /** Playlist type for sequence content */
    public static final int PLAYLIST_TYPE_SEQUENCE_CONTENT = 1;
    /** Playlist type for cloud media content */
    public static final int PLAYLIST_TYPE_CLOUD_MEDIA_CONTENT = 2;
    /** Playlist type for one content pulled from a DLNA server */
    public static final int PLAYLIST_TYPE_DLNA_PULL_ONE_CONTENT = 3;

    /**
     * Never null, because the only constructor rejects null; the methods below therefore use it
     * without checks.
     */
    private final PlaylistSeedParams mPlaylistSeedParams;

    /**
     * Single-item seeds built from a content uri use default-content params; data may be null, as
     * createFromIntent passes it.
     */
    public static PlaylistSeed createOneContentPlaylistSeed(
            Uri contentUri, String mimeType, String title, String data) {
        return createDefaultContentPlaylistSeed(contentUri, mimeType, title, data);
    }

    private static PlaylistSeed createDefaultContentPlaylistSeed(
            Uri contentUri, String mimeType, String title, String data) {
        DefaultContentPlaylistSeedParams paramsList =
                new DefaultContentPlaylistSeedParams(contentUri, mimeType, title, data);
        return new PlaylistSeed(paramsList);
    }

    /**
     * Builds a sequence seed over rows of baseContentUri filtered by the selection and ordered by
     * sortOrder; the mime type slot is always null here. This overload also carries a data path,
     * while the next one omits it.
     */
    public static PlaylistSeed createSequencePlaylistSeed(Uri baseContentUri,
            String idColumnName, String pathColumnName,
            String sequenceSelection, String[] sequenceSelectionArgs, String sortOrder,
            int startPosition, int startID, String data) {
        SequencePlaylistSeedParams paramsList =
                new SequencePlaylistSeedParams(baseContentUri, null, idColumnName,
                        pathColumnName, sequenceSelection, sequenceSelectionArgs, sortOrder,
                        startPosition, startID, data);
        return new PlaylistSeed(paramsList);
    }

    public static PlaylistSeed createSequencePlaylistSeed(Uri baseContentUri,
            String idColumnName, String pathColumnName,
            String sequenceSelection, String[] sequenceSelectionArgs, String sortOrder,
            int startPosition, int startID) {
        SequencePlaylistSeedParams paramsList =
                new SequencePlaylistSeedParams(baseContentUri, null, idColumnName,
                        pathColumnName, sequenceSelection, sequenceSelectionArgs, sortOrder,
                        startPosition, startID);
        return new PlaylistSeed(paramsList);
    }

    public static PlaylistSeed createCloudMediaContentPlaylistSeed(Uri contentUri, String data) {
        CloudMediaContentPlaylistSeedParams paramsList =
                new CloudMediaContentPlaylistSeedParams(contentUri, data);
        return new PlaylistSeed(paramsList);
    }

    public static PlaylistSeed createDlnaPullOneContentPlaylistSeed(
            Uri contentUri, String title, String data) {
        return new PlaylistSeed(new DlnaPullOneContentPlaylistSeedParams(contentUri, title, data));
    }

    /**
     * Returns null when the intent has no data uri, but the title is read from extraMetadata
     * before that check, so extraMetadata must be non-null in every case. A uri for which
     * AlbumMediaStore finds a cloud content id yields a cloud-media seed; any other uri yields a
     * single default-content seed carrying the intent's mime type and the extra title.
     */
    public static PlaylistSeed createFromIntent(
            Context context, Intent intent, IntentExtraMetadata extraMetadata) {
        Uri contentUri = intent.getData();
        String mimeType = intent.getType();
        String title = extraMetadata.getTitle();

        if (contentUri == null) {
            return null;
        } else {
            String contentId = AlbumMediaStore.CloudMedias.getContentId(context, contentUri);
            if (contentId != null) {
                return createCloudMediaContentPlaylistSeed(contentUri, null);
            } else {
                return createOneContentPlaylistSeed(contentUri, mimeType, title, null);
            }
        }
    }

    /**
     * Wraps the given params and then returns a copy, so the returned seed holds params rebuilt
     * through the factory for their type rather than the caller's instance. A null params throws
     * IllegalArgumentException, and a type outside the four constants throws IllegalStateException
     * from copy.
     */
    public static PlaylistSeed create(PlaylistSeedParams params) {
        PlaylistSeed seed = new PlaylistSeed(params);
        return seed.copy();
    }

    private PlaylistSeed(PlaylistSeedParams params) {
        if (params == null) {
            throw new IllegalArgumentException("argument is not allowed to be null!");
        }
        mPlaylistSeedParams = params;
    }

    public PlaylistSeedParams getParams() {
        return mPlaylistSeedParams;
    }

    public IPlaylist createPlaylist(Context context) {
        return mPlaylistSeedParams.createPlaylist(context);
    }

    /**
     * Rebuilds the seed by reading the current params through their getters and passing them to
     * the factory for the same type. A new seed type needs a case here as well as in CREATOR.
     */
    public PlaylistSeed copy() {
        PlaylistSeed newPlaylistSeed = null;
        int type = mPlaylistSeedParams.getType();
        switch (type) {
            case PLAYLIST_TYPE_DEFAULT_CONTENT:
                DefaultContentPlaylistSeedParams defaultParams =
                        (DefaultContentPlaylistSeedParams) mPlaylistSeedParams;
                newPlaylistSeed = createOneContentPlaylistSeed(
                        defaultParams.getUri(), defaultParams.getMimeType(),
                        defaultParams.getTitle(), defaultParams.getData());
                break;
            case PLAYLIST_TYPE_SEQUENCE_CONTENT:
                SequencePlaylistSeedParams sequenceParams =
                        (SequencePlaylistSeedParams) mPlaylistSeedParams;
                newPlaylistSeed = createSequencePlaylistSeed(
                        sequenceParams.getUri(),
                        sequenceParams.getIdColumnName(), sequenceParams.getUriColumnName(),
                        sequenceParams.getSelection(), sequenceParams.getSelectionArgs(),
                        sequenceParams.getSortOrder(),
                        sequenceParams.getStartPosition(), sequenceParams.getDataBaseId(),
                        sequenceParams.getData());
                break;
            case PLAYLIST_TYPE_CLOUD_MEDIA_CONTENT:
                CloudMediaContentPlaylistSeedParams cloudParams =
                        (CloudMediaContentPlaylistSeedParams) mPlaylistSeedParams;
                newPlaylistSeed = createCloudMediaContentPlaylistSeed(
                        cloudParams.getUri(),
                        cloudParams.getData());
                break;
            case PLAYLIST_TYPE_DLNA_PULL_ONE_CONTENT:
                DlnaPullOneContentPlaylistSeedParams dlnaParams =
                        (DlnaPullOneContentPlaylistSeedParams) mPlaylistSeedParams;
                newPlaylistSeed = createDlnaPullOneContentPlaylistSeed(
                        dlnaParams.getContentUri(), dlnaParams.getTitle(), dlnaParams.getData());
                break;
            // A type without a case here ends in an IllegalStateException rather than a null seed.
            default:
                throw new IllegalStateException("PlaylistSeed Type is Illegal!");
        }
        return newPlaylistSeed;
    }

    /**
     * A null argument gives false; otherwise the params compare the type, the common fields and
     * then the subclass fields.
     */
    public boolean isSameSeed(PlaylistSeed seed) {
        boolean isSame = false;
        if (seed != null) {
            isSame = mPlaylistSeedParams.isSameSeedParams(seed.getParams());
        }
        return isSame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All of the content, including the type tag that CREATOR reads back, is written by the
        // params object.
        mPlaylistSeedParams.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<PlaylistSeed> CREATOR
            = new Parcelable.Creator<PlaylistSeed>() {

        @Override
        public PlaylistSeed createFromParcel(Parcel in) {

            PlaylistSeedParams paramsList = null;
            // The first int is the type written by PlaylistSeedParams.writeToParcel. It must be
            // consumed here before the subclass constructor reads the remaining fields in their
            // written order.
            int type = in.readInt();
            switch (type) {
                case PLAYLIST_TYPE_DEFAULT_CONTENT:
                    paramsList = new DefaultContentPlaylistSeedParams(in);
                    break;
                case PLAYLIST_TYPE_SEQUENCE_CONTENT:
                    paramsList = new SequencePlaylistSeedParams(in);
                    break;
                case PLAYLIST_TYPE_CLOUD_MEDIA_CONTENT:
                    paramsList = new CloudMediaContentPlaylistSeedParams(in);
                    break;
                case PLAYLIST_TYPE_DLNA_PULL_ONE_CONTENT:
                    paramsList = new DlnaPullOneContentPlaylistSeedParams(in);
                    break;
                // An unknown tag stops reading with an exception instead of producing a seed.
                default:
                    throw new IllegalStateException("PaylistSeed type is illegal!");
            }
            PlaylistSeed newPlaylist = new PlaylistSeed(paramsList);
            return newPlaylist;
        }

        @Override
        public PlaylistSeed[] newArray(int size) {
            return null;
        }
    };
}
