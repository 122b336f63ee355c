package com.velnenor.picnic.thumbnailcache;

import android.os.ParcelFileDescriptor;

import com.velnenor.picnic.DrmRecognizer;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ReadableThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.UriHash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The synchronous steps of the image cache: cache keys, finding the source reader of a path,
 * looking up and validating cached thumbnails, decoding from the source and writing new
 * thumbnails. {@link ImageCacheImpl} and {@link ImageReader} use these on the calling thread.
 */
final class CacheUtil {

    /** DRM status of a request: the file is DRM protected. */
    private static final int DRM_STATUS_DRM = 1;

    /** DRM status of a request: unknown, the DrmRecognizer decides. */
    private static final int DRM_STATUS_UNKNOWN = 3;

    private CacheUtil() {
    }

    /**
     * Turns a path or URI into a cache key that can be part of a file name. Equal paths give
     * equal keys.
     *
     * @param path the path of the item.
     * @return the cache key.
     */
    static String convertPathToCacheKey(String path) {
        return UriHash.hash(path);
    }

    /**
     * Returns the key given by the caller, or the key derived from the path when the caller gave
     * none.
     *
     * @param cacheKey the caller's cache key, may be null.
     * @param path the path of the item.
     * @return the cache key to use.
     */
    static String getCacheKey(String cacheKey, String path) {
        return cacheKey != null ? cacheKey : convertPathToCacheKey(path);
    }

