package com.sonyericsson.album.online.downloader;

/**
 * The identifiers used by this package.
 */
public class DownloadRequestIdentifier {

    /**
     * The Social Cloud identifier.
     */
    public static final String SOCIAL = "com.sonyericsson.album.online.downloader";

}
