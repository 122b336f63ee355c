package com.sonyericsson.album.metadata;

public class XmpXperiaCameraMetadataV2 extends XmpXperiaCameraMetadata {

    /**
     * One entry per detected face. It is stored as given, not copied, so the caller's array and
     * this object share entries.
     */
    private final XmpXperiaCameraFaceParameter[] mFaceParameter;
    /**
     * Index into mFaceParameter. Nothing here checks it for null or against the array length.
     */
    private final Integer mFaceSelectedIndex;

    /**
     * Creates a new XmpXperiaCameraMetadataV2 object.
     *
     * @param builder The metadata builder
     */
    public XmpXperiaCameraMetadataV2(Builder builder) {
        super(builder);
        mFaceParameter = builder.mFaceParameter;
        mFaceSelectedIndex = builder.mFaceSelectedIndex;
    }

    /**
     * Gets the face parameters
     *
     * @return Face parameters
     */
    public XmpXperiaCameraFaceParameter[] getFaceParameter() {
        return mFaceParameter;
    }

    /**
     * Gets the selected face index
     *
     * @return Selected face index
     */
    public Integer getFaceSelectedIndex() {
        return mFaceSelectedIndex;
    }

    /**
     * XmpXperiaCameraMetadataV2 builder
     */
    public static class Builder extends XmpXperiaCameraMetadata.Builder {
        private XmpXperiaCameraFaceParameter[] mFaceParameter;
        private Integer mFaceSelectedIndex;

        public Builder() {
            super();
        }

        /**
         * Sets the Face Parameters.
         *
         * @param parameters An array of Face Parameters (one for each (detects) face)
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceParameter(XmpXperiaCameraFaceParameter[] parameters) {
            // Takes the array by reference. Later changes by the caller show through
            // getFaceParameter().
            mFaceParameter = parameters;
            return this;
        }

        /**
         * Sets the Selected Face Index.
         *
         * @param selectedIndex The index of the selected face
         * @returns This Builder object to allow for chaining of calls to set methods.
         */
        public Builder setFaceSelectedIndex(Integer selectedIndex) {
            mFaceSelectedIndex = selectedIndex;
            return this;
        }
    }
}
