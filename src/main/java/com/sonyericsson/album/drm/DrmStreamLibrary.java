package com.sonyericsson.album.drm;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * DRM Stream library.
 *
 * This interface has two implementations, one using the application's DrmStream library, the
 * other implementation uses the systems DrmStream library. Choice of implementation is decided
 * by checking if the system library is available.
 */
interface DrmStreamLibrary {
    /**
     * Creates a DrmStream for reading DRM content.
     *
     * @param uri File path to a drm file.
     * @return DrmStream
     * @throws FileNotFoundException If file does not exist.
     */
    InputStream createDrmStream(String uri) throws FileNotFoundException;

    /**
     * Consumes Display (Viewing) rights of the specified content.
     *
     * @param uri Valid path to a file.
     */
    void consumeDisplayRights(String uri);
}
