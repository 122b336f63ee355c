/*
 * Lists the HTTPS hosts of the service's environments. PlayMemoriesServer reads only
 * PRODUCTION_URL, as its base url when the server system property is unset.
 */
package com.sonyericsson.album.online.playmemories.common;

/**
 * The server urls' definitions.
 */
public interface PlayMemoriesServerUrl {
    public static final String PRODUCTION_URL = "https://ws.playmemoriesonline.com";

    public static final String QUALITY_ASSURANCE_URL = "https://zqa-ws.playmemoriesonline.com";

    public static final String STAGING_URL = "https://stage-ws.playmemoriesonline.com";

    public static final String DEVELOPMENT_URL = "https://dev-ws.playmemoriesonline.com";

    /**
     * Unlike the other hosts, this value ends with a slash.
     */
    public static final String ACCESS_TEST_URL = "https://zsb1-ws.playmemoriesonline.com/";
}
