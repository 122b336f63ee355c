package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlFile;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The stored description of one cached copy of a source image (for example a download): its
 * file, size, expiry time, domain and metadata. It is listed under the key of its
 * {@link FileImageRecord}; its timestamp is the last access time.
 */
class FileImageDataRecord extends NoSqlRecord implements ImageDataRecord {


    private final NoSqlFile mFile;

    private FileImageRecord mImageRecord;

    private final String mFileName;

    private final Long mExpiresAt;

    private final long mSize;

    private final String mDomain;

    private final Map<String, String> mMetadata;

    /**
     * Creates a new, not yet written, record.
     *
     * @param imageRecord the record of the source image.
     * @param file the path of the cached file.
     * @param expiresAt when the copy expires, in epoch seconds, may be null.
     * @param size the size of the file in bytes.
     * @param domain the domain holding the file.
     * @param metadata metadata stored with the copy, may be null.
     */
    public FileImageDataRecord(FileImageRecord imageRecord, String file, Long expiresAt,
            long size, String domain, Map<String, String> metadata) {
        super(FileCacheSpaceProvider.TYPE_IMAGE_DATA_RECORD, imageRecord.getKey());
        mFile = null;
        mImageRecord = imageRecord;
        mFileName = file;
        mExpiresAt = expiresAt;
        mSize = size;
        mDomain = domain;
        mMetadata = metadata;
    }

    /**
     * Reads a stored record; its image record is looked up in the file when first needed.
     *
     * @param data the stored data.
     * @param key the key the record was stored under.
     * @param file the file the record was read from.
     */
    public FileImageDataRecord(ByteBuffer data, String key, NoSqlFile file) {
        super(FileCacheSpaceProvider.TYPE_IMAGE_DATA_RECORD, key);
        mFile = file;
        mFileName = getString(data);
        mExpiresAt = getLong(data);
        mSize = data.getLong();
        mDomain = getString(data);
        mMetadata = getMap(data);
    }

    @Override
    public synchronized FileImageRecord getImageRecord() {
        if (mImageRecord == null && mFile != null) {
            mImageRecord = (FileImageRecord) mFile.getFirst(
                    FileCacheSpaceProvider.TYPE_IMAGE_RECORD, getKey());
        }
        return mImageRecord;
    }

    /**
     * @return the key of the image record this copy belongs to.
     */
    public String getRecordKey() {
        return getKey();
    }

    @Override
    public String getFile() {
        return mFileName;
    }

    @Override
    public Long getExpiresAt() {
        return mExpiresAt;
    }

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public Long getSize() {
        return mSize;
    }

    @Override
    public Long getLastAccessTime() {
        return getTimestamp();
    }

    @Override
    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    @Override
    protected byte[] getData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        putString(out, mFileName);
        putLong(out, mExpiresAt);
        out.writeLong(mSize);
        putString(out, mDomain);
        putMap(out, mMetadata);
        out.flush();
        return bytes.toByteArray();
    }
}
