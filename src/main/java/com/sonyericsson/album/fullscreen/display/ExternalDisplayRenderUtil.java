package com.sonyericsson.album.fullscreen.display;

import android.opengl.GLES20;

import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;

import java.nio.ByteBuffer;

/**
 * Util class for 4k rendering
 */
final class ExternalDisplayRenderUtil {

    /**
     * Value GL returns for uniform or attribute names the program lacks.
     */
    static final int INVALID_UNIFORM_OR_ATTRIBUTE = -1;

    /**
     * Wrapper to bind Matrix4 to a local shader
     * @param location shader location
     * @param mat matrix
     */
    static void setMatrix4(int location, Matrix4 mat) {
        // Missing locations and null values are skipped silently, so shaders without a given
        // uniform still work.
        if (mat == null || location == INVALID_UNIFORM_OR_ATTRIBUTE) {
            return;
        }
        // Values are passed without transposing, in the order Matrix4 stores them.
        GLES20.glUniformMatrix4fv(location, 1, false, mat.getValues(), 0);
    }

    /**
     * Wrapper to bind Vector2 to a local shader
     * @param location shader location
     * @param x x
     * @param y y
     */
    static void setVector2(int location, float x, float y) {
        if (location == INVALID_UNIFORM_OR_ATTRIBUTE) {
            return;
        }
        GLES20.glUniform2f(location, x, y);
    }

    /**
     * Wrapper to bind Vector3 to a local shader
     * @param location shader location
     * @param vec vector
     */
    static void setVector3(int location, Vector3 vec) {
        if (vec == null || location == INVALID_UNIFORM_OR_ATTRIBUTE) {
            return;
        }
        GLES20.glUniform3f(location, vec.x, vec.y, vec.z);
    }

    /**
     * Wrapper to bind Vector4 to a local shader
     * @param location shader location
     * @param vec vector
     */
    static void setVector4(int location, Vector4 vec) {
        if (vec == null || location == INVALID_UNIFORM_OR_ATTRIBUTE) {
            return;
        }
        GLES20.glUniform4f(location, vec.x, vec.y, vec.z, vec.w);
    }

    /**
     * Wrapper to bind a float  to a local shader
     * @param location shader location
     * @param value float
     */
    static void setFloat(int location, float value) {
        if (location == INVALID_UNIFORM_OR_ATTRIBUTE) {
            return;
        }
        GLES20.glUniform1f(location, value);
    }

    /**
     * Util method for loading a local vertex attribute
     * @param attribute vertex attribute
     * @param size attribute size
     * @param offset attribute offset
     * @param stride stride between vertex attributes
     * @param buffer nio buffer
     */
    static void initAttribute(int attribute, int size, int offset, int stride,
            ByteBuffer buffer) {
        GLES20.glEnableVertexAttribArray(attribute);
        // Moves the shared buffer's position. glVertexAttribPointer reads from the current
        // position, so this must come before it.
        buffer.position(offset);
        GLES20.glVertexAttribPointer(attribute, size, GLES20.GL_FLOAT, false, stride,
                buffer);
    }

}
