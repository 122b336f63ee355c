package com.sonyericsson.album.online.socialcloud.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * An Uri matcher for the {@link SocialCloudProvider}.
 */
final class Matcher {

    private static final String AUTH = SocialCloudProvider.AUTHORITY;
    /**
     * The root matches nothing, so unregistered URIs yield NO_MATCH.
     */
    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * "#" matches one numeric segment, so photos/42 gives PHOTO while photos gives PHOTOS.
     */
    private static final String HASH = "/#/";

    static {
        // URI with a photo id
        sMatcher.addURI(AUTH, "photos" + HASH, Code.PHOTO);
        // URI without a photo id
        sMatcher.addURI(AUTH, "photos", Code.PHOTOS);
        // URI to retrieve photos in album with album id
        sMatcher.addURI(AUTH, Albums.NAME_PHOTOS_IN_ALBUM + HASH, Code.PHOTOS_IN_ALBUM);
        // URI with an album id
        sMatcher.addURI(AUTH, Albums.NAME + HASH, Code.ALBUM);
        // URI without an album id
        sMatcher.addURI(AUTH, Albums.NAME, Code.ALBUMS);
        sMatcher.addURI(AUTH, AlbumPhotos.NAME, Code.ALBUM_PHOTOS);
        sMatcher.addURI(AUTH, "services" + HASH, Code.SERVICE);
        sMatcher.addURI(AUTH, "services", Code.SERVICES);
        sMatcher.addURI(AUTH, Paths.NAME + HASH, Code.PATH);
        sMatcher.addURI(AUTH, Paths.NAME, Code.PATHS);
        sMatcher.addURI(AUTH, HttpRequests.NAME + HASH, Code.HTTP_REQUEST);
        sMatcher.addURI(AUTH, HttpRequests.NAME, Code.HTTP_REQUESTS);

        // The bare authority, covering all tables
        sMatcher.addURI(AUTH, null, Code.ALL);
    }

    private Matcher() {
    }

    /**
     * Uses the matcher to match the passed uri.
     *
     * @param uri The URI that was passed to the provider
     * @return The match code, or UriMatcher.NO_MATCH if none was found
     */
    static int match(Uri uri) {
        if (uri == null) {
            // A null URI is rejected up front rather than handed to UriMatcher.
            throw new IllegalArgumentException("Uri is null");
        }
        return sMatcher.match(uri);
    }

    /**
     * Throws IllegalArgumentException for NO_MATCH or ALL.
     */
    static String getTableName(Uri uri) {
        return getTableName(match(uri));
    }

    /**
     * Converts passed match code to a table name.
     *
     * @param code The code from the match method of UriMatcher
     * @return The name of the table that the match code refers to
     */
    static String getTableName(int code) {
        switch (code) {
            case Code.PHOTO:
                //Fall through
            case Code.PHOTOS:
                //Fall through
            case Code.PHOTOS_IN_ALBUM:
                return "photos";
            case Code.ALBUM:
                //Fall through
            case Code.ALBUMS:
                return Albums.NAME;
            case Code.ALBUM_PHOTOS:
                return AlbumPhotos.NAME;
            case Code.SERVICE:
                //Fall through
            case Code.SERVICES:
                return "services";
            case Code.PATH:
                //Fall through
            case Code.PATHS:
                return Paths.NAME;
            case Code.HTTP_REQUEST:
                //Fall through
            case Code.HTTP_REQUESTS:
                return HttpRequests.NAME;
            default:
                throw new IllegalArgumentException("Did not recognize table match " + code);
        }
    }

    /**
     * Gets the base content URI for the table that corresponds to the code parameter.
     * @param code The code from the match method of UriMatcher
     * @return the base content URI
     */
    static Uri getContentUri(int code) {
        // Only collection codes have a base URI. Single-item codes, PHOTOS_IN_ALBUM and ALL throw.
        switch (code) {
            case Code.PHOTOS:
                return Photos.CONTENT_URI;
            case Code.ALBUMS:
                return Albums.CONTENT_URI;
            case Code.SERVICES:
                return Services.CONTENT_URI;
            case Code.ALBUM_PHOTOS:
                return AlbumPhotos.CONTENT_URI;
            case Code.PATHS:
                return Paths.CONTENT_URI;
            case Code.HTTP_REQUESTS:
                return HttpRequests.CONTENT_URI;
            default:
                throw new IllegalArgumentException("Did not recognize uri match " + code);
        }
    }

    /**
     * Determine if match code is a known table.
     *
     * @param code The code from the match method of UriMatcher
     * @return true if match was found, otherwise return false.
     */
    static boolean isMatch(int code) {
        // ALL also counts as a match even though it names no table.
        return code != UriMatcher.NO_MATCH;
    }


    /**
     * Match codes for URIs handled by the provider.
     */
    static class Code {
        /**
         * Codes must stay distinct and differ from UriMatcher.NO_MATCH, which is -1.
         */
        static final int ALL = 13;
        static final int PHOTO = 1;
        static final int PHOTOS = 2;
        static final int PHOTOS_IN_ALBUM = 3;
        static final int ALBUM = 4;
        static final int ALBUMS = 5;
        static final int ALBUM_PHOTOS = 6;
        static final int SERVICE = 7;
        static final int SERVICES = 8;
        static final int PATH = 9;
        static final int PATHS = 10;
        static final int HTTP_REQUEST = 11;
        static final int HTTP_REQUESTS = 12;
    }
}
