package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The stored description of one source image: its URI, MIME type, domain and size. Thumbnail and
 * image data records of the same key refer to it.
 */
class FileImageRecord extends NoSqlRecord implements ImageRecord {


    private String mUri;

    private String mMimeType;

    private String mDomain;

    private Integer mWidth;

    private Integer mHeight;

    private boolean mIsDirty;

    /**
     * Creates a new, not yet written, record.
     *
     * @param key the cache key of the image.
     * @param uri the URI of the image.
     * @param mimeType the MIME type, may be null.
     * @param width the width of the source image, may be null.
     * @param height the height of the source image, may be null.
     */
    public FileImageRecord(String key, String uri, String mimeType, Integer width,
            Integer height) {
        super(FileCacheSpaceProvider.TYPE_IMAGE_RECORD, key);
        mUri = uri;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
        mIsDirty = true;
    }

    /**
     * Reads a stored record.
     *
     * @param data the stored data.
     * @param key the key the record was stored under.
     */
    public FileImageRecord(ByteBuffer data, String key) {
        super(FileCacheSpaceProvider.TYPE_IMAGE_RECORD, key);
        mUri = getString(data);
        mMimeType = getString(data);
        mDomain = getString(data);
        mWidth = getInteger(data);
        mHeight = getInteger(data);
    }

    /**
     * Updates the record from a thumbnail write; the record becomes dirty if anything changed.
     *
     * @param uri the URI of the image.
     * @param mimeType the MIME type.
     * @param width the width of the source image.
     * @param height the height of the source image.
     */
    public synchronized void update(String uri, String mimeType, int width, int height) {
        update(uri, mimeType, mDomain, width, height);
    }

    /**
     * Updates the record from an image data write; the record becomes dirty if anything changed.
     *
     * @param uri the URI of the image.
     * @param mimeType the MIME type.
     * @param domain the domain holding the image data.
     * @param width the width of the source image, may be null.
     * @param height the height of the source image, may be null.
     */
    public synchronized void update(String uri, String mimeType, String domain, Integer width,
            Integer height) {
        if (!equal(mUri, uri) || !equal(mMimeType, mimeType) || !equal(mDomain, domain)
                || !equal(mWidth, width) || !equal(mHeight, height)) {
            mUri = uri;
            mMimeType = mimeType;
            mDomain = domain;
            mWidth = width;
            mHeight = height;
            mIsDirty = true;
        }
    }

    /**
     * Clears the dirty flag.
     *
     * @return true if the record had changed since it was last written.
     */
    public synchronized boolean clearDirty() {
        boolean wasDirty = mIsDirty;
        mIsDirty = false;
        return wasDirty;
    }

    @Override
    public synchronized String getDomain() {
        return mDomain;
    }

    @Override
    public synchronized String getMimeType() {
        return mMimeType;
    }

    @Override
    public synchronized String getUri() {
        return mUri;
    }

    @Override
    public synchronized Integer getWidth() {
        return mWidth;
    }

    @Override
    public synchronized Integer getHeight() {
        return mHeight;
    }

    @Override
    protected synchronized byte[] getData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        putString(out, mUri);
        putString(out, mMimeType);
        putString(out, mDomain);
        putInteger(out, mWidth);
        putInteger(out, mHeight);
        out.flush();
        return bytes.toByteArray();
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
