package com.sonyericsson.album.media;

/**
 * Defines media column names for {@link AlbumMediaStore.MediaStatus}.
 * This table merges local media table {@link AlbumMediaStore.LocalMedias}
 * with cloud media table {@link AlbumMediaStore.CloudMedias}.
 */
interface MediaStatusColumns extends LocalMediaColumns, BaseCloudMediaColumns {
}
