package com.velnenor.picnic;

/**
 * This class represents an image request, which specifies the source of the image
 * and the listener receiving the result.
 */
public class ImageRequest extends ImageThumbnailRequest {

    /**
     * The listener may be null, as getListener states. The request object is passed back as obj to
     * the listener callbacks.
     */
    private ImageCache.ImageListener mListener;
    private Object mRequestObj;

    /**
     * Constructs a new ImageRequest.
     *
     * @param key The key of the request.
     * @param requestConfig The request configuration.
     * @param listener The listener.
     */
    public ImageRequest(String key, ImageRequestConfig requestConfig, ImageCache.ImageListener listener) {
        super(key, requestConfig);

        // Goes through the public setter, so a subclass that overrides setListener sees this call
        // during construction, before its own fields are set.
        setListener(listener);
    }

    /**
     * Sets the listener.
     *
     * @param listener The listener.
     */
    public void setListener(ImageCache.ImageListener listener) {
        mListener = listener;
    }

    /**
     * Sets an object that is handed back to the listener.
     *
     * @param obj Any object.
     */
    public void setRequestObject(Object obj) {
        mRequestObj = obj;
    }

    /**
     * Returns the listener.
     *
     * @return The listener or null.
     */
    public ImageCache.ImageListener getListener() {
        return mListener;
    }

    /**
     * Returns the object set in setRequestObject.
     *
     * @return The object set in setRequestObject.
     */
    public Object getRequestObject() {
        return mRequestObj;
    }

    /**
     * These overrides only narrow the return type, so a chain like setPath(...).setCacheKey(...)
     * stays an ImageRequest and setListener stays reachable without a cast.
     */
    @Override
    public ImageRequest setMimeType(String mimeType) {
        super.setMimeType(mimeType);
        return this;
    }

    @Override
    public ImageRequest setImageRequestConfig(ImageRequestConfig imageRequestConfig) {
        super.setImageRequestConfig(imageRequestConfig);
        return this;
    }

    @Override
    public ImageRequest setRotation(int rotation) {
        super.setRotation(rotation);
        return this;
    }

    @Override
    public ImageRequest setDrmStatus(int drmStatus) {
        super.setDrmStatus(drmStatus);
        return this;
    }

    @Override
    public ImageRequest setPath(String path) {
        super.setPath(path);
        return this;
    }

    @Override
    public ImageRequest setCacheKey(String cacheKey) {
        super.setCacheKey(cacheKey);
        return this;
    }

    @Override
    public ImageRequest setRequestParameterList(RequestParameterList extras) {
        super.setRequestParameterList(extras);
        return this;
    }
}
