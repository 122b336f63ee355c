package com.sonyericsson.album.faceeditor;

/**
 * Share request parameter class between activities.
 *
 */
public class RequestParameterManualInput extends RequestParameter {
    /**
     * Both names are stored as given and may be null. Neither constructor sets a face id list or
     * cluster id, so those getters return null and 0.
     */
    private final String mFaceName;
    private final String mFacePhoneticName;

    /**
     * Constructor for Welcome flow. Create a new RequestParameterManualInput.
     *
     * @param faceDetectionState Face Detection state.
     * @param faceState Face state.
     * @param howToInputName how to input name.
     * @param entryPoint
     * @param imageId
     * @param faceName
     * @param facePhoneticName
     */
    public RequestParameterManualInput(int faceDetectionState, int faceState, int howToInputName
            , int entryPoint, int imageId, String faceName
            , String facePhoneticName) {
        super(faceDetectionState, faceState, howToInputName, entryPoint, imageId);
        mFaceName = faceName;
        mFacePhoneticName = facePhoneticName;
    }

    /**
     * Constructor for Pick Faces flow. Create a new RequestParameterManualInput.
     *
     * @param faceState Face state.
     * @param howToInputName how to input name.
     * @param editingClusterId
     * @param faceName
     * @param facePhoneticName
     */
    public RequestParameterManualInput(int faceState, int howToInputName, int editingClusterId
            , String faceName, String facePhoneticName) {
        // Goes through the Pick Faces base constructor, so entry point, image id and face
        // detection state stay 0.
        super(faceState, howToInputName, editingClusterId);
        mFaceName = faceName;
        mFacePhoneticName = facePhoneticName;
    }

    /**
     * Get Face Name.
     *
     */
    public String getFaceName() {
        return mFaceName;
    }

    /**
     * Get Face Phonetic Name.
     *
     */
    public String getFacePhoneticName() {
        return mFacePhoneticName;
    }

}
