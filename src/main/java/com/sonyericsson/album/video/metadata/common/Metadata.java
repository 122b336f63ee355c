package com.sonyericsson.album.video.metadata.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Common metadata with information about the media file which is shown.
 */
public class Metadata implements Parcelable, Cloneable {

    /**
     * The id of the media item in the database.
     */
    private int mDatabaseId = -1;

    /**
     * The width of the media item.
     */
    private int mWidth = -1;

    /**
     * The height of the media item.
     */
    private int mHeight = -1;

    /**
     * The original width of the media item.
     */
    private int mOriginalWidth = -1;

    /**
     * The original height of the media item.
     */
    private int mOriginalHeight = -1;

    /**
     * The title of the media item.
     */
    private String mTitle = null;

    /**
     * The Parcelable Creator
     */
    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }

        @Override
        public Metadata createFromParcel(Parcel source) {
            // A fresh instance starts with every numeric field at -1 and a null title. The shared
            // reader below then fills in the fields that were written.
            return Metadata.createFromParcel(new Metadata(), source);
        }
    };

    /**
     * Creates a new instance of this class. This will typically only be used by subclasses.
     */
    protected Metadata() {
    }

    /**
     * Creates a new instance of this class.
     *
     * @param title The title of the media item.
     */
    public Metadata(String title) {
        mDatabaseId = -1;
        mTitle = title;
    }

    /**
     * Does the actual reading data from a {@link Parcel}. This is primarily to be used by
     * subclasses to be able to reuse common parts of the Parcelable reading process.
     *
     * @param metadata The {@link Metadata} instance that whose data will be set.
     * @param source The {link Parcel} that data will be read from.
     * @return The newly populated instance.
     */
    static Metadata createFromParcel(Metadata metadata, Parcel source) {
        // Reads must follow the exact order of writeToParcel: id, title, width, height,
        // original width, original height.
        // VideoMetadata reads its own fields straight after these, so any change here shifts every
        // subclass read as well.
        metadata.setDatabaseId(source.readInt());
        metadata.setTitle(source.readString());
        metadata.setWidth(source.readInt());
        metadata.setHeight(source.readInt());
        metadata.setOriginalWidth(source.readInt());
        metadata.setOriginalHeight(source.readInt());
        return metadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout that createFromParcel reads back. Subclasses append their
        // fields after the last write here, so a field added here must be added at the same
        // position in createFromParcel.
        dest.writeInt(mDatabaseId);
        dest.writeString(mTitle);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mOriginalWidth);
        dest.writeInt(mOriginalHeight);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. Primitives are duplicated and object fields such as
        // the title are shared by reference. Subclass fields are copied the same way.
        return super.clone();
    }

    /**
     * Copies the specified metadata into this.
     *
     * @param data The {@link Metadata} to copy.
     */
    public void copy(Metadata data) {
        // Throws NullPointerException when data is null. VideoMetadata.copy calls this first and
        // then copies its own fields.
        mDatabaseId = data.getDatabaseId();
        mTitle = data.getTitle();
        mWidth = data.getWidth();
        mHeight = data.getHeight();
        mOriginalWidth = data.getOriginalWidth();
        mOriginalHeight = data.getOriginalHeight();
    }

    /**
     * Sets the title of the media item.
     *
     * @param title The new title.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Gets the title of the media item.
     *
     * @return The title of the media item.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the database id of the media item.
     *
     * @param id The new id.
     */
    public void setDatabaseId(int id) {
        mDatabaseId = id;
    }

    /**
     * Gets the database id of the media item.
     *
     * @return The database id of the media item.
     */
    public int getDatabaseId() {
        return mDatabaseId;
    }

    /**
     * Sets the width of the media item.
     *
     * @param width The new width.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Gets the width of the media item.
     *
     * @return The width of the media item.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Sets the height of the media item.
     *
     * @param height The new height.
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Gets the height of the media item.
     *
     * @return The height of the media item.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Sets the original width of the media item.
     *
     * @param originalWidth The new original width.
     */
    public void setOriginalWidth(int originalWidth) {
        mOriginalWidth = originalWidth;
    }

    /**
     * Gets the original width of the media item.
     *
     * @return The original width of the media item.
     */
    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    /**
     * Sets the original height of the media item.
     *
     * @param originalHeight The new original height.
     */
    public void setOriginalHeight(int originalHeight) {
        mOriginalHeight = originalHeight;
    }

    /**
     * Gets the original height of the media item.
     *
     * @return The original height of the media item.
     */
    public int getOriginalHeight() {
        return mOriginalHeight;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(
                " == Metadata printout =========================================================\n");
        // appendMetadata is overridable, so a subclass adds its lines between this header and the
        // footer below.
        appendMetadata(stringBuffer);
        return stringBuffer.append(
                " ==============================================================================\n")
                .toString();
    }

    /**
     * Called from {@link #toString()} to append metadata from this class to the StringBuffer.
     * Override to add addition metadata to the StringBuffer.
     */
    protected void appendMetadata(StringBuffer sb) {
        // Each line is tab-indented and ends with a newline, so lines that subclasses append
        // afterwards continue the same printout.
        sb.append("\tid:           " + mDatabaseId + "\n");
        sb.append("\tTitle:        " + mTitle + "\n");
        sb.append("\tWidth:         " + mWidth + "\n");
        sb.append("\tHeight:        " + mHeight + "\n");
        sb.append("\tOriginalWidth:        " + mOriginalWidth + "\n");
        sb.append("\tOriginalHeight:        " + mOriginalHeight + "\n");
    }
}
