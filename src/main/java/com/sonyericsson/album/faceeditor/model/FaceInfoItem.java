package com.sonyericsson.album.faceeditor.model;

/**
 * Face info item class. This class holds information of a face in an image
 */
public class FaceInfoItem {

    /** Image ID of the image containing the face */
    private int mImageId;

    /** Face ID (PK in Face table) */
    private final int mFaceId;

    /** Cluster ID (PK in cluster table). If the face does not belong to a cluster, it is -1. */
    private int mClusterId;

    /** Contact ID. If the face does not belong to a contact, it is -1. */
    private int mContactId;

    /** X position of the top left of the rectangle */
    private int mPositionX;

    /** Y position of the top left of the rectangle */
    private int mPositionY;

    /** Width of the face rectangle */
    private int mWidth;

    /** Height of the face rectangle */
    private int mHeight;

    /** Image orientation of the image containing the face */
    private float mImageOrientation;

    /** File path of the image containing the face */
    private String mImagePath;

    /** File path of the thumbnail of this face */
    private String mFaceThumbnailPath;

    /** Name of the contact associated from the image */
    private String mName;

    /** Phonetic name of the contact associated from the image */
    private String mPhoneticName;

    /** Whether or not the face has identified */
    private int mIdentified;

    /** Index of this face in all faces in the current screen */
    private int mIndex;

    /**
     * Constructor.
     *
     * @param faceId Face ID
     * @param imageId Image ID
     * @param x Position x of the face
     * @param y Position y of the face
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     * @param clusterId Cluster ID
     * @param identified Identified flag
     * @param faceThumbnailPath Face thumbnail data
     * @param contactId Contact ID
     * @param name Name
     * @param phoneticName Phonetic name
     */
    FaceInfoItem(final int faceId, final int imageId, final int x, final int y,
                 final int width, final int height, final int clusterId, final int identified,
                 final String faceThumbnailPath, final int contactId,
                 final String name, final String phoneticName) {
        // This constructor leaves the image orientation at 0 and the image path null.
        // FaceInfoItemFactory fills both through loadImageInfo.
        mClusterId = clusterId;
        mFaceId = faceId;
        mImageId = imageId;
        mIdentified = identified;
        mPositionX = x;
        mPositionY = y;
        mWidth = width;
        mHeight = height;
        mFaceThumbnailPath = faceThumbnailPath;
        mContactId = contactId;
        mName = name;
        mPhoneticName = phoneticName;
        // The index stays -1 until setIndex is called. All constructors start it there.
        mIndex = -1;
    }

    /**
     * Constructor.
     *
     * @param faceId Face ID
     * @param imageId Image ID
     * @param x Position x of the face
     * @param y Position y of the face
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     * @param clusterId Cluster ID
     * @param faceThumbnailPath Face thumbnail data
     * @param imageOrientation Image orientation
     * @param imagePath Image file path
     */
    FaceInfoItem(final int faceId, final int imageId, final int x, final int y,
                 final int width, final int height, final int clusterId,
                 final String faceThumbnailPath, final int imageOrientation,
                 final String imagePath) {
        // This constructor does not set the contact ID or the identified flag, so both stay at the
        // field default 0, not the -1 used by the single-argument constructor. The name and
        // phonetic name stay null.
        mClusterId = clusterId;
        mFaceId = faceId;
        mImageId = imageId;
        mPositionX = x;
        mPositionY = y;
        mWidth = width;
        mHeight = height;
        mFaceThumbnailPath = faceThumbnailPath;
        mImageOrientation = imageOrientation;
        mImagePath = imagePath;
        mIndex = -1;
    }

    /**
     * Constructor.
     *
     * @param faceId Face ID
     */
    FaceInfoItem(final int faceId) {
        // Every numeric field except the face ID starts at -1, and the orientation at 0. The paths
        // stay null until loadFaceMetadata and loadImageInfo fill them in.
        mClusterId = -1;
        mContactId = -1;
        mFaceId = faceId;
        mImageId = -1;
        mIdentified = -1;
        mName = null;
        mPositionX = -1;
        mPositionY = -1;
        mWidth = -1;
        mHeight = -1;
        mIndex = -1;
    }

