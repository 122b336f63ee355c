package com.sonyericsson.album.online.socialcloud.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * ServiceMapper is to map from an Service object to ContentValues
 */
public class ServiceMapper implements Mappable {

    private final Service mService;

    /**
     * Constructor
     *
     * @param service
     *            the service
     */
    public ServiceMapper(final Service service) {
        mService = service;
    }

    /**
     * Convert the ServiceMapper object to ContentValues
     *
     * @return the content values
     */
    @Override
    public ContentValues toContentValues() {
        // The service id is written as _id, so the stored row takes the service's own id instead
        // of one assigned on insert. A null id leaves _id out.
        return new ContentValuesGenerator().putIfNotNull("_id", mService.getId())
                .putIfNotNull("authority", mService.getAuthority())
                .putIfNotNull("badge_data", mService.getBadgeData())
                .putIfNotNull("service_name", mService.getName())
                .toContentValues();
    }
}
