package com.sonyericsson.album.banner;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;

/**
 * Used for controlling banner data.
 */
public interface DataController {

    /**
     * Gets the actual {@link PlaylistAggregator}.
     *
     * @param refreshMetadataLists If true the metadata lists will be refreshed if possible.
     * @return The {@link PlaylistAggregator} to use.
     */
    PlaylistAggregator getAggregator(boolean refreshMetadataLists);

    /**
     * Called when this is no longer needed.
     */
    void cancel();

    /**
     * Enable or not of banner function.
     *
     * @return True if banner function is enable.
     */
    boolean isEnabled();

    /**
     * Gets the {@link ContentTypes} for this period banner.
     *
     * @return The {@link ContentTypes}.
     */
    ContentTypes getType();

    /**
     * Gets the preference value for the current {@link DataController}.
     *
     * @return The preference value.
     */
    String getPrefValue();
}
