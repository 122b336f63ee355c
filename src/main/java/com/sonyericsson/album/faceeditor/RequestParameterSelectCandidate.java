package com.sonyericsson.album.faceeditor;

import com.sonyericsson.album.faceeditor.model.CandidateFaceItem;
import com.sonyericsson.album.faceeditor.model.CandidateItemType;

/**
 * Share request parameter class between activities.
 *
 */
public class RequestParameterSelectCandidate extends RequestParameter {

    /**
     * Must be non-null: getContactId, getClusterId and isContactItem dereference it without a
     * check.
     */
    private CandidateFaceItem mCandidateFaceItem = null;

    /**
     * Constructor for Welcome flow. Create a new RequestParameterSelectCandidate.
     *
     * @param faceDetectionState Face Detection state.
     * @param faceState Face state.
     * @param howToInputName how to input name.
     * @param entryPoint
     * @param imageId
     * @param candidateFaceItem
     */
    public RequestParameterSelectCandidate(int faceDetectionState, int faceState, int howToInputName
            , int entryPoint, int imageId, CandidateFaceItem candidateFaceItem) {
        super(faceDetectionState, faceState, howToInputName, entryPoint, imageId);
        mCandidateFaceItem = candidateFaceItem;
    }

    /**
     * Constructor for Pick Faces flow. Create a new RequestParameterSelectCandidate.
     *
     * @param faceState Face state.
     * @param howToInputName how to input name.
     * @param editingClusterId
     * @param candidateFaceItem
     */
    public RequestParameterSelectCandidate(int faceState, int howToInputName
            , int editingClusterId, CandidateFaceItem candidateFaceItem) {
        super(faceState, howToInputName, editingClusterId);
        mCandidateFaceItem = candidateFaceItem;
    }

    /**
     * Get Contact Id.
     *
     * @return contact id.
     */
    public int getContactId() {
        // Exactly one of contact id and cluster id comes from the item. The other is reported as
        // 0, depending on whether the candidate is a contact.
        return mCandidateFaceItem.getItemType() == CandidateItemType.CONTACTS ?
                mCandidateFaceItem.getContactId()
                : 0;
    }

    /**
     * Get Cluster Id.
     *
     * @return cluster id.
     */
    @Override
    public int getClusterId() {
        // Replaces the base cluster id, which these constructors never set. Returns 0 for a
        // contact candidate.
        return mCandidateFaceItem.getItemType() == CandidateItemType.CONTACTS ?
                0
                : mCandidateFaceItem.getClusterId();
    }

    /**
     * The function return a boolean value if the selected item is a CandidateItemType.CONTACTS.
     *
     * @return true, if mCandidateFaceItem.getItemType == CandidateItemType.CONTACTS
     */
    public boolean isContactItem() {
        return mCandidateFaceItem.getItemType() == CandidateItemType.CONTACTS;
    }
}
