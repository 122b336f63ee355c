/*
 * Extends the source request with what a thumbnail needs: a required ImageRequestConfig, an
 * optional mime type, and a rotation and DRM status that start as ImageCache.ROTATION_AUTO and
 * ImageCache.DRM_UNKNOWN. The rotation and DRM setters accept only the listed ImageCache constants
 * and throw IllegalArgumentException for anything else. The inherited setters are overridden only
 * to narrow their return type, so chained calls keep access to the thumbnail setters.
 */
package com.velnenor.picnic;

public class ImageThumbnailRequest extends ImageSourceRequest {
    private int mRotation = ImageCache.ROTATION_AUTO;
    private int mDrmStatus = ImageCache.DRM_UNKNOWN;
    private ImageRequestConfig mConfig;
    private String mMimeType;

    /**
     * The constructor goes through setImageRequestConfig, so a null config throws here just as it
     * would in a later call.
     */
    public ImageThumbnailRequest(final String path, final ImageRequestConfig config) {
        super(path);
        setImageRequestConfig(config);
    }

    /*
     * Specifies the mime type of the image.
     */
    public ImageThumbnailRequest setMimeType(final String mimeType) {
        this.mMimeType = mimeType;
        return this;
    }

    public ImageThumbnailRequest setImageRequestConfig(final ImageRequestConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Invalid image configuration.");
        }

        this.mConfig = config;
        return this;
    }

    /**
     * Any value outside the five ImageCache rotation constants, for example 45, falls to the
     * default branch and throws, leaving the stored rotation unchanged.
     */
    public ImageThumbnailRequest setRotation(final int rotation) {
        switch (rotation) {
            case ImageCache.ROTATION_AUTO:
            case ImageCache.ROTATION_0:
            case ImageCache.ROTATION_90:
            case ImageCache.ROTATION_180:
            case ImageCache.ROTATION_270: {
                this.mRotation = rotation;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid rotation with " + rotation);
            }
        }

        return this;
    }

    /**
     * The same rule applies to DRM status: only the three listed constants are stored, and any
     * other value throws without changing the field.
     */
    public ImageThumbnailRequest setDrmStatus(final int drmStatus) {
        switch (drmStatus) {
            case ImageCache.DRM_PROTECTION:
            case ImageCache.DRM_NO_PROTECTION:
            case ImageCache.DRM_UNKNOWN: {
                this.mDrmStatus = drmStatus;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid drm status.");
            }
        }

        return this;
    }

    public ImageRequestConfig getImageRequestConfig() {
        return mConfig;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getRotation() {
        return mRotation;
    }

    public int getDrmStatus() {
        return mDrmStatus;
    }
    
    // CHECKSTYLE:OFF

    @Override
    public ImageThumbnailRequest setPath(final String path) {
        // The parent's null check still runs here, so a null path throws before this returns.
        super.setPath(path);
        return this;
    }

    @Override
    public ImageThumbnailRequest setCacheKey(final String cacheKey) {
        super.setCacheKey(cacheKey);
        return this;
    }

    @Override
    public ImageThumbnailRequest setRequestParameterList(RequestParameterList parameters) {
        super.setRequestParameterList(parameters);
        return this;
    }
    
    // CHECKSTYLE:ON
}
