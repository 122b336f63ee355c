package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles cache validation and provides an API for closing the cache.
 */
class HttpValidator {
    /**
     * Header names looked up on the response and stored as validators for later conditional
     * requests.
     */
    private static final String MD_ETAG = "Etag";
    private static final String MD_LAST_MODIFIED = "Last-Modified";

    /**
     * The cache index.
     */
    private final HttpPersistentCache mCacheIndex;

    /**
     * The minimum time in seconds before items are considered expired.
     */
    private final int mMinExpireAgeSec;
    /**
     * The default time in seconds before items are considered expired.
     */
    private final int mDefaultExpireAgeSec;

    /**
     * Creates a new Http validator.
     *
     * @param defaultExpireAgeSec The default expire age in seconds.
     * @param minExpireAgeSec The minimum expire age in seconds.
     * @param imageCacheDomain The image cache domain.
     */
    public HttpValidator(int defaultExpireAgeSec,
                         int minExpireAgeSec,
                         ImageCacheDomain imageCacheDomain) {
        // The validator owns this index; destroy() closes it, and every disk-backed call first
        // checks it is still open.
        mCacheIndex = new HttpPersistentCache(imageCacheDomain);
        mMinExpireAgeSec = minExpireAgeSec;
        mDefaultExpireAgeSec = defaultExpireAgeSec;
    }

    /**
     * Appends validation information to the web connection. E.g. e-tags.
     *
     * @param connection The HTTP url connection.
     * @param key The cache key.
     */
    public void configureConnection(HttpURLConnection connection, String key)
            throws PicnicException {
        try {
            // A closed cache or failed lookup lands in the catch below, and the request then goes
            // out without conditional headers.
            mCacheIndex.verifyOpen();
            // Get etag and/or last modified from disk.
            HttpCacheParameters validationInfo = mCacheIndex.getValidationInfo(key);

            // Null means nothing is stored for this key, so the request stays unconditional.
            if (validationInfo != null) {
                try {
                    // If we find an Etag, add it to the request to validate the data.
                    if (validationInfo.getEtag() != null) {
                        // Both validators may be sent together; the server decides whether to
                        // answer 304.
                        connection.addRequestProperty("If-None-Match", validationInfo.getEtag());
                    }
                    // If last modified is set, add that too to validate the date instead
                    if (validationInfo.getLastModified() != null) {
                        connection.addRequestProperty("If-Modified-Since",
                                validationInfo.getLastModified());
                    }
                } finally {
                    // Released in finally so it is freed even if addRequestProperty throws, as it
                    // does once the connection is open.
                    validationInfo.recycle();
                }
            }

        } catch(PicnicException ignore) {
            // This will happen if we don't communicate with the disk cache, which means that
            // we either don't have validation information for this data or something is wrong with
            // the cache.

        }
    }

