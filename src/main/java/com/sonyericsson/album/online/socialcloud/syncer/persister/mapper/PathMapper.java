package com.sonyericsson.album.online.socialcloud.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.socialcloud.provider.PathHelper;
import com.sonyericsson.album.online.socialcloud.syncer.Path;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * PathMapper is to map from an PathObject to ContentValues
 */
public class PathMapper implements Mappable {

    private final Path mPath;

    /**
     * Constructor
     *
     * @param path
     *            the path
     */
    public PathMapper(final Path path) {
        // The path is not checked for null. A null path fails only later, in toContentValues.
        mPath = path;
    }

    /**
     * Converts the PathMapper to ContentValues
     *
     * @return The content values
     */
    @Override
    public ContentValues toContentValues() {
        // Permissions are turned into one comma-separated string, because a single ContentValues
        // column holds one value, not a list.
        String serializedPermissions = PathHelper.convertToCommaSeparatedString(mPath.getPermissions());
        return new ContentValuesGenerator()
                .putIfNotNull("method", mPath.getMethod())
                .putIfNotNull("path", mPath.getPath())
                .putIfNotNull("permissions", serializedPermissions)
                .putIfNotNull("service_id", mPath.getServiceId())
                .toContentValues();
    }
}
