package com.prirevik.onlineservice.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Validation handler that keeps the HTTP validators (ETag, Last-Modified) and the expiry time of
 * every downloaded URL in memory. A copy is fresh until its expiry time, taken from the
 * Cache-Control max-age or Expires header of the response; after that it is revalidated with a
 * conditional request, and a "304 Not Modified" answer means the copy is still valid.
 */
class DefaultHttpValidationHandler implements HttpValidationHandler {

    /**
     * Validation info of one URL.
     */
    static final class ValidationInfo {
        /** The ETag of the content, or null. */
        final String mETag;
        /** The Last-Modified date of the content in milliseconds, or 0. */
        final long mLastModified;
        /** The time in milliseconds when the content expires. */
        final long mExpireTime;

        ValidationInfo(String eTag, long lastModified, long expireTime) {
            mETag = eTag;
            mLastModified = lastModified;
            mExpireTime = expireTime;
        }
    }

    private final Map<String, ValidationInfo> mInfos = new HashMap<String, ValidationInfo>();

    @Override
    public boolean isContentValid(HttpURLConnection connection, String url) throws IOException {
        return connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED
                && getInfo(url) != null;
    }

    @Override
    public void updateValidationInfo(HttpURLConnection connection, String url) {
        ValidationInfo old = getInfo(url);
        String eTag = connection.getHeaderField("ETag");
        long lastModified = connection.getLastModified();
        // A 304 answer may leave out the validators; the stored ones still apply then.
        if (old != null && eTag == null && lastModified == 0) {
            eTag = old.mETag;
            lastModified = old.mLastModified;
        }
        putInfo(url, new ValidationInfo(eTag, lastModified, computeExpireTime(connection)));
    }

    @Override
    public void configureConnection(HttpURLConnection connection, String url) throws IOException {
        ValidationInfo info = getInfo(url);
        if (info != null) {
            if (info.mETag != null) {
                connection.setRequestProperty("If-None-Match", info.mETag);
            }
            if (info.mLastModified != 0) {
                connection.setIfModifiedSince(info.mLastModified);
            }
        }
    }

    @Override
    public boolean isExpired(String url) {
        return getExpireTime(url) <= System.currentTimeMillis();
    }

    @Override
    public long getExpireTime(String url) {
        ValidationInfo info = getInfo(url);
        return info != null ? info.mExpireTime : Long.MIN_VALUE;
    }

    @Override
    public void close() throws IOException {
        synchronized (mInfos) {
            mInfos.clear();
        }
    }

    /**
     * Computes when the content of a response expires; content that tells no expiry must be
     * revalidated at once.
     *
     * @param connection the connection holding the response headers
     * @return the expiry time in milliseconds
     */
    long computeExpireTime(HttpURLConnection connection) {
        long expireTime = readExpireTime(connection);
        return expireTime != 0 ? expireTime : System.currentTimeMillis();
    }

    /**
     * Reads the expiry time that a response states. The max-age of Cache-Control wins over the
     * Expires header; no-cache and no-store mean the content expires now.
     *
     * @param connection the connection holding the response headers
     * @return the expiry time in milliseconds, or 0 if the response states none
     */
    static long readExpireTime(HttpURLConnection connection) {
        long now = System.currentTimeMillis();
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            for (String directive : cacheControl.toLowerCase(Locale.US).split(",")) {
                directive = directive.trim();
                if (directive.equals("no-cache") || directive.equals("no-store")) {
                    return now;
                }
                if (directive.startsWith("max-age=")) {
                    try {
                        return now + Long.parseLong(directive.substring("max-age=".length()))
                                * 1000L;
                    } catch (NumberFormatException e) {
                        // An unreadable max-age is ignored; Expires may still apply.
                    }
                }
            }
        }
        return connection.getExpiration();
    }

    /**
     * Gets the stored validation info of a URL.
     *
     * @param url the URL
     * @return the info, or null if none is stored
     */
    ValidationInfo getInfo(String url) {
        synchronized (mInfos) {
            return mInfos.get(url);
        }
    }

    /**
     * Stores the validation info of a URL.
     *
     * @param url the URL
     * @param info the info
     */
    void putInfo(String url, ValidationInfo info) {
        synchronized (mInfos) {
            mInfos.put(url, info);
        }
    }
}
