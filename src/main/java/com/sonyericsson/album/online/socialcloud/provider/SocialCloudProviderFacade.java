/*
 * Static helpers that read and delete rows of a social cloud content provider through a
 * ContentResolver: services keyed by authority, albums and photos keyed by external id, saved HTTP
 * request etags keyed by URL, method and authority, and per-service paths with their permissions.
 * Each lookup binds its arguments into one of the parameterized selection constants, queries
 * through QueryWrapper, finds columns by name and copies them into a syncer model object, closing
 * the cursor in a finally block. Most single-row lookups return a default-constructed model when
 * nothing matches; getPath returns null instead. A service's row id, found by authority, is the
 * key that links it to its albums, photos and paths.
 */
package com.sonyericsson.album.online.socialcloud.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.online.socialcloud.syncer.HttpRequest;
import com.sonyericsson.album.online.socialcloud.syncer.Path;
import com.sonyericsson.album.online.socialcloud.syncer.Photo;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods used to interact with sync and metadata database of a social cloud provider.
 */
public final class SocialCloudProviderFacade {

    /**
     * Shared by getService and hasService, both of which look up the services table by authority.
     */
    private static final String AUTHORITY_SELECTION = "authority=?";

    /**
     * The placeholder order must match getRequest's argument array: request URL, then method, then
     * authority.
     */
    private static final String SELECTION_REQUESTS = "url=? AND method=? AND authority=?";

    /**
     * Has the same text as PHOTOS_EXTERNAL_ID_WHERE but is kept apart for the albums table.
     */
    private static final String ALBUMS_EXTERNAL_ID_WHERE = "external_id=?";

    private static final String PHOTOS_EXTERNAL_ID_WHERE = "external_id=?";

    /**
     * Used with PHOTOS_SERVICE_ID_SELECTION in deleteDataFromService, and both are bound to the
     * same service id argument.
     */
    private static final String ALBUMS_SERVICE_ID_SELECTION = "service_id=?";

    private static final String PHOTOS_SERVICE_ID_SELECTION = "service_id=?";

    /**
     * Request rows carry the authority string rather than the service id, so they are deleted by
     * authority.
     */
    private static final String HTTP_REQUESTS_AUTHORITY_SELECTION = "authority=?";

    /**
     * Bound in getPath as id, path, method; the placeholder order differs from
     * PERMISSION_SELECTION.
     */
    private static final String PATH_SELECTION = "service_id=? AND path=? AND method=?";

    /**
     * Bound in getPermissionsForGetMethod as id, method, path, so the argument arrays of the two
     * path queries are not interchangeable.
     */
    private static final String PERMISSION_SELECTION = "service_id=? AND method=? AND path=?";

    private static final String PATHS_SELECTION = "service_id=?";

    /**
     * Private constructor: the class only has static members and is never instantiated.
     */
    private SocialCloudProviderFacade() {
    }

    /**
     * Deletes data of a service with authority.
     * @param contentResolver ContentResolver.
     * @param authority - Service authority
     * @return true if delete operation is successful.
     */
    public static boolean deleteDataFromService(ContentResolver contentResolver,
            String authority) {
        // Albums and photos are keyed by service_id, so the authority is first turned into the
        // service row id; getService does not check that the service exists.
        Service serviceInformation = getService(contentResolver, authority);
        // The result starts as ok, and the outcome of each table's delete is appended to it; the
        // returned value comes from its isOk().
        Result result = Result.newOk();

        String[] selectionArgs = new String[] {
                Long.toString(serviceInformation.getId())
        };

        int count = contentResolver.delete(Albums.CONTENT_URI,
                ALBUMS_SERVICE_ID_SELECTION, selectionArgs);

        // A delete that removes zero rows is counted as a failure, so a service with albums but no
        // photos appends one ok result and one failed result.
        result.append(count > 0 ? Result.newOk() : Result.newFailed());

        count = contentResolver.delete(Photos.CONTENT_URI,
                PHOTOS_SERVICE_ID_SELECTION, selectionArgs);

        result.append(count > 0 ? Result.newOk() : Result.newFailed());

        // Cleanup any etags left in db.
        String[] httpRequestsSelectionArgs = new String[] {
                authority
        };

        // Its row count is ignored, so removing the saved etags never affects the returned value.
        contentResolver.delete(HttpRequests.CONTENT_URI,
                HTTP_REQUESTS_AUTHORITY_SELECTION, httpRequestsSelectionArgs);
        return result.isOk();
    }

