package com.velnenor.picnic;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds streams which can handle DRM protected files.
 */
public interface DrmStreamFactory extends DrmRecognizer {

    /**
     * Acquires a stream to a DRM protected file.
     *
     * @return The stream.
     */
    InputStream acquireStream(String path) throws IOException;
}
