/*
 * Checks the engine's skinning and curve math against direct computation. A two-bone chain's
 * offset rotation and translation are compared with nesting each vertex through every rotation and
 * translation by hand, and the world dual quaternion times its inverse must give the identity. The
 * spline tests build keys at times 0 to 4, then check positions at the inner keys, between them
 * and by arc length. The skeleton tests step animations frame by frame and apply a weighted
 * keyframe track to a single bone.
 */
package com.sonyericsson.scenic.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.scenic.math.DualQuat;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.SMath;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.curves.KochanekBartelPosSpline;
import com.sonyericsson.scenic.obj.scenicbin.SkeletonKeyframeAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the engine computes for skinned meshes and animation paths: a bone chain's dual
 * quaternion must move vertices as the chain of translations and rotations does, and a spline
 * must pass through its keys.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinningMathTest {

    /**
     * Absolute tolerance used by assertVec for each component and by the identity check.
     */
    private static final float EPS = 1e-4f;

    /**
     * Builds a rotation quaternion about an axis that must already be unit length, since nothing
     * normalizes it. The vector part is the axis scaled by sin of half the angle and w is cos of
     * half the angle; for example, 60 degrees about y gives (0, 0.5, 0, 0.866).
     */
    private static Quat axisAngle(float x, float y, float z, float degrees) {
        double half = Math.toRadians(degrees) / 2;
        float s = (float) Math.sin(half);
        return new Quat(x * s, y * s, z * s, (float) Math.cos(half));
    }

    private static void assertVec(Vector3 expected, Vector3 actual) {
        assertEquals("x", expected.x, actual.x, EPS);
        assertEquals("y", expected.y, actual.y, EPS);
        assertEquals("z", expected.z, actual.z, EPS);
    }

    /**
     * Rotates v with the engine's array routine, packing the quaternion in x, y, z, w order and
     * the vector as three floats.
     */
    private static Vector3 rotate(Quat q, Vector3 v) {
        float[] out = new float[3];
        SMath.multiplyVec3Quat(out, new float[] {v.x, v.y, v.z},
                new float[] {q.mX, q.mY, q.mZ, q.mW});
        return new Vector3(out[0], out[1], out[2]);
    }

    @Test
    public void boneChainDualQuatMovesVerticesLikeTheTransformChain() {
        Bone root = new Bone(0, "root");
        Bone child = new Bone(1, "child");
        root.attachBone(child);
        Vector3 rootTranslation = new Vector3(1, 2, 3);
        Quat rootRotation = axisAngle(0, 0, 1, 30);
        Vector3 childTranslation = new Vector3(0, 4, 0);
        Quat childRotation = axisAngle(1, 0, 0, 45);
        Quat bend = axisAngle(0, 1, 0, 60);
        root.setBoneTranslation(rootTranslation);
        root.setBoneRotation(rootRotation);
        child.setBoneTranslation(childTranslation);
        child.setBoneRotation(childRotation);
        child.setOffsetRotation(bend);

        // No bind pose captured yet, so the offset is the child's whole world transform:
        // rootT * rootR * childT * childR * bend.
        float[] rotTrans = new float[8];
        // Fills eight floats from offset 0: the first four are read as the rotation (x, y, z, w),
        // the next three as the translation, and the eighth is not used here.
        child.getOffsetRotTrans(rotTrans, 0);
        Quat rotation = new Quat(rotTrans[0], rotTrans[1], rotTrans[2], rotTrans[3]);
        Vector3 translation = new Vector3(rotTrans[4], rotTrans[5], rotTrans[6]);

        Vector3[] vertices = {new Vector3(0, 0, 0), new Vector3(1, 5, 3), new Vector3(-2, 0.5f, 7)};
        for (Vector3 vertex : vertices) {
            // Applies the transforms innermost first: bend, then the child rotation plus the child
            // translation, then the root rotation plus the root translation. For the origin vertex
            // this reduces to rootR(childT) + rootT.
            Vector3 expected = rotate(rootRotation,
                    rotate(childRotation, rotate(bend, vertex)).add(childTranslation))
                    .add(rootTranslation);
            assertVec(expected, rotate(rotation, vertex).add(translation));
        }

        // The inverse of the world transform undoes it.
        DualQuat inverse = new DualQuat().set(child.getWorldDualQuat()).invert();
        DualQuat identity = new DualQuat().mul(child.getWorldDualQuat(), inverse);
        // A quaternion and its negation give the same rotation, so the identity is checked on the
        // absolute value of w.
        assertEquals(1.0f, Math.abs(identity.getR().mW), EPS);
        assertVec(new Vector3(), identity.getTranslate(new Vector3()));
    }

    @Test
    public void splinePassesThroughItsInnerKeys() {
        // Five keys at times 0 to 4; the outer two give neighbours to the inner keys, and the
        // tested sections lie between keys 1 and 3.
        float[][] points = {{0, 0, 0}, {1, 2, 0}, {3, 3, 1}, {6, 1, 2}, {8, 0, 0}};
        KochanekBartelPosSpline.PosKey[] keys = new KochanekBartelPosSpline.PosKey[points.length];
        for (int i = 0; i < points.length; i++) {
            keys[i] = new KochanekBartelPosSpline.PosKey();
            keys[i].setTime(i);
            keys[i].setPos(points[i][0], points[i][1], points[i][2]);
        }
        KochanekBartelPosSpline spline = new KochanekBartelPosSpline(keys);

        // The sections run between the inner keys 1..3.
        for (int i = 1; i <= 3; i++) {
            assertVec(new Vector3(points[i][0], points[i][1], points[i][2]),
                    spline.getPosition(i));
        }
        // Half way through a section the point lies between the section's ends.
        Vector3 middle = spline.getPosition(1.5f);
        // Time 1.5 lies in the section from key 1 (x = 1) to key 2 (x = 3), so its x must fall
        // strictly between them.
        assertEquals(true, middle.x > 1 && middle.x < 3);
    }

    @Test
    public void finishedAnimationStopsWhileTheOthersRunOn() {
        Skeleton skeleton = new Skeleton();
        skeleton.addAnimation(new SkeletonKeyframeAnimation("wave", 1.0f));
        skeleton.addAnimation(new SkeletonKeyframeAnimation("walk", 10.0f));
        skeleton.startAnimation("wave", false);
        skeleton.startAnimation("walk", true);

        // Half-second frames take the one-second wave past its end while the walk loops on.
        for (int frame = 0; frame < 6; frame++) {
            // Six steps of 0.5 total 3.0, past the wave's 1.0 and still inside the walk's 10.0.
            skeleton.updateAnimations(0.5f);
        }
        assertFalse(skeleton.isAnimationRunning("wave"));
        assertTrue(skeleton.isAnimationRunning("walk"));
    }

    @Test
    public void splineFindsPointsByArcLengthOnLongSections() throws Exception {
        float[][] points = {{0, 0, 0}, {100, 0, 0}, {200, 150, 0}, {300, 0, 0}, {400, 50, 0}};
        KochanekBartelPosSpline.PosKey[] keys = new KochanekBartelPosSpline.PosKey[points.length];
        for (int i = 0; i < points.length; i++) {
            keys[i] = new KochanekBartelPosSpline.PosKey();
            keys[i].setTime(i);
            keys[i].setPos(points[i][0], points[i][1], points[i][2]);
        }
        final KochanekBartelPosSpline spline = new KochanekBartelPosSpline(keys);
        // The chord from key 1 (100, 0, 0) to key 2 (200, 150, 0) is sqrt(100² + 150²) ≈ 180.3, so
        // both 20 and 100 fall within the first section.
        final float[] arcLengths = {20, 100};
        final Vector3[] found = new Vector3[arcLengths.length];
        // The lookups run on a daemon thread joined with a 10-second limit, so a search that never
        // returns fails the isAlive check instead of hanging the run, and the thread cannot hold
        // the JVM open.
        Thread lookup = new Thread(() -> {
            for (int i = 0; i < arcLengths.length; i++) {
                found[i] = spline.getPositionArcLength(arcLengths[i]);
            }
        });
        lookup.setDaemon(true);
        lookup.start();
        lookup.join(10000);
        assertEquals("lookup still running", false, lookup.isAlive());

        // The curve starts at keys[1]; the point s along it is at most s, and nearly s, from there.
        for (int i = 0; i < arcLengths.length; i++) {
            // This is the straight-line distance from key 1. A chord is never longer than the arc
            // it spans, so chord <= s must hold, and the 0.95 lower bound leaves room for the
            // curve's bend.
            float chord = found[i].sub(new Vector3(100, 0, 0)).length();
            assertEquals(true, chord <= arcLengths[i] && chord > 0.95f * arcLengths[i]);
        }
    }

    @Test
    public void weightedAnimationBlendsTheHeldLastKeyframe() {
        Skeleton skeleton = new Skeleton();
        skeleton.addBone(new Bone(0, "root"));
        SkeletonKeyframeAnimation animation = new SkeletonKeyframeAnimation("move", 1.0f);
        // Track for bone 0 with keyframes at 0.0 and 1.0 that move x from 0 to 4; the rotation
        // array and the last vector array hold only nulls.
        animation.setBoneTrack(0, new float[] {0.0f, 1.0f},
                new Vector3[] {new Vector3(0, 0, 0), new Vector3(4, 0, 0)},
                new Quat[] {null, null}, new Vector3[] {null, null});
        skeleton.addAnimation(animation);

        // Half weight gives half the translation, just before the last keyframe and at it.
        skeleton.applyAnimationAbsolute(0, 0.999f, 0.5f);
        // At 0.999, linear interpolation gives about 3.996, and half weight gives about 1.998,
        // which is within the 0.01 tolerance of 2.0.
        assertEquals(2.0f, skeleton.getBone(0).getOffsetTranslation().x, 1e-2f);
        skeleton.applyAnimationAbsolute(0, 1.0f, 0.5f);
        // At exactly the last keyframe's time the held value 4, at half weight, must give the same
        // 2.0 as just before it.
        assertEquals(2.0f, skeleton.getBone(0).getOffsetTranslation().x, 1e-2f);
    }
}
