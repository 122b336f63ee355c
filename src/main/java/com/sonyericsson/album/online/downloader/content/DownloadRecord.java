/*
 * Holds one row of the downloads table as an immutable value. It can be read from a Cursor, built
 * field by field through the nested Builder, or turned back into ContentValues for the provider.
 * fromCursor and Builder.build both go through the single private constructor, and only getters
 * are exposed after that, so a record never changes once it is made. Ids, orientation and retry
 * count use -1 to mean unset. toContentValues uses those markers, plus null and empty strings, to
 * decide which columns to write, so most unset fields are left out of the values.
 */
package com.sonyericsson.album.online.downloader.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.rating.Ratings;

/**
 * Data structure representing one download state.
 */
public class DownloadRecord {

    /**
     * Marks an id the database has not assigned yet; toContentValues omits _id, transaction_id and
     * download_id while they hold this value.
     */
    public static final long INVALID_ID = -1;

    /**
     * These are the sentinels for unset int and long fields, and they match the -1 column defaults
     * in the downloads table. toContentValues skips fields equal to them, except for the two
     * status fields.
     */
    private static final int INVALID_VALUE_INT = -1;
    private static final long INVALID_VALUE_LONG = -1;

    private long mId = INVALID_ID;
    private long mTransactionId = INVALID_ID;
    private long mDownloadId = INVALID_ID;
    private Uri mDownloadUri;
    private String mMimeType;
    private String mTitle;
    private String mFileName;
    private String mDescription;
    private int mOrientation = INVALID_VALUE_INT;
    /**
     * Starts at the non-favorite score, not at the -1 sentinel used by the other int fields.
     */
    private int mRating = Ratings.NON_FAVORITE.getScore();
    private long mDateTaken;
    private String mFileHash;
    private long mFileSize;
    private int mDownloadStatus = INVALID_VALUE_INT;
    private int mTransferStatus = INVALID_VALUE_INT;
    private int mRetryCount = INVALID_VALUE_INT;

    /**
     * This is the only constructor. It is private, so records come only from fromCursor or
     * Builder.build, and both pass every field by position in this exact order. Swapping two
     * arguments of the same type, such as the two status ints, would still compile without any
     * error.
     */
    private DownloadRecord(long id, long transactionId, long downloadId, Uri downloadUri, String mimeType,
            String title, String fileName, String description, int orientation, int rating, long dateTaken,
            String fileHash,
            long fileSize, int downloadStatus, int transferStatus, int retryCount) {
        mId = id;
        mTransactionId = transactionId;
        mDownloadId = downloadId;
        mDownloadUri = downloadUri;
        mMimeType = mimeType;
        mTitle = title;
        mFileName = fileName;
        mDescription = description;
        mOrientation = orientation;
        mRating = rating;
        mDateTaken = dateTaken;
        mFileHash = fileHash;
        mFileSize = fileSize;
        mDownloadStatus = downloadStatus;
        mTransferStatus = transferStatus;
        mRetryCount = retryCount;
    }

