package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Plane;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.Logger;

/**
 * A class which can be used to perform hit tests and dragging with vertices ({@link SoftBody}
 * objects only).
 *
 */
public class PhysicsPicker implements SoftBody.TimestepListener {

    // The camera used by this picker object
    private Camera mCamera = null;

    /**
     * -1 means no vertex is picked. hitTestVertex also returns -1 on a miss.
     */
    private int mVertexHit = -1;

    private SoftBody mObjectHit = null;

    /**
     * True only while this picker is registered as a timestep listener on mObjectHit.
     */
    private boolean mDragging = false;

    // The offset from the clicked point to the vertex
    private Vector3 mDragOffset = new Vector3();

    // The target vertex position (from hit point, corrected by the offset)
    private Vector3 mDragTarget = new Vector3();

    // the plane used to calculate the hit points when dragging
    private Plane mDragPlane = new Plane();

    /**
     * Offsets added along the pick-time ray direction on each step. A value of 0 adds nothing on
     * that axis.
     */
    private float mDragPressureX = 0.0f;
    private float mDragPressureY = 0.0f;
    private float mDragPressureZ = 0.0f;

    /**
     * Share of the remaining gap closed per timestep, since velocity = gap * strength / dt.
     */
    private float mDragStrengthX = 0.1f;
    private float mDragStrengthY = 0.1f;
    private float mDragStrengthZ = 0.1f;

    // original raydirection in world space
    private Vector3 mOrigVec = new Vector3();
    // hit ray in world space
    private Ray mRay = new Ray();

    // temporary objects
    private float[] mFarr3 = new float[3];

    /**
     * Scratch vectors reused on every call to avoid allocation. They carry no state between calls.
     */
    private Vector3 mVec3 = new Vector3();

    private Vector3 mHitVec3 = new Vector3();

    /**
     * Set the camera used for calculating hit rays.
     *
     * @param c The camera to use.
     */
    public void setCamera(Camera c) {
        mCamera = c;
    }

    /**
     * Returns true if the object is picking a vertex.
     *
     * @return True if the object is picking a vertex.
     */
    public boolean isPicking() {
        return mObjectHit != null;
    }

    /**
     * Changes the pressure in X, Y, and Z applied along the hit ray while dragging. <br/>
     * <br/>
     * The actual calculated motion will be this value multiplied with the normalized hit ray
     * direction.
     *
     * @param x The multiplication value for the X component.
     * @param y The multiplication value for the Y component.
     * @param z The multiplication value for the Z component.
     */
    public void setDragPressure(float x, float y, float z) {
        mDragPressureX = x;
        mDragPressureY = y;
        mDragPressureZ = z;
    }

    /**
     * Changes the drag strength. This affects how easy it is to move a vertex when dragging.
     * <br/>
     * The higher the more responsive.
     *
     * @param x The drag strength in X.
     * @param y The drag strength in Y.
     * @param z The drag strength in Z.
     */
    public void setDragStrength(float x, float y, float z) {
        mDragStrengthX = x;
        mDragStrengthY = y;
        mDragStrengthZ = z;
    }

    /**
     * Picks the closest vertex to the hit ray (from the specified screen coords and camera).
     *
     * @param x The x screen position of the touch.
     * @param y The y screen position of the touch.
     * @param obj The {@link SoftBody} object to be picked.
     * @return True if a vertex was picked.
     */
    public boolean pickVertexScreen(float x, float y, SoftBody obj) {
        if (calcHitRayScreen(x, y)) {
            // Extends the ray to a segment 10000 direction lengths long. Its far end is passed to
            // hitTestVertex.
            final float rdx = mRay.getOrigin().x + (mRay.getDirection().x * 10000);
            final float rdy = mRay.getOrigin().y + (mRay.getDirection().y * 10000);
            final float rdz = mRay.getOrigin().z + (mRay.getDirection().z * 10000);
            mVertexHit = obj.hitTestVertex(mRay.getOrigin().x, mRay.getOrigin().y,
                    mRay.getOrigin().z, rdx, rdy, rdz);
            if (mVertexHit != -1) {
                // mCamera is non-null in this branch, because calcHitRayScreen returns false when
                // no camera is set.
                mObjectHit = obj;
                mObjectHit.getVertexPosition(mVertexHit, mFarr3);

                mVec3.set(mFarr3);
                // The ray direction at pick time is kept and used later as the pressure direction,
                // even as the cursor moves.
                mOrigVec.set(mRay.getDirection());

                // Drag plane: parallel to the frustum's far plane, through the picked vertex
                final Plane farPlane = mCamera.getFrustum().getPlane(1);
                final Vector3 fn = farPlane.getNormal();
                final float d = mVec3.dot(fn);
                mDragPlane.set(fn.x, fn.y, fn.z, d);

                if (mRay.getIntersectionPoint(mDragPlane, mDragOffset)) {
                    // Offset = hit point on the plane minus the vertex. Dragging then keeps this
                    // offset instead of snapping the vertex to the cursor.
                    mDragOffset.sub(mFarr3[0], mFarr3[1], mFarr3[2]);
                    // Sets the first target and registers the timestep listener right away.
                    dragVertexScreen(x, y);
                    return true;
                }
                // The ray is parallel to the plane, so the pick is undone and isPicking() stays
                // false.
                mObjectHit = null;
                mVertexHit = -1;
            }
        }
        return false;
    }

