/*
 * Reads and writes typed entries in a string-to-string metadata map: a file date, an HTTP ETag, an
 * HTTP Last-Modified value and an HTTP expiry time. Each put method removes its key when given
 * null, so the map never holds a "null" text. The numeric getters parse the stored text back to a
 * Long. Every getter returns null for a null map or a missing key, and the numeric getters also
 * return null for text that does not parse.
 */
package com.velnenor.picnic.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Extracts information from the metadata based on keys for accessing validation file and metadata.
 *
 */
public class ValidationKey {
    private static final String FILE_DATE = "FileDate";
    private static final String HTTP_ETAG = "HTTP_ETAG";
    private static final String HTTP_LAST_MODIFIED = "HTTP_LAST_MODIFIED";
    private static final String HTTP_EXPIRES_AT = "HTTP_EXPIRES_AT";

    public static Long getFileDate(Map<String, String> metadata) {
        return getLong(metadata, FILE_DATE);
    }

    /**
     * A null date removes any stored date rather than storing a placeholder, so getFileDate then
     * returns null.
     */
    public static void putFileDate(Map<String, String> metadata, Long fileDate) {
        if (fileDate != null) {
            metadata.put(FILE_DATE, Long.toString(fileDate));
        } else {
            metadata.remove(FILE_DATE);
        }
    }

    /**
     * Builds a new map holding only the file date; with null the map comes back empty.
     */
    public static Map<String, String> createFileDate(Long fileDate) {
        Map<String, String> metadata = new HashMap<String, String>();
        ValidationKey.putFileDate(metadata, fileDate);
        return metadata;
    }

    public static void putEtag(Map<String, String> metadata, String etag) {
        if (etag == null) {
            metadata.remove(HTTP_ETAG);
        } else {
            metadata.put(HTTP_ETAG, etag);
        }
    }

    public static void putLastModified(Map<String, String> metadata, String lastModified) {
        if (lastModified == null) {
            metadata.remove(HTTP_LAST_MODIFIED);
        } else {
            metadata.put(HTTP_LAST_MODIFIED, lastModified);
        }
    }

    /**
     * Stored as decimal text, so getExpiryTime reads 1500L back from "1500".
     */
    public static void putExpiryTime(Map<String, String> metadata, Long expiryTime) {
        if (expiryTime == null) {
            metadata.remove(HTTP_EXPIRES_AT);
        } else {
            metadata.put(HTTP_EXPIRES_AT, Long.toString(expiryTime));
        }
    }

    public static Long getExpiryTime(Map<String, String> metadata) {
        return getLong(metadata, HTTP_EXPIRES_AT);
    }

    public static String getEtag(Map<String, String> metadata) {
        return metadata == null ? null : metadata.get(HTTP_ETAG);
    }

    public static String getLastModified(Map<String, String> metadata) {
        return metadata == null ? null : metadata.get(HTTP_LAST_MODIFIED);
    }

    /**
     * Shared parser for the numeric keys; a bad value such as "12a" throws NumberFormatException,
     * which is swallowed, and the method returns null as if the key were absent.
     */
    private static Long getLong(Map<String, String> metadata, String key) {
        if (metadata != null) {
            String string = metadata.get(key);
            if (string != null) {
                try {
                    return Long.parseLong(string);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    private ValidationKey() {
    }
}
