package com.velnenor.picnic.disklrucache.simple;

import android.graphics.Bitmap;

import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlFile;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The stored description of one cached thumbnail file: its size, colour quality, file, area and
 * metadata. It is listed under the key of its {@link FileImageRecord}; its timestamp is the last
 * access time.
 */
class FileThumbnailRecord extends NoSqlRecord implements ThumbnailRecord {


    private final NoSqlFile mFile;

    private FileImageRecord mImageRecord;

    private final int mWidth;

    private final int mHeight;

    private final Bitmap.Config mQuality;

    private final String mFileName;

    private final long mSize;

    private final long mOriginalFileDate;

    private final String mArea;

    private final Map<String, String> mMetadata;

    /**
     * Creates a new, not yet written, record.
     *
     * @param imageRecord the record of the source image.
     * @param width the thumbnail width.
     * @param height the thumbnail height.
     * @param quality the colour quality of the thumbnail.
     * @param file the path of the thumbnail file.
     * @param size the size of the file in bytes.
     * @param originalFileDate the date of the source file.
     * @param area the thumbnail area holding the file.
     * @param metadata metadata stored with the thumbnail, may be null.
     */
    public FileThumbnailRecord(FileImageRecord imageRecord, int width, int height,
            Bitmap.Config quality, String file, long size, long originalFileDate, String area,
            Map<String, String> metadata) {
        super(FileCacheSpaceProvider.TYPE_THUMBNAIL_RECORD, imageRecord.getKey());
        mFile = null;
        mImageRecord = imageRecord;
        mWidth = width;
        mHeight = height;
        mQuality = quality;
        mFileName = file;
        mSize = size;
        mOriginalFileDate = originalFileDate;
        mArea = area;
        mMetadata = metadata;
    }

    /**
     * Reads a stored record; its image record is looked up in the file when first needed.
     *
     * @param data the stored data.
     * @param key the key the record was stored under.
     * @param file the file the record was read from.
     */
    public FileThumbnailRecord(ByteBuffer data, String key, NoSqlFile file) {
        super(FileCacheSpaceProvider.TYPE_THUMBNAIL_RECORD, key);
        mFile = file;
        mWidth = data.getInt();
        mHeight = data.getInt();
        String quality = getString(data);
        mQuality = quality != null ? Bitmap.Config.valueOf(quality) : null;
        mFileName = getString(data);
        mSize = data.getLong();
        mOriginalFileDate = data.getLong();
        mArea = getString(data);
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

    @Override
    public String getRecordKey() {
        return getKey();
    }

    @Override
    public String getArea() {
        return mArea;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Bitmap.Config getQuality() {
        return mQuality;
    }

    @Override
    public Long getOriginalFileDate() {
        return mOriginalFileDate;
    }

    @Override
    public String getFile() {
        return mFileName;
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
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        putString(out, mQuality != null ? mQuality.name() : null);
        putString(out, mFileName);
        out.writeLong(mSize);
        out.writeLong(mOriginalFileDate);
        putString(out, mArea);
        putMap(out, mMetadata);
        out.flush();
        return bytes.toByteArray();
    }
}