    /**
     * Verifies if the content is valid by comparing a refreshed connection
     * with the cached headers.
     *
     * @param connection The connection to verify.
     * @param key The cache key related to this connection.
     * @param metaData The meta data to validate against, or null to use the cached headers.
     * @return true if the content is still valid.
     */
    public boolean isContentValid(HttpURLConnection connection, String key,
            Map<String, String> metaData)
            throws PicnicException {
        HttpCacheParameters newValidationInfo = null;
        HttpCacheParameters oldValidationInfo = null;

        boolean isValid = false;
        try {
            mCacheIndex.verifyOpen();

            // Caller-supplied metadata replaces the disk lookup. Without it, a key with no stored
            // entry is reported invalid before the connection is touched.
            if (metaData == null) {
                oldValidationInfo = mCacheIndex.getValidationInfo(key);
                if (oldValidationInfo == null) {
                    return false;
                }
            } else {
                oldValidationInfo = null;
            }

        } catch(PicnicException ignore) {
            // A closed or failing cache counts as "not valid" rather than an error.
            return false;
        }


        try {
            // This sends the request if it has not been sent yet; an IOException is wrapped as
            // IO_ERROR below.
            int responseCode = connection.getResponseCode();
            // If we get a 304 here we can skip getting the input stream.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 is trusted without comparing headers; finally still recycles the old info.
                return true;
            } else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // If we fail in authorization, likely because authorization information
                // has changed we throw an auth error.
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.AUTH_ERROR,
                        "Authorization failed with http status code 401"));
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // If we get anything else above HTTP_BAD_REQUEST something is wrong.
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                        "Server replied with code: " + responseCode));
            }
            // Reached only for codes below 400 other than 304. Exactly one branch below runs,
            // because reaching here with null metaData means old info was found.
            newValidationInfo = getValidationInfo(connection);

            // If we have old validation info, use that, otherwise use the meta data.
            if (oldValidationInfo != null) {
                isValid = newValidationInfo.isContentUnchanged(oldValidationInfo);
            } else if (metaData != null) {
                isValid = newValidationInfo.isContentUnchanged(ValidationKey.getEtag(metaData),
                        ValidationKey.getLastModified(metaData));
            }
        } catch (IOException e) {
            // The 401 and >= 400 PicnicExceptions are not caught here and propagate as thrown.
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, e.getMessage(), e));
        } finally {
            // Runs on every exit, including the 304 return and thrown errors.
            if (oldValidationInfo != null) {
                oldValidationInfo.recycle();
            }
            if (newValidationInfo != null) {
                newValidationInfo.recycle();
            }
        }
        return isValid;
    }

    /**
     * Updates the validation information and saves the content to disk.
     *
     * @param key The cache key.
     * @param connection The connection that downloaded this data.
     * @param destination The destination of the data.
     * @return A new descriptor.
     */
    public DataReadLock updateValidationInfo(
            String key, HttpURLConnection connection, String destination,
            Cancellation cancellation) throws PicnicException {
        // Get the validation info from the connection
        HttpCacheParameters parameters = getValidationInfo(connection);

        try {
            // We try to cache the data to disk.
            mCacheIndex.verifyOpen();
            // If the disk store fails, or the cache is closed, the data is kept in memory only.
            // parameters is recycled once either call returns.
            return mCacheIndex.putValidationInfo(destination, key, parameters, connection,
                    cancellation);
        } catch (PicnicException ignore) {
            // Something went wrong when caching to disk, but we are still able to
            // display images. We simply display it without caching but it might have
            // to be redownloaded if a later request is done.
            return mCacheIndex.downloadToMemory(destination, key, parameters, connection,
                    cancellation);
        } finally {
            parameters.recycle();
        }
    }

    /**
     * Gets the expiry time.
     *
     * @param key The storage key.
     * @return Expiry time in milliseconds of the key indicated expiry time.
     */
    public long getExpireTime(String key) throws PicnicException {
        try {
            mCacheIndex.verifyOpen();
            HttpCacheParameters params = mCacheIndex.getValidationInfo(key);
            if (params != null) {
                try {
                    // Absolute time in epoch milliseconds, as built by getMinimumExpireTime or
                    // taken from Expires.
                    return params.getExpiryTime();
                } finally {
                    params.recycle();
                }
            }
            // 0 is earlier than any current time, so isExpired reports true.
            return 0;
        } catch(PicnicException ignore) {
            // In case the cache is closed or corrupt, we say here that the item has expired, since
            // we can no longer validate or serve this image from disk.
            return 0;
        }
    }

    /**
     * Returns true if the file has expired given a timestamp.
     *
     * @param key The cache key for the data to validate against.
     * @param timestamp The timestamp to calculate from. null if the timestamp should be from now.
     * @return true if the data has expired.
     */
    public boolean isExpired(String key, Long timestamp) throws PicnicException {
        if (timestamp != null) {
            // A given timestamp replaces the stored expiry, and the key is not read.
            return timestamp < System.currentTimeMillis();
        } else {
            return getExpireTime(key) < System.currentTimeMillis();
        }
    }

    /**
     * Close the cache.
     */
    public void destroy() {
        mCacheIndex.close();
    }

    /**
     * @return The minimum time to expire the download.
     */
    public int getMinExpireAge() {
        return mMinExpireAgeSec;
    }

    /**
     * @return The default time to expire the download.
     */
    public int getDefaultExpireAge() {
        return mDefaultExpireAgeSec;
    }

    /**
     * Get the file from the given storage key.
     *
     * @param storeKey the key to get the file from.
     * @return a file that is downloaded and valid.
     */
    public DataReadLock getDownloadedStream(String storeKey) throws PicnicException {
        mCacheIndex.verifyOpen();
        return mCacheIndex.getInputStream(storeKey);
    }

    /**
     * Purge cache.
     */
    public void purgeCache() throws PicnicException {
        mCacheIndex.purge();
    }

    /**
     * Invalidate one cache entry.
     *
     * @param storeKey The key to the cache entry.
     */
    public void invalidate(String storeKey) throws PicnicException {
        mCacheIndex.invalidate(storeKey);
    }

    /**
     * Gets the validation info from the connection, e.g. etag, last modified dates and so forth.
     *
     * @param connection The connection to validate from.
     * @return The validation info.
     */
    private HttpCacheParameters getValidationInfo(HttpURLConnection connection) {
        // 0 marks "no expiry found yet" and triggers the Expires fallback below.
        long expireTime = 0;
        // Read the cache-control from the connection, if set. It will override all other expire
        // settings, even the default expire setting.
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            // Directives are not sorted by priority. The last matching one wins because the loop
            // never breaks.
            String[] cacheInfos = cacheControl.split(",");
            for (String cacheInfo : cacheInfos) {
                if (cacheInfo.contains("max-age")) {
                    // We found max age, now we want to set the expire age.
                    try {
                        expireTime = getMinimumExpireTime(Long.parseLong(cacheInfo.split("=")[1]));
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore) {
                        // Missing or unparseable value; keep the expiry found so far.
                    }
                } else if (cacheInfo.contains("no-cache")) {
                    // This will make sure we validate data with the server when reading from it.
                    expireTime = getMinimumExpireTime();
                }
            }
        }
        // If we failed to get a expire time from max age, we check for "Expires" in the header.
        if (expireTime == 0) {
            // Used only when Cache-Control set nothing. A missing or unparseable Expires falls
            // back to the default age, still floored at the minimum.
            expireTime = connection.getHeaderFieldDate("Expires",
                    getMinimumExpireTime(mDefaultExpireAgeSec));
        }

        // Get the etag and last modified date, whatever is set.
        String etag = connection.getHeaderField(MD_ETAG);
        String lastModified = connection.getHeaderField(MD_LAST_MODIFIED);
        String mimeType = connection.getContentType();

        Map<String, String> metaData = new HashMap<>();
        ValidationKey.putEtag(metaData, etag);
        ValidationKey.putLastModified(metaData, lastModified);
        // A 0 expiry is stored as absent, not as the epoch.
        ValidationKey.putExpiryTime(metaData, expireTime == 0 ? null : expireTime);

        // The map carries the same validators, so a later isContentValid call can compare against
        // it instead of disk.
        return HttpCacheParameters.obtain(etag, lastModified, expireTime, mimeType, metaData);
    }

    /**
     * Gets the minimum expire time.
     *
     * @return The minimum expire time.
     */
    private long getMinimumExpireTime() {
        // Age 0 resolves to now plus the configured minimum whenever that minimum is positive.
        return getMinimumExpireTime(0);
    }

    /**
     * Gets the minimum expire time. Has the option to set the expire age directly.
     *
     * @param expireAgeSeconds If greater than the minimum expire age the minimum expire age is
     *                         overridden.
     * @return The minimum expire time.
     */
    private long getMinimumExpireTime(long expireAgeSeconds) {
        // If we are trying to use a value smaller than the minimum, we use the minimum instead.
        if (expireAgeSeconds < mMinExpireAgeSec) {
            expireAgeSeconds = mMinExpireAgeSec;
        }
        // Seconds to milliseconds in long arithmetic; example: 300 s gives now + 300 000 ms.
        return System.currentTimeMillis() + (expireAgeSeconds * 1000);
    }

}