    /**
     * Picks a vertex in the specified soft body object.
     *
     * @param forceVertex The vertex id of the vertex to be picked.
     * @param x The x screen position of the touch.
     * @param y The y screen position of the touch.
     * @param obj The {@link SoftBody} object to be picked.
     * @return True if the vertex was picked.
     */
    public boolean pickVertexScreen(int forceVertex, float x, float y, SoftBody obj) {
        if (calcHitRayScreen(x, y)) {
            // The vertex is not hit-tested: any index is taken as given, and -1 picks nothing.
            mVertexHit = forceVertex;
            if (mVertexHit != -1) {
                mObjectHit = obj;
                mObjectHit.getVertexPosition(mVertexHit, mFarr3);

                mVec3.set(mFarr3);
                mOrigVec.set(mRay.getDirection());

                final Plane farPlane = mCamera.getFrustum().getPlane(1);
                final Vector3 fn = farPlane.getNormal();
                final float d = mVec3.dot(fn);
                mDragPlane.set(fn.x, fn.y, fn.z, d);

                if (mRay.getIntersectionPoint(mDragPlane, mDragOffset)) {
                    mDragOffset.sub(mFarr3[0], mFarr3[1], mFarr3[2]);
                    dragVertexScreen(x, y);
                    return true;
                }
                // If missed the plane for some reason, then reset picks.
                mVertexHit = -1;
                mObjectHit = null;
            }
        }
        return false;
    }

    /**
     * Releases the currently picked vertex.
     */
    public void releasePick() {
        if (mDragging) {
            // The listener is registered only while dragging, so it is removed only then.
            mObjectHit.removeTimestepListener(this);
        }
        mObjectHit = null;
        mVertexHit = -1;
        mDragging = false;
    }

    /**
     * Returns the currently hit vertex or -1 if no vertex is hit.
     *
     * @return The currently hit vertex or -1 if no vertex is hit.
     */
    public int getVertexHit() {
        return mVertexHit;
    }

    // Steers the picked vertex towards the drag target by setting its velocity
    private void applyVertexForce(int index, SoftBody object, float dt, float weight) {
        object.getVertexPosition(index, mFarr3);
        mVec3.set(mFarr3);
        mHitVec3.set(mDragTarget);
        // gap = target - current position.
        mHitVec3.sub(mVec3);
        mVec3.set(mOrigVec);
        mVec3.normalize();
        mVec3.x *= mDragPressureX;
        mVec3.y *= mDragPressureY;
        mVec3.z *= mDragPressureZ;
        // Adds the pick-time ray direction, normalized and scaled per axis by the drag pressure.
        mHitVec3.x += mVec3.x;
        mHitVec3.y += mVec3.y;
        mHitVec3.z += mVec3.z;
        // Example: a gap of 1 in x, strength 0.1 and dt = 1/60 give a velocity of 6, which covers
        // 0.1 of the gap in one step. dt must be nonzero.
        mHitVec3.x *= mDragStrengthX / dt;
        mHitVec3.y *= mDragStrengthY / dt;
        mHitVec3.z *= mDragStrengthZ / dt;
        mHitVec3.mul(weight);
        // Sets the velocity outright instead of adding to it, so the vertex's own motion is
        // replaced on each step.
        object.setVertexVelocity(mVertexHit, mHitVec3.x, mHitVec3.y, mHitVec3.z);
    }

    /**
     * From the {@link SoftBody.TimestepListener} interface.
     *
     * @param object The object (a {@link SoftBody}) being dragged.
     * @param dt The timestep.
     */
    @Override
    public void onPhysicsTimestep(SoftBody object, float dt) {
        if (mDragging) {
            applyVertexForce(mVertexHit, object, dt, 1);
        }
    }

    /**
     * Moves the picked vertex to follow the specified screen coords.
     *
     * @param x The screen x coordinate to follow.
     * @param y The screen y coordinate to follow.
     */
    public void dragVertexScreen(float x, float y) {
        // Any failure stops dragging but keeps the pick, so a later call with a valid ray resumes
        // the drag.
        if (!isPicking() || (mObjectHit == null) || (mVertexHit == -1) || !calcHitRayScreen(x, y)) {
            if (mObjectHit != null) {
                mObjectHit.removeTimestepListener(this);
            }
            mDragging = false;
            return;
        }

        if (mRay.getIntersectionPoint(mDragPlane, mDragTarget)) {
            mDragTarget.sub(mDragOffset);
            // The flag prevents registering the listener twice over repeated drag calls.
            if (!mDragging) {
                mObjectHit.addTimestepListener(this);
                mDragging = true;
            }
        } else {
            // No intersection this frame, so steering stops until the ray meets the plane again.
            mObjectHit.removeTimestepListener(this);
            mDragging = false;
        }
    }

    /**
     * Calculates a world hit ray from screen coordinates.
     *
     * @param x The x screen coordinate.
     * @param y The y screen coordinate.
     * @return True if a ray could be created.
     */
    private boolean calcHitRayScreen(float x, float y) {
        if (mCamera != null) {
            return mCamera.calculateHitRayScreen(x, y, mRay);
        } else {
            Logger.w("No camera assigned to PhysicsPicker object.");
            return false;
        }
    }
}
