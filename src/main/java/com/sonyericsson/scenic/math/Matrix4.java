package com.sonyericsson.scenic.math;

/**
 * A 4x4 matrix.
 * [0, 4, 8, 12]
 * [1, 5, 9, 13]
 * [2, 6, 10, 14]
 * [3, 7, 11, 15]
 */
public class Matrix4 {
    /**
     * Column-major storage: (row, col) lives at col * 4 + row. The translation column is indices
     * 12, 13 and 14, and the bottom row is indices 3, 7, 11 and 15.
     */
    private float[] elements = new float[16]; // 16 values

    /**
     * All sixteen elements start at zero, not the identity.
     */
    public Matrix4() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = 0;
        }
    }

    public Matrix4(Matrix4 source) {
        set(source);
    }

    public Matrix4(float[] values) {
        set(values);
    }

    /**
     * Returns the backing array itself, so writes through it change this matrix.
     */
    public float[] getValues() {
        return elements;
    }

    /**
     * dest needs at least 16 slots.
     */
    public float[] getMatrix(float[] dest) {
        for (int i = 0; i < 16; i++) {
            dest[i] = elements[i];
        }
        return dest;
    }

    public Matrix4 set(Matrix4 source) {
        return set(source.getValues());
    }

    /**
     * values needs at least 16 entries, and entries past index 15 are ignored. A shorter array
     * makes System.arraycopy throw, and this matrix is then left unchanged.
     */
    public Matrix4 set(float[] values) {
        System.arraycopy(values, 0, elements, 0, 16);
        return this;
    }

    /**
     * Only the combined index is checked, so row 4, col 0 lands on index 4, which is (0, 1).
     */
    public void set(int row, int col, float value) {
        elements[col * 4 + row] = value;
    }

    public float get(int row, int col) {
        return elements[col * 4 + row];
    }

    /**
     * Returns this so calls can be chained, for example with translate.
     */
    public Matrix4 setIdentity() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = 0;
        }
        elements[0] = 1;
        elements[5] = 1;
        elements[10] = 1;
        elements[15] = 1;
        return this;
    }

    /**
     * Sets this matrix to a rotation matrix in axis/angle representation
     * @param angle angle to rotate
     * @param x x coordinate of the rotation axis
     * @param y y coordinate of the rotation axis
     * @param z z coordinate of the rotation axis
     */
    public void setRotate(float angle, float x, float y, float z) {
        // rotate4x4 composes with the current contents, as rotate(angle, x, y, z) shows. The reset
        // makes the result a pure rotation.
        setIdentity();
        SMath.rotate4x4(elements, 0, angle, x, y, z);
    }

    /**
     * Sets this matrix to a rotation matrix in axis/angle representation
     * @param angle angle to rotate
     * @param axis the rotation axis
     */
    public void setRotate(float angle, Vector3 axis) {
        setRotate(angle, axis.x, axis.y, axis.z);
    }

    /**
     * Sets this matrix to a rotation matrix constructed from Euler angles.
     * @param angleX rotation around x-axis
     * @param angleY rotation around y-axis
     * @param angleZ rotation around z-axis
     */
    public void setRotate(float angleX, float angleY, float angleZ) {
        setIdentity();
        SMath.rotateEuler4x4(elements, 0, angleX, angleY, angleZ);
    }

    /**
     * Sets this matrix to the given quaternion converted to a matrix representation.
     * @param rotation the quaternion that will be converted to a matrix
     * @return this
     */
    public Matrix4 setRotate(Quat rotation) {
        setIdentity();
        rotation.toMatrix4(this);
        return this;
    }

    /**
     * Sets this matrix to a translation matrix.
     * @param translation translation vector
     */
    public void setTranslate(Vector3 translation) {
        setTranslate(translation.x, translation.y, translation.z);
    }

    /**
     * Sets this matrix to a translation matrix.
     * @param tx translation x-component
     * @param ty translation y-component
     * @param tz translation z-component
     */
    public void setTranslate(float tx, float ty, float tz) {
        // The reset comes first because putTranslate touches only indices 12 to 14.
        setIdentity();
        putTranslate(tx, ty, tz);
    }

    /**
     * Sets the translation part of the matrix, without resetting the matrix.
     * Other values are kept unchanged.
     * @param translation translation vector
     */
    public void putTranslate(Vector3 translation) {
        putTranslate(translation.x, translation.y, translation.z);
    }

    /**
     * Returns the current translation component of the matrix
     * @param dest translation x,y,z will be written to this vector
     * @return dest
     */
    public Vector3 getTranslate(Vector3 dest) {
        dest.x = elements[12];
        dest.y = elements[13];
        dest.z = elements[14];

        return dest;
    }

    /**
     * Sets the translation part of the matrix, without resetting the matrix.
     * Other values are kept unchanged.
     * @param tx translation x-component
     * @param ty translation y-component
     * @param tz translation z-component
     */
    public void putTranslate(float tx, float ty, float tz) {
        // Overwrites the translation column outright. Unlike translate, the 3x3 part has no effect
        // on the stored values.
        elements[12] = tx;
        elements[13] = ty;
        elements[14] = tz;
    }

    /**
     * Adds a translation to the underlying matrix, without resetting the matrix.
     * Other values are kept unchanged.
     * @param tx translation x-component
     * @param ty translation y-component
     * @param tz translation z-component
     * @return this
     */
    public Matrix4 translate(float tx, float ty, float tz) {
        // Post-multiplies by a translation: the offset is transformed by the upper 3x3 and then
        // added to column 3. With 2 on the diagonal, translate(1, 0, 0) adds 2 to elements[12].
        // The bottom row is neither read nor changed, so the result is exact only while that row
        // is 0, 0, 0, 1.
        elements[12] += elements[0] * tx + elements[4] * ty + elements[8] * tz;
        elements[13] += elements[1] * tx + elements[5] * ty + elements[9] * tz;
        elements[14] += elements[2] * tx + elements[6] * ty + elements[10] * tz;
        return this;
    }

    /**
     * Adds a translation to the underlying matrix, without resetting the matrix.
     * Other values are kept unchanged.
     * @param translation translation vector
     * @return this
     */
    public Matrix4 translate(Vector3 translation) {
        return translate(translation.x, translation.y, translation.z);
    }

    /**
     * Write the contained 3x3 matrix to the specified Matrix3.
     * @param dest Matrix3 where the result is written to
     * @return the matrix
     */
    public Matrix3 get3x3(Matrix3 dest) {
        // Drops row 3 and column 3 by mapping index col*4+row to col*3+row. For example,
        // elements[9] (row 1, col 2) goes to values[7].
        float[] values = dest.getValues();
        values[0] = elements[0];
        values[1] = elements[1];
        values[2] = elements[2];
        values[3] = elements[4];
        values[4] = elements[5];
        values[5] = elements[6];
        values[6] = elements[8];
        values[7] = elements[9];
        values[8] = elements[10];
        return dest;
    }

    /**
     * Modifies the 3x3 part of this 4x4 matrix
     * @param m3 new 3x3 matrix that replaces the 3x3 part
     * @return this
     */
    public Matrix4 set3x3(Matrix3 m3) {
        // The inverse mapping of get3x3. Row 3 and the translation column keep their values.
        float[] values = getValues();
        float[] d = m3.getValues();
        values[0] = d[0];
        values[1] = d[1];
        values[2] = d[2];

        values[4] = d[3];
        values[5] = d[4];
        values[6] = d[5];

        values[8] = d[6];
        values[9] = d[7];
        values[10] = d[8];
        return this;
    }

    /**
     * Scales this matrix along its x, y and z axes.
     * @param sx scale factor along the x-axis
     * @param sy scale factor along the y-axis
     * @param sz scale factor along the z-axis
     */
    public void scale(float sx, float sy, float sz) {
        // Scales whole columns 0 to 2, bottom row included, which equals this * diag(sx, sy, sz,
        // 1). The translation column is not scaled.
        elements[0] *= sx;
        elements[1] *= sx;
        elements[2] *= sx;
        elements[3] *= sx;

        elements[4] *= sy;
        elements[5] *= sy;
        elements[6] *= sy;
        elements[7] *= sy;

        elements[8] *= sz;
        elements[9] *= sz;
        elements[10] *= sz;
        elements[11] *= sz;
    }

    /**
     * Scales this matrix along its x, y and z axes.
     * @param s scale vector
     */
    public void scale(Vector3 s) {
        scale(s.x, s.y, s.z);
    }

    /**
     * Sets this matrix to a scaling matrix.
     * @param s scale vector
     */
    public void setScale(Vector3 s) {
        setScale(s.x, s.y, s.z);
    }

    /**
     * Sets this matrix to a scaling matrix.
     * @param sx scale factor along the x-axis
     * @param sy scale factor along the y-axis
     * @param sz scale factor along the z-axis
     */
    public void setScale(float sx, float sy, float sz) {
        // elements[15] stays 1 from setIdentity.
        setIdentity();
        elements[0] = sx;
        elements[5] = sy;
        elements[10] = sz;
    }

    /**
     * Rotates this matrix by Euler angles.
     * @param angleX rotation around x-axis
     * @param angleY rotation around y-axis
     * @param angleZ rotation around z-axis
     */
    public void rotate(float angleX, float angleY, float angleZ) {
        SMath.rotateEuler4x4(elements, 0, angleX, angleY, angleZ);
    }

    /**
     * Rotates this matrix in axis/angle representation
     * @param angle angle to rotate
     * @param x x coordinate of the rotation axis
     * @param y y coordinate of the rotation axis
     * @param z z coordinate of the rotation axis
     */
    public void rotate(float angle, float x, float y, float z) {
        SMath.rotate4x4(elements, 0, angle, x, y, z);
    }

    /**
     * Rotates this matrix in axis/angle representation
     * @param angle angle to rotate
     * @param axis axis to rotate about
     */
    public void rotate(float angle, Vector3 axis) {
        rotate(angle, axis.x, axis.y, axis.z);
    }

    /**
     * Rotates this matrix with the given quaternion.
     * @param rotation the quaternion to rotate by
     */
    public void rotate(Quat rotation) {
        // The current elements are passed as both the output and the left operand, so the product
        // replaces this matrix.
        SMath.multiply4x4Quat(elements, 0, elements, 0, rotation.getValues(), 0);
    }

    /**
     * Returns a specified row of the matrix.
     * @param row row number to return, 0-3
     * @param dest send "row" values are written to this vector
     * @return dest
     */
    public Vector4 getRow(int row, Vector4 dest) {
        // Row entries are strided by 4, so row 3 reads indices 3, 7, 11 and 15.
        dest.x = elements[row];
        dest.y = elements[row + 4];
        dest.z = elements[row + 8];
        dest.w = elements[row + 12];
        return dest;
    }

    /**
     * Returns a specified row of the matrix.
     * @param row row number to return, 0-3
     * @param dest send "row" values are written to this vector
     * @return dest
     */
    public Vector3 getRow(int row, Vector3 dest) {
        // The row's entry in column 3 is dropped.
        dest.x = elements[row];
        dest.y = elements[row + 4];
        dest.z = elements[row + 8];
        return dest;
    }

    /**
     * Returns a specified column of the matrix.
     * @param col column number to return, 0-3
     * @param dest send "column" values are written to this vector
     * @return dest
     */
    public Vector4 getColumn(int col, Vector4 dest) {
        dest.x = elements[col * 4 + 0];
        dest.y = elements[col * 4 + 1];
        dest.z = elements[col * 4 + 2];
        dest.w = elements[col * 4 + 3];
        return dest;
    }

    /**
     * Returns a specified column of the matrix.
     * @param col column number to return, 0-3
     * @param dest send "column" values are written to this vector
     * @return dest
     */
    public Vector3 getColumn(int col, Vector3 dest) {
        // The column's bottom-row entry is dropped.
        dest.x = elements[col * 4 + 0];
        dest.y = elements[col * 4 + 1];
        dest.z = elements[col * 4 + 2];
        return dest;
    }

    /**
     * Multiplies two matrix together. Order: left * right
     * @param left the left matrix
     * @param right the right matrix
     * @return this
     */
    public Matrix4 mul(Matrix4 left, Matrix4 right) {
        SMath.multiply4x4(elements, 0, left.elements, 0, right.elements, 0);
        return this;
    }

    /**
     * Transposes this matrix.
     */
    public void transpose() {
        SMath.transpose4x4(elements, 0);
    }

    /**
     * Sets this matrix to the transposed source matrix.
     * @param source matrix to transpose into this matrix
     */
    public void transpose(Matrix4 source) {
        set(source);
        // source is copied first and keeps its values.
        transpose();
    }

    /**
     * Inverts this matrix.
     */
    public void invert() {
        SMath.invert4x4(elements, 0);
    }

    /**
     * Sets this matrix to the inverse of the specified source matrix.
     * @param source matrix to invert into this matrix
     */
    public void invert(Matrix4 source) {
        set(source);
        // source is copied first and keeps its values.
        invert();
    }

    /**
     * Calculates the sum of the selected (diagonal) elements.
     * @return diagonal sum
     */
    public float trace() {
        // Includes elements[15], so an identity matrix gives 4, not 3.
        return elements[0] + elements[5] + elements[10] + elements[15];
    }

    @Override
    public String toString() {
        // One matrix row per line, with each line reading indices strided by 4.
        return "[" + elements[0] + ", " + elements[4] + ", " + elements[8] + ", " + elements[12]
                + "]\n"
                + "[" + elements[1] + ", " + elements[5] + ", " + elements[9] + ", " + elements[13]
                + "]\n"
                + "[" + elements[2] + ", " + elements[6] + ", " + elements[10] + ", "
                + elements[14] + "]\n"
                + "[" + elements[3] + ", " + elements[7] + ", " + elements[11] + ", "
                + elements[15] + "]";
    }
}
