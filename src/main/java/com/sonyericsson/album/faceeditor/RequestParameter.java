package com.sonyericsson.album.faceeditor;

import java.util.List;

/**
 * Share request parameter class between activities.
 *
 */
public class RequestParameter {

    /**
     * Each constructor fills only the fields its flow uses. The rest keep the int default 0 and a
     * null face id list, so a getter for an unused field returns 0 or null rather than failing.
     */
    private int mEntryPoint;
    private int mFaceDetectionState;
    private int mFaceState;
    /**
     * Only this field is final and set by every constructor. None of the fields has a setter, so a
     * parameter does not change once built.
     */
    private final int mHowToInputName;
    private int mImageId;
    private List<Integer> mFaceIdList;
    private int mClusterId;
    private int mEditingClusterId;

    /**
     * Constructor for Welcome flow. Create a new RequestParameter.
     *
     * @param faceDetectionState Face Detection state.
     * @param faceState Face state.
     * @param howToInputName how to input name.
     * @param entryPoint
     * @param imageId
     */
    public RequestParameter(int faceDetectionState, int faceState, int howToInputName
            , int entryPoint, int imageId) {
        super();
        mEntryPoint = entryPoint;
        mFaceDetectionState = faceDetectionState;
        mFaceState = faceState;
        mHowToInputName = howToInputName;
        mImageId = imageId;
    }

    /**
     * Constructor for Cluster flow. Create a new RequestParameter.
     *
     * @param howToInputName how to input name.
     * @param faceIdList
     * @param clusterId
     */
    public RequestParameter(int howToInputName, int clusterId, List<Integer> faceIdList) {
        super();
        mHowToInputName = howToInputName;
        mClusterId = clusterId;
        // The list is stored as given, not copied, so later changes made by the caller show
        // through getFaceIdList.
        mFaceIdList = faceIdList;
    }

    /**
     * Constructor for Swipe flow. Create a new RequestParameter.
     *
     * @param howToInputName how to input name.
     * @param faceIdList
     */
    public RequestParameter(int howToInputName, List<Integer> faceIdList) {
        super();
        mHowToInputName = howToInputName;
        mFaceIdList = faceIdList;
    }

    /**
     * Constructor for Pick Faces flow. Create a new RequestParameter.
     *
     * @param faceState Face state.
     * @param howToInputName how to input name.
     * @param editingClusterId
     */
    public RequestParameter(int faceState, int howToInputName, int editingClusterId) {
        // Entry point, image id, face detection state and cluster id stay 0 in this flow.
        super();
        mFaceState = faceState;
        mHowToInputName = howToInputName;
        mEditingClusterId = editingClusterId;
    }

    /**
     * Get Entry Point.
     *
     */
    public int getEntryPoint() {
        return mEntryPoint;
    }

    /**
     * Get Face Detection state.
     *
     */
    public int getFaceDetectionState() {
        return mFaceDetectionState;
    }

    /**
     * Get Face state.
     *
     */
    public int getFaceState() {
        return mFaceState;
    }

    /**
     * Get how to input name.
     *
     */
    public int getHowToInputName() {
        return mHowToInputName;
    }

    /**
     * Get Image Id.
     *
     */
    public int getImageId() {
        return mImageId;
    }

    /**
     * Get Face Id List.
     *
     */
    public List<Integer> getFaceIdList() {
        return mFaceIdList;
    }

    /**
     * Get Cluster Id.
     *
     */
    public int getClusterId() {
        return mClusterId;
    }

    /**
     * Get Editing Cluster Id.
     *
     */
    public int getEditingClusterId() {
        return mEditingClusterId;
    }
}
