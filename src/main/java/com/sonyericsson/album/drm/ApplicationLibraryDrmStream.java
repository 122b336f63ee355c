/*
 * Implements the stream operations with the DrmStream class bundled with the app. Opening a stream
 * just wraps the given path. Consuming display rights opens a short-lived stream, consumes rights
 * on it and closes it again, logging any failure instead of throwing.
 */
package com.sonyericsson.album.drm;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.drm.drmstream.DrmStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link DrmStreamLibrary} that uses the DRMStream Library found in the apps.
 */
public class ApplicationLibraryDrmStream implements DrmStreamLibrary {
    @Override
    public InputStream createDrmStream(String uri) throws FileNotFoundException {
        return new DrmStream(uri);
    }

    @Override
    public void consumeDisplayRights(String uri) {
        DrmStream stream = null;
        try {
            stream = new DrmStream(uri);
            // Display rights.
            stream.consumeRights(7);
        } catch (FileNotFoundException e) {
            Logger.w("Drm file not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.w("IOException when trying to consume rights: " + e.getMessage());
        } finally {
            // The stream is still null when its constructor threw, so only a stream that really
            // opened gets closed. A failure while closing is logged as well.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.w("IOException when trying to close DrmStream: " + e.getMessage());
                }
            }
        }
    }
}
