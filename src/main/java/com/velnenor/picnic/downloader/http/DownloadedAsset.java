package com.velnenor.picnic.downloader.http;

import java.io.InputStream;

/**
 * Represents downloaded data which then can be accessed.
 */
interface DownloadedAsset {

    /**
     * Get the input stream for a downloaded asset.
     *
     * @param key the key of the asset associated with the stream.
     * @return InputStream to downloaded data.
     */
    InputStream getInputStream(String key);

}
