/*
 * Parameter for an upload file whose name is always PHOTO_PARAM; the data goes to the superclass,
 * and the file name and image type are kept alongside it.
 */
package com.sonyericsson.album.online.plugins.flickr.utils;

/**
 * Custom implementation of Parameter that holds image file info
 */
public class ImageParameter extends Parameter {

    private String mImageName;
    private String mImageType;

    public ImageParameter(String value, Object data) {
        // The value argument becomes the image name, and the image type stays null until
        // setImageType is called.
        super(FlickrConstants.PHOTO_PARAM, data);
        mImageName = value;
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String value) {
        this.mImageName = value;
    }

    public String getImageType() {
        return mImageType;
    }

    public void setImageType(String imageType) {
        this.mImageType = imageType;
    }
}
