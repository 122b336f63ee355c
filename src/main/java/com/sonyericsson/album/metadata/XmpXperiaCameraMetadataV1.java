package com.sonyericsson.album.metadata;

/**
 * Adds one set of face values (id, position, area, roll, pitch, yaw and smile score) to the base
 * fields. Build it with new XmpXperiaCameraMetadataV1(builder), using the V1 Builder.
 */
public class XmpXperiaCameraMetadataV1 extends XmpXperiaCameraMetadata {

    /**
     * Like the base fields, each is null when its setter was not called.
     */
    private final Integer mFaceId;
    private final Integer mFacePosX;
    private final Integer mFacePosY;
    private final Integer mFaceAreaWidth;
    private final Integer mFaceAreaHeight;
    private final Float mFaceAngleRoll;
    private final Float mFaceAnglePitch;
    private final Float mFaceAngleYaw;
    private final Integer mFaceSmileScore;

    /**
     * Creates a new XmpXperiaCameraMetadataV1 object.
     *
     * @param builder The metadata builder
     */
    public XmpXperiaCameraMetadataV1(Builder builder) {
        // super(builder) must run first. It copies the shared fields from this same builder, so
        // values set through base-class setters land there. The face values come from the subclass
        // fields below.
        super(builder);
        mFaceId = builder.mFaceId;
        mFacePosX = builder.mFacePosX;
        mFacePosY = builder.mFacePosY;
        mFaceAreaWidth = builder.mFaceAreaWidth;
        mFaceAreaHeight = builder.mFaceAreaHeight;
        mFaceAngleRoll = builder.mFaceAngleRoll;
        mFaceAnglePitch = builder.mFaceAnglePitch;
        mFaceAngleYaw = builder.mFaceAngleYaw;
        mFaceSmileScore = builder.mFaceSmileScore;
    }

    /**
     * Gets the face id
     *
     * @return The face id
     */
    public Integer getFaceId() {
        return mFaceId;
    }

    /**
     * Gets the relative horizontal face position
     *
     * @return The horizontal position
     */
    public Integer getFacePosX() {
        return mFacePosX;
    }

    /**
     * Gets the realtive vertical face position
     *
     * @return The vertical position
     */
    public Integer getFacePosY() {
        return mFacePosY;
    }

    /**
     * Gets the face area width (relative)
     *
     * @return The face area width
     */
    public Integer getFaceAreaWidth() {
        return mFaceAreaWidth;
    }

    /**
     * Gets the face area height
     *
     * @return The face area height
     */
    public Integer getFaceAreaHeight() {
        return mFaceAreaHeight;
    }

    /**
     * Gets the face angle (2D)
     *
     * @return The face angle in 2D
     */
    public Float getFaceAngleRoll() {
        return mFaceAngleRoll;
    }

    /**
     * Gets the face angle (tilt)
     *
     * @return The face angle in tilt
     */
    public Float getFaceAnglePitch() {
        return mFaceAnglePitch;
    }

    /**
     * Gets the face angle (pan)
     *
     * @return The face angle in pan
     */
    public Float getFaceAngleYaw() {
        return mFaceAngleYaw;
    }

    /**
     * Gets the face smile score
     *
     * @return The face smile score
     */
    public Integer getFaceSmileScore() {
        return mFaceSmileScore;
    }

    /**
     * XmpXperiaCameraMetadataV1 builder
     */
    public static class Builder extends XmpXperiaCameraMetadata.Builder {
        /**
         * These fields are separate from the base builder's private fields. The constructor reads
         * both sets from the same instance.
         */
        private Integer mFaceId;
        private Integer mFacePosX;
        private Integer mFacePosY;
        private Integer mFaceAreaWidth;
        private Integer mFaceAreaHeight;
        private Float mFaceAngleRoll;
        private Float mFaceAnglePitch;
        private Float mFaceAngleYaw;
        private Integer mFaceSmileScore;

        public Builder() {
            super();
        }

        /**
         * Sets the face id.
         *
         * @param faceId The face id
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceId(Integer faceId) {
            mFaceId = faceId;
            // This returns the V1 Builder, so face setters chain with each other. Once a base
            // setter appears in a chain, the static type becomes the base Builder and these
            // setters are unreachable without a cast.
            return this;
        }

        /**
         * Sets the relative horizontal face position.
         *
         * @param facePosX The horizontal face position
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFacePosX(Integer facePosX) {
            mFacePosX = facePosX;
            return this;
        }

        /**
         * Sets the relative vertical face position.
         *
         * @param facePosY The vertical face position
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFacePosY(Integer facePosY) {
            mFacePosY = facePosY;
            return this;
        }

        /**
         * Sets the face area width (relative).
         *
         * @param faceAreaWidth The face area width
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceAreaWidth(Integer faceAreaWidth) {
            mFaceAreaWidth = faceAreaWidth;
            return this;
        }

        /**
         * Sets the face area height (relative).
         *
         * @param faceAreaHeight The face area height
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceAreaHeight(Integer faceAreaHeight) {
            mFaceAreaHeight = faceAreaHeight;
            return this;
        }

        /**
         * Sets the face angle (2D).
         *
         * @param faceAngleRoll The face angle (2D)
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceAngleRoll(Float faceAngleRoll) {
            mFaceAngleRoll = faceAngleRoll;
            return this;
        }

        /**
         * Sets the face angle (tilt).
         *
         * @param faceAnglePitch The face angle (tilt)
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceAnglePitch(Float faceAnglePitch) {
            mFaceAnglePitch = faceAnglePitch;
            return this;
        }

        /**
         * Sets the face angle (pan).
         *
         * @param faceAngleYaw The face angle (pan)
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceAngleYaw(Float faceAngleYaw) {
            mFaceAngleYaw = faceAngleYaw;
            return this;
        }

        /**
         * Sets the face smile score.
         *
         * @param faceSmileScore The face smile score
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceSmileScore(Integer faceSmileScore) {
            mFaceSmileScore = faceSmileScore;
            return this;
        }
    }
}