    /**
     * @return the clusterId
     */
    public long getClusterId() {
        // The int is widened to long, so -1 stays -1. A query built from it reads, for example,
        // "clustering_id = -1".
        return mClusterId;
    }

    /**
     * @return the contactId
     */
    public int getContactId() {
        return mContactId;
    }

    /**
     * @return the faceId
     */
    public int getFaceId() {
        return mFaceId;
    }

    /**
     * @return the faceThumbnailData
     */
    public String getFaceThumbnailFilePath() {
        return mFaceThumbnailPath;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return mImagePath;
    }

    /**
     * @return the identified
     */
    public int getIdentified() {
        return mIdentified;
    }

    /**
     * @return the imageId
     */
    public int getImageId() {
        return mImageId;
    }

    /**
     * @return the imageOrientation
     */
    public float getImageOrientation() {
        return mImageOrientation;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the phoneticName
     */
    public String getPhoneticName() {
        return mPhoneticName;
    }

    /**
     * @return the positionX
     */
    public int getPositionX() {
        return mPositionX;
    }

    /**
     * @return the positionY
     */
    public int getPositionY() {
        return mPositionY;
    }

    /**
     * @return the height
     */
    public int getSizeHeight() {
        return this.mHeight;
    }

    /**
     * @return the width
     */
    public int getSizeWidth() {
        return this.mWidth;
    }

    /**
     * @param clusterId the clusterId to set
     */
    public void setClusterId(int clusterId) {
        this.mClusterId = clusterId;
    }

    /**
     * @param contactId the contactId to set
     */
    public void setContactId(int contactId) {
        this.mContactId = contactId;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        mImagePath = filePath;
    }

    /**
     * @param identified the identified to set
     */
    public void setIdentified(int identified) {
        this.mIdentified = identified;
    }

    /**
     * @param imageId the imageId to set
     */
    public void setImageId(int imageId) {
        this.mImageId = imageId;
    }

    /**
     * @param rotation the imageOrientation to set
     */
    public void setImageOrientatioin(float rotation) {
        this.mImageOrientation = rotation;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        this.mIndex = index;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * @param phoneticName the phoneticName to set
     */
    public void setPhoneticName(String phoneticName) {
        this.mPhoneticName = phoneticName;
    }

    /**
     * Set rectangle area.
     *
     * @param x Position x of rectangle
     * @param y Position y of rectangle
     * @param width Width of rectangle
     * @param height Height of rectangle
     */
    public void setRect(final int x, final int y, final int width, final int height) {
        mPositionX = x;
        mPositionY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * @param faceThumbnailData the faceThumbnailData to set
     */
    public void setThumbnailPath(String faceThumbnailData) {
        this.mFaceThumbnailPath = faceThumbnailData;
    }

    /**
     * Equality uses only the face ID. Two items for the same face with different rectangles,
     * clusters or names compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null) && (o instanceof FaceInfoItem) &&
                (mFaceId == ((FaceInfoItem) o).mFaceId);
    }

    @Override
    public int hashCode() {
        // The hash uses only the immutable face ID. Setters can change every other field while the
        // item sits in a hash-based collection without moving it.
        return mFaceId;
    }

    /**
     * Name, phonetic name, identified flag and index are not included in this output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nFaceInfoItem:[\n");
        builder.append(" face id:").append(mFaceId).append("\n");
        builder.append(" cluster id:").append(mClusterId).append("\n");
        builder.append(" thumbnail:").append(mFaceThumbnailPath).append("\n");
        builder.append(" contact id:").append(mContactId).append("\n");
        builder.append(" file path:").append(mImagePath).append("\n");
        builder.append(" image id:").append(mImageId).append("\n");
        builder.append(" x:").append(mPositionX).append("\n");
        builder.append(" y:").append(mPositionY).append("\n");
        builder.append(" height:").append(mHeight).append("\n");
        builder.append(" width:").append(mWidth).append("\n");
        builder.append(" image orientation:").append(mImageOrientation).append("\n");
        builder.append("]");
        return builder.toString();
    }
}
