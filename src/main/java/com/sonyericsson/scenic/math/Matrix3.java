package com.sonyericsson.scenic.math;

/**
 * A 3x3 matrix.
 * [ 0 3 6 ]
 * [ 1 4 7 ]
 * [ 2 5 8 ]
 */
public class Matrix3 {
    /**
     * Column-major storage: (row, col) lives at col * 3 + row, so row 1, col 2 is index 7. Every
     * method here relies on this layout.
     */
    private float[] elements = new float[9]; // 0-8

    /**
     * All nine elements start at zero, not the identity; call setIdentity for that.
     */
    public Matrix3() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = 0;
        }
    }

    public Matrix3(Matrix3 source) {
        set(source);
    }

    public Matrix3(float[] values) {
        set(values);
    }

    /**
     * Returns the backing array itself, so writes through it change this matrix. Matrix4.get3x3
     * fills a Matrix3 this way.
     */
    public float[] getValues() {
        return elements;
    }

    /**
     * dest needs at least nine slots.
     */
    public float[] getMatrix(float[] dest) {
        for (int i = 0; i < elements.length; i++) {
            dest[i] = elements[i];
        }
        return dest;
    }

    public Matrix3 set(Matrix3 source) {
        return set(source.getValues());
    }

    /**
     * Reads values[0..8] in column-major order and ignores later entries. A shorter array throws
     * partway through, leaving the leading elements already overwritten.
     */
    public Matrix3 set(float[] values) {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = values[i];
        }
        return this;
    }

    /**
     * Only the combined index is range-checked by the array, so row 3, col 0 lands on index 3,
     * which is (0, 1).
     */
    public void set(int row, int col, float value) {
        elements[col * 3 + row] = value;
    }

    public float get(int row, int col) {
        return elements[col * 3 + row];
    }

    public void setIdentity() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = 0;
        }
        elements[0] = 1;
        elements[4] = 1;
        elements[8] = 1;
    }

    /**
     * Sets this matrix to a rotation matrix in axis/angle representation
     * @param angle angle to rotate
     * @param x x coordinate of the rotation axis
     * @param y y coordinate of the rotation axis
     * @param z z coordinate of the rotation axis
     */
    public void setRotate(float angle, float x, float y, float z) {
        // rotate3x3 composes with the current contents, as rotateBy shows. Resetting first makes
        // the result a pure rotation.
        setIdentity();
        SMath.rotate3x3(elements, 0, angle, x, y, z);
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
        // The same reset as above, so the result holds only the Euler rotation.
        setIdentity();
        SMath.rotateEuler3x3(elements, 0, angleX, angleY, angleZ);
    }

    /**
     * Sets this matrix to the given quaternion converted to a matrix representation.
     * @param rotation the quaternion that will be converted to a matrix
     * @return this
     */
    public Matrix3 setRotate(Quat rotation) {
        // Starts from identity before the quaternion writes its rotation into this matrix.
        setIdentity();
        rotation.toMatrix3(this);
        return this;
    }

    /**
     * Writes this matrix to the 3x3 part of a 4x4 matrix, other elements are left unchanged
     * @param dest Matrix4 the result is written to
     * @return the matrix
     */
    public Matrix4 get4x4(Matrix4 dest) {
        // Maps index col*3+row to col*4+row, so elements[5] (row 2, col 1) goes to destValues[6].
        // Indices 3, 7, 11 and 12-15 of dest keep their values.
        float[] destValues = dest.getValues();
        destValues[0] = elements[0];
        destValues[1] = elements[1];
        destValues[2] = elements[2];

        destValues[4] = elements[3];
        destValues[5] = elements[4];
        destValues[6] = elements[5];

        destValues[8] = elements[6];
        destValues[9] = elements[7];
        destValues[10] = elements[8];
        return dest;
    }

    /**
     * Scales this matrix by a scale vector.
     * @param sx scale factor along the x-axis
     * @param sy scale factor along the y-axis
     * @param sz scale factor along the z-axis
     */
    public void scaleBy(float sx, float sy, float sz) {
        // Multiplies column j by the j-th factor, which equals this * diag(sx, sy, sz). Rows are
        // not scaled.
        elements[0] *= sx;
        elements[1] *= sx;
        elements[2] *= sx;

        elements[3] *= sy;
        elements[4] *= sy;
        elements[5] *= sy;

        elements[6] *= sz;
        elements[7] *= sz;
        elements[8] *= sz;
    }

    /**
     * Sets this matrix to a scaling matrix.
     * @param scale scale vector
     */
    public void setScale(Vector3 scale) {
        setScale(scale.x, scale.y, scale.z);
    }

    /**
     * Sets this matrix to a scaling matrix.
     * @param sx scale factor along the x-axis
     * @param sy scale factor along the y-axis
     * @param sz scale factor along the z-axis
     */
    public void setScale(float sx, float sy, float sz) {
        // Diagonal indices are 0, 4 and 8. The off-diagonal entries stay zero from setIdentity.
        setIdentity();
        elements[0] = sx;
        elements[4] = sy;
        elements[8] = sz;
    }

    /**
     * Rotates this matrix by Euler angles.
     * @param angleX rotation around x-axis
     * @param angleY rotation around y-axis
     * @param angleZ rotation around z-axis
     */
    public void rotateBy(float angleX, float angleY, float angleZ) {
        SMath.rotateEuler3x3(elements, 0, angleX, angleY, angleZ);
    }

    /**
     * Rotates this matrix in axis/angle representation
     * @param angle angle to rotate
     * @param x x coordinate of the rotation axis
     * @param y y coordinate of the rotation axis
     * @param z z coordinate of the rotation axis
     */
    public void rotateBy(float angle, float x, float y, float z) {
        SMath.rotate3x3(elements, 0, angle, x, y, z);
    }

    /**
     * Rotates this matrix in axis/angle representation
     * @param angle angle to rotate
     * @param axis axis to rotate about
     */
    public void rotateBy(float angle, Vector3 axis) {
        rotateBy(angle, axis.x, axis.y, axis.z);
    }

    /**
     * Returns a specified row of the matrix
     * @param row row number to return, 0-2
     * @param dest send "row" values are written to this vector
     * @return dest
     */
    public Vector3 getRow(int row, Vector3 dest) {
        // A row is strided by 3 in column-major storage, so row 1 reads indices 1, 4 and 7.
        dest.x = elements[row];
        dest.y = elements[row + 3];
        dest.z = elements[row + 6];
        return dest;
    }

    /**
     * Returns a specified row of the matrix
     * @param row row number to return, 0-2
     * @param dest send "row" values are written to this vector
     * @return dest
     */
    public Vector4 getRow(int row, Vector4 dest) {
        // dest.w is not written.
        dest.x = elements[row];
        dest.y = elements[row + 3];
        dest.z = elements[row + 6];
        return dest;
    }

    /**
     * Returns a specified column of the matrix
     * @param col column number to return, 0-2
     * @param dest send "column" values are written to this vector
     * @return dest
     */
    public Vector3 getColumn(int col, Vector3 dest) {
        // A column is contiguous, so column 2 reads indices 6, 7 and 8.
        dest.x = elements[col * 3 + 0];
        dest.y = elements[col * 3 + 1];
        dest.z = elements[col * 3 + 2];
        return dest;
    }

    /**
     * Returns a specified column of the matrix
     * @param col column number to return, 0-2
     * @param dest send "column" values are written to this vector
     * @return dest
     */
    public Vector4 getColumn(int col, Vector4 dest) {
        // dest.w is not written.
        dest.x = elements[col * 3 + 0];
        dest.y = elements[col * 3 + 1];
        dest.z = elements[col * 3 + 2];
        return dest;
    }

    /**
     * Multiplies two matrix together. Order: left * right
     * @param left the left matrix
     * @param right the right matrix
     * @return this
     */
    public Matrix3 mul(Matrix3 left, Matrix3 right) {
        SMath.multiply3x3(elements, 0, left.elements, 0, right.elements, 0);
        return this;
    }

    /**
     * Transposes this matrix
     */
    public void transpose() {
        SMath.transpose3x3(elements, 0);
    }

    /**
     * Sets this matrix to the transposed source matrix
     * @param source matrix to transpose into this matrix
     */
    public void transpose(Matrix3 source) {
        set(source);
        // Copies first and then transposes in place, so source keeps its values.
        transpose();
    }

    /**
     * Inverts this matrix
     */
    public void invert() {
        SMath.invert3x3(elements, 0);
    }

    /**
     * Sets this matrix to the inverse of the specified source matrix
     * @param source matrix to invert into this matrix
     */
    public void invert(Matrix3 source) {
        set(source);
        // Copies first and then inverts in place, so source keeps its values.
        invert();
    }

    /**
     * Calculates the sum of the selected (diagonal) elements
     * @return diagonal sum
     */
    public float trace() {
        return elements[0] + elements[4] + elements[8];
    }

    @Override
    public String toString() {
        // Prints one matrix row per line, with each line reading indices strided by 3.
        return "[" + elements[0] + ", " + elements[3] + ", " + elements[6] + "]\n"
                + "[" + elements[1] + ", " + elements[4] + ", " + elements[7] + "]\n"
                + "[" + elements[2] + ", " + elements[5] + ", " + elements[8] + "]";
    }

    /**
     * Creates a rotation matrix from three axes.
     *
     * @param xAxis axis for the x-axis of the local coordinate system
     * @param yAxis axis for the y-axis of the local coordinate system
     * @param zAxis axis for the z-axis of the local coordinate system
     * @return the matrix
     */
    public Matrix3 fromAxes(Vector3 xAxis, Vector3 yAxis, Vector3 zAxis) {
        // Each axis is written as a row (xAxis fills indices 0, 3 and 6), not as a column. For
        // orthonormal axes this is the transpose, and so the inverse, of the matrix that has the
        // axes as columns.
        elements[0] = xAxis.x;
        elements[1] = yAxis.x;
        elements[2] = zAxis.x;
        elements[3] = xAxis.y;
        elements[4] = yAxis.y;
        elements[5] = zAxis.y;
        elements[6] = xAxis.z;
        elements[7] = yAxis.z;
        elements[8] = zAxis.z;
        return this;
    }
}
