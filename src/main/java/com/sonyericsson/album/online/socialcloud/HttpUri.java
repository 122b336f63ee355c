package com.sonyericsson.album.online.socialcloud;

/**
 * Paths of the social cloud server's resources, relative to its base URL. They also key the
 * stored etags of the requests.
 */
public final class HttpUri {

    private HttpUri() {
    }

    /**
     * The photos of one album.
     */
    public static final class Photos {

        private static final String ALBUMS_PATH = "/v1/photo/albums/";

        private static final String ITEMS = "/items";

        private Photos() {
        }

        /**
         * @param albumId the album's id on the server
         * @return the path of the album's photos, e.g. "/v1/photo/albums/12/items"
         */
        public static String getUri(String albumId) {
            return ALBUMS_PATH + albumId + ITEMS;
        }
    }
}
