package com.sonyericsson.album.online.socialcloud.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * AlbumMapper is to map from an Album object to ContentValues
 */
public class AlbumMapper implements Mappable {

    private final Album mAlbum;

    /**
     * Constructor
     *
     * @param album
     *            the album
     */
    public AlbumMapper(final Album album) {
        // The album is not checked for null. A null album fails only later, when toContentValues
        // is called.
        mAlbum = album;
    }

    /**
     * Convert the AlbumMapper object to ContentValues
     *
     * @return the content values
     */
    @Override
    public ContentValues toContentValues() {
        // Each column is added through putIfNotNull, so a null getter value leaves that key out of
        // the result. The returned values then hold only the album fields that are actually set.
        return new ContentValuesGenerator().putIfNotNull("album_title", mAlbum.getTitle())
                .putIfNotNull("service_id", mAlbum.getServiceId())
                .putIfNotNull("album_date_modified", mAlbum.getDateModified())
                .putIfNotNull("album_date_created", mAlbum.getDateCreated())
                .putIfNotNull("external_id", mAlbum.getExternalId())
                .toContentValues();
    }
}
