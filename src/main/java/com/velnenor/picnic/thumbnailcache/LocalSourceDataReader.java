/*
 * Serves image source data from the local file system for absolute paths and file URIs. Every
 * entry point first turns the request into a plain path with checkPath, then goes through
 * PicnicIO. read records the file's modification time as validation metadata beside the opened
 * stream, and validateSourceData later compares that stored date with the file's current one. The
 * reader reports itself as offline and without DRM support.
 */
package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Implements {@link com.velnenor.picnic.datasource.SourceDataReader} for local files.
 */
class LocalSourceDataReader implements SourceDataReader {

    public LocalSourceDataReader() {
    }

    @Override
    public int validateSourceData(String requestPath, String cacheKey, Map<String, String> metadata, SourceDataUpdateListener listener, Cancellation cancel, RequestParameterList parameters) {
        final Long lastModified = ValidationKey.getFileDate(metadata);
        // With no stored file date the cached entry cannot be checked, so it counts as out of date
        // and the file system is not touched.
        if (lastModified != null) {
            String filePath = checkPath(requestPath);
            long modTime = PicnicIO.lastModified(filePath);
            // 2 when the file date still matches, 3 otherwise
            if (lastModified == modTime) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 3;
        }
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean supportsPath(String requestPath) {
        return requestPath.startsWith("/") || requestPath.startsWith("file://");
    }

    @Override
    public boolean supportsDrm() {
        return false;
    }

    @Override
    public InputStream getSourceStream(String requestPath, String cacheKey, RequestParameterList parameters)
            throws PicnicException {
        try {
            String filePath = checkPath(requestPath);
            // An IOException is rethrown as a PicnicException with IO_ERROR.
            return PicnicIO.openRead(filePath);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Opening file", e));
        }
    }

    @Override
    public DataReadLock read(final String requestPath, String cacheKey, Cancellation cancel,
            RequestParameterList parameters) throws IOException {
        String filePath = checkPath(requestPath);
        // The modification time is read before the stream is opened.
        Map<String, String> sourceMetadata = getLastModified(filePath);
        InputStream stream = PicnicIO.openRead(filePath);
        return new FileDataReadLock(filePath, stream, null, sourceMetadata);
    }

    @Override
    public void close() {
    }

    private String checkPath(String requestPath) {
        if (requestPath.startsWith("file:///")) {
            return requestPath.substring("file://".length());
        } else if (requestPath.startsWith("file://")) {
            return requestPath.substring("file://".length() - 1);
        }

        return requestPath;
    }

    /**
     * Wraps the date in the same metadata form that ValidationKey.getFileDate reads back in
     * validateSourceData.
     */
    private Map<String, String> getLastModified(String filePath) {
        long date = PicnicIO.lastModified(filePath);
        return ValidationKey.createFileDate(date);
    }
}
