/*
 * Upload parameter whose superclass name is always "photo" and whose value is the given stream. It
 * also carries a file name and an image type, which stays null until setImageType is called.
 */
package com.sonyericsson.album.online.socialcloud.flickr.utils;

import com.sonyericsson.album.online.plugins.flickr.utils.Parameter;

public class ImageParameter extends Parameter {

    private String mImageName;

    private String mImageType;

    public ImageParameter(String fileName, Object imageStream) {
        super("photo", imageStream);
        this.mImageName = fileName;
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String imageName) {
        this.mImageName = imageName;
    }

    public String getImageType() {
        return mImageType;
    }

    public void setImageType(String imageType) {
        this.mImageType = imageType;
    }
}
