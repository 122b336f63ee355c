package com.sonyericsson.album.metadata;

/**
 * Holds the camera metadata fields shared by the subclasses. Only subclasses can be created, each
 * from its own Builder. Every value is a boxed type or an array, so null can mean "not set".
 * Callers must check for null before unboxing, since unboxing a null Integer, Float or Boolean
 * throws NullPointerException. The fields are final, but the arrays they hold can still be
 * changed.
 */
public abstract class XmpXperiaCameraMetadata {
    /** No climax scene */
    public static final String CLIMAX_SCENE_NONE = "None";
    /** Climax scene is Motion */
    public static final String CLIMAX_SCENE_MOTION = "Motion";
    /** Climax scene is Expression */
    public static final String CLIMAX_SCENE_EXPRESSION = "Expression";

    /**
     * Each field is assigned once, from the builder, in the constructor. It is null whenever the
     * builder's setter was never called or was called with null.
     */
    private final String mVersion;
    private final String mSpecialTypeId;
    private final String mAsrSceneMode;
    private final String mAsrSceneCondition;
    private final String mAsrClimaxScene;
    private final Integer mAsrClimaxDuration;
    private final Boolean mAsrIsMacroRange;
    private final Integer mFaceNum;
    private final Integer mObjectNum;
    private final Integer mObjectPosX;
    private final Integer mObjectPosY;
    private final Integer mObjectAreaWidth;
    private final Integer mObjectAreaHeight;
    private final String mCameraFacing;
    private final String mFocusState;
    private final Integer mFocusAreaNum;
    private final Integer mFocusPosX;
    private final Integer mFocusPosY;
    private final Integer mFocusAreaWidth;
    private final Integer mFocusAreaHeight;
    private final Float mFocusDistance;
    private final Boolean mFocusIsLensMoving;
    private final Integer mDefocusMapWidth;
    private final Integer mDefocusMapHeight;
    /**
     * The map's dimensions are never compared with mDefocusMapWidth and mDefocusMapHeight. The
     * three values are set independently.
     */
    private final int[][] mDefocusMap;
    private final Integer mMotionDataWidth;
    private final Integer mMotionDataHeight;
    /**
     * As with the defocus map, nothing ties this array's dimensions to mMotionDataWidth and
     * mMotionDataHeight.
     */
    private final boolean[][] mMotionData;

    /**
     * Creates a new XmpXperiaCameraMetadata object.
     *
     * @param builder The metadata builder
     */
    public XmpXperiaCameraMetadata(Builder builder) {
        // Values are taken from the builder by reference. The arrays were already outer-cloned by
        // the builder's setters, so calling a setter again on the same builder installs a new
        // array and leaves this object alone.
        mVersion = builder.mVersion;
        mSpecialTypeId = builder.mSpecialTypeId;
        mAsrSceneMode = builder.mAsrSceneMode;
        mAsrSceneCondition = builder.mAsrSceneCondition;
        mAsrClimaxScene = builder.mAsrClimaxScene;
        mAsrClimaxDuration = builder.mAsrClimaxDuration;
        mAsrIsMacroRange = builder.mAsrIsMacroRange;
        mFaceNum = builder.mFaceNum;
        mObjectNum = builder.mObjectNum;
        mObjectPosX = builder.mObjectPosX;
        mObjectPosY = builder.mObjectPosY;
        mObjectAreaWidth = builder.mObjectAreaWidth;
        mObjectAreaHeight = builder.mObjectAreaHeight;
        mCameraFacing = builder.mCameraFacing;
        mFocusState = builder.mFocusState;
        mFocusAreaNum = builder.mFocusAreaNum;
        mFocusPosX = builder.mFocusPosX;
        mFocusPosY = builder.mFocusPosY;
        mFocusAreaWidth = builder.mFocusAreaWidth;
        mFocusAreaHeight = builder.mFocusAreaHeight;
        mFocusDistance = builder.mFocusDistance;
        mFocusIsLensMoving = builder.mFocusIsLensMoving;
        mDefocusMapWidth = builder.mDefocusMapWidth;
        mDefocusMapHeight = builder.mDefocusMapHeight;
        // This shares its row arrays with the array first passed to setDefocusMap, because that
        // setter clones only the outer array.
        mDefocusMap = builder.mDefocusMap;
        mMotionDataWidth = builder.mMotionDataWidth;
        mMotionDataHeight = builder.mMotionDataHeight;
        mMotionData = builder.mMotionData;
    }

