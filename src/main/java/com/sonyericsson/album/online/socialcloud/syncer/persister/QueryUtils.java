/*
 * Looks up the stored service row for an authority and rebuilds a Service from its id, authority,
 * badge data and name columns, returning null when no row matches.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * A utility class for commonly used queries.
 */
public final class QueryUtils {

    private static final String CLOUD_SERVICE_AUTHORITY_WHERE = "authority = ?";

    private QueryUtils() { }

    public static Service getServiceWithAuthority( ContentResolver resolver, String authority ) {
        Service service = null;
        String[] selArgs = new String[] { authority };
        // Services.getDefaultProjection supplies the columns read below, and getColumnIndex then
        // finds each one by name.
        final Cursor cursor = QueryWrapper.query( resolver, Services.CONTENT_URI, Services.getDefaultProjection(),
                CLOUD_SERVICE_AUTHORITY_WHERE, selArgs );
        try {
            // Only the first matching row is used. A null cursor or an empty result leaves service
            // null, which ServicePersister treats as not yet stored.
            if ( cursor != null && cursor.moveToFirst() ) {
                final int idRow = cursor.getColumnIndex( "_id" );
                final int authorityRow = cursor.getColumnIndex( "authority" );
                final int badgeDataRow = cursor.getColumnIndex( "badge_data" );
                final int nameRow = cursor.getColumnIndex( "service_name" );
                service = new Service()
                        .setId( cursor.getLong( idRow ) )
                        .setAuthority( cursor.getString( authorityRow ) )
                        .setBadgeData( cursor.getString( badgeDataRow ) )
                        .setName( cursor.getString( nameRow ) );
            }
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return service;
    }
}
