package com.sonyericsson.album.banner;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;

/**
 * Metadata for periodic banner.
 */
public class BannerMetadata {

    /**
     * The references are kept exactly as passed, with no copies or null checks.
     */
    private final Aggregator mAggregator;

    private final PlaylistAggregator mPlaylistAggregator;

    /**
     * Comes from DataController.getType of the controller that produced the playlist.
     */
    private final ContentTypes mType;

    /**
     * Creates the {@link BannerMetadata}.
     *
     * @param aggregator The actual {@link Aggregator}.
     * @param playlistAggregator The {@link PlaylistAggregator}.
     * @param type The {@link ContentTypes}.
     */
    BannerMetadata(Aggregator aggregator, PlaylistAggregator playlistAggregator,
            ContentTypes type) {
        // Package-private, so only this package can create instances.
        mAggregator = aggregator;
        mPlaylistAggregator = playlistAggregator;
        mType = type;
    }

    /**
     * Returns the actual {@link Aggregator}.
     *
     * @return The actual {@link Aggregator}.
     */
    public Aggregator getAggregator() {
        return mAggregator;
    }

    /**
     * Returns the recommended {@link PlaylistAggregator}.
     *
     * @return The recommended{@link PlaylistAggregator}.
     */
    public PlaylistAggregator getPlaylistAggregator() {
        return mPlaylistAggregator;
    }

    /**
     * Returns the {@link ContentTypes}.
     *
     * @return The {@link ContentTypes}.
     */
    public ContentTypes getContentTypes() {
        return mType;
    }
}