    /**
     * Gets the version data
     *
     * @return The version data
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Gets the special type id
     *
     * @return The special type id
     */
    public String getSpecialTypeId() {
        return mSpecialTypeId;
    }

    /**
     * Gets the ASR scene mode
     *
     * @return The ASR scene mode
     */
    public String getAsrSceneMode() {
        return mAsrSceneMode;
    }

    /**
     * Gets the ASR scene condition
     *
     * @return The ASR scene condition
     */
    public String getAsrSceneCondition() {
        return mAsrSceneCondition;
    }

    /**
     * Gets the ASR climax scene name
     *
     * @return The climax scene name
     */
    public String getAsrClimaxScene() {
        return mAsrClimaxScene;
    }

    /**
     * Gets the ASR climax duration
     *
     * @return The climax duration
     */
    public Integer getAsrClimaxDuration() {
        return mAsrClimaxDuration;
    }

    /**
     * Gets whether the camera was macro range or not
     *
     * @return Whether the camera was macro range
     */
    public Boolean getAsrIsMacroRange() {
        return mAsrIsMacroRange;
    }

    /**
     * Gets the number of faces in the image
     *
     * @return The number of faces
     */
    public Integer getFaceNum() {
        return mFaceNum;
    }

    /**
     * Gets the number of objects in the image
     *
     * @return The number of objects
     */
    public Integer getObjectNum() {
        return mObjectNum;
    }

    /**
     * Gets the relative position of the horizontal object
     *
     * @return The horizontal position
     */
    public Integer getObjectPosX() {
        return mObjectPosX;
    }

    /**
     * Gets the relative position of the vertical object
     *
     * @return The vertical position
     */
    public Integer getObjectPosY() {
        return mObjectPosY;
    }

    /**
     * Gets the object area width
     *
     * @return The area width
     */
    public Integer getObjectAreaWidth() {
        return mObjectAreaWidth;
    }

    /**
     * Gets the object area height
     *
     * @return The area height
     */
    public Integer getObjectAreaHeight() {
        return mObjectAreaHeight;
    }

    /**
     * Gets the camera facing
     *
     * @return The camera facing
     */
    public String getCameraFacing() {
        return mCameraFacing;
    }

    /**
     * Gets the focus state data
     *
     * @return The focus state
     */
    public String getFocusState() {
        return mFocusState;
    }

    /**
     * Gets the number of focus areas in the image
     *
     * @return The number of focus areas
     */
    public Integer getFocusAreaNum() {
        return mFocusAreaNum;
    }

    /**
     * Gets the relative horizontal focus position
     *
     * @return The focus position
     */
    public Integer getFocusPosX() {
        return mFocusPosX;
    }

    /**
     * Gets the relative vertical focus position
     *
     * @return The focus position
     */
    public Integer getFocusPosY() {
        return mFocusPosY;
    }

    /**
     * Gets the focus area width
     *
     * @return The focus area width
     */
    public Integer getFocusAreaWidth() {
        return mFocusAreaWidth;
    }

    /**
     * Gets the focus area height
     *
     * @return The focus area height
     */
    public Integer getFocusAreaHeight() {
        return mFocusAreaHeight;
    }

    /**
     * Gets the focus distance
     *
     * @return The focus distance
     */
    public Float getFocusDistance() {
        return mFocusDistance;
    }

    /**
     * Gets whether the camera lens was moving while picture was taken
     *
     * @return Whether the camera lens was moving
     */
    public Boolean getFocusIsLensMoving() {
        return mFocusIsLensMoving;
    }

    /**
     * Gets the number of map points in the defocus map horizontally
     *
     * @return The number of map points
     */
    public Integer getDefocusMapWidth() {
        return mDefocusMapWidth;
    }

    /**
     * Gets the number of map points in the defocus map vertically
     *
     * @return The number of map points
     */
    public Integer getDefocusMapHeight() {
        return mDefocusMapHeight;
    }

    /**
     * Gets the defocus map
     *
     * @return The defocus map
     */
    public int[][] getDefocusMap() {
        // Returns a copy of the outer array only, so writes to the caller's rows still change
        // this object's map. A null array stays null.
        return (null == mDefocusMap ? null : mDefocusMap.clone());
    }

    /**
     * Gets the number of map points in the motion data horizontally
     *
     * @return The number of map points
     */
    public Integer getMotionDataWidth() {
        return mMotionDataWidth;
    }

    /**
     * Gets the number of map points in the motion data vertically
     *
     * @return The number of map points
     */
    public Integer getMotionDataHeight() {
        return mMotionDataHeight;
    }

