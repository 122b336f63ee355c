/*
 * Recomputes a billboard node's local transform on every frame so the quad cancels the rotation it
 * inherits from its parents, changes size with the camera's distance from the origin, and is
 * pushed along its own position direction. The local transform is first reset, the world matrix's
 * rotation is inverted and written back as the local rotation, and then a scale and a translation
 * are applied on top. Each field is a scratch object that is overwritten on every call. The
 * factory adds one instance of this controller to every billboard node it builds, so no per-node
 * state is kept between calls.
 */
package com.sonyericsson.album.places.globe;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Matrix3;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;

/**
 * NodeController for the scale and rotation of billboards,
 * so they face the camera and gives proper gimmicky effect.
 */
public class BillboardController implements NodeController {

    /**
     * Base scale: it is the scale used when the step term below contributes zero.
     */
    private static final float BILLBOARD_ORIGINAL_SIZE = 0.5157609f;
    /**
     * Multiplier on the step term, so each unit returned by GlobeUtil.step adds 0.8 to the scale.
     */
    private static final float BILLBOARD_SIZE_CHANGE = 0.8f;
    /**
     * Origin from which the camera distance is measured.
     */
    private static final Vector3 VECTOR_CENTER = new Vector3(0.f, 0.f, 0.f);
    private final Matrix3 mOldRot = new Matrix3();
    private final Matrix4 mMat4 = new Matrix4();

    private float mScale = 1f;
    private final Vector3 mCameraDistance = new Vector3();
    private final Vector3 mCameraPos = new Vector3();
    /**
     * Fixed +Z axis; it is never updated from the camera and serves only as the reference for the
     * push angle.
     */
    private final Vector3 mCameraDirection = new Vector3(0.f, 0.f, 1.f);
    private final Vector3 mOriginalPosition = new Vector3();
    private final Vector3 mTranslation = new Vector3();

    /**
     * Largest push distance; the factory passes half the billboard height here.
     */
    private final float mHalfWidth;

    /**
     * Creates a BillboardController with half width passed.
     * @param halfWidth half the billboard width
     */
    public BillboardController(float halfWidth) {
        mHalfWidth = halfWidth;
    }

    @Override
    public boolean update(SceneNode node, long time, float frameTime) {
        // Without a camera, the node is left untouched and false is returned.
        Camera camera = node.findCamera();
        if (camera == null) {
            Logger.d("BillboardController, camera not found");
            return false;
        }

        // Clearing the local transform first keeps earlier frames' scale and translation from
        // piling up.
        node.getTransform().setIdentity();

        Matrix4 worldMat4 = node.getWorldTransform().getMatrix();
        worldMat4.get3x3(mOldRot);
        // The inverse of the accumulated world rotation, used as the local rotation to cancel the
        // parents' rotation.
        mOldRot.invert();

        mMat4.setIdentity();
        // Only the rotation block is filled in, so the local matrix has no translation at this
        // point.
        set3x3(mMat4, mOldRot);

        node.getTransform().set(mMat4);

        camera.getPosition(mCameraPos);
        mCameraDistance.sub(mCameraPos, VECTOR_CENTER);
        mScale = BILLBOARD_SIZE_CHANGE * GlobeUtil.step(2.3f, 9.0f,
                mCameraDistance.length()) + BILLBOARD_ORIGINAL_SIZE;

        worldMat4.getTranslate(mOriginalPosition);
        float alpha = GlobeUtil.getAngleBetweenVectors(mOriginalPosition, mCameraDirection);
        mTranslation.set(mOriginalPosition);
        mTranslation.normalize();
        // The push grows with the sine of the angle to +Z: a position on the +Z axis (angle 0)
        // gets no push, while one at π/2 radians gets the full mHalfWidth.
        mTranslation.mul((float)(mHalfWidth * Math.sin(alpha)));

        node.getTransform().scale(mScale);
        node.getTransform().translate(mTranslation);

        return true;
    }

    /**
     * Copies the nine rotation values into a 4x4 array in groups of four, filling 0–2, 4–6 and
     * 8–10, so that indices 3, 7, 11 and 12–15 keep their identity values.
     */
    private static void set3x3(Matrix4 m, Matrix3 im) {
        float[] v = m.getValues();
        float[] iv = im.getValues();

        v[0] = iv[0];
        v[1] = iv[1];
        v[2] = iv[2];

        v[4] = iv[3];
        v[5] = iv[4];
        v[6] = iv[5];

        v[8] = iv[6];
        v[9] = iv[7];
        v[10] = iv[8];
    }
}
