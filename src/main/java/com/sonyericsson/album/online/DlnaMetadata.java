package com.sonyericsson.album.online;

/**
 * Simple implementation of {@link OnlineMetadata} aimed for DLNA devices.
 */
public class DlnaMetadata extends OnlineMetadata {

    /**
     * Constructor.
     *
     * @param summary       The summary/title of the album for this {@link OnlineMetadata}
     * @param dlnaId        The DLNA server/peripheral id for this {@link OnlineMetadata}
     * @param deviceId      The device id for this {@link OnlineMetadata}
     * @param deviceIconUrl The device icon URL
     */
    public DlnaMetadata(final String summary, final String dlnaId,
            final String deviceId, final String deviceIconUrl) {

        // The DLNA id fills the id slot. The album has no icon of its own, so only the device icon
        // URL is passed, and the remaining counters are zero.
        super(summary, null, dlnaId, -1 /* unknown photo count */, deviceId,
                false /* not selected */, "" /* no icon */, deviceIconUrl, 0L,
                0L, 0L,
                false);
    }
}
