/*
 * Holds, for one content source, the cursor column names from which UriParser reads each piece of
 * item data. A null name means the source lacks that column, and the parser then skips it and
 * keeps its default value. The shorter constructors set every column they do not take to null. All
 * fields are final and are set only by the last constructor, which the others chain to.
 */
package com.sonyericsson.album.online.share;

/**
 * Immutable container class for information about providers.
 */
public final class ProviderInformation {
    private final String mIdColumnName;
    private final String mDataColumnName;
    /**
     * Read only when non-null; the parser uses this file name as the display name when the display
     * name column is empty.
     */
    private final String mFilenameColumnName;
    private final String mMimeTypeColumnName;
    /**
     * Whether this is null is what isSizeSupported reports; when it is null, the parser leaves the
     * size at zero.
     */
    private final String mSizeColumnName;
    private final String mDisplayNameColumnName;
    private final String mDateTakenColumnName;
    private final String mWidthColumnName;
    private final String mHeightColumnName;
    private final String mLatitudeColumnName;
    private final String mLongitudeColumnName;
    /**
     * The parser reads this only when it is non-null; otherwise the orientation stays zero.
     */
    private final String mOrientationColumnName;
    /**
     * When set, its value replaces the one read from the orientation column, because the parser
     * reads it last.
     */
    private final String mThumbOrientationColumnName;

    /**
     * Sets only data, MIME type, size and display name; the id, date, dimension, location and
     * orientation columns are null, so the parser leaves those at their defaults.
     */
    public ProviderInformation(String dataColumnName,
            String mimeTypeColumnName, String sizeColumnName, String displayNameColumnName) {
        this(null, dataColumnName, null, mimeTypeColumnName,
                sizeColumnName, displayNameColumnName, null, null, null, null, null, null, null);
    }

    /**
     * Like the four-argument form but without a size column, so isSizeSupported is false and the
     * size stays zero.
     */
    public ProviderInformation(String dataColumnName,
            String mimeTypeColumnName, String displayNameColumnName) {
        this(null, dataColumnName, null, mimeTypeColumnName,
                null, displayNameColumnName, null, null, null, null, null, null, null);
    }

    /**
     * Sets every column except the thumbnail orientation, which stays null so the plain
     * orientation column is what counts; both Provider constants use this form.
     */
    public ProviderInformation(String idColumnName, String dataColumnName,
            String filenameColumnName, String mimeTypeColumnName,
            String sizeColumnName, String displayNameColumnName,
            String dateTakenColumnName, String widthColumnName, String heightColumnName,
            String latitudeColumnName, String longitudeColumnName,
            String orientationColumnName) {
        this(idColumnName, dataColumnName, filenameColumnName, mimeTypeColumnName,
                sizeColumnName, displayNameColumnName,
                dateTakenColumnName, widthColumnName, heightColumnName,
                latitudeColumnName, longitudeColumnName,
                orientationColumnName, null);
    }

    public ProviderInformation(String idColumnName, String dataColumnName,
            String filenameColumnName, String mimeTypeColumnName,
            String sizeColumnName, String displayNameColumnName,
            String dateTakenColumnName, String widthColumnName, String heightColumnName,
            String latitudeColumnName, String longitudeColumnName,
            String orientationColumnName, String thumbOrientationColumnName) {
        mIdColumnName = idColumnName;
        mDataColumnName = dataColumnName;
        mFilenameColumnName = filenameColumnName;
        mMimeTypeColumnName = mimeTypeColumnName;
        mSizeColumnName = sizeColumnName;
        mDisplayNameColumnName = displayNameColumnName;
        mDateTakenColumnName = dateTakenColumnName;
        mWidthColumnName = widthColumnName;
        mHeightColumnName = heightColumnName;
        mLatitudeColumnName = latitudeColumnName;
        mLongitudeColumnName = longitudeColumnName;
        mOrientationColumnName = orientationColumnName;
        mThumbOrientationColumnName = thumbOrientationColumnName;
    }

    public String getIdColumnName() {
        return mIdColumnName;
    }

    public String getDataColumnName() {
        return mDataColumnName;
    }

    public String getFilenameColumnName() {
        return mFilenameColumnName;
    }

    public String getMimeTypeColumnName() {
        return mMimeTypeColumnName;
    }

    public String getSizeColumnName() {
        return mSizeColumnName;
    }

    /**
     * The parser reads the size column only when this is true.
     */
    public boolean isSizeSupported() {
        return mSizeColumnName != null;
    }

    public String getDisplayNameColumnName() {
        return mDisplayNameColumnName;
    }

    public String getDateTakenColumnName() {
        return mDateTakenColumnName;
    }

    public String getWidthColumnName() {
        return mWidthColumnName;
    }

    public String getHeightColumnName() {
        return mHeightColumnName;
    }

    public String getLatitudeColumnName() {
        return mLatitudeColumnName;
    }

    public String getLongitudeColumnName() {
        return mLongitudeColumnName;
    }

    public String getOrientationColumnName() {
        return mOrientationColumnName;
    }

    public String getThumbOrientationColumnName() {
        return mThumbOrientationColumnName;
    }
}
