package com.sonyericsson.album.fullscreen.image;

import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * Extended {@link Material} that holds copies of the settings sent to the
 * shader.
 */
public class ControlledMaterial extends Material {

    /**
     * Values held by the {@link ControlledMaterial}.
     */
    public static class MaterialValues {
        /**
         * Every per-texture array has two slots: index 0 is the first texture and index 1 the
         * second. ControlledMaterial.setTexture rejects any other index.
         */
        public float[] mOffsetU = new float[2];
        public float[] mOffsetV = new float[2];
        public float[] mTw = new float[2];
        public float[] mTh = new float[2];
        public int[] mRotation = new int[2];
        public int[] mTextureWidth = new int[2];
        public int[] mTextureHeight = new int[2];
        /**
         * Both texture matrices start as identity. set() copies into these existing instances, but
         * setTextureMatrix replaces a slot with a new Matrix4, so a reference taken earlier stops
         * tracking that slot.
         */
        public Matrix4[] mTexMatrix = {new Matrix4().setIdentity(), new Matrix4().setIdentity()};
        public float mSecondTextureWeight;

        public Vector4 mValue = new Vector4();

        /**
         * The alpha value of the first texture. Usable for animations.
         */
        public float mAlpha;

        /**
         * The alpha value of the second texture. Usable for animations.
         */
        public float mSecondAlpha;

        /**
         * The blend value with white for tinting the image. Usable for
         * animations.
         */
        public float mWhite;

        public Vector3 mMeshSelect = new Vector3();

        public Vector3 mTexSelect = new Vector3();

        public MaterialValues() {
        }

        public MaterialValues(MaterialValues other) {
            set(other);
        }

        /**
         * Sets the values to the same values as another.
         *
         * @param other The object to copy values from.
         */
        public void set(MaterialValues other) {
            // The values are copied into this object's own arrays rather than sharing other's, so
            // later writes to other do not show here. The length comes from this side; both sides
            // are always 2.
            System.arraycopy(other.mOffsetU, 0, mOffsetU, 0, mOffsetU.length);
            System.arraycopy(other.mOffsetV, 0, mOffsetV, 0, mOffsetV.length);
            System.arraycopy(other.mTw, 0, mTw, 0, mTw.length);
            System.arraycopy(other.mTh, 0, mTh, 0, mTh.length);
            System.arraycopy(other.mRotation, 0, mRotation, 0, mRotation.length);
            System.arraycopy(other.mTextureWidth, 0, mTextureWidth, 0, mTextureWidth.length);
            System.arraycopy(other.mTextureHeight, 0, mTextureHeight, 0, mTextureHeight.length);
            for (int i = 0; i < mTexMatrix.length; i++) {
                mTexMatrix[i].set(other.mTexMatrix[i]);
            }
            mSecondTextureWeight = other.mSecondTextureWeight;

            mValue.set(other.mValue);

            mAlpha = other.mAlpha;
            mSecondAlpha = other.mSecondAlpha;
            mWhite = other.mWhite;
            mMeshSelect.set(other.mMeshSelect);
            mTexSelect.set(other.mTexSelect);
        }
    }

    /**
     * getValues returns this live instance, not a snapshot. To keep a snapshot, use new
     * MaterialValues(getValues()).
     */
    private final MaterialValues mValues = new MaterialValues();
    private CustomUniform mAlphaUniform;
    private CustomUniform mSecondAlphaUniform;
    private CustomUniform mWhiteUniform;
    private Texture mTexture0;
    private Texture mTexture1;
    private ShaderProgram mShader;

    @Override
    public void setShader(ShaderProgram shader) {
        // Kept because getShader is overridden to return this field. The base class is still told
        // about the shader.
        mShader = shader;
        super.setShader(shader);
    }

    /**
     * Set the alpha for the first texture.
     *
     * @param alpha The alpha value.
     */
    public void setAlpha(float alpha) {
        // The uniform is looked up on the first call only, and later calls reuse the cached
        // handle.
        if (mAlphaUniform == null) {
            mAlphaUniform = getCustomUniform(MaterialController.UNIFORM_ALPHA);
        }
        // The shader uniform and the local copy are updated together, so getValues().mAlpha
        // matches the uniform.
        mAlphaUniform.setFloat(alpha);
        mValues.mAlpha = alpha;
    }

