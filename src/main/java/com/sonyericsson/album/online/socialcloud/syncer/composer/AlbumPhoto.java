package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.sonyericsson.album.util.Preconditions;

/**
 * Represents a relationship between an album and a photo.
 */
public class AlbumPhoto {

    /**
     * An album row id paired with a photo row id; both are required to be non-null.
     */
    private final Long mAlbumId;

    private final Long mPhotoId;

    /**
     * Creates an {@code AlbumPhoto} instance representing a relationship between
     * an album and a photo.
     *
     * @param albumId Album ID
     * @param photoId Photo ID
     */
    public AlbumPhoto(Long albumId, Long photoId) {
        mAlbumId = Preconditions.checkNotNull(albumId);
        mPhotoId = Preconditions.checkNotNull(photoId);
    }

    /**
     * Album ID getter.
     *
     * @return Album ID.
     */
    public Long getAlbumId() {
        return mAlbumId;
    }

    /**
     * Photo ID getter.
     *
     * @return Photo ID.
     */
    public Long getPhotoId() {
        return mPhotoId;
    }
}
