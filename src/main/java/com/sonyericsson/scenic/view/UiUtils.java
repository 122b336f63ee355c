package com.sonyericsson.scenic.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Frustum;
import com.sonyericsson.scenic.math.Plane;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Utilities used to ease common tasks on UI level.
 */
public class UiUtils {
    /**
     * Draws a view state to a supplied bitmap, without the view affecting this process.
     *
     * @param view The view to draw a snapshot from.
     * @param targetBitmap The bitmap to draw the snapshot to.
     * @return The bitmap supplied as the second argument.
     */
    public static Bitmap drawViewToBitmap(View view, Bitmap targetBitmap) {
        // Same as passing a null transform.
        return drawViewToBitmap(view, targetBitmap, null);
    }

    /**
     * Draws a view state to a supplied bitmap, without the view affecting this process.
     *
     * @param view The view to draw a snapshot from.
     * @param targetBitmap The bitmap to draw the snapshot to.
     * @param transform if not <code>null</code> the transform is applied to the canvas
     * @return The bitmap supplied as the second argument.
     */
    public static Bitmap drawViewToBitmap(View view, Bitmap targetBitmap, Matrix transform) {
        // Clears to fully transparent so pixels the view leaves undrawn do not keep earlier
        // content.
        targetBitmap.eraseColor(0);

        final int w = targetBitmap.getWidth();
        final int h = targetBitmap.getHeight();

        Canvas c = new Canvas(targetBitmap);
        if (transform != null) {
            // setMatrix replaces the canvas matrix; measuring and layout below still use the full,
            // untransformed bitmap size.
            c.setMatrix(transform);
        }

        // Forces the view to exactly the bitmap size. The view keeps this measurement and the
        // 0,0,w,h layout after the call.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec
                .makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);

        view.draw(c);
        return targetBitmap;
    }

    /**
     * Draws a view state to a supplied bitmap, without the view affecting this process.
     *
     * @param view The view to draw a snapshot from.
     * @param width the width of the bitmap to create
     * @param height the height of the bitmap to create
     * @return The bitmap with the view snapshot data.
     */
    public static Bitmap drawViewToBitmap(View view, int width, int height) {
        // A new ARGB_8888 bitmap is created on every call and handed to the caller.
        return drawViewToBitmap(view, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Utility method to get a frustum corner at a certain depth.
     *
     * @param camera The camera containing the frustum.
     * @param cornerPlaneOne Index of the first frustum plane forming the corner.
     * @param cornerPlaneTwo Index of the second frustum plane forming the corner.
     * @param distance The distance from the lens of the requested corner.
     * @return The position of the corner formed by the indicated frustum planes, distance units
     *         away from the camera.
     * @throws RuntimeException If the planes do not intersect.
     */
    public static Vector3 getFrustumCornerAtDepth(Camera camera, int cornerPlaneOne,
            int cornerPlaneTwo, float distance) {
        Frustum frustum = camera.getFrustum();

        Plane cornerPlaneTwoEquation = frustum.getPlane(cornerPlaneTwo);
        Plane cornerPlaneOneEquation = frustum.getPlane(cornerPlaneOne);

        // Plane index 1 supplies the depth direction.
        Vector3 nearPlaneNormal = frustum.getPlane(1).getNormal();

        // The depth plane is parallel to frustum plane 1, so the corner is where it meets the two
        // chosen planes.
        Plane distancePlane = new Plane();
        distancePlane.set(nearPlaneNormal, distance);

        // A new vector is returned on every call.
        Vector3 intersection = new Vector3();
        if (!distancePlane.getPlaneIntersection(cornerPlaneTwoEquation, cornerPlaneOneEquation,
                intersection)) {
            // Thrown when the three planes meet in no single point, such as when both indices name
            // the same plane.
            throw new RuntimeException("Invalid frustum!!!");
        }

        return intersection;
    }
}
