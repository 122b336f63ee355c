/*
 * Looks up one shader program's attribute and uniform locations by name, then pushes material
 * values and vertex layout to them for a draw. init must run once shaderId holds the program;
 * until then every location is -1, the same value GL returns for names the program does not
 * declare. bindUniforms reads the render info's MaterialValues, which must not be null.
 * bindAttributes binds the position and texture coordinates from the render info's interleaved
 * buffer. Subclasses extend init and bindUniforms by calling these first.
 */
package com.sonyericsson.album.fullscreen.display;

import android.opengl.GLES20;

import com.sonyericsson.album.fullscreen.image.ControlledMaterial;
import com.sonyericsson.album.fullscreen.image.MaterialController;

/**
 * This class represents detailed information about a Shader as mesh/texture handles and uniformLocations.
 * It uses Open GL render tools.
 */
class ShaderInfo {
    /**
     * Program handle that init queries; it has to be assigned before init is called.
     */
    int shaderId;

    int mPosition = -1;
    int mTexCoord = -1;
    int mMvpMatrix = -1;
    int mTexture0 = -1;
    int mTexture1 = -1;
    int mAlpha = -1;
    int mTextureMatrix0 = -1;
    int mTextureMatrix1 = -1;
    int mValue = -1;
    int mWhite = -1;
    int mTextureDimension = -1;

    /**
     * Indexed by texture slot 0 or 1; each entry is looked up with the MaterialController name at
     * the same index.
     */
    int[] mTexCoordRotation = { -1, -1 };
    int[] mTexCoordOffset = { -1, -1 };
    int[] mTexCoordWidth = { -1, -1 };

    /**
     * Converts degrees to radians, so 90 degrees becomes about 1.5708.
     */
    private static final float DEG_TO_RAD = (float)(Math.PI / 180.0);

    void init() {
        mPosition = GLES20.glGetAttribLocation(shaderId, "a_Position");
        mTexCoord = GLES20.glGetAttribLocation(shaderId, "a_TexCoord0");
        mMvpMatrix = GLES20.glGetUniformLocation(shaderId, "u_MVPMatrix");
        mTexture0 = GLES20.glGetUniformLocation(shaderId, "s_Texture0");
        mTexture1 = GLES20.glGetUniformLocation(shaderId, "s_Texture1");
        mAlpha = GLES20.glGetUniformLocation(shaderId, "u_alpha");
        mTextureMatrix0 = GLES20.glGetUniformLocation(shaderId, "u_textureMatrix");
        mTextureMatrix1 = GLES20.glGetUniformLocation(shaderId, "u_textureMatrix1");
        mValue = GLES20.glGetUniformLocation(shaderId, "u_Value");
        mWhite = GLES20.glGetUniformLocation(shaderId, "u_white");
        mTextureDimension = GLES20.glGetUniformLocation(shaderId, "u_textureDim");

        // Exactly two texture slots are looked up, matching the two-slot arrays above.
        for (int index = 0; index < 2; index++) {
            mTexCoordRotation[index] = GLES20.glGetUniformLocation(shaderId,
                    MaterialController.ROTATION_UNIFORM_NAMES.get(index));
            mTexCoordOffset[index] = GLES20.glGetUniformLocation(shaderId,
                    MaterialController.OFFSET_UNIFORM_NAMES.get(index));
            mTexCoordWidth[index] = GLES20.glGetUniformLocation(shaderId,
                    MaterialController.WIDTH_UNIFORM_NAMES.get(index));
        }
    }

    void bindUniforms(RenderInfo renderInfo) {
        final ControlledMaterial.MaterialValues values = renderInfo.mValues;
        ExternalDisplayRenderUtil.setFloat(mAlpha, values.mAlpha);
        // mTexMatrix needs at least two entries, since slots 0 and 1 are read.
        ExternalDisplayRenderUtil.setMatrix4(mTextureMatrix0, values.mTexMatrix[0]);
        ExternalDisplayRenderUtil.setMatrix4(mTextureMatrix1, values.mTexMatrix[1]);
        ExternalDisplayRenderUtil.setVector4(mValue, values.mValue);
        ExternalDisplayRenderUtil.setFloat(mWhite, values.mWhite);

        for (int i = 0; i < 2; i++) {
            // Defaults are the identity rotation (cos 1, sin 0), so a zero angle skips the trig
            // calls. With 90 degrees the pair becomes about (0, 1).
            float cosAngle = 1.0f;
            float sinAngle = 0.0f;
            if (values.mRotation[i] != 0) {
                cosAngle = (float)Math.cos(values.mRotation[i] * DEG_TO_RAD);
                sinAngle = (float)Math.sin(values.mRotation[i] * DEG_TO_RAD);
            }

            // The shader receives the cosine and sine of the angle rather than the angle itself.
            ExternalDisplayRenderUtil.setVector2(mTexCoordRotation[i], cosAngle, sinAngle);
            ExternalDisplayRenderUtil.setVector2(mTexCoordOffset[i], values.mOffsetU[i], values.mOffsetV[i]);
            ExternalDisplayRenderUtil.setVector2(mTexCoordWidth[i], values.mTw[i], values.mTh[i]);
            ExternalDisplayRenderUtil.setVector2(mTextureDimension, values.mTextureWidth[0], values.mTextureHeight[0]);
        }
    }

    void bindAttributes(RenderInfo renderInfo) {
        // Position and texture coordinates share the render info's buffer and stride, differing
        // only in size and offset.
        ExternalDisplayRenderUtil.initAttribute(mPosition, renderInfo.mPosSize,
                renderInfo.mPosOffset, renderInfo.mStride, renderInfo.mBuffer);
        ExternalDisplayRenderUtil.initAttribute(mTexCoord, renderInfo.mTexSize,
                renderInfo.mTexOffset, renderInfo.mStride, renderInfo.mBuffer);
    }
}