    /**
     * Creates a new DownloadRecord based on the content of the supplied cursor.
     *
     * @param cursor Cursor to get the data from.
     * @return A new DownloadRecord object.
     */
    public static DownloadRecord fromCursor(Cursor cursor) {
        // Reads each column by name, so the cursor may carry any subset of columns in any order,
        // and a missing column falls back to a default instead of failing. The id columns fall
        // back to -1; date_taken, file_size and retry_count to 0; orientation and both statuses to
        // -1; rating to the non-favorite score; and text columns to null. For example, a
        // projection of only _id and download_status gives a record with dateTaken 0 and a null
        // download URI.
        long id = getLongFromCursor(cursor, "_id");
        long transactionId = getLongFromCursor(cursor, "transaction_id");
        long downloadId = getLongFromCursor(cursor, "download_id");
        String uriString = getStringFromCursor(cursor, "download_uri");
        // Parsing happens only for a present value; a missing or null string leaves the URI null.
        Uri uri = uriString != null ? Uri.parse(uriString) : null;
        String mimeType = getStringFromCursor(cursor, "mime_type");
        // The cursor names the column "title" (the space before it in the table's declaration is
        // not part of the name).
        String title = getStringFromCursor(cursor, "title");
        String fileName = getStringFromCursor(cursor, "file_name");
        String description = getStringFromCursor(cursor, "description");
        int orientation = getIntFromCursor(cursor, "orientation", INVALID_VALUE_INT);
        int rating = getIntFromCursor(cursor, "rating", Ratings.NON_FAVORITE.getScore());
        long dateTaken = getLongFromCursor(cursor, "date_taken", 0);
        String fileHash = getStringFromCursor(cursor, "file_hash");
        long fileSize = getLongFromCursor(cursor, "file_size", 0);
        int downloadStatus = getIntFromCursor(cursor, "download_status", INVALID_VALUE_INT);
        int transferStatus = getIntFromCursor(cursor, "transfer_status", INVALID_VALUE_INT);
        int retryCount = getIntFromCursor(cursor, "retry_count", 0);

        return new DownloadRecord(id, transactionId, downloadId, uri, mimeType, title, fileName, description,
                orientation, rating, dateTaken, fileHash, fileSize, downloadStatus, transferStatus, retryCount);
    }

    /**
     * Returns the column value, or defaultValue when the cursor has no column of that name
     * (getColumnIndex gives -1). The cursor must already be positioned on a row.
     */
    private static int getIntFromCursor(final Cursor cursor, final String column, final int defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getInt(index) : defaultValue;
    }

    /**
     * This long variant falls back to -1, which is the sentinel the id fields rely on.
     */
    private static long getLongFromCursor(final Cursor cursor, final String column) {
        return getLongFromCursor(cursor, column, INVALID_VALUE_LONG);
    }

    private static long getLongFromCursor(final Cursor cursor, final String column, final long defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getLong(index) : defaultValue;
    }

    /**
     * Returns null, not the empty string, when the column is absent. Otherwise the three-argument
     * overload looks up the column again and reads its value.
     */
    private static String getStringFromCursor(final Cursor cursor, final String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : getStringFromCursor(cursor, column, "");
    }

    private static String getStringFromCursor(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : defaultValue;
    }

    public long getId() {
        return mId;
    }