    /**
     * Get information stored about a service. This method does NOT guarantee that a service
     * with the given authority exists in the database.
     * @param contentResolver ContentResolver
     * @param authority Service authority.
     * @return instance of {@link Service} with service information
     */
    public static Service getService(ContentResolver contentResolver, String authority) {

        // A null projection returns every column; the columns actually needed are then located by
        // name.
        String[] projection = null;
        // Try to find a service entry that corresponds to the authority
        String[] selectionArgs = new String[] {
                authority
        };
        Cursor cursor = QueryWrapper.query(contentResolver, Services.CONTENT_URI,
                projection, AUTHORITY_SELECTION, selectionArgs);
        // Created before the query so that a null cursor or an empty result still returns a
        // Service, only with nothing set on it.
        Service sibiContentInfo = new Service();
        if (cursor != null) {
            try {
                // Column indexes are resolved before moving to a row, so a missing column throws
                // IllegalArgumentException even when no row matches.
                final int idIndex = cursor.getColumnIndexOrThrow("_id");
                final int authorityIndex = cursor.getColumnIndexOrThrow(
                        "authority");
                final int serviceNameIndex = cursor.getColumnIndexOrThrow(
                        "service_name");
                final int badgeDataIndex = cursor.getColumnIndexOrThrow("badge_data");

                // If several rows share the authority, only the first one is read.
                if (cursor.moveToFirst()) {
                    sibiContentInfo.setId(cursor.getLong(idIndex))
                            .setAuthority(cursor.getString(authorityIndex))
                            .setBadgeData(cursor.getString(badgeDataIndex))
                            .setName(cursor.getString(serviceNameIndex));
                }
            } finally {
                // Runs even when a column lookup throws, so the cursor is never leaked.
                cursor.close();
            }
        }
        return sibiContentInfo;
    }

    /**
     * Get all services stored in the provider.
     * @param contentResolver ContentResolver
     * @return array of {@link Service}
     */
    public static Service[] getServices(ContentResolver contentResolver) {
        // No selection, so every service row is returned.
        Cursor cursor = QueryWrapper.query(contentResolver, Services.CONTENT_URI);
        List<Service> servicesList = new ArrayList<>();
        if (cursor != null) {
            try {
                final int idIndex = cursor.getColumnIndexOrThrow("_id");
                final int authorityIndex = cursor.getColumnIndexOrThrow(
                        "authority");
                final int serviceNameIndex = cursor.getColumnIndexOrThrow(
                        "service_name");
                final int badgeDataIndex = cursor.getColumnIndexOrThrow("badge_data");

                // A fresh cursor starts before the first row, so moveToNext visits each row once;
                // an empty cursor gives an empty array.
                while (cursor.moveToNext()) {
                    servicesList.add(new Service().setId(cursor.getLong(idIndex))
                            .setAuthority(cursor.getString(authorityIndex))
                            .setBadgeData(cursor.getString(badgeDataIndex))
                            .setName(cursor.getString(serviceNameIndex)));
                }
            } finally {
                cursor.close();
            }
        }
        return servicesList.toArray(new Service[servicesList.size()]);
    }

