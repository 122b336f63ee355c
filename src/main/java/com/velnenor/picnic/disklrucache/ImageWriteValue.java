package com.velnenor.picnic.disklrucache;

/**
 * The state the user has to provide to begin a write of an image.
 */
public class ImageWriteValue {

    private final String mKey;
    private final String mUri;
    /**
     * Width, height, expiry and mime type are optional boxed values where null means unknown or
     * unset; only key and uri are fixed at construction.
     */
    private Integer mWidth;
    private Integer mHeight;
    private Long mExpiresAt;
    private String mMimeType;

    /**
     * Initialize the write value.
     *
     * @param key The key of the image to write.
     * @param uri The source of the file that is going to be written.
     */
    public ImageWriteValue(String key, String uri) {
        mKey = key;
        mUri = uri;
    }

    /**
     * Set the width of the image.
     *
     * @param width The width of the image.
     */
    public void setWidth(Integer width) {
        // Null is accepted and means the width is not known.
        mWidth = width;
    }

    /**
     * Set the height of the image.
     *
     * @param height The height of the image.
     */
    public void setHeight(Integer height) {
        mHeight = height;
    }

    /**
     * Get the width preset by the invoker.
     *
     * @return The width of the image being added, or null.
     */
    public Integer getWidth() {
        return mWidth;
    }

    /**
     * Get the height preset by the invoker.
     *
     * @return The height of the image being added, or null.
     */
    public Integer getHeight() {
        return mHeight;
    }

    /**
     * Set the time at which the file expires.
     *
     * @param age The time at which the image expires.
     */
    public void setExpiresAt(Long age) {
        // The value is the expiry time itself, not an age or duration, despite the parameter name;
        // null clears it.
        mExpiresAt = age;
    }

    /**
     * Set the mime type the requester believes to be the actual content.
     * This mime type is only a guess.
     *
     * @param mimeType The mime-type currently known by the user.
     */
    public void setMimeType(String mimeType) {
        // Only a hint from the requester; nothing here checks it against the data actually
        // written.
        mMimeType = mimeType;
    }

    /**
     * Get the key of the image.
     *
     * @return The key associated with the value.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Get the URI of the image source.
     *
     * @return The uri associated with the image.
     */
    public String getUri() {
        return mUri;
    }

    /**
     * Get the expiry time of the image, or null if not set.
     *
     * @return The time at which the image data expires.
     */
    public Long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Return the mime type informed.
     *
     * @return The mime-type informed.
     */
    public String getMimeType() {
        return mMimeType;
    }
}