    public long getTransactionId() {
        return mTransactionId;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public Uri getDownloadUri() {
        return mDownloadUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getRating() {
        return mRating;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public String getFileHash() {
        return mFileHash;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public int getTransferStatus() {
        return mTransferStatus;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    /**
     * Creates a {@link ContentValues} object based on the member fields of the DownloadRecord.
     *
     * @return A ContentValues object for use with content provider operations.
     */
    public ContentValues toContentValues() {
        // Writes only the fields that hold a value, so the same result can serve an insert (table
        // defaults and AUTOINCREMENT fill the rest) or a partial update. Null and empty strings
        // are both skipped, and ids, orientation, rating and retry count are skipped at -1. Date
        // taken and file size are also skipped only at -1, so their usual 0 default is written.
        // For example, new Builder().build() gives values for date_taken 0, file_size 0,
        // download_status 0, transfer_status -1, retry_count 0 and the rating when it is not -1,
        // with no id columns.
        ContentValues values = new ContentValues();
        if (mId != INVALID_ID) {
            values.put("_id", mId);
        }
        if (mTransactionId != INVALID_ID) {
            values.put("transaction_id", mTransactionId);
        }
        if (mDownloadId != INVALID_ID) {
            values.put("download_id", mDownloadId);
        }

        if (mDownloadUri != null) {
            values.put("download_uri", mDownloadUri.toString());
        }
        if (!TextUtils.isEmpty(mMimeType)) {
            values.put("mime_type", mMimeType);
        }
        if (!TextUtils.isEmpty(mTitle)) {
            values.put(" title", mTitle);
        }
        if (!TextUtils.isEmpty(mFileName)) {
            values.put("file_name", mFileName);
        }
        if (!TextUtils.isEmpty(mDescription)) {
            values.put("description", mDescription);
        }
        if (mOrientation != INVALID_VALUE_INT) {
            values.put("orientation", mOrientation);
        }
        if (mRating != INVALID_VALUE_INT) {
            values.put("rating", mRating);
        }
        if (mDateTaken != INVALID_VALUE_LONG) {
            values.put("date_taken", mDateTaken);
        }
        if (!TextUtils.isEmpty(mFileHash)) {
            values.put("file_hash", mFileHash);
        }
        if (mFileSize != INVALID_VALUE_LONG) {
            values.put("file_size", mFileSize);
        }
        // Both status columns are always written, so an update built from a record overwrites
        // them, even with -1.
        values.put("download_status", mDownloadStatus);
        values.put("transfer_status", mTransferStatus);
        if (mRetryCount != INVALID_VALUE_INT) {
            values.put("retry_count", mRetryCount);
        }

        return values;
    }

    /**
     * Builder class for creating a {@link DownloadRecord} object.
     */
    public static class Builder {

        /**
         * These defaults mirror the record's field defaults, except download status and retry
         * count, which start at 0 here rather than -1.
         */
        private long mId = INVALID_ID;
        private long mTransactionId = INVALID_ID;
        private long mDownloadId = INVALID_ID;
        private Uri mDownloadUri;
        private String mMimeType;
        private String mTitle;
        private String mFileName;
        private String mDescription;
        private int mOrientation = INVALID_VALUE_INT;
        private int mRating = Ratings.NON_FAVORITE.getScore();
        private long mDateTaken;
        private String mFileHash;
        private long mFileSize;
        /**
         * No setter changes this field, so every record from build carries download status 0, and
         * toContentValues always writes it.
         */
        private int mDownloadStatus = 0;
        private int mTransferStatus = INVALID_VALUE_INT;
        /**
         * Because this starts at 0 rather than -1, a built record writes retry_count 0 instead of
         * leaving the column out.
         */
        private int mRetryCount;

        public Builder() {
        }

        /**
         * Each setter stores its value without checks and returns this so calls can be chained;
         * ids and statuses are checked only by the database constraints.
         */
        public Builder setId(long id) {
            mId = id;
            return this;
        }

        public Builder setTransactionId(long id) {
            mTransactionId = id;
            return this;
        }

        public Builder setDownloadId(long id) {
            mDownloadId = id;
            return this;
        }

        public Builder setDownloadUri(Uri uri) {
            mDownloadUri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setFileName(String fileName) {
            mFileName = fileName;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setOrientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public Builder setRating(int rating) {
            mRating = rating;
            return this;
        }

        public Builder setDateTaken(long dateTaken) {
            mDateTaken = dateTaken;
            return this;
        }

        public Builder setFileHash(String fileHash) {
            mFileHash = fileHash;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            mFileSize = fileSize;
            return this;
        }

        public Builder setTransferStatus(int transferStatus) {
            mTransferStatus = transferStatus;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            mRetryCount = retryCount;
            return this;
        }

        /**
         * Creates a {@link DownloadRecord} from the data set in the Builder object.
         *
         * @return A DownloadRecord based on the data in the Builder.
         */
        public DownloadRecord build() {
            // build can be called repeatedly; each call copies the current builder state into a
            // new record, and later setter calls do not change records already built.
            return new DownloadRecord(mId, mTransactionId, mDownloadId, mDownloadUri, mMimeType, mTitle, mFileName,
                    mDescription, mOrientation, mRating, mDateTaken, mFileHash, mFileSize, mDownloadStatus,
                    mTransferStatus, mRetryCount);
        }
    }

}
