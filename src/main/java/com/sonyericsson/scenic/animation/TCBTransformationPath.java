package com.sonyericsson.scenic.animation;

import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.curves.KochanekBartelPosSpline;
import com.sonyericsson.scenic.math.curves.KochanekBartelRotSpline;
import com.sonyericsson.scenic.util.Logger;

/**
 * TransformationPath for managing combined rotation and position (a.k.a. KochanekBartel) curves.
 * 
 */
public class TCBTransformationPath extends TransformationPath {
    private Vector3 _tmpVec3 = new Vector3();
    private Quat _tmpRot = new Quat();
    private Matrix4 _tmpMat = new Matrix4();

    private KochanekBartelPosSpline posSpline;
    private KochanekBartelRotSpline rotSpline;

    /**
     * construct a new path from the supplied splines.
     * Both splines must have the same total duration.
     * 
     * @param name name of the path
     * @param posSpline position spline
     * @param rotSpline rotation spline
     */
    public TCBTransformationPath(String name, KochanekBartelPosSpline posSpline, KochanekBartelRotSpline rotSpline) {
        // posSpline must be non-null here because its total time becomes the normal duration.
        // rotSpline may be null.
        super(name, posSpline.getTotalTime());
        this.posSpline = posSpline;
        this.rotSpline = rotSpline;
        // A mismatch is only logged. Each spline is still sampled over its own total time, so both
        // span the whole path.
        if (posSpline != null && rotSpline != null && rotSpline.getTotalTime() != posSpline.getTotalTime()) {
            Logger.e("pos and rot splines have different total time! " + posSpline.getTotalTime() + " != " + rotSpline.getTotalTime());
        }
    }

    @Override
    public void updatePath(float pathPosition) {
        Vector3 pos = _tmpVec3;
        Quat rot = _tmpRot;
        Matrix4 mat = _tmpMat;

        // Reset so that a null spline leaves identity for its part.
        getTransform().setIdentity();

        if (posSpline != null) {
            posSpline.getPosition(posSpline.getTotalTime() * pathPosition, pos);
            getTransform().translate(pos);
        }
        if (rotSpline != null) {
            rotSpline.getQ(pathPosition * rotSpline.getTotalTime(), rot);
            rot.toMatrix4(mat);
            // Rotation is the left operand against the translation set above. Swapping the
            // operands changes the result.
            mat.mul(mat, getTransform().getMatrix());
            getTransform().set(mat);
        }
    }
}
