package com.sonyericsson.album.faceeditor.model;

/**
 * Model class for face recognition candidate list
 */
public class CandidateFaceItem {

    /** Candidate type */
    private final CandidateItemType mItemType;

    /** Face name */
    private final String mFaceName;

    /** Face phonetic name */
    private String mFacePhoneticName;

    /** Cluster ID */
    private final int mClusterId;

    /** Contact ID */
    private final int mContactId;

    /** Number of candidate face list */
    private final int mNumOfFaces;

    /**
     * Constructor.
     *
     * @param itemType Candidate item type
     * @param faceName Face name
     * @param facePhoneticName Face phonetic name
     * @param clusterId Cluster ID
     * @param contactId Contact ID
     * @param numOfFaces Number of candidate face list
     */
    public CandidateFaceItem(final CandidateItemType itemType,
            final String faceName,
            final String facePhoneticName,
            final int clusterId,
            final int contactId,
            final int numOfFaces) {
        // Values are stored as given. Only the phonetic name has a fallback.
        mItemType = itemType;
        mFaceName = faceName;

        // An empty or null phonetic name falls back to the display name. getFacePhoneticName()
        // returns null only when both are null or the phonetic one is empty and faceName is null.
        if (facePhoneticName == null || facePhoneticName.equals("")) {
            mFacePhoneticName = faceName;
        } else {
            mFacePhoneticName = facePhoneticName;
        }

        mClusterId = clusterId;
        mContactId = contactId;
        mNumOfFaces = numOfFaces;
    }

    /**
     * @return the faceName
     */
    public String getFaceName() {
        return mFaceName;
    }

    /**
     * @return the facePhoneticName
     */
    public String getFacePhoneticName() {
        return mFacePhoneticName;
    }

    /**
     * @return the clusterId
     */
    public int getClusterId() {
        return mClusterId;
    }

    /**
     * @return the contactId
     */
    public int getContactId() {
        return mContactId;
    }

    /**
     * @return the numOfFaces
     */
    public int getNumOfFaces() {
        return mNumOfFaces;
    }

    /**
     * @return the itemType
     */
    public CandidateItemType getItemType() {
        return mItemType;
    }

}
