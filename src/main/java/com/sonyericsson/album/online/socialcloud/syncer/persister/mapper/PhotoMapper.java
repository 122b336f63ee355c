/*
 * Flattens one Photo into a ContentValues row of sixteen columns: thumbnail and URLs, dates,
 * external id, size, location, MIME type, orientation, service, title and owner details. The
 * mapper holds a single Photo and reads it only when toContentValues is called.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.socialcloud.syncer.Photo;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * PhotoMapper is to map from an Photo object to ContentValues
 */
public class PhotoMapper implements Mappable {

    private final Photo mPhoto;

    /**
     * Constructor
     *
     * @param photo
     *            the photo
     */
    public PhotoMapper(final Photo photo) {
        // There is no null check here, so a null photo only shows up as a NullPointerException
        // once toContentValues runs.
        mPhoto = photo;
    }

    /**
     * Convert the PhotoMapper object to ContentValues
     *
     * @return the content values
     */
    @Override
    public ContentValues toContentValues() {
        // Several keys differ from their getters: getSmallThumbData goes to thumb_data,
        // getThumbUrl to image_url and getSourceUrl to content_url. Renaming either side means
        // checking the other.
        return new ContentValuesGenerator().putIfNotNull("thumb_data", mPhoto.getSmallThumbData())
                .putIfNotNull("image_url", mPhoto.getThumbUrl())
                .putIfNotNull("content_url", mPhoto.getSourceUrl())
                .putIfNotNull("photo_date_modified", mPhoto.getDateModified())
                .putIfNotNull("photo_date_taken", mPhoto.getDateTaken())
                .putIfNotNull("external_id", mPhoto.getExternalId())
                .putIfNotNull("height", mPhoto.getHeight())
                .putIfNotNull("latitude", mPhoto.getLatitude())
                .putIfNotNull("longitude", mPhoto.getLongitude())
                .putIfNotNull("mime_type", mPhoto.getMimeType())
                .putIfNotNull("orientation", mPhoto.getOrientation())
                .putIfNotNull("service_id", mPhoto.getServiceId())
                .putIfNotNull("photo_title", mPhoto.getTitle())
                .putIfNotNull("width", mPhoto.getWidth())
                .putIfNotNull("owner_name", mPhoto.getOwnerName())
                .putIfNotNull("owner_thumb", mPhoto.getOwnerThumb())
                .toContentValues();
    }
}