    /**
     * Get the album entry from cloud cache db for an album.
     * @param contentResolver ContentResolver
     * @param externalId externalid of the album on a service provider
     * @return instance of {@link Album}
     */
    public static Album getAlbum(ContentResolver contentResolver, String externalId) {
        Album albumInfo = new Album();
        // String.valueOf on a null id yields the text "null", which is then matched literally
        // against external_id.
        String[] wArgs = new String[] {
                String.valueOf(externalId)
        };
        Cursor cursor = QueryWrapper.query(contentResolver, Albums.CONTENT_URI,
                null, ALBUMS_EXTERNAL_ID_WHERE, wArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // fillAlbum reads the row the cursor is on and does not move it, which is why
                    // moveToFirst is called first.
                    fillAlbum(cursor, albumInfo);
                }
            } finally {
                cursor.close();
            }
        }
        return albumInfo;
    }

    /**
     * Get the albumInfo from the cursor.
     * @param cursor Cursor
     * @return instance of {@link Album}
     */
    public static Album getAlbum(Cursor cursor) {
        // The caller must already have the cursor positioned on an album row; this method neither
        // moves nor closes it.
        Album album = new Album();
        fillAlbum(cursor, album);
        return album;
    }

    /**
     * Get the photo entry from cloud cache db for an photo on service provider.
     * @param contentResolver ContentResolver
     * @param externalId external id of the photo on a service provider
     * @return instance of {@link Photo}
     */
    public static Photo getPhoto(ContentResolver contentResolver, String externalId) {
        Photo photoInfo = new Photo();
        String[] wArgs = new String[] {
                String.valueOf(externalId)
        };
        Cursor cursor = QueryWrapper.query(contentResolver, Photos.CONTENT_URI,
                null, PHOTOS_EXTERNAL_ID_WHERE, wArgs);
        if (cursor != null) {
            try {
                // All column indexes are resolved before checking for a row, so a schema without
                // any of these columns throws even when nothing matches.
                int dateModifiedColumnIndexId = cursor
                        .getColumnIndexOrThrow("photo_date_modified");
                int dateTakenColumnIndexId = cursor
                        .getColumnIndexOrThrow("photo_date_taken");
                int heightColumnIndexId = cursor
                        .getColumnIndexOrThrow("height");
                int latitudeColumnIndexId = cursor
                        .getColumnIndexOrThrow("latitude");
                int longitudeColumnIndexId = cursor
                        .getColumnIndexOrThrow("longitude");
                int mimeTypeColumnIndexId = cursor
                        .getColumnIndexOrThrow("mime_type");
                int orientationColumnIndexId = cursor
                        .getColumnIndexOrThrow("orientation");
                int smallThumbDataColumnIndexId = cursor
                        .getColumnIndexOrThrow("thumb_data");
                // The image_url column feeds the thumbnail URL, and content_url below feeds the
                // source URL.
                int thumbUrlColumnIndexId = cursor
                        .getColumnIndexOrThrow("image_url");
                int sourceUrlColumnIndexId = cursor
                        .getColumnIndexOrThrow("content_url");
                int titleColumnIndexId = cursor
                        .getColumnIndexOrThrow("photo_title");
                int widthColumnIndexId = cursor
                        .getColumnIndexOrThrow("width");
                int serviceIdColumnIndexId = cursor
                        .getColumnIndexOrThrow("service_id");
                int idColumnIndexId = cursor
                        .getColumnIndexOrThrow("_id");
                int ownerNameId = cursor
                        .getColumnIndexOrThrow("owner_name");
                int ownerThumb = cursor
                        .getColumnIndexOrThrow("owner_thumb");
                if (cursor.moveToFirst()) {
                    // The external id comes from the argument rather than from the cursor, since
                    // the row was selected by it.
                    photoInfo.setSmallThumbData(cursor.getString(smallThumbDataColumnIndexId))
                            .setDateModified(cursor.getLong(dateModifiedColumnIndexId))
                            .setDateTaken(cursor.getLong(dateTakenColumnIndexId))
                            .setHeight(cursor.getInt(heightColumnIndexId))
                            .setLatitude(cursor.getDouble(latitudeColumnIndexId))
                            .setLongitude(cursor.getDouble(longitudeColumnIndexId))
                            .setMimeType(cursor.getString(mimeTypeColumnIndexId))
                            .setExternalId(externalId)
                            .setOrientation(cursor.getInt(orientationColumnIndexId))
                            .setTitle(cursor.getString(titleColumnIndexId))
                            .setWidth(cursor.getInt(widthColumnIndexId))
                            .setSmallThumbData(cursor.getString(smallThumbDataColumnIndexId))
                            .setServiceId(cursor.getLong(serviceIdColumnIndexId))
                            .setDbId(cursor.getLong(idColumnIndexId))
                            .setOwnerName(cursor.getString(ownerNameId))
                            .setOwnerThumb(cursor.getString(ownerThumb))
                            .setThumbUrl(cursor.getString(thumbUrlColumnIndexId))
                            .setSourceUrl(cursor.getString(sourceUrlColumnIndexId));

                }
            } finally {
                cursor.close();
            }
        }
        return photoInfo;
    }

    /**
     * Get a last saved request information using the used method and URI.
     * @param contentResolver ContentResolver
     * @param requestUri String request uri
     * @param method String
     * @param authority Service authority
     * @return instance of {@link HttpRequest}
     */
    public static HttpRequest getRequest(ContentResolver contentResolver, String requestUri,
            String method, String authority) {
        // Left unfilled when no row matches, so callers get an HttpRequest without an etag rather
        // than null.
        HttpRequest request = new HttpRequest();
        String[] wArgs = new String[] {
                requestUri, method, authority
        };
        Cursor cursor = QueryWrapper.query(contentResolver, HttpRequests.CONTENT_URI,
                null, SELECTION_REQUESTS, wArgs);
        if (cursor != null) {
            try {
                int etagColumnIndexId = cursor
                        .getColumnIndexOrThrow("etag");
                int methodColumnIndexId = cursor
                        .getColumnIndexOrThrow("method");
                int authorityColumnIndexId = cursor
                        .getColumnIndexOrThrow("authority");
                if (cursor.moveToFirst()) {
                    request.setEtag(cursor.getString(etagColumnIndexId));
                    request.setMethod(cursor.getString(methodColumnIndexId));
                    request.setAuthority(cursor.getString(authorityColumnIndexId));
                    // The URL is copied from the argument, since the row was selected by it; only
                    // etag, method and authority come from the cursor.
                    request.setUrl(requestUri);
                }
            } finally {
                cursor.close();
            }
        }
        return request;
    }

    /**
     * Get the number of photos in an album.
     * @param contentResolver ContentResolver
     * @param remoteAlbumId long
     * @return number of photos in the album
     */
    public static int getAlbumItemCount(ContentResolver contentResolver,
            long remoteAlbumId) {
        // Appends the id as the last path segment; for example, an id of 42 gives the
        // photos-in-album URI followed by "/42".
        Uri rAlbumData = ContentUris.withAppendedId(
                Albums.CONTENT_URI_PHOTOS_IN_ALBUM, remoteAlbumId);
        // Only the photo _id column is projected, because only the number of rows is used.
        Cursor cursor = QueryWrapper.query(contentResolver,
                rAlbumData, new String[] { Photos.withName("_id") });
        if (cursor != null) {
            try {
                // The finally block still closes the cursor after the count has been taken for the
                // return value.
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        // A null cursor is reported as an empty album.
        return 0;
    }

    /**
     * Checks whether service is registered in provider.
     * @param contentResolver ContentResolver
     * @param authority of service
     * @return true if service already registered in provider
     */
    public static boolean hasService(ContentResolver contentResolver, String authority) {
        // Unlike getService, this tells the caller whether a row really exists for the authority.
        String[] selectionArgs = new String[] {
                authority
        };
        Cursor cursor = QueryWrapper.query(contentResolver, Services.CONTENT_URI,
                null, AUTHORITY_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed on this path too.
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Get the Path object from the url that matches sent parameters.
     * @param contentResolver ContentResolver
     * @param id Service id.
     * @param uriPath String url.
     * @param method String method.
     * @return Path that matches sent parameters.
     */
    public static Path getPath(ContentResolver contentResolver, Long id, String uriPath,
            String method) {
        // Arguments are checked before any query: the id must be non-null, and the path and method
        // must be non-empty.
        Preconditions.checkNotNull(id);
        Preconditions.checkNotEmpty(uriPath);
        Preconditions.checkNotEmpty(method);

        // Stays null when the cursor is null or no row matches, so callers must handle null here,
        // unlike the other lookups.
        Path path = null;

        String[] selectionArgs = new String[] {
                Long.toString(id), uriPath, method
        };

        Cursor cursor = QueryWrapper.query(contentResolver, Paths.CONTENT_URI, null,
                PATH_SELECTION, selectionArgs);

        if (cursor != null) {
            try {
                // getColumnIndex returns -1 for a missing column instead of throwing as the other
                // lookups do.
                int permissionsColumnIndexId = cursor
                        .getColumnIndex("permissions");

                    if (cursor.moveToFirst()) {
                        String permissions = cursor.getString(permissionsColumnIndexId);
                        // Only permissions come from the row; method, path and service id are
                        // copied from the arguments used to select it.
                        path = new Path().setPermissions(PathHelper.convertToArray(permissions))
                                .setMethod(method)
                                .setPath(uriPath)
                                .setServiceId(id);
                    }

            } finally {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Get an array of Path objects from the url that matches sent parameters.
     * @param contentResolver ContentResolver
     * @param id Service id.
     * @return Path that matches sent parameters.
     */
    public static Path[] getPaths(ContentResolver contentResolver, Long id) {
        Preconditions.checkNotNull(id);

        String[] selectionArgs = new String[] {
                Long.toString(id)
        };

        // Selects every path row of one service, whatever its method.
        Cursor cursor = QueryWrapper.query(contentResolver, Paths.CONTENT_URI, null,
                PATHS_SELECTION, selectionArgs);

        List<Path> pathList = new ArrayList<>();
        if (cursor != null) {
            try {
                int permissionsColumnIndexId = cursor
                        .getColumnIndex("permissions");
                int methodColumnIndexId = cursor
                        .getColumnIndex("method");
                int pathColumnIndexId = cursor
                        .getColumnIndex("path");

                while (cursor.moveToNext()) {
                    String permissions = cursor.getString(permissionsColumnIndexId);
                    String method = cursor.getString(methodColumnIndexId);
                    String uriPath = cursor.getString(pathColumnIndexId);

                    // Each row becomes its own Path; unlike getPath, the service id is not set on
                    // these objects.
                    pathList.add(new Path()
                            .setPermissions(PathHelper.convertToArray(permissions))
                            .setMethod(method)
                            .setPath(uriPath));
                }

            } finally {
                cursor.close();
            }
        }

        return pathList.toArray(new Path[pathList.size()]);
    }

    /**
     * Get Path permission which matches Get handler only.
     * @param contentResolver ContentResolver
     * @param id Service id.
     * @param urisToQuery list of uris which will be matched with db entries.
     * @return list of permissions.
     */
    public static List<String> getPermissionsForGetMethod(
            ContentResolver contentResolver, Long id, List<String> urisToQuery) {

        List<String> permissionList = new ArrayList<>();
        // An empty or null list returns at once, before the id check, so a null id passes when
        // there is nothing to query.
        if (urisToQuery == null || urisToQuery.size() == 0) {
            return permissionList;
        }

        Preconditions.checkNotNull(id);
        String permission;
        String permissionsList;
        String[] permissions;
        // One query is made per URI, and permissions from all of them are merged into one list.
        for (String uriPath : urisToQuery) {

            // Arguments follow PERMISSION_SELECTION's order of id, method, path, with the method
            // fixed to GET.
            String[] selectionArgs = new String[] {
                    Long.toString(id), HttpMethod.GET.toString(), uriPath
            };

            Cursor cursor = QueryWrapper.query(contentResolver, Paths.CONTENT_URI, null,
                    PERMISSION_SELECTION, selectionArgs);

            if (cursor != null) {
                try {
                    int permissionsColumnIndexId = cursor
                            .getColumnIndex("permissions");

                    while (cursor.moveToNext()) {
                        permissionsList = cursor.getString(permissionsColumnIndexId);

                        // A null or empty permissions value yields no entries and is skipped.
                        if (!TextUtils.isEmpty(permissionsList)) {
                            // A comma-separated value is split; for example, "read, write" gives
                            // "read" and " write", and trimming at the loop below turns the second
                            // into "write".
                            if (permissionsList.indexOf(",") != -1) {
                                permissions = permissionsList.split(",");
                            } else {
                                permissions = new String[] {
                                        permissionsList
                                };
                            }
                        } else {
                            permissions = null;
                        }

                        if (permissions != null) {
                            for (String permissionArray : permissions) {
                                permission = permissionArray.trim();
                                // The contains check drops duplicates across rows and URIs while
                                // keeping the order in which each permission was first seen.
                                if (!permissionList.contains(permission)) {
                                    permissionList.add(permission);
                                }

                            }
                        }
                    }

                } finally {
                    cursor.close();
                }
            }
        }

        return permissionList;
    }

    /**
     * Fills the album with the values of the current cursor row.
     * @param cursor Cursor positioned on an album row
     * @param album Album to fill
     */
    private static void fillAlbum(Cursor cursor, Album album) {
        // Indexes are resolved on every call because the cursor is supplied by the caller, and a
        // missing column throws IllegalArgumentException.
        final int idColumnIndexId = cursor.getColumnIndexOrThrow("_id");
        final int serviceIdColumnIndex = cursor
                .getColumnIndexOrThrow("service_id");
        final int albumTitleColumnIndex = cursor
                .getColumnIndexOrThrow("album_title");
        final int albumDateModifiedColumnIndex = cursor
                .getColumnIndexOrThrow("album_date_modified");
        final int albumDateCreatedColumnIndex = cursor
                .getColumnIndexOrThrow("album_date_created");
        final int externalIdColumnIndex = cursor
                .getColumnIndexOrThrow("external_id");
        // Reads only the current row; the cursor position and its lifetime stay with the caller.
        album.setDbId(cursor.getLong(idColumnIndexId))
                .setServiceId(cursor.getLong(serviceIdColumnIndex))
                .setTitle(cursor.getString(albumTitleColumnIndex))
                .setDateModified(cursor.getLong(albumDateModifiedColumnIndex))
                .setDateCreated(cursor.getLong(albumDateCreatedColumnIndex))
                .setExternalId(cursor.getString(externalIdColumnIndex));
    }
}