    /**
     * Gets a (copy of) the motion data
     *
     * @return The motion data
     */
    public boolean[][] getMotionData() {
        // clone() copies only the outer array. For example, result[0] = new boolean[4] leaves this
        // object untouched, but result[0][0] = true changes the stored motion data. A null array
        // stays null.
        return (null == mMotionData ? null : mMotionData.clone());
    }

    /**
     * XmpXperiaCameraMetadata builder
     */
    public static class Builder {
        /**
         * All fields start as null. The builder's own build() is private and returns null, so a
         * filled builder is passed to a subclass constructor instead.
         */
        private String mVersion;
        private String mSpecialTypeId;
        private String mAsrSceneMode;
        private String mAsrSceneCondition;
        private String mAsrClimaxScene;
        private Integer mAsrClimaxDuration;
        private Boolean mAsrIsMacroRange;
        private Integer mFaceNum;
        private Integer mObjectNum;
        private Integer mObjectPosX;
        private Integer mObjectPosY;
        private Integer mObjectAreaWidth;
        private Integer mObjectAreaHeight;
        private String mCameraFacing;
        private String mFocusState;
        private Integer mFocusAreaNum;
        private Integer mFocusPosX;
        private Integer mFocusPosY;
        private Integer mFocusAreaWidth;
        private Integer mFocusAreaHeight;
        private Float mFocusDistance;
        private Boolean mFocusIsLensMoving;
        private Integer mDefocusMapWidth;
        private Integer mDefocusMapHeight;
        private int[][] mDefocusMap;
        private Integer mMotionDataWidth;
        private Integer mMotionDataHeight;
        private boolean[][] mMotionData;

        /**
         * No defaults are set, so every value stays absent until its setter is called.
         */
        public Builder() {
        }

