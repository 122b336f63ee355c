package com.sonyericsson.album.adapter;

import com.sonyericsson.album.util.MediaType;

/**
 * A container class for decoding a bitmap.
 */
public class RequestInfo {
    /**
     * Fields are package-private and read directly by adapters in this package.
     */
    String mFilePath;

    String mMimeType;

    long mIdentity;

    MediaType mMediaType;

    boolean mIsDrm;

    int mRotation;

    /**
     * Leaves every field at its default: null strings and media type, identity 0, not DRM,
     * rotation 0.
     */
    public RequestInfo() {
    }

    /**
     * Creates a container class for holding bitmap decoding data.
     *
     * @param filePath  The path to the requested bitmap.
     * @param mimeType  The mime type.
     * @param identity  The identity of the file.
     * @param mediaType The media type.
     * @param isDrm     If the file is DRM protected.
     * @param rotation  The degrees the bitmap is rotated.
     */
    RequestInfo(String filePath, String mimeType, long identity, MediaType mediaType, boolean
            isDrm, int rotation) {
        mFilePath = filePath;
        mMimeType = mimeType;
        mIdentity = identity;
        mMediaType = mediaType;
        mIsDrm = isDrm;
        mRotation = rotation;
    }
}
