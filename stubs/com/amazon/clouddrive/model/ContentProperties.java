// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): content facts of a stored file.
package com.amazon.clouddrive.model;

/**
 * Content facts of a file node, computed from its bytes when it is stored.
 */
public class ContentProperties {

    private String mMd5;
    private String mContentDate;
    private String mContentType;
    private String mExtension;
    private Long mSize;
    private Long mVersion;
    private ImageProperties mImage;
    private VideoProperties mVideo;

    /** @return hex MD5 of the content */
    public String getMd5() {
        return mMd5;
    }

    /** @param md5 hex MD5 of the content */
    public void setMd5(String md5) {
        mMd5 = md5;
    }

    /** @return the content date */
    public String getContentDate() {
        return mContentDate;
    }

    /** @param contentDate the content date */
    public void setContentDate(String contentDate) {
        mContentDate = contentDate;
    }

    /** @return the MIME type */
    public String getContentType() {
        return mContentType;
    }

    /** @param contentType the MIME type */
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /** @return the file name extension */
    public String getExtension() {
        return mExtension;
    }

    /** @param extension the file name extension */
    public void setExtension(String extension) {
        mExtension = extension;
    }

    /** @return size in bytes */
    public Long getSize() {
        return mSize;
    }

    /** @param size size in bytes */
    public void setSize(Long size) {
        mSize = size;
    }

    /** @return content version */
    public Long getVersion() {
        return mVersion;
    }

    /** @param version content version */
    public void setVersion(Long version) {
        mVersion = version;
    }

    /** @return image facts, or null */
    public ImageProperties getImage() {
        return mImage;
    }

    /** @param image image facts */
    public void setImage(ImageProperties image) {
        mImage = image;
    }

    /** @return video facts, or null */
    public VideoProperties getVideo() {
        return mVideo;
    }

    /** @param video video facts */
    public void setVideo(VideoProperties video) {
        mVideo = video;
    }
}
