package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Implements {@link SourceDataReader} for DRM protected files, reading through the streams of a
 * {@link DrmStreamFactory}. Decoded DRM content is never validated as cached.
 */
class DrmSourceDataReader implements SourceDataReader {

    private final DrmStreamFactory mDrmStreamFactory;

    /**
     * Creates a reader.
     *
     * @param drmStreamFactory the factory opening DRM streams, may be null when DRM is not
     *            supported.
     */
    public DrmSourceDataReader(DrmStreamFactory drmStreamFactory) {
        mDrmStreamFactory = drmStreamFactory;
    }

    @Override
    public DataReadLock read(String path, String cacheKey, Cancellation cancellation,
            RequestParameterList parameters) throws IOException, PicnicException {
        return new InputStreamDataReadLock(getSourceStream(path, cacheKey, parameters),
                mDrmStreamFactory.getMimeType(path), null);
    }

    @Override
    public InputStream getSourceStream(String path, String cacheKey,
            RequestParameterList parameters) throws PicnicException {
        if (mDrmStreamFactory == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DRM_FACTORY_NOT_SET,
                    "No DRM support for " + path));
        }
        try {
            InputStream stream = mDrmStreamFactory.acquireStream(path);
            if (stream == null) {
                throw new IOException("No DRM stream for " + path);
            }
            return stream;
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DRM_STREAM_CONSTRUCTION,
                    "Opening DRM file", e));
        }
    }

    @Override
    public int validateSourceData(String path, String cacheKey, Map<String, String> metadata,
            SourceDataUpdateListener listener, Cancellation cancellation,
            RequestParameterList parameters) {
        // The rights of a DRM file may have changed, so it is always read again.
        return INVALID;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean supportsDrm() {
        return true;
    }

    @Override
    public boolean supportsPath(String path) {
        return mDrmStreamFactory != null && mDrmStreamFactory.isDrm(path);
    }

    @Override
    public void close() {
    }
}
