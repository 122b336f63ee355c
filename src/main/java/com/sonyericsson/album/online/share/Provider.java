package com.sonyericsson.album.online.share;

import android.provider.MediaStore;

/**
 * Enum over the providers known to the share framework.
 */
public enum Provider {
    /**
     * Provider for the social cloud.
     */
    SOCIAL_CLOUD(new ProviderInformation(
            "_id",
            "image_url",
            null,
            "mime_type",
            null,
            "photo_title",
            "photo_date_taken",
            "width",
            "height",
            null,
            null,
            "orientation")),

    /**
     * Provider for locally available video thumbnails.
     */
    VIDEO_THUMB(new ProviderInformation(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            null,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            null,
            null,
            null));

    /**
     * Column names used to read this provider's source cursor. A null name means that field is not
     * read and keeps its default.
     */
    private final ProviderInformation mProviderInformation;

    private Provider(ProviderInformation information) {
        mProviderInformation = information;
    }

    /**
     * Get the provider from an id.
     *
     * @param id The id of the provider you are looking up.
     * @return The provider with the specified id.
     * @throws IndexOutOfBoundsException If the id does not correspond to a provider.
     */
    public static Provider getProviderFromId(int id) {
        // The id is the constant's ordinal, taken from the first uri path segment. Reordering or
        // inserting constants changes which provider existing uris resolve to.
        if (id < 0 || id >= values().length) {
            throw new IndexOutOfBoundsException("Id [" + id + "] is outside of range");
        }
        return values()[id];
    }

    /** Get the {@link ProviderInformation} for this provider.
     *
     * @return The {@link ProviderInformation}.
     */
    public ProviderInformation getProviderInformation() {
        return mProviderInformation;
    }
}
