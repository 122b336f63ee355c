package com.sonyericsson.album.online;

/**
 * OnlineMetadata for a remote-share album. It is built like DlnaMetadata but keyed by the item id.
 */
public class RemoteShareMetadata extends OnlineMetadata {

    /**
     * Constructor.
     *
     * @param title         The title of the album for this {@link OnlineMetadata}
     * @param itemId        The item ID this {@link OnlineMetadata}
     * @param deviceId      The device id for this {@link OnlineMetadata}
     * @param deviceIconUrl The device icon URL
     */
    public RemoteShareMetadata(final String title, final String itemId,
            final String deviceId, final String deviceIconUrl) {

        // Same layout as DlnaMetadata: unknown photo count, no album icon, zeroed counters.
        super(title, null, itemId, -1 /* unknown photo count */, deviceId,
                false /* not selected */, "" /* no icon */, deviceIconUrl, 0L,
                0L, 0L,
                false);
    }
}
