package com.sonyericsson.album.online.socialcloud.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.socialcloud.syncer.composer.AlbumPhoto;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * AlbumPhotoMapper is to map from an AlbumPhoto object to ContentValues
 */
public class AlbumPhotoMapper implements Mappable {

    private final AlbumPhoto mAlbumPhoto;

    /**
     * Constructor
     *
     * @param albumPhoto
     *            the album photo
     */
    public AlbumPhotoMapper(final AlbumPhoto albumPhoto) {
        mAlbumPhoto = albumPhoto;
    }

    /**
     * Convert the AlbumPhotoMapper object to ContentValues
     *
     * @return the content values
     */
    @Override
    public ContentValues toContentValues() {
        // Only the two ids are written. A null id leaves its column out rather than storing null.
        return new ContentValuesGenerator().putIfNotNull("album_id", mAlbumPhoto.getAlbumId())
                .putIfNotNull("photo_id", mAlbumPhoto.getPhotoId()).toContentValues();
    }
}
