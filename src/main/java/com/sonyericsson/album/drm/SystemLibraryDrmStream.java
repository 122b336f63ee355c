package com.sonyericsson.album.drm;

import com.sonyericsson.album.debug.Logger;
import com.velnenor.drmstream.DrmStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link DrmStreamLibrary} that uses the System DRMStream Library.
 *
 * If running a build where the System DRM stream is not available at all, this class MUST NOT be
 * loaded. Because of this, it is only instantiated in {@link DrmStreams}
 * when the system library is available.
 */
public class SystemLibraryDrmStream implements DrmStreamLibrary {
    @Override
    public InputStream createDrmStream(String uri) throws FileNotFoundException {
        // The caller owns the returned stream and must close it.
        return new DrmStream(uri);
    }

    @Override
    public void consumeDisplayRights(String uri) {
        DrmStream stream = null;
        try {
            // The stream is opened only to consume rights, and finally closes it even if
            // consumeRights throws. Failures are logged at debug level and swallowed, so callers
            // cannot tell whether rights were consumed.
            stream = new DrmStream(uri);
            // Display rights.
            stream.consumeRights(7);
        } catch (FileNotFoundException e) {
            Logger.d("Drm file not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.d("IOException when trying to consume rights: " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.d("IOException when trying to close DrmStream: " + e.getMessage());
                }
            }
        }
    }
}