    /**
     * Set the alpha for the second texture.
     *
     * @param alpha the alpha value.
     */
    public void setSecondAlpha(float alpha) {
        if (mSecondAlphaUniform == null) {
            mSecondAlphaUniform = getCustomUniform(MaterialController.UNIFORM_SECOND_ALPHA);
        }
        mSecondAlphaUniform.setFloat(alpha);
        mValues.mSecondAlpha = alpha;
    }

    /**
     * Set the white value for the shader.
     *
     * @param white The white value.
     */
    public void setWhite(float white) {
        if (mWhiteUniform == null) {
            mWhiteUniform = getCustomUniform(MaterialController.UNIFORM_WHITE);
        }
        mWhiteUniform.setFloat(white);
        mValues.mWhite = white;
    }

    /**
     * Sets information about a specific texture. This only keeps the local copy
     * and does not set any shader uniforms.
     *
     * @param index    The index of the texture. Must be 0 for the first texture and 1 for the second.
     * @param texture  The new texture.
     * @param offsetU  The u offset of the texture atlas image.
     * @param offsetV  The v offset of the texture atlas image.
     * @param tw       The width scale the of the texture atlas image. 1 is full size.
     * @param th       The height scale the of the texture atlas image. 1 is full size.
     * @param rotation The rotation of the of the texture atlas image in degrees. 0 is no rotation.
     */
    public void setTexture(int index, Texture texture, float offsetU, float offsetV, float tw, float th, int rotation) {
        // Only 0 and 1 are valid. The check runs before anything is written, so a bad index leaves
        // the values untouched.
        if (index < 0 || index > 1) {
            throw new IllegalArgumentException("Invalid index. Must be 0 or 1: " + index);
        }
        mValues.mOffsetU[index] = offsetU;
        mValues.mOffsetV[index] = offsetV;
        mValues.mTw[index] = tw;
        mValues.mTh[index] = th;
        mValues.mRotation[index] = rotation;
        // A null texture clears mTexture0 or mTexture1 but keeps the previous width and height in
        // the values.
        if (texture != null) {
            mValues.mTextureWidth[index] = texture.getWidth();
            mValues.mTextureHeight[index] = texture.getHeight();
        }
        if (index == 0) {
            mTexture0 = texture;
        } else {
            mTexture1 = texture;
        }
    }

    /**
     * This will only keep a local copy of the matrix. It will not set the
     * shader uniform.
     *
     * @param index  The index of the texture. Must be 0 for the first texture and 1 for the
     *               second.
     * @param matrix The texture matrix.
     */
    public void setTextureMatrix(int index, Matrix4 matrix) {
        // There is no range check here. An index other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        mValues.mTexMatrix[index] = new Matrix4(matrix);
    }

    /**
     * This will only set the local copy. It will not set the shader uniform.
     *
     * @param x the value of u_Value/R
     * @param y the value of u_Value/G
     * @param z the value of u_Value/B
     * @param w the value of u_Value/A
     */
    public void setValue(float x, float y, float z, float w) {
        mValues.mValue.set(x, y, z, w);
    }

    /**
     * This will only set the local copy. It will not set the texture weight
     * uniform.
     *
     * @param secondTextureWeight The weight of the second texture.
     */
    public void setSecondTextureWeight(float secondTextureWeight) {
        mValues.mSecondTextureWeight = secondTextureWeight;
    }

    /**
     * Get the texture that is used for texture index 0. This may be null if no
     * texture is used.
     *
     * @return The texture. Null if not available.
     */
    public Texture getTexture0() {
        return mTexture0;
    }

    /**
     * Get the current shader used by this material.
     * @return the current shader.
     */
    @Override
    public ShaderProgram getShader() {
        // Returns the program last passed to setShader.
        return mShader;
    }

    /**
     * Get the texture that is used by this material for texture index 1. This may
     * be null, in which case no second texture is used.
     *
     * @return The texture. Null if not available.
     */
    public Texture getTexture1() {
        return mTexture1;
    }

    /**
     * Access the state values.
     *
     * @return The {@link MaterialValues} state.
     */
    public MaterialValues getValues() {
        return mValues;
    }
}
