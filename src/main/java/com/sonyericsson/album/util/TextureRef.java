package com.sonyericsson.album.util;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.texture.Texture;

/**
 * A reference to a texture.
 */
public class TextureRef extends Ref<Texture> {
    /**
     * Null means no matrix. The matrix is held by reference, so later changes to the passed object
     * show up in getTextureMatrix.
     */
    private Matrix4 mTextureMatrix;

    /**
     * Creates a new TextureRef that points to the provided object.
     *
     * @param texture The new object for this references to point to.
     */
    public TextureRef(Texture texture) {
        super(texture);
    }

    /**
     * Copies the texture matrix into the output, or sets the output to identity if there is none.
     *
     * @return true if texture matrix is added.
     */
    public boolean getTextureMatrix(Matrix4 output) {
        // A null output always gives false, even when a matrix is set.
        if (output != null && mTextureMatrix != null) {
            output.set(mTextureMatrix);
            return true;
        }
        if (output != null) {
            output.setIdentity();
        }
        return false;
    }

    /**
     * Sets the texture matrix for texture.
     *
     * @param matrix The texture matrix.
     */
    public void setTextureMatrix(Matrix4 matrix) {
        mTextureMatrix = matrix;
    }

    @Override
    protected void recycle(Texture item) {
        if (item != null) {
            // Null items are skipped. reset() is the only cleanup done on the texture here.
            item.reset();
        }
    }
}
