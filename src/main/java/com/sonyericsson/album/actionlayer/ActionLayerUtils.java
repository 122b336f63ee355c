package com.sonyericsson.album.actionlayer;

import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;

/**
 * Utility class for common methods used by the
 * Action layer
 */
public final class ActionLayerUtils {

    /**
     * The constructor is private so that no instances can be made; only the static methods are
     * used.
     */
    private ActionLayerUtils() {
    }

    /**
     * Check if title shall be shown.
     * @param metadata The metadata whom we want to know.
     * @return True if title shall be shown.
     */
    public static final boolean isTitleShown(OnlineMetadata metadata) {
        // The title is hidden for items whose authority is a PlayMemories id. A null metadata
        // throws NullPointerException.
        return !PlayMemoriesUtils.isPlayMemoriesId(metadata.getAuthority());
    }

    /**
     * Check if owner name shall be shown in action layers
     * description text.
     * @param metadata The metadata whom we want to know.
     * @return True if owner name shall be shown.
     */
    public static final boolean isOwnerNameShown(OnlineMetadata metadata) {
        // The owner name is hidden only for album type 4; every other type shows it.
        return metadata.getAlbumType() != 4;
    }
}