    /**
     * Finds the source reader handling a path.
     *
     * @param readers the registered readers.
     * @param path the path of the item.
     * @param drmStatus 1 for DRM, 2 for no DRM, 3 for unknown.
     * @param drmRecognizer decides an unknown DRM status, may be null.
     * @return the reader.
     * @throws PicnicException if no reader handles the path.
     */
    static SourceDataReader findSourceDataReader(SourceDataReaderSet readers, String path,
            int drmStatus, DrmRecognizer drmRecognizer) throws PicnicException {
        if (path == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.BAD_PATH,
                    "The path may not be null."));
        }
        boolean isDrm = drmStatus == DRM_STATUS_DRM;
        if (drmStatus == DRM_STATUS_UNKNOWN) {
            isDrm = drmRecognizer != null && drmRecognizer.isDrm(path);
        }
        SourceDataReader reader = readers.findSource(path, isDrm);
        if (reader == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.UNRECOGNIZED_PROTOCOL,
                    "Could not find a source reader for path: " + path));
        }
        return reader;
    }

    /**
     * Tells whether a cached thumbnail fully satisfies a request, in colour quality and in size,
     * so that nothing better would be written by decoding the source again.
     *
     * @param config the request's configuration.
     * @param lock the lock on the cached thumbnail.
     * @return true if the thumbnail matches the request.
     */
    static boolean isCacheMatch(ImageRequestConfig config, ThumbnailReadLock lock) {
        ThumbnailRecord record = lock.getRecord();
        if (record == null) {
            return false;
        }
        ThumbnailSearchValue search = new ThumbnailSearchValue(record.getRecordKey(),
                config.getConfig(), config.getWidth(), config.getHeight());
        return search.accepts(record, 1f);
    }

    /**
     * Opens the source of a request.
     *
     * @param request the request.
     * @param reader the reader of the request's path.
     * @param cancellation cancels the read, may be null.
     * @return the lock holding the source data; the caller must close it.
     * @throws PicnicException if the source can't be read.
     */
    static DataReadLock getSourceLock(ImageSourceRequest request, SourceDataReader reader,
            Cancellation cancellation) throws PicnicException {
        String path = request.getPath();
        DataReadLock lock;
        try {
            lock = reader.read(path, getCacheKey(request.getCacheKey(), path), cancellation,
                    request.getRequestParameterList());
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Reading " + path, e));
        }
        if (lock == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "No source data for " + path));
        }
        return lock;
    }

    /**
     * Decodes a thumbnail for a request: from a cached thumbnail that the source reader still
     * accepts, else from the source. A thumbnail decoded from a source larger than the request
     * (or when caching is forced) is written to the cache when caching is enabled.
     *
     * @param cache the thumbnail cache.
     * @param request the request.
     * @param imageReader decodes the data.
     * @param writer writes new thumbnails.
     * @param sourceReader the reader of the request's path.
     * @param listener told when a cached copy turns out to be outdated.
     * @param cancellation cancels the operation, may be null.
     * @return the decoded image.
     * @throws PicnicException if no image could be decoded.
     */
    static DecodedImageImpl decodeThumbnail(ReadableThumbnailArea cache,
            ImageThumbnailRequest request, ImageReader imageReader, ImageCacheWriter writer,
            SourceDataReader sourceReader, SourceDataReader.SourceDataUpdateListener listener,
            Cancellation cancellation) throws PicnicException {
        ImageRequestConfig config = request.getImageRequestConfig();
        String cacheKey = getCacheKey(request.getCacheKey(), request.getPath());
        if (config.getUseCaching()) {
            ThumbnailReadLock lock = findValidThumbnail(cache, request, cacheKey, sourceReader,
                    listener, cancellation);
            if (lock != null) {
                try {
                    DecodedImageImpl image = imageReader.decodeThumbnail(request, lock,
                            cancellation);
                    cache.updateLastAccess(lock);
                    image.setCacheKey(cacheKey);
                    return image;
                } finally {
                    lock.close();
                }
            }
        }
        throwIfCancelled(cancellation);
        DataReadLock sourceLock = getSourceLock(request, sourceReader, cancellation);
        try {
            DecodedImageImpl image = imageReader.decodeThumbnailFromSource(request, sourceLock);
            image.setCacheKey(cacheKey);
            boolean sourceLarger = image.getSourceWidth() > config.getWidth()
                    || image.getSourceHeight() > config.getHeight();
            if (config.getUseCaching() && writer != null
                    && (sourceLarger || config.getForceThumbnailCaching())) {
                try {
                    writer.writeThumbnail(request, cacheKey, image, sourceLock.getFileMetadata(),
                            getMimeType(request, sourceLock));
                } catch (PicnicException e) {
                    // The decoded image is still returned when it can't be cached.
                }
            }
            return image;
        } finally {
            sourceLock.close();
        }
    }

    /**
     * Returns a descriptor of the cached thumbnail file for a request, if a thumbnail that the
     * source reader still accepts is cached.
     *
     * @param cache the thumbnail cache.
     * @param request the request.
     * @param sourceReader the reader of the request's path.
     * @param listener told when a cached copy turns out to be outdated.
     * @param cancellation cancels the operation, may be null.
     * @return the descriptor, or null if no valid thumbnail file is cached.
     * @throws PicnicException if the cache can't be searched or the file can't be opened.
     */
    static ParcelFileDescriptor getExistingThumbnailFile(ReadableThumbnailArea cache,
            ImageThumbnailRequest request, SourceDataReader sourceReader,
            SourceDataReader.SourceDataUpdateListener listener, Cancellation cancellation)
            throws PicnicException {
        String cacheKey = getCacheKey(request.getCacheKey(), request.getPath());
        ThumbnailReadLock lock = findValidThumbnail(cache, request, cacheKey, sourceReader,
                listener, cancellation);
        if (lock == null) {
            return null;
        }
        try {
            String file = lock.getFileName();
            if (file == null) {
                return null;
            }
            ParcelFileDescriptor descriptor = openFd(file);
            cache.updateLastAccess(lock);
            return descriptor;
        } finally {
            lock.close();
        }
    }

    /**
     * Decodes a request's source into a thumbnail and writes it to the cache.
     *
     * @param request the request.
     * @param imageReader decodes the source.
     * @param writer writes the thumbnail.
     * @param sourceReader the reader of the request's path.
     * @param cancellation cancels the operation, may be null.
     * @return the cached thumbnail.
     * @throws PicnicException if the source can't be decoded or the thumbnail can't be written.
     */
    static CachedImage compressToThumbnail(ImageThumbnailRequest request,
            ImageReader imageReader, ImageCacheWriter writer, SourceDataReader sourceReader,
            Cancellation cancellation) throws PicnicException {
        String cacheKey = getCacheKey(request.getCacheKey(), request.getPath());
        DataReadLock sourceLock = getSourceLock(request, sourceReader, cancellation);
        DecodedImageImpl image = null;
        try {
            image = imageReader.decodeThumbnailFromSource(request, sourceLock);
            throwIfCancelled(cancellation);
            return writer.writeThumbnail(request, cacheKey, image, sourceLock.getFileMetadata(),
                    getMimeType(request, sourceLock));
        } finally {
            if (image != null) {
                image.recycle();
            }
            sourceLock.close();
        }
    }

    /**
     * Opens a file for reading.
     *
     * @param file the path of the file.
     * @return a read-only descriptor of the file.
     * @throws PicnicException if the file can't be opened.
     */
    static ParcelFileDescriptor openFd(String file) throws PicnicException {
        try {
            return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Opening " + file, e));
        }
    }

    /**
     * Finds the best cached thumbnail for a request and validates it against the source. Returns
     * the lock when the source reader accepts it (valid or pending), else null.
     */
    private static ThumbnailReadLock findValidThumbnail(ReadableThumbnailArea cache,
            ImageThumbnailRequest request, String cacheKey, SourceDataReader sourceReader,
            SourceDataReader.SourceDataUpdateListener listener, Cancellation cancellation)
            throws PicnicException {
        ImageRequestConfig config = request.getImageRequestConfig();
        ThumbnailSearchValue search = new ThumbnailSearchValue(cacheKey, config.getConfig(),
                config.getWidth(), config.getHeight());
        ThumbnailReadLock lock = cache.findAndLock(search);
        if (lock == null) {
            return null;
        }
        int state = sourceReader.validateSourceData(request.getPath(), cacheKey,
                lock.getFileMetadata(), listener, cancellation, request.getRequestParameterList());
        if (state == SourceDataReader.VALID || state == SourceDataReader.PENDING) {
            return lock;
        }
        lock.close();
        return null;
    }

    private static String getMimeType(ImageThumbnailRequest request, DataReadLock lock) {
        return request.getMimeType() != null ? request.getMimeType() : lock.getMimeType();
    }

    private static void throwIfCancelled(Cancellation cancellation) throws PicnicException {
        if (cancellation != null) {
            cancellation.throwIfCancelled();
        }
    }
}