        /**
         * Sets the metadata version.
         *
         * @param version The metadata version
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setVersion(String version) {
            mVersion = version;
            // These setters return the base Builder type. In a chain on a subclass builder,
            // subclass setters must come before any of these, or be called on a kept subclass
            // reference; otherwise they are not visible without a cast.
            return this;
        }

        /**
         * Sets the metadata special type id.
         *
         * @param specialTypeId The special type id
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setSpecialTypeId(String specialTypeId) {
            mSpecialTypeId = specialTypeId;
            return this;
        }

        /**
         * Sets the metadata ASR scene mode.
         *
         * @param asrSceneMode The ASR scene mode
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setAsrSceneMode(String asrSceneMode) {
            mAsrSceneMode = asrSceneMode;
            return this;
        }

        /**
         * Sets the metadata ASR scene condition.
         *
         * @param asrSceneCondition The ASR scene condition
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setAsrSceneCondition(String asrSceneCondition) {
            mAsrSceneCondition = asrSceneCondition;
            return this;
        }

        /**
         * Sets the metadata ASR climax scene name.
         *
         * @param asrClimaxScene The ASR scene name of the climax scene
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setAsrClimaxScene(String asrClimaxScene) {
            mAsrClimaxScene = asrClimaxScene;
            return this;
        }

        /**
         * Sets the metadata ASR climax duration.
         *
         * @param asrClimaxDuration The ASR climax duration
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setAsrClimaxDuration(Integer asrClimaxDuration) {
            mAsrClimaxDuration = asrClimaxDuration;
            return this;
        }

        /**
         * Sets whether the camera was macro range or not.
         *
         * @param asrIsMacroRange Whether the camera was macro range
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setAsrIsMacroRange(Boolean asrIsMacroRange) {
            mAsrIsMacroRange = asrIsMacroRange;
            return this;
        }

        /**
         * Sets the metadata face number.
         *
         * @param faceNum The face number
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceNum(Integer faceNum) {
            mFaceNum = faceNum;
            return this;
        }

        /**
         * Sets the metadata object number.
         *
         * @param objectNum The object number
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setObjectNum(Integer objectNum) {
            mObjectNum = objectNum;
            return this;
        }

        /**
         * Sets the metadata relative horizontal object position.
         *
         * @param objectPosX The horizontal object position
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setObjectPosX(Integer objectPosX) {
            mObjectPosX = objectPosX;
            return this;
        }

        /**
         * Sets the metadata relative vertical object position.
         *
         * @param objectPosY The vertical object position
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setObjectPosY(Integer objectPosY) {
            mObjectPosY = objectPosY;
            return this;
        }

        /**
         * Sets the metadata horizontal object area width.
         *
         * @param objectAreaWidth The object area width
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setObjectAreaWidth(Integer objectAreaWidth) {
            mObjectAreaWidth = objectAreaWidth;
            return this;
        }

        /**
         * Sets the metadata vertical object area height.
         *
         * @param objectAreaHeight The object area height
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setObjectAreaHeight(Integer objectAreaHeight) {
            mObjectAreaHeight = objectAreaHeight;
            return this;
        }

        /**
         * Sets the metadata camera facing.
         *
         * @param cameraFacing The camera facing
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setCameraFacing(String cameraFacing) {
            mCameraFacing = cameraFacing;
            return this;
        }

        /**
         * Sets the metadata focus state.
         *
         * @param focusState The focus state
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusState(String focusState) {
            mFocusState = focusState;
            return this;
        }

        /**
         * Sets the metadata focus area number.
         *
         * @param focusAreaNum The focus area number
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusAreaNum(Integer focusAreaNum) {
            mFocusAreaNum = focusAreaNum;
            return this;
        }

        /**
         * Sets the metadata relative horizontal focus position.
         *
         * @param focusPosX The horizontal focus position
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusPosX(Integer focusPosX) {
            mFocusPosX = focusPosX;
            return this;
        }

        /**
         * Sets the metadata relative vertical focus position.
         *
         * @param focusPosY The vertical focus position
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusPosY(Integer focusPosY) {
            mFocusPosY = focusPosY;
            return this;
        }

        /**
         * Sets the metadata horizontal focus area width.
         *
         * @param focusAreaWidth The focus area width
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusAreaWidth(Integer focusAreaWidth) {
            mFocusAreaWidth = focusAreaWidth;
            return this;
        }

        /**
         * Sets the metadata vertical focus area height.
         *
         * @param focusAreaHeight The focus area height
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusAreaHeight(Integer focusAreaHeight) {
            mFocusAreaHeight = focusAreaHeight;
            return this;
        }

        /**
         * Sets the metadata focus distance.
         *
         * @param focusDistance The focus distance
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusDistance(Float focusDistance) {
            mFocusDistance = focusDistance;
            return this;
        }

        /**
         * Sets the metadata focus is lens moving value.
         *
         * @param focusIsLensMoving Whether the camera lens was moving while picture was taken
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFocusIsLensMoving(Boolean focusIsLensMoving) {
            mFocusIsLensMoving = focusIsLensMoving;
            return this;
        }

        /**
         * Sets the metadata defocus map width.
         *
         * @param defocusMapWidth The number of map points in in the defocus map horizontally
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setDefocusMapWidth(Integer defocusMapWidth) {
            mDefocusMapWidth = defocusMapWidth;
            return this;
        }

        /**
         * Sets the metadata defocus map height.
         *
         * @param defocusMapHeight The number of map points in in the defocus map vertically
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setDefocusMapHeight(Integer defocusMapHeight) {
            mDefocusMapHeight = defocusMapHeight;
            return this;
        }

        /**
         * Sets the metadata defocus map.
         *
         * @param defocusMap The defocus map
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setDefocusMap(int[][] defocusMap) {
            // Passing null clears a map set earlier. clone() copies only the outer array: later
            // reassigning a row of the caller's array does not reach the builder, but changing an
            // element inside a row does.
            if (null == defocusMap) {
                mDefocusMap = null;
            } else {
                mDefocusMap = defocusMap.clone();
            }
            return this;
        }

        /**
         * Sets the metadata motion data width.
         *
         * @param motionDataWidth The number of motion data points in in the motion data horizontally
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setMotionDataWidth(Integer motionDataWidth) {
            mMotionDataWidth = motionDataWidth;
            return this;
        }

        /**
         * Sets the metadata motion data height.
         *
         * @param motionDataHeight The number of motion data points in in the motion data
         * vertically
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setMotionDataHeight(Integer motionDataHeight) {
            mMotionDataHeight = motionDataHeight;
            return this;
        }

        /**
         * Sets the metadata motion data.
         *
         * @param motionData The motion data
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setMotionData(boolean[][] motionData) {
            // Same rules as setDefocusMap: null clears the value, and the copy is shallow, so the
            // caller's row arrays remain shared.
            if (null == motionData) {
                mMotionData = null;
            } else {
                mMotionData = motionData.clone();
            }
            return this;
        }

        /**
         * Always returns null.
         */
        @Deprecated
        private XmpXperiaCameraMetadata build() {
            // This is an abstract class so impossible to instantiate
            return null;
        }
    }
}
