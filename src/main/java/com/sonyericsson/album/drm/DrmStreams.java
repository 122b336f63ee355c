package com.sonyericsson.album.drm;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Utility class to provide methods to access DRM Stream library without having to check different
 * DrmStream libraries.
 *
 */
public final class DrmStreams {
    /**
     * The library is chosen once, when DrmStreams is first initialized, and never changes
     * afterwards. SystemLibraryDrmStream is only instantiated when the system library dependency
     * is reported available.
     */
    @SuppressWarnings("checkstyle:lineLength")
    private static DrmStreamLibrary sLibrary = DependencyManager
                    .isAvailable(AlbumDependency.DRMSTREAM_SYSTEM_LIB)
                                    ? new SystemLibraryDrmStream() : new ApplicationLibraryDrmStream();

    private DrmStreams() {
    }

    /**
     * This method will return a DrmStream using the correct library depending on what is
     * available in the System.
     * @param uri File path to a drm file.
     * @return DrmStream
     * @throws FileNotFoundException If file does not exist.
     */
    public static InputStream createDrmStream(String uri) throws FileNotFoundException {
        // The caller owns the returned stream and must close it.
        return sLibrary.createDrmStream(uri);
    }

    /**
     * This method will consume the display rights depending on the correct library depending on
     * what is available in the System.
     * @param uri File path to a drm file.
     */
    public static void consumeDisplayRights(String uri) {
        // Errors inside the chosen library are logged there, not thrown to the caller.
        sLibrary.consumeDisplayRights(uri);
    }
}
