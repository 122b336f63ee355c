/*
 * Holds the values for one face read from Xperia Camera XMP metadata: position, area size, roll,
 * pitch and yaw angles, and smile score. The parser fills a Builder with whichever of the eight
 * values appear in that face's XMP child properties. build() then passes the builder to the
 * constructor, which copies every value once. No setters exist on the built object, so each
 * instance stays fixed after construction.
 */
package com.sonyericsson.album.metadata;

/**
 * {@link XmpXperiaCameraMetadataV2 <Face> [1..n] Face Metadata}
 * {@see XmpXperiaCameraMetadataV2}
 */
public class XmpXperiaCameraFaceParameter {
    /**
     * All eight values are boxed, so a property absent from the face's XMP entry stays null
     * instead of 0; callers must null-check each getter result.
     */
    private final Integer mFacePosX;
    private final Integer mFacePosY;
    private final Integer mFaceAreaWidth;
    private final Integer mFaceAreaHeight;
    private final Float mFaceAngleRoll;
    private final Float mFaceAnglePitch;
    private final Float mFaceAngleYaw;
    private final Integer mFaceSmileScore;

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * an instance that has already been built.
     */
    public XmpXperiaCameraFaceParameter(Builder builder) {
        mFacePosX = builder.mFacePosX;
        mFacePosY = builder.mFacePosY;
        mFaceAreaWidth = builder.mFaceAreaWidth;
        mFaceAreaHeight = builder.mFaceAreaHeight;
        mFaceAngleRoll = builder.mFaceAngleRoll;
        mFaceAnglePitch = builder.mFaceAnglePitch;
        mFaceAngleYaw = builder.mFaceAngleYaw;
        mFaceSmileScore = builder.mFaceSmileScore;
    }

    public Integer getFacePosX() {
        return mFacePosX;
    }

    public Integer getFacePosY() {
        return mFacePosY;
    }

    public Integer getFaceAreaWidth() {
        return mFaceAreaWidth;
    }

    public Integer getFaceAreaHeight() {
        return mFaceAreaHeight;
    }

    public Float getFaceAngleRoll() {
        return mFaceAngleRoll;
    }

    public Float getFaceAnglePitch() {
        return mFaceAnglePitch;
    }

    public Float getFaceAngleYaw() {
        return mFaceAngleYaw;
    }

    public Integer getFaceSmileScore() {
        return mFaceSmileScore;
    }

    /**
     * Every field starts null, and each setter overwrites it and returns this for chaining; a
     * setter called twice keeps the last value, and build() can be called repeatedly to produce
     * separate instances.
     */
    static class Builder {

        private Integer mFacePosX;
        private Integer mFacePosY;
        private Integer mFaceAreaWidth;
        private Integer mFaceAreaHeight;
        private Float mFaceAngleRoll;
        private Float mFaceAnglePitch;
        private Float mFaceAngleYaw;
        private Integer mFaceSmileScore;

        public Builder setFacePosX(Integer facePosX) {
            mFacePosX = facePosX;
            return this;
        }

        public Builder setFacePosY(Integer facePosY) {
            mFacePosY = facePosY;
            return this;
        }

        public Builder setFaceAreaWidth(Integer faceAreaWidth) {
            mFaceAreaWidth = faceAreaWidth;
            return this;
        }

        public Builder setFaceAreaHeight(Integer faceAreaHeight) {
            mFaceAreaHeight = faceAreaHeight;
            return this;
        }

        public Builder setFaceAngleRoll(Float faceAngleRoll) {
            mFaceAngleRoll = faceAngleRoll;
            return this;
        }

        public Builder setFaceAnglePitch(Float faceAnglePitch) {
            mFaceAnglePitch = faceAnglePitch;
            return this;
        }

        public Builder setFaceAngleYaw(Float faceAngleYaw) {
            mFaceAngleYaw = faceAngleYaw;
            return this;
        }

        public Builder setFaceSmileScore(Integer faceSmileScore) {
            mFaceSmileScore = faceSmileScore;
            return this;
        }

        public XmpXperiaCameraFaceParameter build() {
            return new XmpXperiaCameraFaceParameter(this);
        }
    }
}
